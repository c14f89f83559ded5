/*
 * Keeps string key-value pairs for script in an in-memory map backed by a private
 * SharedPreferences file, and exposes them as a JS object with set, get, delete and keys. The
 * constructor copies every stored string into the map, so reads are normally served from memory.
 * set and delete change the map and then queue the same change to disk with apply.
 */
package tv.zenmetor.smartlib.engine.system

import android.content.Context
import android.content.SharedPreferences

import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue

import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.motorjs.QuickJSUtils
import tv.zenmetor.smartlib.JSHelper
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class CacheHandler(
    context: Context,
    private val jsContext: JSContext
) {

    private val cache: HashMap<String, String>
    private val sharedPreferences: SharedPreferences

    init {
        cache = HashMap()
        sharedPreferences = context.getSharedPreferences("smartlib-cache-handler", Context.MODE_PRIVATE)
        LoggerManager.instance.printDebugLogs(TAG, "Init cache handler...")

        val all = sharedPreferences.all
        // Entries whose value is not a String are skipped, so they never appear in keys.
        all.entries.forEach { (key, value) ->
                if (value is String) {
                    cache[key] = value
                }
            }
    }

    fun createJSObject(): JSObject {
        val cacheHandlerJS = jsContext.createJSObject()
        val methodDefinitions = listOf(
            JSHelper.MethodDefinition(
                name = "set",
                returnType = Void::class.java,
                params = arrayOf(String::class.java, String::class.java)
            ),
            JSHelper.MethodDefinition(
                name = "get",
                returnType = JSValue::class.java,
                params = arrayOf(String::class.java)
            ),
            JSHelper.MethodDefinition(
                name = "delete",
                returnType = Void::class.java,
                params = arrayOf(String::class.java)
            ),
            JSHelper.MethodDefinition(
                name = "keys",
                returnType = JSValue::class.java
            )
        )

        for (def in methodDefinitions) {
            val success = JSHelper.addMethod(
                jsContext,
                this,
                cacheHandlerJS,
                def.name,
                def.returnType,
                *def.params
            )

            if (!success) {
                break
            }
        }

        return cacheHandlerJS
    }

    fun set(key: String, value: String) {
        cache[key] = value

        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Returns a JS string on a hit and undefined when the key is in neither store. A value found
     * only on disk is copied into the map first, so later calls hit memory. For example, after
     * set("a","1"), get("a") returns "1" from the map without reading the disk.
     */
    operator fun get(key: String): JSValue {
        var data = cache[key]
        return if (data != null) {
            jsContext.createJSString(data)
        } else {
            data = sharedPreferences.getString(key, null)
            if (data != null) {
                cache[key] = data
                jsContext.createJSString(data)
            } else {
                jsContext.createJSUndefined()
            }
        }
    }

    fun delete(key: String) {
        cache.remove(key)
        val editor = sharedPreferences.edit()
        editor.remove(key)
        editor.apply()
    }

    /**
     * Lists only the in-memory keys. These match the stored string keys because the constructor
     * loads them all and set and delete keep both stores in step.
     */
    fun keys(): JSValue {
        val keys = ArrayList(cache.keys)
        return QuickJSUtils.toJS(jsContext, keys)
    }

    companion object {
        private const val TAG = "BpkCacheHandler"
    }
}
