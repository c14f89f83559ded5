// Stand-in for the QuickJS binding (a JS object); all real work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android;

public class JSObject extends JSValue {
  JSObject(JSContext context, Object raw) {
    super(context, raw);
  }

  /** Reads a property; a missing one gives {@link JSUndefined}. */
  public JSValue getProperty(String name) {
    return context.getElement(this, String.valueOf(name));
  }

  public JSValue getProperty(int index) {
    return context.getElement(this, index);
  }

  /** Sets a property; a Java null stores JS null. */
  public void setProperty(String name, JSValue value) {
    context.setElement(this, String.valueOf(name), value);
  }

  public void setProperty(int index, JSValue value) {
    context.setElement(this, index, value);
  }
}
