// Stand-in for the QuickJS binding (a JS boolean); all real work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android;

public final class JSBoolean extends JSValue {
  JSBoolean(JSContext context, Boolean raw) {
    super(context, raw);
  }

  public boolean getBoolean() {
    return (Boolean) raw;
  }
}
