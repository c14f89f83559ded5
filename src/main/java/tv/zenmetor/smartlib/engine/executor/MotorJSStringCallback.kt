package tv.zenmetor.smartlib.engine.executor

/**
 * Waits for a JS function to call back with a string. The base callback releases the waiter.
 */
internal open class MotorJSStringCallback : MotorJSCallback() {
    open fun callback(string: String?) {
        notifyCallback()
    }
}
