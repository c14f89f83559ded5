/*
 * Bridges the JavaScript engine to a PAL SDK nonce manager and hands out PAL sessions.
 * initOnSameThread probes the 17.1.0 SDK. init then falls back to 16.3.4 when nothing loaded,
 * registers a callback that feeds generated sessions into the pending request, and exposes the
 * manager's setters to JavaScript through a smartlib.AdPalManager object passed to the SmartLib
 * singleton's internalAdManager.setPalManager. generateAdPalSession shares palSessionRequest with
 * that callback and with ResetRequestTask, which clears it after a delay. release tears the
 * manager down so the probe can run again.
 */
package tv.zenmetor.smartlib.ad;

import android.content.Context;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.JavaMethod;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.ad.pal.AdPalManager;
import tv.zenmetor.smartlib.ad.pal.AdPalManager16_3_4;
import tv.zenmetor.smartlib.ad.pal.AdPalManager17_1_0;
import tv.zenmetor.smartlib.ad.pal.AdPalSession;
import tv.zenmetor.smartlib.ad.pal.AdPalSessionRequest;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;

/**
 * Manages ad related features
 * Currently supports Google PAL manager
 */
public class InternalAdManager {
    public final Context appContext;   /** Application context */
    public final CoreEngine coreEngine; /** Core engine instance */
    public JSObject jsInternalAdManager;   /** JS manager instance (android binding) */
    public JSContext jsContext;
    public AdPalManager palManager;    /** Android PAL manager */
    /**
     * Set once initOnSameThread has probed 17.1.0, whether or not it loaded, so the probe runs at
     * most once until release clears it.
     */
    public boolean palInitAttempted = false;
    /**
     * True only after init has bound the JS object and notified JavaScript; while false, each init
     * call repeats the whole sequence.
     */
    public boolean palManagerReady = false;

    /**
     * Request awaiting or holding the latest session. Null means the next generateAdPalSession
     * call starts a new generation, and the callbacks drop results that arrive while it is null.
     */
    public AdPalSessionRequest palSessionRequest;
    /**
     * Most recent delayed clear of palSessionRequest, cancelled by the next generateAdPalSession
     * call.
     */
    public ResetRequestTask resetTask;

    /**
     * Creator
     * @param context
     * @param coreEngine
     */
    public InternalAdManager(Context context, CoreEngine coreEngine) {
        // Uses the application context when available, and the given context only when
        // getApplicationContext returns null.
        if (context.getApplicationContext() != null) {
            this.appContext = context.getApplicationContext();
        } else {
            this.appContext = context;
        }
        this.coreEngine = coreEngine;
    }

    /**
     * Try to initialize PAL manager 16.3.4
     * @throws Exception
     */
    public void tryLoad16_3_4() throws Exception {
        LoggerManager.getInstance().printDebugLogs("BpkInternalAdMgr", "Trying to load PAL SDK 16.3.4...");
        // Each Class.forName throws ClassNotFoundException if the SDK class is missing, so
        // palManager is assigned only when all four classes resolve; callers catch the exception
        // and log it.
        Class.forName("com.google.ads.interactivemedia.pal.NonceGenerator");
        Class.forName("com.google.ads.interactivemedia.pal.NonceGeneratorException");
        Class.forName("com.google.ads.interactivemedia.pal.NonceGenerator$NonceGeneratorCallback");
        Class.forName("com.google.android.gms.dynamic.RemoteCreator");
        this.palManager = new AdPalManager16_3_4(this.appContext);
    }

    /**
     * Try to initialize PAL manager 17.1.0
     * @throws Exception
     */
    public void tryLoad17_1_0() throws Exception {
        LoggerManager.getInstance().printDebugLogs("BpkInternalAdMgr", "Trying to load PAL SDK 17.1.0...");
        // Same check against the 17.1.0 classes; a failure leaves palManager unchanged.
        Class.forName("com.google.ads.interactivemedia.pal.ConsentSettings");
        Class.forName("com.google.ads.interactivemedia.pal.NonceLoader");
        Class.forName("com.google.ads.interactivemedia.pal.NonceRequest");
        Class.forName("com.google.ads.interactivemedia.pal.NonceManager");
        this.palManager = new AdPalManager17_1_0(this.appContext);
    }

