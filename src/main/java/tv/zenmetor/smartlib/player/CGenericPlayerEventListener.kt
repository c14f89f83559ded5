/*
 * Keeps one shared, ordered list of GenericPlayerAdapter instances and sends each session event to
 * all of them in insertion order. Adapters join through addPlayerAdapter and leave through
 * removePlayerAdapter. Every read or change of the list, including each broadcast, holds the
 * list's monitor, so a broadcast and a registration never interleave. The state queries look only
 * at the last adapter in the list and return false when the list is empty.
 */
package tv.zenmetor.smartlib.player

/**
 * Process-wide registry of generic adapters. Each session event is forwarded to every registered
 * adapter.
 */
open class CGenericPlayerEventListener {

    /**
     * The list keeps insertion order, and addPlayerAdapter rejects duplicates, so each registered
     * adapter gets each event once.
     */
    private val playerAdapters = ArrayList<GenericPlayerAdapter>()

    companion object {
        // The instance is created eagerly when the companion loads, and getInstance synchronizes
        // only on returning this reference.
        private val sharedInstance = CGenericPlayerEventListener()

        @JvmStatic
        @Synchronized
        fun getInstance(): CGenericPlayerEventListener {
            return sharedInstance
        }
    }

    fun addPlayerAdapter(playerAdapter: GenericPlayerAdapter) {
        synchronized(this.playerAdapters) {
            // The check uses equals, so adding an adapter again keeps its first position and does
            // not make it the last adapter that the state queries read.
            if (!playerAdapters.contains(playerAdapter))
                playerAdapters.add(playerAdapter)
        }
    }

    fun removePlayerAdapter(playerAdapter: GenericPlayerAdapter) {
        synchronized(this.playerAdapters) {
            // Removing an adapter that is not in the list changes nothing.
            playerAdapters.remove(playerAdapter)
        }
    }

    // Player state is read from the most recently added adapter
    fun isPlaying(): Boolean {
        synchronized(this.playerAdapters) {
            // The size check keeps last() from throwing on an empty list; with no adapter
            // attached, the method returns false.
            if (playerAdapters.size>0)
                return playerAdapters.last().isPlaying()
        }
        return false
    }

    fun isBuffering(): Boolean {
        synchronized(this.playerAdapters) {
            if (playerAdapters.size>0)
                return playerAdapters.last().isBuffering()
        }
        return false
    }

    fun isStarted(): Boolean {
        synchronized(this.playerAdapters) {
            if (playerAdapters.size>0)
                return playerAdapters.last().isStarted()
        }
        return false
    }

    fun onSessionStart() {
        synchronized(this.playerAdapters) {
            // Adapter callbacks run while the lock is held, so a registration from another thread
            // waits until every adapter has been notified.
            playerAdapters.forEach {
                it.notifyFirstImage()
            }
        }
    }

    /**
     * Both positions go to each adapter's notifySeek unchanged, in the same order.
     */
    fun onSeek(begin: Long, end: Long) {
        synchronized(this.playerAdapters) {
            playerAdapters.forEach{
                it.notifySeek(begin, end)
            }
        }
    }

    fun onStallStart() {
        synchronized(this.playerAdapters) {
            playerAdapters.forEach {
                it.notifyStallStart()
            }
        }
    }

    fun onStallEnd(playing: Boolean) {
        synchronized(this.playerAdapters) {
            playerAdapters.forEach {
                it.notifyStallEnd(playing)
            }
        }
    }

    fun onLayerSwitch(bitrate: Int) {
        synchronized(this.playerAdapters) {
            playerAdapters.forEach {
                it.notifyLayerSwitch(bitrate)
            }
        }
    }


    fun onSessionPause() {
        synchronized(this.playerAdapters) {
            playerAdapters.forEach {
                it.notifyPause()
            }
        }
    }

    fun onSessionResume() {
        synchronized(this.playerAdapters) {
            playerAdapters.forEach {
                it.notifyResume()
            }
        }
    }
}
