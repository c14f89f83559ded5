// Stand-in for the QuickJS binding (script error); all real work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android;

/** Thrown when JS code throws or fails to compile; the message is the JS one. */
public class JSEvaluationException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public JSEvaluationException(String message, Throwable cause) {
    super(message, cause);
  }
}
