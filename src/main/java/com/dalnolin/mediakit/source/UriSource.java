/*
 * Holds a Uri and checks at construction that it can be opened. Paths with no scheme or a matching
 * scheme are opened as files, and other Uris go through the ContentResolver. An IOException is
 * logged and sent to the callback instead of being thrown.
 */
package com.dalnolin.mediakit.source;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dalnolin.mediakit.logging.Logger2;

import java.io.IOException;
import java.io.RandomAccessFile;

public class UriSource {
    private static short[] encodedStrings = {2696, 4604, 4551, 4552, 4555, 4549, 4556, 4489, 4573, 4550, 4489, 4559, 4544, 4551, 4557, 4489, 4559, 4544, 4549, 4556, 4620, 4611, 4614, 4623, 3830};

    private static String decodeString(int i, int i2, int i3) {
        char[] cArr = new char[i2 - i];
        for (int i4 = 0; i4 < i2 - i; i4++) {
            cArr[i4] = (char) (encodedStrings[i4 + i] ^ i3);
        }
        return new String(cArr);
    }

    public static String TAG = decodeString(24, 25, 3732);
    public Uri uri;

    public UriSource(Uri uri, Context context, Logger2 logger, ProgressCallback progressCallback) {
        try {
            // Set before the check, so getUri works even when opening fails.
            this.uri = uri;
            boolean isFileUri = isFileUri(uri);
            // The same one-char access mode is used for both ways of opening.
            String mode = decodeString(0, 1, 2810);
            // Opens the source once to check that it can be read
            if (isFileUri) {
                new RandomAccessFile(uri.getPath(), mode).getFD();
            } else {
                context.getContentResolver().openFileDescriptor(uri, mode).getFileDescriptor();
            }
        } catch (IOException e) {
            logger.log(TAG, decodeString(1, 20, 4521), e);
            progressCallback.onFailure(e);
        }
    }

    public Uri getUri() {
        return this.uri;
    }

    public boolean isFileUri(Uri uri) {
        String scheme = uri.getScheme();
        // An empty or missing scheme counts as a file path.
        return TextUtils.isEmpty(scheme) || decodeString(20, 24, 4714).equals(scheme);
    }
}
