// Stand-in for the QuickJS binding (JS undefined); all real work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android;

import org.mozilla.javascript.Undefined;

public final class JSUndefined extends JSValue {
  JSUndefined(JSContext context) {
    super(context, Undefined.instance);
  }
}
