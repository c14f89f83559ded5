/*
 * Gives script one log call that turns a numeric level into one of two outputs. If LoggerManager
 * holds a redirect listener, it gets a formatted line; otherwise the matching android.util.Log
 * call is made.
 */
package tv.zenmetor.smartlib.engine.system

import android.os.Process
import android.util.Log

import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue

import java.text.SimpleDateFormat
import java.util.Date

import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.smartlib.JSHelper
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class LoggerHandler(private val loggerManager: LoggerManager) {

    /**
     * These are the numeric levels script passes as the first argument of log, from 0 for verbose
     * up to 4 for error.
     */
    private val LOG_LEVEL_VERBOSE = 0
    private val LOG_LEVEL_DEBUG = 1
    private val LOG_LEVEL_INFO = 2
    private val LOG_LEVEL_WARN = 3
    private val LOG_LEVEL_ERROR = 4

    fun createJSObject(jsContext: JSContext): JSObject {
        val loggerHandlerJS = jsContext.createJSObject()
        val methodDefinitions = listOf(
            JSHelper.MethodDefinition(
                name = "log",
                returnType = Void::class.java,
                params = arrayOf(Int::class.java, String::class.java, String::class.java, JSValue::class.java)
            )
        )

        for (def in methodDefinitions) {
            val success = JSHelper.addMethod(
                jsContext,
                this,
                loggerHandlerJS,
                def.name,
                def.returnType,
                *def.params
            )

            if (!success) {
                break
            }
        }

        return loggerHandlerJS
    }

    /**
     * The redirect listener is read on every call, so setting or clearing it in LoggerManager
     * takes effect on the next line. A level outside 0 to 4 still reaches the redirect listener,
     * without a level letter, but writes nothing to Log.
     */
    fun log(level: Int, tag: String, logs: String, id: JSValue?) {
        val redirectListener = loggerManager.getRedirectListener()

        if (redirectListener != null) {
            // Builds a logcat-like prefix from the local time to milliseconds, the process id and
            // the thread id; the level letter, tag and text follow. For example, level 2 with tag
            // Net and text up ends with I/Net: up.
            var logString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(Date()) + " " + Process.myPid() + "-" + Thread.currentThread().id + " "
            when (level) {
                LOG_LEVEL_VERBOSE -> {
                    logString += "V/"
                }
                LOG_LEVEL_DEBUG -> {
                    logString += "D/"
                }
                LOG_LEVEL_INFO -> {
                    logString += "I/"
                }
                LOG_LEVEL_WARN -> {
                    logString += "W/"
                }
                LOG_LEVEL_ERROR -> {
                    logString += "E/"
                }
            }
            logString += tag + ": " + logs
            redirectListener.onLog(logString)
        } else {
            when (level) {
                LOG_LEVEL_VERBOSE -> {
                    Log.v(tag, logs)
                }
                LOG_LEVEL_DEBUG -> {
                    Log.d(tag, logs)
                }
                LOG_LEVEL_INFO -> {
                    Log.i(tag, logs)
                }
                LOG_LEVEL_WARN -> {
                    Log.w(tag, logs)
                }
                LOG_LEVEL_ERROR -> {
                    Log.e(tag, logs)
                }
            }
        }
    }
}
