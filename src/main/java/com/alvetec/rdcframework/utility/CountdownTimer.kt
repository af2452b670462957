/*
 * Counts down from a start value on a java.util.Timer thread, one step per increment milliseconds.
 * It calls the completion handler once the count reaches zero. cancel stops it without calling the
 * handler.
 */
package com.alvetec.rdcframework.utility

import com.alvetec.rdcframework.model.DepositModel
import java.util.Timer
import java.util.TimerTask

internal class CountdownTimer(timerCount: Int, increment: Long, handler: DepositModel.CompletionHandler) {

    private val timer = Timer()

    val handler: DepositModel.CompletionHandler

    private var remaining: Int

    fun getRemaining(): Int {
        return remaining
    }

    init {
        this.handler = handler
        remaining = timerCount

        // The first tick comes after one increment, so a count of 3 with 1000 completes after
        // about 3000 ms.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                remaining--
                if (remaining <= 0) {
                    timer.cancel()
                    handler.onComplete()
                }
            }
        }, increment, increment)
    }

    fun cancel() : Unit {
        timer.cancel()
    }
}