    public void initOnSameThread() {
        // Only the 17.1.0 SDK is tried here. init tries 16.3.4 only when palManager is still null,
        // so calling this first gives 17.1.0 precedence.
        if (!this.palInitAttempted) {
            // Try to initialize on the same thread
            try {
                this.tryLoad17_1_0();
                LoggerManager.getInstance().printDebugLogs("BpkInternalAdMgr", "PAL SDK 17.1.0 loaded");
            } catch (Exception e) {
                LoggerManager.getInstance().printDebugLogs("BpkInternalAdMgr", "PAL SDK 17.1.0 not present (" + e.getMessage() + ", " + e.getCause() + ")");
            }
            // Set after success and failure alike, so a missing SDK is not probed again before
            // release.
            this.palInitAttempted = true;
        }
    }

    /**
     * Initialize the manager
     */
    public void init() {
        if (!this.palManagerReady) {
           coreEngine.getCoreExecutor();
            this.jsContext = coreEngine.getJSContext();
            try {
                // If neither SDK loads, palManager stays null and the registration below throws.
                // The outer catch then logs it and leaves palManagerReady false.
                if (palManager == null) {
                    // Fall back to the older PAL SDK
                    try {
                        this.tryLoad16_3_4();
                        LoggerManager.getInstance().printDebugLogs("BpkInternalAdMgr", "PAL SDK 16.3.4 loaded");
                    } catch (Exception e) {
                        LoggerManager.getInstance().printDebugLogs("BpkInternalAdMgr", "PAL SDK not loaded (" + e.getMessage() + ", " + e.getCause() + ")");
                    }
                }

                // Register callback for nonce generation
                this.palManager.registerPalManagerCallback(new AdPalManager.AdPalManagerCallback() {
                    @Override
                    public void onPalSessionGeneration(AdPalSession palSession) {
                        if (palSessionRequest != null) {
                            palSessionRequest.setAdPalSession(palSession);
                        } else {
                            LoggerManager.getInstance().printDebugLogs("BpkInternalAdMgr", "Received a nonce success while the request has been reset");
                        }
                    }

                    @Override
                    public void onPalSessionGenerationFailure(Exception e) {
                        if (palSessionRequest != null) {
                            palSessionRequest.setAdPalSession(null);
                        } else {
                            LoggerManager.getInstance().printDebugLogs("BpkInternalAdMgr", "Received a nonce failure while the request has been reset");
                        }
                    }
                });

                // Get js manager object
                jsInternalAdManager = coreEngine.getCoreSingleton().getSingleton("SmartLib").getProperty("internalAdManager").cast(JSObject.class);

                // Create js pal manager object
                JSObject palManagerJSObject = QuickJSUtils.create(this.jsContext, "smartlib.AdPalManager");
                // Bind generic methods
                try {
                    // Each binding calls the named AdPalManager method on this.palManager with the
                    // JS arguments and returns no value. If a lookup throws NoSuchMethodException,
                    // the bindings after it are skipped and init continues.
                    palManagerJSObject.setProperty("setDescriptionURL", this.jsContext.createJSFunction(this.palManager, JavaMethod.create(Void.class, AdPalManager.class.getMethod("setDescriptionURL", String.class))));
                    palManagerJSObject.setProperty("setOmidPartner", this.jsContext.createJSFunction(this.palManager, JavaMethod.create(Void.class, AdPalManager.class.getMethod("setOmidPartner", String.class, String.class))));
                    palManagerJSObject.setProperty("setOmidVersion", this.jsContext.createJSFunction(this.palManager, JavaMethod.create(Void.class, AdPalManager.class.getMethod("setOmidVersion", String.class))));
                    palManagerJSObject.setProperty("setPlayerType", this.jsContext.createJSFunction(this.palManager, JavaMethod.create(Void.class, AdPalManager.class.getMethod("setPlayerType", String.class))));
                    palManagerJSObject.setProperty("setPlayerVersion", this.jsContext.createJSFunction(this.palManager, JavaMethod.create(Void.class, AdPalManager.class.getMethod("setPlayerVersion", String.class))));
                    palManagerJSObject.setProperty("setPpid", this.jsContext.createJSFunction(this.palManager, JavaMethod.create(Void.class, AdPalManager.class.getMethod("setPpid", String.class))));
                    palManagerJSObject.setProperty("setVideoPlayerHeight", this.jsContext.createJSFunction(this.palManager, JavaMethod.create(Void.class, AdPalManager.class.getMethod("setVideoPlayerHeight", int.class))));
                    palManagerJSObject.setProperty("setVideoPlayerWidth", this.jsContext.createJSFunction(this.palManager, JavaMethod.create(Void.class, AdPalManager.class.getMethod("setVideoPlayerWidth", int.class))));
                    palManagerJSObject.setProperty("setWillAdAutoPlay", this.jsContext.createJSFunction(this.palManager, JavaMethod.create(Void.class, AdPalManager.class.getMethod("setWillAdAutoPlay", boolean.class))));
                    palManagerJSObject.setProperty("setWillAdPlayMuted", this.jsContext.createJSFunction(this.palManager, JavaMethod.create(Void.class, AdPalManager.class.getMethod("setWillAdPlayMuted", boolean.class))));
                    palManagerJSObject.setProperty("reset", this.jsContext.createJSFunction(this.palManager, JavaMethod.create(Void.class, AdPalManager.class.getMethod("reset"))));

                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

                // Notify JS object that the manager has been created
                JSFunction callback = jsInternalAdManager.getProperty("setPalManager").cast(JSFunction.class);
                // Invokes setPalManager with jsInternalAdManager as this and the bound object as
                // its only argument.
                callback.invoke(jsInternalAdManager, new JSValue[]{palManagerJSObject});

                palManagerReady = true;
                LoggerManager.getInstance().printDebugLogs("BpkInternalAdMgr", "PAL manager loaded");

            } catch (Exception e) {
                LoggerManager.getInstance().printDebugLogs("BpkInternalAdMgr", "PAL manager not loaded (" + e.getMessage() + ", " + e.getCause() + ")");
            }
        }
    }

    /**
     * Release the manager
     */
    public void release() {
        // No-op unless a PAL manager was created. Clearing palInitAttempted lets a later
        // initOnSameThread probe 17.1.0 again.
        if (this.palManager != null) {
            // reset runs before release; for AdPalManager16_3_4 release does nothing, so reset is
            // its only teardown.
            this.palManager.reset();
            this.palManager.release();
            this.palManager = null;
            this.palSessionRequest = null;
            this.palManagerReady = false;
            this.palInitAttempted = false;
        }
    }

    /**
     * Generate a PAL session
     * @return
     */
    public synchronized AdPalSession generateAdPalSession(boolean async) {
        // Without a PAL manager there is nothing to generate, and null is returned.
        if (this.palManager != null) {
            // Cancels the previous delayed clear. active is set false before the interrupt wakes
            // its sleep, so the task exits without touching the request.
            if (resetTask != null) {
                resetTask.active = false;
                resetTask.interrupt();
            }
            // Only a call with no pending request triggers generation; later calls reuse the same
            // request and session.
            if (palSessionRequest == null) {
                palSessionRequest = new AdPalSessionRequest();
                this.palManager.generateAdPalSession();
            }
            // The session is read from the request that the callbacks fill.
            AdPalSession palSession = palSessionRequest.getAdPalSession();
            // Async keeps the request for 3000 ms, and the window restarts on every call: calls at
            // 0 s and 2 s share one generation, and a call at 6 s starts a new one. Sync drops the
            // request at once, so each sync call generates again.
            if (async) {
                resetTask = new ResetRequestTask();
                resetTask.start();
            } else {
                palSessionRequest = null;
            }
            return palSession;
        }
        return null;
    }

    /**
     * Set consent settings object
     * @param consentSettings
     */
    public void setConsentSettings(Object consentSettings) {
        if (this.palManager != null) {
            this.palManager.setConsentSettings(consentSettings);
        }
    }

    /**
     * Get inner AdPalManager object
     * @return
     */
    public AdPalManager getPalManager() {
        return this.palManager;
    }

    /**
     * Thread that clears palSessionRequest 3000 ms after it starts, unless active has been set
     * false first.
     */
    public class ResetRequestTask extends Thread {
        public boolean active = true;
        @Override
        public final void run() {
            try {
                // An interrupt only ends the sleep early; the active check below decides whether
                // the clear happens.
                Thread.sleep(3000);
            } catch(InterruptedException e) {
            }
            // Under the manager's lock, so a generateAdPalSession call either cancels this first
            // or starts after the clear.
            synchronized (InternalAdManager.this) {
                if (this.active) {
                    palSessionRequest = null;
                }
            }
        }
    }
}
