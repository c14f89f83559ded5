// Stand-in for the QuickJS binding (a JS context); all real work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * One JS global scope. Threads: every operation takes one reentrant lock and enters the same
 * Rhino Context on the calling thread (ES6, interpreted), so any thread may call in, one at a
 * time, and JS -> Java -> JS nesting works. Promise jobs queue on that Context until
 * {@link #runPendingJobs()} (Rhino also runs them at the end of each evaluated script).
 */
public class JSContext {
  private final ReentrantLock lock = new ReentrantLock();
  private final Factory factory = new Factory();
  private final Context rhino;
  private final ScriptableObject scope;
  private volatile boolean closed;

  protected JSContext() {
    rhino = factory.newContext();
    rhino.setLanguageVersion(Context.VERSION_ES6);
    rhino.setOptimizationLevel(-1);
    scope = run(rhino::initSafeStandardObjects); // no Java packages in JS, like QuickJS
  }

  /** Exposes the protected factory method so a fresh Context can be made. */
  private static final class Factory extends ContextFactory {
    Context newContext() {
      return makeContext();
    }
  }

  // ---- values the project creates ----

  public JSObject createJSObject() {
    return run(() -> new JSObject(this, rhino.newObject(scope)));
  }

  public JSArray createJSArray() {
    return run(() -> new JSArray(this, rhino.newArray(scope, 0)));
  }

  /** A null string gives a JSString holding JS null. */
  public JSString createJSString(String value) {
    return new JSString(this, value);
  }

  public JSNumber createJSNumber(int value) {
    return new JSNumber(this, value);
  }

  public JSNumber createJSNumber(long value) {
    return new JSNumber(this, (double) value);
  }

  public JSNumber createJSNumber(double value) {
    return new JSNumber(this, value);
  }

  public JSBoolean createJSBoolean(boolean value) {
    return new JSBoolean(this, value);
  }

  public JSNull createJSNull() {
    return new JSNull(this);
  }

  public JSUndefined createJSUndefined() {
    return new JSUndefined(this);
  }

  /** A JS function that calls {@code method} on {@code instance}, converting both ways. */
  public JSFunction createJSFunction(Object instance, JavaMethod method) {
    return run(() -> {
      JavaFunction function = new JavaFunction(instance, method);
      ScriptRuntime.setFunctionProtoAndParent(function, rhino, scope);
      return new JSFunction(this, function);
    });
  }

  // ---- engine access, for the subclass the project instantiates ----

  protected JSValue evaluateScript(String script, String fileName) {
    if (script == null) {
      throw new JSEvaluationException("script is null (" + fileName + ")", null);
    }
    return run(() -> wrap(rhino.evaluateString(scope, script, fileName, 1, null)));
  }

  protected JSObject globalObject() {
    return new JSObject(this, scope);
  }

  /**
   * Close here only sets the flag, so every later call through run throws IllegalStateException;
   * nothing is released, and the Rhino Context stays as it is, unlike the QuickJS binding, whose
   * close frees its native context.
   */
  protected void close() {
    closed = true;
  }

  /** Runs the queued promise reactions (Rhino microtasks). */
  protected void runPendingJobs() {
    run(() -> {
      rhino.processMicrotasks();
      return null;
    });
  }

  /** {@code new a.b.C()} with the constructor looked up from the global object. */
  protected JSObject construct(String dottedPath) {
    return run(() -> {
      Object target = scope;
      for (String part : dottedPath.split("\\.")) {
        target = target instanceof Scriptable
            ? ScriptableObject.getProperty((Scriptable) target, part) : null;
      }
      if (!(target instanceof Function)) {
        throw new JSDataException(dottedPath + " is not a constructor");
      }
      return wrap(((Function) target).construct(rhino, scope, new Object[0])).cast(JSObject.class);
    });
  }

  /** Java -> JS: String, Boolean, numbers, null, List/Iterable/array, Map, a JSValue as is. */
  protected JSValue fromJava(Object value) {
    return run(() -> wrap(toRhino(value)));
  }

  /** JS object -> LinkedHashMap; nested objects -> Map, arrays -> List, whole numbers -> Long. */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> toMap(JSObject object) {
    return run(() -> (Map<String, Object>) toPlainJava(object.raw));
  }

  // ---- used by the value classes ----

  JSValue getElement(JSObject object, Object key) {
    return run(() -> wrap(ScriptRuntime.getObjectElem(object.raw, key, rhino, scope)));
  }

  void setElement(JSObject object, Object key, JSValue value) {
    run(() -> ScriptRuntime.setObjectElem(object.raw, key, raw(value), rhino, scope));
  }

  int lengthOf(JSObject object) {
    return run(() -> (int) ScriptRuntime.toNumber(
        ScriptableObject.getProperty((Scriptable) object.raw, "length")));
  }

  String jsToString(Object value) {
    if (!(value instanceof Scriptable)) {
      return ScriptRuntime.toString(value);
    }
    return run(() -> ScriptRuntime.toString(value));
  }

  JSValue call(JSFunction function, JSValue thisObj, JSValue[] args) {
    return run(() -> {
      Object self = raw(thisObj);
      Scriptable thisScope = self instanceof Scriptable ? (Scriptable) self
          : (self == null || Undefined.isUndefined(self)) ? scope
          : ScriptRuntime.toObject(rhino, scope, self);
      Object[] jsArgs = new Object[args == null ? 0 : args.length];
      for (int i = 0; i < jsArgs.length; i++) {
        jsArgs[i] = raw(args[i]);
      }
      return wrap(((Function) function.raw).call(rhino, scope, thisScope, jsArgs));
    });
  }

  // ---- internals ----

  /** Runs {@code action} under the engine lock with the Rhino Context entered on this thread. */
  private <T> T run(Supplier<T> action) {
    lock.lock();
    try {
      if (closed) {
        throw new IllegalStateException("JSContext is closed");
      }
      factory.enterContext(rhino);
      try {
        return action.get();
      } catch (RhinoException e) {
        if (e instanceof WrappedException
            && ((WrappedException) e).getWrappedException() instanceof RuntimeException) {
          throw (RuntimeException) ((WrappedException) e).getWrappedException();
        }
        throw new JSEvaluationException(e.getMessage(), e);
      } finally {
        Context.exit();
      }
    } finally {
      lock.unlock();
    }
  }

  private static Object raw(JSValue value) {
    return value == null ? null : value.raw;
  }

  JSValue wrap(Object value) {
    if (value == null) {
      return new JSNull(this);
    }
    if (Undefined.isUndefined(value) || value == Scriptable.NOT_FOUND) {
      return new JSUndefined(this);
    }
    if (value instanceof Boolean) {
      return new JSBoolean(this, (Boolean) value);
    }
    if (value instanceof Number) {
      return new JSNumber(this, (Number) value);
    }
    if (value instanceof CharSequence) {
      return new JSString(this, value.toString());
    }
    if (value instanceof Function) {
      return new JSFunction(this, value);
    }
    if (value instanceof NativeArray) {
      return new JSArray(this, value);
    }
    if (value instanceof Scriptable) {
      return new JSObject(this, value);
    }
    return new JSString(this, String.valueOf(value));
  }

  /** Java value -> Rhino value; runs with the Context entered. */
  private Object toRhino(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof JSValue) {
      return ((JSValue) value).raw;
    }
    if (value instanceof CharSequence || value instanceof Character) {
      return value.toString();
    }
    if (value instanceof Boolean) {
      return value;
    }
    if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return ((Number) value).intValue();
    }
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    if (value instanceof Map) {
      Scriptable object = rhino.newObject(scope);
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        ScriptRuntime.setObjectElem(object, String.valueOf(entry.getKey()),
            toRhino(entry.getValue()), rhino, scope);
      }
      return object;
    }
    if (value instanceof Object[]) {
      value = java.util.Arrays.asList((Object[]) value);
    }
    if (value instanceof Iterable) {
      List<Object> items = new ArrayList<>();
      for (Object item : (Iterable<?>) value) {
        items.add(toRhino(item));
      }
      return rhino.newArray(scope, items.toArray());
    }
    return value.toString();
  }

  /** Rhino value -> plain Java (Map, List, Long, Double, String, Boolean, null). */
  private Object toPlainJava(Object value) {
    if (value == null || Undefined.isUndefined(value)) {
      return null;
    }
    if (value instanceof Boolean) {
      return value;
    }
    if (value instanceof Number) {
      double d = ((Number) value).doubleValue();
      if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.2e18) {
        return (long) d;
      }
      return d;
    }
    if (value instanceof CharSequence) {
      return value.toString();
    }
    if (value instanceof Function) {
      return wrap(value);
    }
    if (value instanceof NativeArray) {
      NativeArray array = (NativeArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.getLength(); i++) {
        list.add(toPlainJava(ScriptableObject.getProperty(array, i)));
      }
      return list;
    }
    if (value instanceof ScriptableObject) {
      ScriptableObject object = (ScriptableObject) value;
      Map<String, Object> map = new LinkedHashMap<>();
      for (Object id : object.getIds()) {
        if (id instanceof String || id instanceof Number) {
          map.put(String.valueOf(id),
              toPlainJava(ScriptRuntime.getObjectElem(object, id, rhino, scope)));
        }
      }
      return map;
    }
    return String.valueOf(value);
  }

  /** JS argument -> Java parameter of the given type; missing or null gives null/0/false. */
  private Object toJavaArgument(Object value, Class<?> type) {
    boolean absent = value == null || Undefined.isUndefined(value);
    if (JSValue.class.isAssignableFrom(type) || type == Object.class) {
      JSValue wrapped = wrap(value);
      if (type.isInstance(wrapped)) {
        return wrapped;
      }
      if (absent) {
        return null;
      }
      throw new JSDataException("expected " + type.getSimpleName() + " but got "
          + wrapped.getClass().getSimpleName());
    }
    if (type == String.class) {
      return absent ? null : ScriptRuntime.toString(value);
    }
    if (absent) {
      if (!type.isPrimitive()) {
        return null;
      }
      value = type == boolean.class ? Boolean.FALSE : (Object) 0;
    }
    if (type == boolean.class || type == Boolean.class) {
      return ScriptRuntime.toBoolean(value);
    }
    double number = ScriptRuntime.toNumber(value);
    if (type == int.class || type == Integer.class) {
      return (int) number;
    }
    if (type == long.class || type == Long.class) {
      return (long) number;
    }
    if (type == double.class || type == Double.class) {
      return number;
    }
    if (type == float.class || type == Float.class) {
      return (float) number;
    }
    if (type == short.class || type == Short.class) {
      return (short) number;
    }
    if (type == byte.class || type == Byte.class) {
      return (byte) number;
    }
    throw new JSDataException("unsupported parameter type " + type.getName());
  }

  /** The Rhino function behind {@link #createJSFunction}. */
  private final class JavaFunction extends BaseFunction {
    private static final long serialVersionUID = 1L;
    private final Object instance;
    private final JavaMethod javaMethod;

    JavaFunction(Object instance, JavaMethod javaMethod) {
      this.instance = instance;
      this.javaMethod = javaMethod;
      try {
        javaMethod.method.setAccessible(true);
      } catch (RuntimeException ignored) {
        // Public members of public classes stay callable without it.
      }
    }

    @Override
    public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
      Method method = javaMethod.method;
      Class<?>[] types = method.getParameterTypes();
      Object[] javaArgs = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        javaArgs[i] = toJavaArgument(i < args.length ? args[i] : Undefined.instance, types[i]);
      }
      Object result;
      try {
        result = method.invoke(instance, javaArgs);
      } catch (InvocationTargetException | IllegalAccessException e) {
        throw Context.throwAsScriptRuntimeEx(e);
      }
      if (javaMethod.returnType == void.class || javaMethod.returnType == Void.class) {
        return Undefined.instance;
      }
      return toRhino(result);
    }

    @Override
    public String getFunctionName() {
      return javaMethod.method.getName();
    }

    @Override
    public int getArity() {
      return javaMethod.method.getParameterCount();
    }

    @Override
    public int getLength() {
      return getArity();
    }
  }
}
