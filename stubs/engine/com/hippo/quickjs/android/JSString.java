// Stand-in for the QuickJS binding (a JS string); all real work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android;

public final class JSString extends JSValue {
  JSString(JSContext context, String raw) {
    super(context, raw);
  }

  public String getString() {
    return (String) raw;
  }
}
