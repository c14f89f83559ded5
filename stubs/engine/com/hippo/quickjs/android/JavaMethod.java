// Stand-in for the QuickJS binding (a Java method exposed to JS); work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

/** A Java method plus the type its result is converted from when JS calls it. */
public final class JavaMethod {
  final Type returnType;
  final Method method;

  private JavaMethod(Type returnType, Method method) {
    this.returnType = returnType;
    this.method = method;
  }

  public static JavaMethod create(Type returnType, Method method) {
    if (returnType == null || method == null) {
      throw new NullPointerException("returnType and method are required");
    }
    return new JavaMethod(returnType, method);
  }
}
