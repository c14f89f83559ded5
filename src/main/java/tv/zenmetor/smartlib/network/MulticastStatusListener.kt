/*
 * Receives integer multicast status updates separately for video, audio and data streams.
 */
package tv.zenmetor.smartlib.network

interface MulticastStatusListener {
    fun onVideoMulticastStatusChange(multicastStatus: Int)
    fun onAudioMulticastStatusChange(multicastStatus: Int)
    fun onDataMulticastStatusChange(multicastStatus: Int)
}
