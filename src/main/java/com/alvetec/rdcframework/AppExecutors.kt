/*
 * Holds one lazily built set of executors for the app: a single-thread disk queue, a single-thread
 * image queue, a three-thread network pool and an executor that runs work on the main thread.
 * Callers get the shared set through getInstance, which builds it once under a class lock.
 */
package com.alvetec.rdcframework

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

// Global executor pools for the whole application.
class AppExecutors private constructor(
    val diskIO: Executor,
    val imageProcessing: Executor,
    val networkIO: Executor,
    val mainThread: Executor
) {
    /**
     * Posts each command to a Handler bound to the main looper, so the command runs later on the
     * UI thread, never inline.
     */
    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            mainThreadHandler.post(command)
        }
    }

    companion object {

        /**
         * Stays null until the first getInstance call, then always holds the same instance.
         */
        private var sInstance: AppExecutors? = null

        fun getInstance(): AppExecutors {
            // The outer null check avoids the lock once the instance exists; the inner one stops a
            // second thread that was waiting on the lock from building another set.
            if (sInstance == null) {
                synchronized(AppExecutors::class.java) {
                    if (sInstance == null) {
                        val diskIO = Executors.newSingleThreadExecutor()
                        val imageProcessing = Executors.newSingleThreadExecutor()
                        // Up to three network tasks run at once; further tasks wait in the pool's
                        // queue.
                        val networkIO = Executors.newFixedThreadPool(3)
                        val mainThread = MainThreadExecutor()
                        sInstance = AppExecutors(diskIO, imageProcessing, networkIO, mainThread)
                    }
                }
            }
            return sInstance!!
        }
    }
}
