/*
 * Maps objects to random six-digit integer ids while holding them only through weak references, so
 * an id can be resolved later without keeping its object alive. Each NativeReference is tied to
 * one shared ReferenceQueue; clean drains it and drops entries whose objects were collected, and
 * register and get both call clean first. release forgets every id at once.
 */
package tv.zenmetor.smartlib.engine

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.Random

import tv.zenmetor.smartlib.engine.manager.LoggerManager

class CoreMemory {
    private val references: HashSet<NativeReference<Any>> = HashSet()
    private val referenceQueue: ReferenceQueue<Any> =
        ReferenceQueue<Any>()

    fun size(): Int {
        return references.size
    }

    fun register(referent: Any): Int {
        // Clean up freed references
        clean()

        // Check if object is already registered
        for (reference in references) {
            // Compared by identity, so registering the same object twice returns its existing id,
            // while an equal but distinct object gets a new one.
            if (reference.get() === referent) {
                LoggerManager.instance
                    .printVerboseLogs(
                        "BpkCoreMemory",
                        "id " + reference.id + " already stored"
                    )
                return reference.id
            }
        }

        // Generate new reference and id
        val random = Random()
        // nextInt(888889) yields 0 to 888888, so ids range from 111111 to 999999.
        var id: Int = random.nextInt(888889) + 111111
        var keepLooping = true
        // After any collision the whole set is scanned again with the new id, until one full pass
        // finds no match.
        while (keepLooping) {
            keepLooping = false
            for (reference in references) {
                if (reference.id == id) {
                    keepLooping = true
                    id = random.nextInt(888889) + 111111
                }
            }
        }
        LoggerManager.instance.printVerboseLogs("BpkCoreMemory", "id " + id + " registered")
        val reference = NativeReference(referent, id, referenceQueue)
        references.add(reference)
        return id
    }

    fun clean() {
        var reference = referenceQueue.poll() as NativeReference<Any>?
        while (reference != null) {
            // The contains check skips references that release already cleared from the set but
            // that the garbage collector enqueues afterwards.
            if (references.contains(reference)) {
                logRemoved(reference.id)
                references.remove(reference)
            }
            reference = referenceQueue.poll() as NativeReference<Any>?
        }
    }

    /**
     * Returns null for an unknown id or a collected object; the cast is unchecked, so T is
     * whatever the caller asks for.
     */
    operator fun <T> get(id: Int): T? {
        // Clean up freed references
        clean()

        // Try to find stored object with id
        for (reference in references) {
            if (reference.id == id) {
                return reference.get() as T
            }
        }
        return null
    }

    /**
     * The queue is not drained here; references enqueued later are ignored by clean because the
     * set no longer holds them.
     */
    fun release() {
        for (reference in references) {
            logRemoved(reference.id)
        }

        // Clean up
        references.clear()
    }

    class NativeReference<T>(referent: T, id: Int, referenceQueue: ReferenceQueue<in T>) :
        WeakReference<T>(referent, referenceQueue) {
        val id: Int

        init {
            this.id = id
        }
    }

    companion object {
        @JvmStatic
        @get:Synchronized
        val instance = CoreMemory()

        private fun logRemoved(id: Int) {
            LoggerManager.instance
                .printVerboseLogs("BpkCoreMemory", "id " + id + " removed")
        }
    }
}
