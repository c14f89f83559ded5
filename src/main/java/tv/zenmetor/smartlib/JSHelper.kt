/*
 * Exposes a public method of a Kotlin object to QuickJS scripts by finding it through reflection
 * and storing it, bound to that object, as a JS function under the same name.
 */
package tv.zenmetor.smartlib

import com.hippo.quickjs.android.JSContext
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JavaMethod
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class JSHelper {

    /**
     * Names one method with its return and parameter types, matching the arguments addMethod
     * takes.
     */
    class MethodDefinition(val name: String, val returnType: Class<*>, val params: Array<Class<*>> = arrayOf())

    companion object {
        /**
         * getMethod needs an exact public signature match; any failure is logged and reported as
         * false, never thrown.
         */
        fun addMethod(
            context: JSContext,
            ktClassInstance: Any,
            jsObject: JSObject,
            name: String,
            returnType: Class<*>,
            vararg params: Class<*>
        ): Boolean {
            try {
                jsObject.setProperty(
                    name, context.createJSFunction(ktClassInstance, JavaMethod.create(
                        returnType,
                        ktClassInstance.javaClass.getMethod(name, *params)
                    ))
                )
                return true
            } catch (ex: Exception) {
                LoggerManager.instance.printErrorLogs("JSHelper (" + ktClassInstance::class.simpleName + ")", "Method " + name + " not found: " + ex.message)
                ex.printStackTrace()
                return false
            }
        }
    }
}
