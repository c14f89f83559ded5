/*
 * Optionally loads an OM SDK handler through reflection and registers its JS object with the core
 * singleton under the name OMSDKManager. init must succeed, setting loaded, before activate does
 * anything. release only clears the flag, so a later init builds a new handler.
 */
package tv.zenmetor.smartlib.plugins.omsdk;

import android.content.Context;

import com.hippo.quickjs.android.JSObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.CoreSingleton;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;

public class OMSDKPlugin {

    public boolean loaded = false;
    public final CoreSingleton coreSingleton;
    public final Context context;
    public final JSContext jsContext;
    public Object handler;

    public OMSDKPlugin(Context context, CoreEngine coreEngine) {
        if(context.getApplicationContext() != null)
            this.context = context.getApplicationContext();
        else
            this.context = context;

        this.coreSingleton = coreEngine.getCoreSingleton();
        this.jsContext = coreEngine.getJSContext();
    }

    public void init(){
        if(!loaded) {
            try {
                // Looked up by name, so when the class is absent init only logs the failure.
                Class<?> handlerClass = Class.forName("tv.zenmetor.smartlib.plugins.omsdk.OMSDKHandler");
                Constructor<?> cons = handlerClass.getConstructor(Context.class, JSContext.class);
                handler = cons.newInstance(context, jsContext);

                JSObject jsObject = (JSObject) handler.getClass().getDeclaredMethod("createJSObject").invoke(handler);

                coreSingleton.attachHandler("OMSDKManager", jsObject);

                // Set only after every reflective step and the attach succeed, so a failure leaves
                // loaded false and init can be retried.
                loaded = true;
                LoggerManager.getInstance().printDebugLogs("BpkOMSDKMgr","OM SDK loaded");
            } catch (Exception e) {
                LoggerManager.getInstance().printDebugLogs("BpkOMSDKMgr","OM SDK not loaded (" + e.getCause() + ")");
            }
        }
    }

    public void activate() {
        if(loaded) {
            try {
                // getDeclaredMethod finds only methods declared on the handler's own class, not
                // inherited ones.
                Method activateMethod = handler.getClass().getDeclaredMethod("activate", Context.class);
                activateMethod.invoke(handler,context);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void release(){
        if(loaded) {
            loaded = false;
        }
    }
}
