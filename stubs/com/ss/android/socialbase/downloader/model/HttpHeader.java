// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.model;

/** A request header sent with a download. */
public class HttpHeader {
    private final String name;
    private final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
