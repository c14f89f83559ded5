/*
 * Holds one generated nonce plus the object its manager needs for event reporting. Each session
 * event goes to that manager together with that object. createJSObject exposes the nonce getter
 * and the event methods to a script context, so scripts report events through this wrapper.
 */
package tv.zenmetor.smartlib.ad.pal

import android.view.MotionEvent
import com.hippo.quickjs.android.JSNumber
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue
import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.motorjs.QuickJSUtils
import tv.zenmetor.smartlib.JSHelper
import tv.zenmetor.smartlib.engine.CoreMemory

/**
 * nonceManager defaults to null. With AdPalManager22_1_0, a null value makes sendAdClick,
 * sendPlaybackStart, sendPlaybackEnd and sendTouch do nothing.
 */
class AdPalSession @JvmOverloads constructor(private val manager: AdPalManager, private val nonce : String, private val nonceManager: Any? = null) {

    fun sendAdClick() {
        manager.sendAdClick(nonceManager)
    }

    fun sendAdImpression() {
        manager.sendAdImpression(nonceManager)
    }

    fun sendPlaybackStart() {
        manager.sendPlaybackStart(nonceManager)
    }

    fun sendPlaybackEnd() {
        manager.sendPlaybackEnd(nonceManager)
    }

    fun sendTouch(motionEventId: JSValue?) {
        var motionEvent: MotionEvent? = null
        motionEventId?.let {
            if (it is JSNumber) {
                // The number is a key into CoreMemory. A null or non-number argument leaves
                // motionEvent null, and a stored object that is not a MotionEvent throws
                // ClassCastException.
                motionEvent = CoreMemory.instance.get(it.int) as MotionEvent?
            }
        }
        manager.sendTouch(nonceManager, motionEvent)
    }

    fun getNonce(): String? {
        return nonce
    }

    fun createJSObject(context: JSContext): JSObject {
        val obj = QuickJSUtils.create(context, "smartlib.AdPalSession");
        val methods: List<JSHelper.MethodDefinition> = listOf(
            JSHelper.MethodDefinition("getNonce", String::class.java),
            JSHelper.MethodDefinition("sendAdClick", Void::class.java),
            JSHelper.MethodDefinition("sendAdImpression", Void::class.java),
            JSHelper.MethodDefinition("sendPlaybackStart", Void::class.java),
            JSHelper.MethodDefinition("sendPlaybackEnd", Void::class.java),
            JSHelper.MethodDefinition("sendTouch", Void::class.java, Array(1) { JSValue::class.java })
        )
        for (method in methods) {
            val ok = JSHelper.addMethod(context, this, obj, method.name, method.returnType, *method.params)
            // Stops at the first method that fails to register, so the remaining methods are
            // absent from the returned object.
            if (!ok) {
                break
            }
        }
        return obj
    }
}
