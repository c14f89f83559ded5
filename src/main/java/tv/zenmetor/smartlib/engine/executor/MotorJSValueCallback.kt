package tv.zenmetor.smartlib.engine.executor

import com.hippo.quickjs.android.JSValue

/**
 * Waits for a JS function to call back with a value. The base callback releases the waiter.
 */
internal open class MotorJSValueCallback : MotorJSCallback() {
    open fun callback(value: JSValue?) {
        notifyCallback()
    }
}
