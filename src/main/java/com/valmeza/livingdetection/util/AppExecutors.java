/*
 * Lazily created singleton with two executors: a cached thread pool for background work, and one
 * that posts runnables to a Handler on the main looper.
 */
package com.valmeza.livingdetection.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局线程池：网络/耗时任务在后台线程，界面任务在主线程
 */
public class AppExecutors {
    private static volatile AppExecutors instance;

    /**
     * A cached pool creates threads on demand and reuses idle ones, so queued tasks are not
     * serialized.
     */
    private final ExecutorService networkIO = Executors.newCachedThreadPool();
    private final Executor mainThread = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Queues the command on the main thread rather than running it inline, even when the
            // caller is already on the main thread.
            handler.post(command);
        }
    };

    /**
     * Double-checked locking; the volatile field lets other threads see a fully built instance.
     */
    public static AppExecutors getInstance() {
        if (instance == null) {
            synchronized (AppExecutors.class) {
                if (instance == null) {
                    instance = new AppExecutors();
                }
            }
        }
        return instance;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
