package com.ss.android.socialbase.appdownloader;

import androidx.core.content.FileProvider;

/**
 * The FileProvider that hands downloaded APKs to the installer (its own class, so its manifest
 * entry stays apart from the app's provider).
 */
public class DownloadFileProvider extends FileProvider {
}
