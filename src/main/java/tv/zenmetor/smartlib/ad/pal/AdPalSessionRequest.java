/*
 * Hands an AdPalSession from a producing thread to one waiting for it, with a five-second limit on
 * the wait.
 */
package tv.zenmetor.smartlib.ad.pal;

import tv.zenmetor.smartlib.engine.manager.LoggerManager;

public class AdPalSessionRequest {

  public AdPalSession adPalSession;
  public static String TAG = "BpkAdPalSessionRequest";
  public final Object lock = new Object();
  public boolean waiting;


  public AdPalSessionRequest() {
    synchronized (lock) {
      // Starts in the waiting state, so a reader that arrives before setAdPalSession blocks.
      waiting = true;
    }
  }

  public void setAdPalSession(AdPalSession adPalSession) {
    // Written before the lock clears waiting, so a woken reader sees the session.
    this.adPalSession = adPalSession;
    synchronized (lock) {
      waiting = false;
      lock.notifyAll();
    }
  }

  public AdPalSession getAdPalSession() {
    synchronized( lock ) {
        if (waiting) {
          try {
            LoggerManager.getInstance()
                .printDebugLogs(TAG, "Waiting for an ad PAL session...");
            // Waits at most 5000 ms, once. After a timeout or an interrupt the method returns
            // whatever adPalSession holds, which is null if nothing arrived.
            lock.wait(5000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          if (waiting) {
            LoggerManager.getInstance()
                .printWarnLogs(TAG,
                    "Ad PAL session request timed out. Please check your connectivity and that session.getURL(...) is not executed from the main thread.");
          }
        }
    }
    return adPalSession;
  }
}
