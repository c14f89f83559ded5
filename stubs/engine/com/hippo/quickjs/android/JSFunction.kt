// Stand-in for the QuickJS binding (a JS function); all real work is handed on to Mozilla Rhino.
package com.hippo.quickjs.android

/**
 * A callable JS value. The arguments may be passed loose (or spread) or as one array; a null
 * receiver means the global object, a null argument means JS null.
 */
class JSFunction internal constructor(context: JSContext, raw: Any) : JSObject(context, raw) {

    fun invoke(thisObj: JSValue?, vararg args: JSValue?): JSValue = context.call(this, thisObj, args)

    @JvmName("invokeArray")
    fun <T : JSValue?> invoke(thisObj: JSValue?, args: Array<T>): JSValue =
        context.call(this, thisObj, args)
}
