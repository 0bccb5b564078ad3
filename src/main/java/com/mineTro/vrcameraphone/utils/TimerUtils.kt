package com.mineTro.vrcameraphone.utils

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

object TimerUtils {
    /**
     * Holds at most one timer per name.
     */
    private val timer: MutableMap<String, Timer> = LinkedHashMap()

    /**
     * Starts a new timer under the given name, replacing any existing one
     */
    @JvmStatic
    fun createTimer(timerName: String): TimerUtils {
        timer.put(timerName, Timer())?.stop()
        return this
    }

    /**
     * Check if the timer exists
     */
    @JvmStatic
    fun hasTimer(timerName: String): Boolean {
        return timer.containsKey(timerName)
    }

    /**
     * Returns the elapsed seconds of the timer, then stops and removes it
     */
    @JvmStatic
    fun whatTime(timerName: String): Long {
        // A name with no timer gives 0 rather than failing.
        val time = timer.get(timerName)?.time ?: 0L

        if (timer.containsKey(timerName)) {
            timer.get(timerName)?.stop()
            timer.remove(timerName)
        }

        return time
    }

    /**
     * The timer implementation, counting seconds
     */
    class Timer {
        private val disposable: Disposable
        var time: Long = 0L

        init {
            // The first tick fires at once, so time is 1 right after start. A 2.5-second run reads
            // 3, since it counts started seconds.
            val next = Observable.interval(0, 1, TimeUnit.SECONDS)

            disposable = next.subscribe({
                time++
            })
        }

        fun stop() {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }
}
