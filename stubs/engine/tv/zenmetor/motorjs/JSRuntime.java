// Stand-in for the QuickJS binding (a JS runtime); all real work is handed on to Mozilla Rhino.
package tv.zenmetor.motorjs;

public class JSRuntime {
  JSRuntime() {
  }

  /** Accepted and ignored: Rhino runs interpreted and has no native stack to size. */
  public void setMaxStackSize(int size) {
  }

  public JSContext createJSContext() {
    return new JSContext();
  }

  public void close() {
  }
}
