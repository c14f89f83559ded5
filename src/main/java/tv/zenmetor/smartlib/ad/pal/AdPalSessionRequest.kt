/*
 * Blocks readers of a PAL session until a producer sets it or five seconds pass. Construction
 * marks the request as waiting. The getter waits on the shared lock while that flag is set. The
 * setter stores the value, clears the flag and wakes every waiting reader.
 */
package tv.zenmetor.smartlib.ad.pal

import tv.zenmetor.smartlib.engine.manager.LoggerManager

class AdPalSessionRequest {
    private val lock = Object()
    private var waiting: Boolean = false
    /**
     * A read after the setter has run returns at once. A read made before it waits up to 5000 ms,
     * then returns whatever the field holds, which may still be null.
     */
    var adPalSession: AdPalSession? = null
        get() {
            synchronized(lock) {
                if (waiting) {
                    try {
                        LoggerManager.instance.printDebugLogs(TAG, "Waiting for an ad PAL session...")
                        lock.wait(5000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    if (waiting) {
                        LoggerManager.instance.printWarnLogs(TAG, "Ad PAL session request timed out. Please check your connectivity and that session.getURL(...) is not executed from the main thread.")
                    }
                }
            }
            return field
        }
        set(value) {
            field = value
            synchronized(lock) {
                waiting = false
                lock.notifyAll()
            }
        }

    init {
        synchronized(lock) {
            waiting = true
        }
    }

    companion object {
        var TAG: String = "BpkAdPalSessionRequest"
    }
}
