/*
 * Plain lowercase string constants naming the view states an ad display can take.
 */
package tv.zenmetor.smartlib.ad;

public class AdViewState {
  public static final String MINIMIZED = "minimized";
  public static final String COLLAPSED = "collapsed";
  public static final String NORMAL = "normal";
  public static final String EXPANDED = "expanded";
  public static final String FULLSCREEN = "fullscreen";
}
