/*
 * Provides a shared cached thread pool, factory-built fixed pools and a way to run work on the
 * Android main thread. Threads in each pool are named with a decoded prefix plus a counter that
 * starts at 1, so a pool's threads are numbered 1, 2, 3 in creation order. The main-thread Handler
 * is created lazily under a lock and reused by every runOnMainThread call.
 */
package com.bytedance.pangle.env;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadHelper {
    /**
     * A single cached pool serves the whole process. Idle threads are reused, and new ones are
     * made on demand with no fixed upper bound.
     */
    private static Executor threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        private final short[] encoded = {-7411, -7396, -7405, -7398, -7407, -7400, -7344, -7365, -7396, -7410, -7415, -7344};
        // Shared by all threads of this pool. getAndIncrement keeps names distinct even when
        // threads are created concurrently.
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public final Thread newThread(Runnable r) {
            return new Thread(r, decode(0, 12, -7299) + threadCounter.getAndIncrement());
        }

        // Decodes the XOR-encoded characters encoded[start, end) with the given key.
        private String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (encoded[start + i] ^ key);
            }
            return new String(chars);
        }
    });

    public static void execute(Runnable runnable) {
        threadPool.execute(runnable);
    }

    public static ExecutorService newFixedThreadPool(int poolSize) {
        // Each call builds a new pool with its own counter, so names restart at 1 in each pool and
        // can repeat across pools. The caller owns the returned service and must shut it down.
        return Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
            private final short[] encoded = {-4015, -4032, -4017, -4026, -4019, -4028, -4084, -3992, -4017, -4014, -4011,
                    -4032, -4019, -4019, -4084};
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public final Thread newThread(Runnable r) {
                return new Thread(r, decode(0, 15, -4063) + threadCounter.getAndIncrement());
            }

            // Decodes the XOR-encoded characters encoded[start, end) with the given key.
            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    chars[i] = (char) (encoded[start + i] ^ key);
                }
                return new String(chars);
            }
        });
    }


    private static final Object lock = new Object();
    private static Handler mainHandler = null;

    private static Handler getMainHandler() {
        // The lock ensures that only one Handler is created, even if several threads reach this on
        // first use.
        synchronized (lock) {
            if (mainHandler == null) {
                mainHandler = new Handler(android.os.Looper.getMainLooper());
            }
            return mainHandler;
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs synchronously before this returns. From any other
        // thread it is queued and runs later, so callers cannot assume it has finished on return.
        if (getMainHandler().getLooper() == android.os.Looper.myLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }
}
