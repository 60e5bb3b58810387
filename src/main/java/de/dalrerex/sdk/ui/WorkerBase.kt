/*
 * Base for workers steered by request flags: requestStop, requestPause and requestContinue set
 * mShouldState, and shouldAbortAkt reports whether a stop or pause is pending. Both flags are
 * volatile so writes from one thread are seen by others. stop sets the stop request and then
 * blocks, polling mIsRunning until it turns false or the retries run out.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

@Keep
open class WorkerBase {
    @Keep
    enum class ThreadShouldState {
        SHOULD_WAITING, SHOULD_RUNNING, SHOULD_STOP, SHOULD_PAUSE
    }

    @Volatile
    var mShouldState: ThreadShouldState = ThreadShouldState.SHOULD_WAITING

    @Volatile
    var mIsRunning = false

    @Keep
    enum class ThreadRunningState {
        WAITING, RUNNING, STOPPED, PAUSE
    }

    private var mLastError = ""

    fun requestStop() {
        mShouldState = ThreadShouldState.SHOULD_STOP
    }
    fun requestPause() {
        mShouldState = ThreadShouldState.SHOULD_PAUSE
    }
    fun requestContinue() {
        mShouldState = ThreadShouldState.SHOULD_RUNNING
    }

    /**
     * Reports only RUNNING or STOPPED; WAITING and PAUSE are never returned.
     */
    fun runningState(): ThreadRunningState {
        return if (mIsRunning) ThreadRunningState.RUNNING else ThreadRunningState.STOPPED
    }

    /**
     * A pause request counts as an abort as well as a stop.
     */
    fun shouldAbortAkt(): Boolean {
        return mShouldState == ThreadShouldState.SHOULD_STOP || mShouldState == ThreadShouldState.SHOULD_PAUSE
    }

    @Throws(InterruptedException::class)
    fun stop(nMaxRetries: Int = 20): Boolean {
        var retriesLeft = nMaxRetries
        mShouldState = ThreadShouldState.SHOULD_STOP
        while (mIsRunning && --retriesLeft > 0) {
            Thread.sleep(100)
        }
        if (mIsRunning) {
            return false
        }
        mShouldState = ThreadShouldState.SHOULD_WAITING
        return !mIsRunning
    }

    fun getLastError(): String {
        return mLastError
    }
}
