// Stand-in for the QuickJS binding (wrong-type error); all real work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android;

/** Thrown when a JS value is not of the type asked for. */
public class JSDataException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public JSDataException(String message) {
    super(message);
  }
}
