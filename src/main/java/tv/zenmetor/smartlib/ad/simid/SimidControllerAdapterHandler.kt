/*
 * Common base for SIMID controller adapters that link a native controller to a JS adapter object.
 * Attach keeps the JS object and gives it getName and detachSimidController functions backed by
 * this instance. Message callbacks then run on the core executor: each looks up the JS object's
 * onMessageSent or onMessageReceived property and calls it with the message as a JS string. Detach
 * clears the JS object, after which queued callbacks do nothing.
 */
package tv.zenmetor.smartlib.ad.simid

import com.hippo.quickjs.android.JSFunction
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JavaMethod
import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.executor.CoreExecutor

abstract class SimidControllerAdapterHandler : Any() {
    private val executor: CoreExecutor = CoreEngine.instance.coreExecutor
    private val jsContext: JSContext = CoreEngine.instance.jsContext
    var jsSimidControllerAdapter: JSObject? = null

    abstract fun getName(): String

    abstract fun checkSimidController(simidController:Any): Boolean
    /**
     * Always returns false, so subclasses call this first and return their own result. A failure
     * while creating or setting the functions is printed and does not stop the attach.
     */
    open fun attachSimidController(jsSimidControllerAdapter: JSObject, simidController:Any, origin:String?): Boolean {
        this.jsSimidControllerAdapter = jsSimidControllerAdapter
        try {
            // Declare name getter
            val getNameFunction : JSFunction = jsContext.createJSFunction(this, JavaMethod.create(String::class.java, SimidControllerAdapterHandler::class.java.getMethod("getName")))
            jsSimidControllerAdapter.setProperty("getName", getNameFunction)

            // Declare detach function
            val detachFunction : JSFunction = jsContext.createJSFunction(this, JavaMethod.create(Void::class.java, SimidControllerAdapterHandler::class.java.getMethod("detachSimidController")))
            jsSimidControllerAdapter.setProperty("detachSimidController", detachFunction)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false;
    }

    /**
     * Hook that runs on the caller's thread right after the executor attach is queued. It is empty
     * by default.
     */
    open fun attachSimidControllerOnSameThread(simidController:Any, origin:String?) {

    }

    open fun detachSimidController() {
        this.jsSimidControllerAdapter = null
    }

    open fun  detachSimidControllerOnSameThread() {

    }

    open fun onMessageSent(message: String) {
        executor.execute {
            // The adapter is read inside the task, so a detach that runs before the task drops the
            // message.
            val adapter = jsSimidControllerAdapter ?: return@execute
            val onMessageSentFunction : JSFunction = adapter.getProperty("onMessageSent").cast(JSFunction::class.java)
            onMessageSentFunction.invoke(adapter, jsContext.createJSString(message));
        }
    }

    open fun onMessageReceived(message: String) {
        executor.execute {
            val adapter = jsSimidControllerAdapter ?: return@execute
            val onMessageReceivedFunction : JSFunction = adapter.getProperty("onMessageReceived").cast(JSFunction::class.java)
            onMessageReceivedFunction.invoke(adapter, jsContext.createJSString(message));
        }
    }

    companion object
}
