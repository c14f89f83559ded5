package tv.zenmetor.smartlib.engine.executor

import com.hippo.quickjs.android.JSObject

/**
 * The callback that [tv.zenmetor.smartlib.engine.CoreEngine] runs on the executor thread with a JS
 * singleton or manager.
 */
fun interface CoreJSCallback {
    fun run(obj: JSObject)
}
