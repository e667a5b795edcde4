// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.config;

/** The host's network client; {@link HttpNetworkClient} is the plain stand-in. */
public interface NetworkClient {
    void post(String url, byte[] body, String contentType, int flag, NetworkCallback callback);
}
