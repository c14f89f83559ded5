// Stand-in for the QuickJS binding (the context the project uses); work is handed on to Mozilla Rhino.
package tv.zenmetor.motorjs;

import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;
import java.util.Map;

public class JSContext extends com.hippo.quickjs.android.JSContext {
  /** The most recently created context, for {@link QuickJSUtils#toJSValueArray}. */
  static volatile JSContext last;

  JSContext() {
    last = this;
  }

  /** Runs a script in the global scope and returns its completion value. */
  public JSValue evaluate(String script, String fileName) {
    return evaluateScript(script, fileName);
  }

  public JSObject getGlobalObject() {
    return globalObject();
  }

  /** After close, every engine operation on this context throws IllegalStateException. */
  @Override
  public void close() {
    super.close();
  }

  JSObject newInstance(String dottedPath) {
    return construct(dottedPath);
  }

  void executePendingJobs() {
    runPendingJobs();
  }

  JSValue toJS(Object value) {
    return fromJava(value);
  }

  Map<String, Object> toJavaMap(JSObject object) {
    return toMap(object);
  }
}
