// Stand-in for the QuickJS binding (a JS value); all real work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android;

/** A JS value held by a {@link JSContext}; {@code raw} is the Rhino value. */
public abstract class JSValue {
  final JSContext context;
  final Object raw;

  JSValue(JSContext context, Object raw) {
    this.context = context;
    this.raw = raw;
  }

  /** Returns this value as {@code type}, or throws {@link JSDataException} if it is not one. */
  public <T extends JSValue> T cast(Class<T> type) {
    if (type.isInstance(this)) {
      return type.cast(this);
    }
    throw new JSDataException(
        "expected " + type.getSimpleName() + " but got " + getClass().getSimpleName());
  }

  /** The JS string form of the value (JS ToString). */
  @Override
  public String toString() {
    return context.jsToString(raw);
  }
}
