// Stand-in for the QuickJS binding (helpers); all real work is handed on to Mozilla Rhino.
package tv.zenmetor.motorjs;

import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;
import java.util.Map;

public final class QuickJSUtils {
  private QuickJSUtils() {
  }

  /** {@code new <dottedPath>()}, the constructor being looked up from the global object. */
  public static JSObject create(JSContext context, String dottedPath) {
    return context.newInstance(dottedPath);
  }

  /** Runs the queued promise reactions. */
  public static void executePendingJobs(JSContext context) {
    context.executePendingJobs();
  }

  /** String, Boolean, numbers, null, List/Iterable/array, Map (recursively); a JSValue as is. */
  public static JSValue toJS(JSContext context, Object value) {
    return context.toJS(value);
  }

  /** Nested objects -> Map, arrays -> List, whole numbers -> Long, null/undefined -> null. */
  public static Map<String, Object> toMap(JSContext context, JSObject object) {
    return context.toJavaMap(object);
  }

  /** Each value through {@link #toJS}, in the most recently created context. */
  public static JSValue[] toJSValueArray(Object[] values) {
    JSContext context = JSContext.last;
    if (context == null) {
      throw new IllegalStateException("no JSContext created yet");
    }
    JSValue[] result = new JSValue[values == null ? 0 : values.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = context.toJS(values[i]);
    }
    return result;
  }
}
