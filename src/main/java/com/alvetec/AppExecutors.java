/*
 * Holds one process-wide set of three executors. Disk work runs on a single background thread, so
 * disk tasks run one at a time in submission order. Network work runs on a fixed pool of three
 * threads. Main-thread work is posted to the Android main looper. Only the disk and main-thread
 * executors have getters.
 */
package com.alvetec;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {
    private static volatile AppExecutors instance;

    private final Executor diskIO;
    private final Executor networkIO;
    private final Executor mainThread;
    private static final Object lock = new Object();

    private AppExecutors(Executor diskIO, Executor networkIO, Executor mainThread) {
        this.diskIO = diskIO;
        this.networkIO = networkIO;
        this.mainThread = mainThread;
    }

    /**
     * Uses double-checked locking: the volatile field lets callers skip the lock once the instance
     * exists. The second null check inside the lock stops two racing threads from each building
     * their own thread pools.
     */
    public static AppExecutors getInstance() {
        if (instance == null) {
            synchronized(lock) {
                if (instance == null) {
                    instance = new AppExecutors(Executors.newSingleThreadExecutor(), Executors.newFixedThreadPool(3), new MainThreadExecutor());
                }
            }
        }

        return instance;
    }

    public Executor getDiskIO() {
        return diskIO;
    }

    public Executor getMainThread() {
        return mainThread;
    }

    /**
     * Runs each task by posting it to a Handler bound to the main Looper, so execute returns at
     * once and the task runs later on the UI thread.
     */
    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    }
}
