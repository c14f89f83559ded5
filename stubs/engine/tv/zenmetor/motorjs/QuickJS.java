// Stand-in for the QuickJS binding (the engine entry point); all real work is handed on to Mozilla Rhino.
package tv.zenmetor.motorjs;

public class QuickJS {
  private QuickJS() {
  }

  public JSRuntime createJSRuntime() {
    return new JSRuntime();
  }

  public static class Builder {
    public QuickJS build() {
      return new QuickJS();
    }
  }
}
