// Stand-in for the QuickJS binding (a JS number); all real work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android;

public final class JSNumber extends JSValue {
  JSNumber(JSContext context, Number raw) {
    super(context, raw);
  }

  public int getInt() {
    return ((Number) raw).intValue();
  }

  public long getLong() {
    return ((Number) raw).longValue();
  }

  public float getFloat() {
    return ((Number) raw).floatValue();
  }

  public double getDouble() {
    return ((Number) raw).doubleValue();
  }
}
