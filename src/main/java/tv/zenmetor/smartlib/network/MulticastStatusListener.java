/*
 * Callback interface for integer status changes on video, audio and data multicast.
 */
package tv.zenmetor.smartlib.network;

public interface MulticastStatusListener {
    void onVideoMulticastStatusChange(int status);
    void onAudioMulticastStatusChange(int status);
    void onDataMulticastStatusChange(int status);
}
