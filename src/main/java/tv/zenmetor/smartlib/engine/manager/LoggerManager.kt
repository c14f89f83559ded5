/*
 * Sends native log calls either to a JavaScript LoggerManager singleton running in QuickJS, once
 * CoreEngine is initialized, or to a local LoggerHandler before that. The level-specific print
 * methods filter on logLevel and pass a numeric level from 0 to 4 to printLogs. Setting logLevel
 * stores the value and also pushes it to the JS singleton through setLogLevel. The redirect
 * listener is held here and read back through getRedirectListener, and loggerHandler is built with
 * this manager.
 */
package tv.zenmetor.smartlib.engine.manager

import com.hippo.quickjs.android.JSContext
import com.hippo.quickjs.android.JSFunction
import com.hippo.quickjs.android.JSObject
import kotlin.jvm.JvmStatic
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.system.LoggerHandler

open class LoggerManager
{
    val loggerHandler = LoggerHandler(this);
    private var redirectListener: LogRedirectListener? = null

    var logLevel = LOG_LEVEL_OUTPUT_VERBOSE
        set(logLevelOutput) {
            // The Kotlin-side value is stored first, then the JS object is updated inside the
            // singleton callback.
            field = logLevelOutput;
            CoreEngine.instance.getSingleton("LoggerManager") { obj: JSObject ->
                invokeSetLogLevel(logLevelOutput, obj);
            }
        }

    fun getRedirectListener() : LogRedirectListener?
    {
        return redirectListener;
    }

    fun setLogRedirectListener(listener: LogRedirectListener?)
    {
        this.redirectListener = listener;
    }

    fun printLogs(level: Int, tag: String, logs: String)
    {
        if (CoreEngine.instance.isInitialized)
        {
            // Get the JSContext instance from the CoreEngine
            val jsContext = CoreEngine.instance.jsContext;

            // Forward the log to the JS LoggerManager singleton
            CoreEngine.instance.getSingleton("LoggerManager") { obj: JSObject ->
                invokePrintLogs(jsContext, level, tag, logs, obj);
            }
        }
        else
        {
            // Before the engine is initialized, logs go to the local handler with null as the last
            // argument.
            loggerHandler.log(level, tag, logs, null);
        }
    }
    fun printVerboseLogs(tag: String, logs: String)
    {
        // Verbose and debug output pass only at VERBOSE (1); for example, BASIC gives 0 < 1, so
        // the call returns early.
        if(logLevel < LOG_LEVEL_OUTPUT_VERBOSE)
            return;

        printLogs(0, tag, logs);
    }
    fun printDebugLogs(tag: String, logs: String)
    {
        if(logLevel < LOG_LEVEL_OUTPUT_VERBOSE)
            return;

        printLogs(1, tag, logs);
    }
    fun printInfoLogs(tag: String, logs: String)
    {
        // Info, warn and error output are dropped only at NONE (-1) and pass at both BASIC and
        // VERBOSE.
        if(logLevel <= LOG_LEVEL_OUTPUT_NONE)
            return;

        printLogs(2, tag, logs);
    }
    fun printWarnLogs(tag: String, logs: String)
    {
        if(logLevel <= LOG_LEVEL_OUTPUT_NONE)
            return;

        printLogs(3, tag, logs);
    }
    fun printErrorLogs(tag: String, logs: String)
    {
        if(logLevel <= LOG_LEVEL_OUTPUT_NONE)
            return;

        printLogs(4, tag, logs);
    }

    interface LogRedirectListener
    {
        fun onLog(log: String)
    }

    companion object
    {
        const val LOG_LEVEL_OUTPUT_NONE: Int = -1;
        const val LOG_LEVEL_OUTPUT_BASIC: Int = 0;
        const val LOG_LEVEL_OUTPUT_VERBOSE: Int = 1;

        // This is the shared instance with a synchronized getter; it is a var, so callers can
        // replace it.
        @JvmStatic
        @get:Synchronized
        var instance: LoggerManager = LoggerManager();

        /**
         * Calls on the JS LoggerManager object:
         *
         * loggerManager.printLogs(logLevel, tag, logs, undefined);
         * loggerManager.setLogLevel(loglevelOutput);
         */
        @JvmStatic
        private fun invokePrintLogs(context: JSContext, level: Int, tag: String, logs: String, jsObject: JSObject)
        {
            // JS Implementation: loggerManager.printLogs(logLevel, tag, logs, undefined);
            val loggerManagerPrintLogsFunction = jsObject.getProperty("printLogs").cast(JSFunction::class.java);

            // The arguments follow the JS signature printLogs(level, tag, logs, undefined), and
            // jsObject is passed as the receiver.
            val levelArg = context.createJSNumber(level)
            val tagArg = context.createJSString(tag);
            val logArg = context.createJSString(logs)
            val callbackArg = context.createJSUndefined()

            loggerManagerPrintLogsFunction.invoke(jsObject, arrayOf(levelArg, tagArg, logArg, callbackArg));
        }

        @JvmStatic
        private fun invokeSetLogLevel(logLevelOutput: Int, jsObject: JSObject)
        {
            // JS implementation: loggerManager.setLogLevel(loglevelOutput);
            val loggerManagerSetLogLevel =  jsObject.getProperty("setLogLevel").cast(JSFunction::class.java)

            // The number is created from CoreEngine's jsContext because no context is passed into
            // this method.
            val logLevelArg = CoreEngine.instance.jsContext.createJSNumber(logLevelOutput)

            loggerManagerSetLogLevel.invoke(jsObject, arrayOf(logLevelArg));
        }
    }
}
