// Stand-in for the ad SDK's download engine (not in the tree, not served): only the members the tree calls.
package com.ss.android.socialbase.downloader.constants;

/** Brand names the ROM checks compare with. */
public class DownloadConstants {
    public static String LOWER_OPPO = "oppo";
    public static String UPPER_OPPO = "OPPO";
}
