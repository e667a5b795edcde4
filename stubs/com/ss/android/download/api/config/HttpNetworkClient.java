// Stand-in for the host app's network client (not in the tree): posts over HttpURLConnection on
// its own thread and hands the response body (2xx) or the error to the callback.
package com.ss.android.download.api.config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpNetworkClient implements NetworkClient {
    @Override
    public void post(final String url, final byte[] body, final String contentType, int flag,
                     final NetworkCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    if (contentType != null) {
                        conn.setRequestProperty("Content-Type", contentType);
                    }
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body == null ? new byte[0] : body);
                    }
                    int code = conn.getResponseCode();
                    if (code / 100 != 2) {
                        throw new java.io.IOException("HTTP " + code);
                    }
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] b = new byte[8192];
                        for (int n; (n = in.read(b)) > 0; ) {
                            buf.write(b, 0, n);
                        }
                    }
                    result = buf.toString("UTF-8");
                } catch (Throwable e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        }).start();
    }
}
