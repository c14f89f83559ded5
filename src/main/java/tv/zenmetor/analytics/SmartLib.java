/*
 * Lazily creates this analytics-package subclass on the first getInstance call; its status-code
 * stopStreamingSession overload ignores the code and calls the parent's no-argument version.
 */
package tv.zenmetor.analytics;

import tv.zenmetor.analytics.model.Metric;

@Deprecated
public class SmartLib extends tv.zenmetor.smartlib.SmartLib {

  public static SmartLib getInstance() {
    if (instance == null) {

      instance = new SmartLib();

    }
    return instance;
  }

  public static SmartLib instance;
  /**
   * @deprecated use {@link #stopStreamingSession()}
   * */
  @Deprecated
  public void stopStreamingSession(Metric.BPStatusCode bpStatusCode){
    super.stopStreamingSession();
  }

}
