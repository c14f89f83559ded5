/*
 * Drives nonce generation through the PAL library entirely by reflection: its classes are looked
 * up by name, and only the Tasks listener interfaces are referenced directly. Setters store
 * request values in nullable fields, and setConsentSettings builds the nonce loader.
 * generateAdPalSession copies every non-null field into a fresh NonceRequest builder, starts
 * loadNonceManager and attaches proxy listeners to the returned task. Results reach every
 * registered AdPalManagerCallback, as an AdPalSession on success or as an exception on failure.
 * Click, impression and touch events later go back to the nonce manager that a session carries,
 * and release drops the callbacks and releases the loader.
 */
package tv.zenmetor.smartlib.ad.pal;

import android.content.Context;
import android.view.MotionEvent;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import tv.zenmetor.smartlib.engine.manager.LoggerManager;

public class AdPalManager17_1_0 extends AdPalManager {

  /**
   * Listeners told of each generation result. Dispatch loops iterate over a copy, so a callback
   * may register or unregister during delivery without a ConcurrentModificationException.
   */
  public final ArrayList<AdPalManagerCallback> callbacks;
  /**
   * Current PAL nonce loader, created by setConsentSettings and null until then;
   * generateAdPalSession calls through it.
   */
  public Object nonceLoader;
  public final Context applicationContext;

  // class cache
  public Class consentSettingsClass;
  /**
   * Resolved once in the constructor. If the PAL classes are absent these stay null, and each
   * later reflective call throws inside a catch block that absorbs it.
   */
  public Class nonceLoaderClass;
  public Class nonceRequestClass;
  public Class onSuccessListenerClass;
  public Class onFailureListenerClass;

  // properties
  public String descriptionUrl;
  /**
   * Request values from descriptionUrl to willAdPlayMuted are nullable, and null means unset:
   * generateAdPalSession skips the builder setter for it, so the builder keeps its own default.
   */
  public String omidPartnerName;
  public String omidPartnerVersion;
  public String omidVersion;
  public String playerType;
  public String playerVersion;
  public String ppid;
  /**
   * Boxed types let null stand for unset, which a primitive int or boolean could not express.
   */
  public Integer videoPlayerHeight;
  public Integer videoPlayerWidth;
  public Boolean willAdAutoPlay;
  public Boolean willAdPlayMuted;

