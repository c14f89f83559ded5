package tv.zenmetor.smartlib.engine.executor

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Utility class that will not return until it receives an asynchronous callback notification,
 * or until a 60 seconds timeout elapses.
 */
internal abstract class MotorJSCallback {
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    var notified = false

    fun notifyCallback() {
        lock.withLock {
            notified = true
            condition.signal()
        }
    }

    /**
     * Waits at most 60 seconds and returns at once if notifyCallback already ran. notified is read
     * under the lock and never reset, so a notification cannot be missed, and a wakeup without it
     * waits on. An interrupt ends the wait and is kept on the thread.
     */
    fun waitCallback() {
        lock.withLock {
            var nanos = TimeUnit.SECONDS.toNanos(60)
            while (!notified && nanos > 0) {
                try {
                    nanos = condition.awaitNanos(nanos)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    Thread.currentThread().interrupt()
                    return
                }
            }
        }
    }
}
