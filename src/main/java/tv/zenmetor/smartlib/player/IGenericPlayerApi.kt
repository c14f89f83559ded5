/*
 * Metadata a host player exposes to GenericPlayerAdapter; a null capabilities map selects the
 * adapter's default capabilities.
 */
package tv.zenmetor.smartlib.player

import java.util.HashMap

interface IGenericPlayerApi {
    val playerName: String
    val version: String
    val currentPosition: Long
    val totalDuration: Long
    val currentBitrate: Int
    val capabilities: HashMap<String, Any?>? get() = null
}