  public AdPalManager17_1_0(Context context) {
    super(context);
    applicationContext = context;
    callbacks = new ArrayList<>();

    // Every request value starts unset, so a request built before any setter call carries none of
    // them.
    descriptionUrl = null;
    omidPartnerName = null;
    omidPartnerVersion = null;
    omidVersion = null;
    playerType = null;
    playerVersion = null;
    ppid = null;
    videoPlayerHeight = null;
    videoPlayerWidth = null;
    willAdAutoPlay = null;
    willAdPlayMuted = null;

    // Class.forName throws ClassNotFoundException when the PAL library is not on the classpath;
    // the exception is only printed and construction still succeeds.
    try {
      consentSettingsClass = Class.forName("com.google.ads.interactivemedia.pal.ConsentSettings");
      nonceLoaderClass = Class.forName("com.google.ads.interactivemedia.pal.NonceLoader");
      nonceRequestClass = Class.forName("com.google.ads.interactivemedia.pal.NonceRequest");
      onSuccessListenerClass = OnSuccessListener.class;
      onFailureListenerClass = OnFailureListener.class;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void registerPalManagerCallback(AdPalManagerCallback adPalManagerCallback) {
    LoggerManager.getInstance()
        .printDebugLogs("BpkAdPalManager17.1.0", "Registering nonce generator callback");
    // Duplicates are not checked, so registering the same callback twice makes it receive each
    // result twice.
    callbacks.add(adPalManagerCallback);
  }

  @Override
  public void reset() {

  }

  @Override
  public void setConsentSettings(Object consentSettings) {
    super.setConsentSettings(consentSettings);
    try {
      if (nonceLoader != null) {
        // The old loader is released before being replaced, so repeated consent changes do not
        // leave earlier loaders unreleased.
        Method method = nonceLoaderClass.getMethod("release");
        method.invoke(nonceLoader);
      }
      // The constructor is matched by its exact parameter types, and the new loader is bound to
      // the application context and the settings held in mConsentSettings.
      Constructor construct = nonceLoaderClass.getConstructor(Context.class, consentSettingsClass);
      nonceLoader = construct.newInstance(applicationContext, mConsentSettings);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void generateAdPalSession() {
    // This check only logs; execution still continues into the try block below, whose catch tells
    // the callbacks of the failure.
    if (mConsentSettings == null || nonceLoader == null) {
      LoggerManager.getInstance()
          .printErrorLogs("BpkAdPalManager17.1.0",
              "Cannot generate a nonce, please set a ConsentSettings through AdManager.getInstance().setConsentSettings(...)");
    }
    try {
      // builder() is static, so the receiver passed to invoke is ignored.
      Method builderMethod = nonceRequestClass.getMethod("builder");
      Object builder = builderMethod.invoke(nonceRequestClass);

      // Each setter runs only for a non-null value. For example, after setVideoPlayerHeight(720)
      // the builder gets videoPlayerHeight(720), while an unset ppid leaves the builder untouched.
      invokeBuilderSetter(builder, "descriptionURL", descriptionUrl);
      invokeBuilderSetter(builder, "omidVersion", omidVersion);
      invokeBuilderSetter(builder, "omidPartnerName", omidPartnerName);
      invokeBuilderSetter(builder, "omidPartnerVersion", omidPartnerVersion);
      invokeBuilderSetter(builder, "playerType", playerType);
      invokeBuilderSetter(builder, "playerVersion", playerVersion);
      invokeBuilderSetter(builder, "ppid", ppid);
      invokeBuilderSetter(builder, "videoPlayerHeight", videoPlayerHeight);
      invokeBuilderSetter(builder, "videoPlayerWidth", videoPlayerWidth);
      invokeBuilderSetter(builder, "willAdAutoPlay", willAdAutoPlay);
      invokeBuilderSetter(builder, "willAdPlayMuted", willAdPlayMuted);

      Method buildMethod = builder.getClass().getMethod("build");
      Object nonceRequest = buildMethod.invoke(builder);

      // The returned task completes asynchronously; this method's declared return type is reused
      // below to find the listener-adding methods.
      Method method = nonceLoaderClass.getMethod("loadNonceManager", nonceRequestClass);
      Object task = method.invoke(nonceLoader, nonceRequest);

      // OnSuccessListener

      InvocationHandler successHandler = (proxy, invokedMethod, args) -> {
        // Any other call on the proxy, such as an Object method, falls through and returns null.
        if (invokedMethod.getName().equals("onSuccess")) {
          try {
            Object nonceManager = args[0];
            // The success result is the nonce manager. Its nonce string is read reflectively, and
            // each callback gets its own AdPalSession wrapping the same nonce manager.
            String nonce = (String) nonceManager.getClass().getMethod("getNonce").invoke(nonceManager);
            for (AdPalManagerCallback callback : new ArrayList<>(callbacks)) {
              callback.onPalSessionGeneration(new AdPalSession(AdPalManager17_1_0.this, nonce, nonceManager));
            }
            return null;
          } catch (Exception e) {
            // A failure while reading the nonce is only printed; no callback hears of it.
            e.printStackTrace();
          }
        }
        return null;
      };
      Object onSuccessListener = Proxy.newProxyInstance(onSuccessListenerClass.getClassLoader(),
          new Class[]{onSuccessListenerClass},
          successHandler);

      // OnFailureListener

      InvocationHandler failureHandler = (proxy, invokedMethod, args) -> {
        // Only Exception arguments are forwarded, and the task's failure is handed to each
        // callback unchanged.
        if (invokedMethod.getName().equals("onFailure") && args[0] instanceof Exception) {
          for (AdPalManagerCallback callback : new ArrayList<>(callbacks)) {
            callback.onPalSessionGenerationFailure((Exception) args[0]);
          }
        }
        return null;
      };
      Object onFailureListener = Proxy.newProxyInstance(onFailureListenerClass.getClassLoader(),
          new Class[]{onFailureListenerClass},
          failureHandler);

      // add success and failure listeners on generation Task, through the declared Task type: the
      // task's own class is not public, so its methods refuse reflective calls.

      Method addOnSuccessListenerMethod = method.getReturnType()
          .getMethod("addOnSuccessListener", onSuccessListenerClass);
      // The Tasks API still calls a listener that is added after the task has already completed,
      // so attaching after the load has started loses no result.
      addOnSuccessListenerMethod.invoke(task, onSuccessListener);

      Method addOnFailureListenerMethod = method.getReturnType().getMethod("addOnFailureListener",
          onFailureListenerClass);
      addOnFailureListenerMethod.invoke(task, onFailureListener);
    } catch (Exception e) {
      // Any failure up to here reaches the callbacks, including null cached classes or a null
      // nonceLoader. An exception thrown inside a called PAL method arrives wrapped in
      // InvocationTargetException.
      e.printStackTrace();
      for (AdPalManagerCallback callback : new ArrayList<>(callbacks)) {
        callback.onPalSessionGenerationFailure(e);
      }
    }
  }

  @Override
  public void unregisterPalManagerCallback(AdPalManagerCallback adPalManagerCallback) {
    LoggerManager.getInstance()
        .printDebugLogs("BpkAdPalManager17.1.0", "Unregistering nonce generator callback");
    // Removes one occurrence only, so a callback registered twice must be unregistered twice.
    callbacks.remove(adPalManagerCallback);
  }

  @Override
  public void release() {
    // The proxy listeners read this same list, so a pending task that completes after release
    // notifies no one.
    callbacks.clear();
    if (nonceLoader != null) {
      try {
        Method method = nonceLoaderClass.getMethod("release");
        method.invoke(nonceLoader);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void sendAdClick(Object nonceManager) {
    // A null nonce manager, as in sessions built without one, makes this a no-op; the same holds
    // for the impression and touch methods.
    if (nonceManager != null) {
      try {
        Method method = nonceManager.getClass().getMethod("sendAdClick");
        method.invoke(nonceManager);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void sendAdImpression(Object nonceManager) {
    if (nonceManager != null) {
      try {
        Method method = nonceManager.getClass().getMethod("sendAdImpression");
        method.invoke(nonceManager);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void sendPlaybackStart(Object nonceManager) {

  }

  @Override
  public void sendPlaybackEnd(Object nonceManager) {

  }

  @Override
  public void sendTouch(Object nonceManager, MotionEvent motionEvent) {
    if (nonceManager != null) {
      try {
        // MotionEvent.class matches the parameter exactly, and a null event is passed through as
        // is.
        Method method = nonceManager.getClass().getMethod("sendTouch", MotionEvent.class);
        method.invoke(nonceManager, motionEvent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void setDescriptionURL(String descriptionURL) {
    descriptionUrl = descriptionURL;
  }

  @Override
  public void setOmidPartner(String partnerName, String partnerVersion) {
    omidPartnerName = partnerName;
    omidPartnerVersion = partnerVersion;
  }

  @Override
  public void setOmidVersion(String version) {
    omidVersion = version;
  }

  @Override
  public void setPlayerType(String type) {
    playerType = type;
  }

  @Override
  public void setPlayerVersion(String version) {
    playerVersion = version;
  }

  @Override
  public void setPpid(String value) {
    ppid = value;
  }

  @Override
  public void setVideoPlayerHeight(int height) {
    // Autoboxing stores the int, so after this call the height is no longer unset and goes into
    // every later request.
    videoPlayerHeight = height;
  }

  @Override
  public void setVideoPlayerWidth(int width) {
    videoPlayerWidth = width;
  }

  @Override
  public void setWillAdAutoPlay(boolean value) {
    willAdAutoPlay = value;
  }

  @Override
  public void setWillAdPlayMuted(boolean value) {
    willAdPlayMuted = value;
  }

  @Override
  public void setValue(String methodName, String value) {

  }

  @Override
  public void setValue(String methodName, String value1, String value2) {

  }

  @Override
  public void setValue(String methodName, int value) {

  }

  @Override
  public void setValue(String methodName, boolean value) {

  }

  /**
   * getMethod matches parameter types exactly, so this overload finds only a builder method
   * declared with a String parameter. Lookup or call failures are printed, and that value is left
   * out of the request.
   */
  public static void invokeBuilderSetter(Object builder, String methodName, String value) {
    if (value == null) {
      return;
    }
    try {
      Method method = builder.getClass().getMethod(methodName, String.class);
      method.invoke(builder, value);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * getMethod does no unboxing, so only a builder method declared with an Integer parameter
   * matches.
   */
  public static void invokeBuilderSetter(Object builder, String methodName, Integer value) {
    if (value == null) {
      return;
    }
    try {
      Method method = builder.getClass().getMethod(methodName, Integer.class);
      method.invoke(builder, value);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * As with Integer, only a builder method declared with a Boolean parameter matches.
   */
  public static void invokeBuilderSetter(Object builder, String methodName, Boolean value) {
    if (value == null) {
      return;
    }
    try {
      Method method = builder.getClass().getMethod(methodName, Boolean.class);
      method.invoke(builder, value);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
