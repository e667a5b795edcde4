package com.ss.android.socialbase.appdownloader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** An HTTP server on 127.0.0.1 serving one body (with Range), or a status code, for the tests. */
final class LoopbackServer implements AutoCloseable {
    final HttpServer server;
    volatile byte[] body;
    volatile int status = 200;
    /** When set, the first half of a full response is sent, then the server waits for it. */
    volatile CountDownLatch gate;

    LoopbackServer(byte[] body) throws IOException {
        this.body = body;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] b = this.body;
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, b.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch g = gate;
                int half = from == 0 && g != null ? b.length / 2 : b.length;
                out.write(b, from, half - from);
                out.flush();
                if (half < b.length) {
                    g.await();
                    out.write(b, half, b.length - half);
                }
            } catch (InterruptedException | IOException ignored) {
                // The client went away (pause or cancel).
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        CountDownLatch g = gate;
        if (g != null) {
            g.countDown();
        }
        server.stop(0);
    }
}
