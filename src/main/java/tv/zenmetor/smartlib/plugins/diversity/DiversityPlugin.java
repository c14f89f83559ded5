/*
 * Loads a diversity handler class by name at runtime, constructs it with the context and engine,
 * and registers the JavaScript object it creates on the shared singleton under a fixed name. The
 * loaded flag stops init from repeating this until release clears it.
 */
package tv.zenmetor.smartlib.plugins.diversity;

import android.content.Context;

import com.hippo.quickjs.android.JSObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.CoreSingleton;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;

public class DiversityPlugin {

    public final CoreEngine coreEngine;
    public final CoreSingleton coreSingleton;
    public final Context context;

    public Object handler;
    public boolean pluginLoaded = false;

    public DiversityPlugin(Context context, CoreEngine engine) {
        // Keeps the application context when one exists and falls back to the given context
        // otherwise.
        if (context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        this.coreEngine = engine;
        this.coreSingleton = this.coreEngine.getCoreSingleton();
        this.coreEngine.getJSContext();
    }

    public void init() {
        if (pluginLoaded == false) {
            try {
                // Reflection lets this class build and run without the handler class; if the
                // handler is absent, the catch below logs it and the plugin stays unloaded.
                Class<?> handlerClass = Class.forName("tv.zenmetor.smartlib.plugins.diversity.DiversityHandler");
                Constructor<?> handlerConstructor = handlerClass.getConstructor(Context.class, CoreEngine.class);
                handler = handlerConstructor.newInstance(context, coreEngine);

                // Create handler wrapper
                Method createJSObjectMethod = handler.getClass().getDeclaredMethod("createJSObject");
                JSObject jsObj = (JSObject) createJSObjectMethod.invoke(handler);

                this.coreSingleton.attachHandler("DiversityManager2", jsObj);

                // Set only after attaching succeeds, so a failed init can be retried.
                pluginLoaded = true;
                LoggerManager.getInstance().printDebugLogs("BpkDiversityPlugin", "Diversity plugin loaded");
            } catch (Exception e) {
                // For errors thrown inside the handler's constructor or createJSObject, the cause
                // is the handler's own exception.
                LoggerManager.getInstance().printDebugLogs("BpkDiversityPlugin", "Diversity plugin not loaded (" + e.getCause() + ")");
            }
        }
    }

    public void release() {
        if (pluginLoaded == true) {
            pluginLoaded = false;
        }
    }

}
