// Stand-in for the QuickJS binding (a JS array); all real work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android;

public class JSArray extends JSObject {
  JSArray(JSContext context, Object raw) {
    super(context, raw);
  }

  public int getLength() {
    return context.lengthOf(this);
  }
}
