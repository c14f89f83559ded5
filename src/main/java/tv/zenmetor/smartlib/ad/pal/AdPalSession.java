/*
 * Holds one generated nonce together with the opaque nonce manager it came from, and forwards ad
 * events for it to the owning AdPalManager. createJSObject exposes the nonce getter and the event
 * methods to a QuickJS context as functions bound to this instance, so script code drives the same
 * forwarding.
 */
package tv.zenmetor.smartlib.ad.pal;

import android.view.MotionEvent;

import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.JavaMethod;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.CoreMemory;

public class AdPalSession {

  public final Object nonceManager;
  public final AdPalManager manager;
  public final String nonce;

  /**
   * Leaves nonceManager null, so the 17.1.0 manager's send methods do nothing for this session.
   */
  public AdPalSession(AdPalManager manager, String nonce) {
    this.manager = manager;
    this.nonce = nonce;
    this.nonceManager = null;
  }

  public AdPalSession(AdPalManager manager, String nonce, Object nonceManager) {
    this.manager = manager;
    this.nonce = nonce;
    this.nonceManager = nonceManager;
  }

  public String getNonce() {
    return nonce;
  }

  public void sendAdClick() {
    manager.sendAdClick(nonceManager);
  }

  public void sendAdImpression() {
    manager.sendAdImpression(nonceManager);
  }

  public void sendPlaybackStart() {
    manager.sendPlaybackStart(nonceManager);
  }

  public void sendPlaybackEnd() {
    manager.sendPlaybackEnd(nonceManager);
  }

  /**
   * A numeric pointer is a handle into CoreMemory whose entry is cast to MotionEvent; any other
   * value sends a null event.
   */
  public void sendTouch(JSValue pointer) {
    MotionEvent event = null;
    if (pointer instanceof JSNumber) {
      int pointerValue = pointer.cast(JSNumber.class).getInt();
      event = (MotionEvent) CoreMemory.getInstance().get(pointerValue);
    }
    manager.sendTouch(nonceManager, event);
  }

  public JSObject createJSObject(JSContext context) {
    JSObject jsObject = QuickJSUtils.create(context, "smartlib.AdPalSession");
    try {
      String methodName = "getNonce";
      // Each function wraps a reflective Method bound to this session. A lookup failure skips the
      // remaining properties, and the partly filled object is still returned.
      jsObject.setProperty(methodName, context.createJSFunction(this,
              JavaMethod.create(String.class, AdPalSession.class.getMethod(methodName))));

      jsObject.setProperty("sendAdClick", context.createJSFunction(this,
              JavaMethod.create(Void.class, AdPalSession.class.getMethod("sendAdClick"))));
      jsObject.setProperty("sendAdImpression", context.createJSFunction(this,
              JavaMethod.create(Void.class, AdPalSession.class.getMethod("sendAdImpression"))));
      jsObject.setProperty("sendPlaybackStart", context.createJSFunction(this,
              JavaMethod.create(Void.class, AdPalSession.class.getMethod("sendPlaybackStart"))));
      jsObject.setProperty("sendPlaybackEnd", context.createJSFunction(this,
              JavaMethod.create(Void.class, AdPalSession.class.getMethod("sendPlaybackEnd"))));
      jsObject.setProperty("sendTouch", context.createJSFunction(this,
              JavaMethod.create(Void.class, AdPalSession.class.getMethod("sendTouch", JSValue.class))));
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
    return jsObject;
  }
}
