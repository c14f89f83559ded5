/*
 * Plugin bridge for the diversity SDK. Constructing it takes the engine's JS context, loads the
 * SDK class by reflection and logs its version. createJSObject then exposes init and release to
 * scripts through JSHelper.addMethod.
 */
package tv.zenmetor.smartlib.plugins.diversity

import android.content.Context
import com.hippo.quickjs.android.JSObject
import java.lang.reflect.InvocationTargetException
import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.smartlib.JSHelper
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class DiversityHandler @Throws(
    ClassNotFoundException::class,
    IllegalAccessException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class
) constructor(
    mApplicationContext: Context,
    coreEngine: CoreEngine
) {
    /**
     * Set once during construction from coreEngine and reused by createJSObject to build the
     * script object.
     */
    private val jsContext: JSContext

    init {
        coreEngine.coreSingleton
        jsContext = coreEngine.jsContext

        LoggerManager.instance
            .printInfoLogs(
                "BpkDiversityHandler", "Init Diversity..."
            )

        // The diversity SDK is looked up by reflection; a missing SDK makes the constructor throw
        val version = Class.forName("tv.zenmetor.diversity.Diversity")
            .getMethod("getVersion").invoke(null)

        LoggerManager.instance
            .printInfoLogs(
                "BpkDiversityHandler",
                "Version: $version"
            )
    }

    fun init() {
    }

    fun release() {
    }

    /**
     * Registers the methods in list order. The first addMethod that returns false stops the loop,
     * so later methods are skipped, yet the partly filled object is still returned; if registering
     * init fails, release is never added.
     */
    fun createJSObject(): JSObject? {
        val jsObject = jsContext.createJSObject()

        for (definition in listOf(
            JSHelper.MethodDefinition(
                "init",
                Void::class.java
            ), JSHelper.MethodDefinition(
                "release",
                Void::class.java
            )
        )) {
            if (!JSHelper.addMethod(
                    jsContext,
                    this,
                    jsObject,
                    definition.name,
                    definition.returnType,
                    *definition.params
                )
            ) {
                break
            }
        }

        return jsObject
    }

    companion object
}
