// Stand-in for the ad SDK's download API module (not in the tree, not served): only the members the tree calls.
package com.ss.android.download.api.model;

/** An app's deep link: the URL that opens it, and the web page to fall back to. */
public class DeepLink {
    private final String openUrl;
    private final String webUrl;
    private final String backupUrl;

    public DeepLink(String openUrl, String webUrl, String backupUrl) {
        this.openUrl = openUrl;
        this.webUrl = webUrl;
        this.backupUrl = backupUrl;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
