/*
 * Registers the available SIMID adapter kinds for JS and picks one for a native controller. JS
 * calls loadSimidControllerAdapters through the object built by createJSObject. That call fills a
 * name-to-class map and returns a JS object of the names. attachSimidController then creates an
 * instance of each mapped class and uses the first one that accepts the controller.
 */
package tv.zenmetor.smartlib.ad.simid

import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue
import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.motorjs.QuickJSUtils
import tv.zenmetor.smartlib.JSHelper
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class SimidControllerManagerHandler(private val jsContext: JSContext) : Any() {
    private lateinit var jsSimidControllerAdapters: JSObject
    private val adapterClasses = HashMap<String, Class<*>>()

    /**
     * Exposes only loadSimidControllerAdapters. The loop stops at the first method that JSHelper
     * fails to add.
     */
    fun createJSObject(): JSObject {
        val result = jsContext.createJSObject()

        val methods = listOf<JSHelper.MethodDefinition>(
            JSHelper.MethodDefinition("loadSimidControllerAdapters", JSValue::class.java)
        )

        for (method in methods) {
            if (!JSHelper.addMethod(jsContext, this,
                    result, method.name, method.returnType, *method.params)) {
                break;
            }
        }

        return result;
    }

    /**
     * Each call replaces the JS object but keeps the earlier map entries, so repeated calls
     * rewrite the same two keys, "webview" and "generic".
     */
    fun loadSimidControllerAdapters(): JSValue {
        jsSimidControllerAdapters = jsContext.createJSObject()

        try {
            val className:String = "webview"
            adapterClasses[className] = WebViewSimidControllerAdapter::class.java
            jsSimidControllerAdapters.setProperty(className, jsContext.createJSString(className));
        } catch (ignored: Exception) {

        }

        try {
            val className:String = "generic"
            adapterClasses[className] = GenericSimidControllerAdapter::class.java
            jsSimidControllerAdapters.setProperty(className, jsContext.createJSString(className));
        } catch (ignored: Exception) {

        }

        return jsSimidControllerAdapters;
    }

    /**
     * Returns null and logs a warning naming the controller's class in two cases: the map is empty
     * because loadSimidControllerAdapters has not run, or no class accepts the controller. HashMap
     * order decides which class is tried first.
     */
    fun attachSimidController(simidController: Any, origin: String?): SimidControllerAdapterHandler? {
        for (adapterClass in adapterClasses.values) {
            try {
                // A new handler is built for every class tried, through its public no-argument
                // constructor.
                val handler = adapterClass.getConstructor().newInstance() as SimidControllerAdapterHandler
                if (handler.checkSimidController(simidController)) {
                    // The JS-side attach is queued on the core executor, so the returned handler
                    // may not be attached yet when the caller receives it.
                    CoreEngine.instance.coreExecutor.execute {
                        val jsSimidControllerAdapterObject =
                            QuickJSUtils.create(jsContext, "smartlib.SimidControllerAdapter")

                        handler.attachSimidController(jsSimidControllerAdapterObject, simidController, origin)
                    }
                    handler.attachSimidControllerOnSameThread(simidController, origin)

                    return handler
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        LoggerManager.instance.printWarnLogs(
            TAG,
            "Simid Controller type: " + simidController.javaClass.name
        )
        return null
    }

    companion object {
        private const val TAG = "BpkSimidControllerManagerHandler"
    }
}
