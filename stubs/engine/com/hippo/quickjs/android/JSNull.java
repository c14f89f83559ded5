// Stand-in for the QuickJS binding (JS null); all real work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android;

public final class JSNull extends JSValue {
  JSNull(JSContext context) {
    super(context, null);
  }
}
