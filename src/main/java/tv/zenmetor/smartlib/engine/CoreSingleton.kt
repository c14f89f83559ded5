/*
 * Wraps the script's module object and caches singleton instances by name: getSingleton reads the
 * named property, calls its getInstance with that property as this, and stores the result so later
 * calls skip JS. initSingleton and attachHandler resolve the instance the same way, then call its
 * init or attachHandler with arguments converted by QuickJSUtils.toJSValueArray.
 */
package tv.zenmetor.smartlib.engine

import com.hippo.quickjs.android.JSFunction
import com.hippo.quickjs.android.JSObject

import tv.zenmetor.motorjs.QuickJSUtils

class CoreSingleton(module: JSObject) {
    private val module: JSObject
    /**
     * Entries are never removed, so each name calls getInstance at most once per CoreSingleton.
     */
    private val singletons: HashMap<String, JSObject>

    fun getSingleton(name: String): JSObject {
        var value = singletons[name]
        if (value == null) {
            val singleton = module.getProperty(name).cast(JSObject::class.java)
            val getInstance = singleton.getProperty("getInstance").cast(JSFunction::class.java)
            value = getInstance.invoke(singleton).cast(JSObject::class.java)
            singletons.put(name, value)
        }
        return value
    }

    fun initSingleton(name: String, vararg parameters: Any?) {
        val singleton = getSingleton(name)
        val function = singleton.getProperty("init").cast(JSFunction::class.java)
        function.invoke(singleton, *QuickJSUtils.toJSValueArray(parameters))
    }

    fun attachHandler(name: String, vararg parameters: Any?) {
        val singleton = getSingleton(name)
        val function = singleton.getProperty("attachHandler").cast(JSFunction::class.java)
        function.invoke(singleton, *QuickJSUtils.toJSValueArray(parameters))
    }

    init {
        this.singletons = HashMap()
        this.module = module
    }
}
