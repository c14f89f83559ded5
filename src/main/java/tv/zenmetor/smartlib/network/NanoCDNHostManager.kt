/*
 * Reads host descriptions out of the JavaScript engine and turns them into NanoCDNDescr objects.
 * Each getter asks coreEngine for the "SmartLib" singleton and passes a callback that looks up its
 * nanoCDNHostManager object, calls a script function and copies the returned fields. Results leave
 * the callback through a holder the getter creates, an ArrayList or an AtomicReference, which the
 * getter reads once getSingleton returns. The list path lets conversion errors escape, while the
 * current-entry path turns them into null.
 */
package tv.zenmetor.smartlib.network

import com.hippo.quickjs.android.JSArray
import com.hippo.quickjs.android.JSFunction
import com.hippo.quickjs.android.JSNumber
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSString
import java.util.concurrent.atomic.AtomicReference
import tv.zenmetor.smartlib.engine.CoreEngine

class NanoCDNHostManager(private val coreEngine: CoreEngine) {
    /**
     * Appends one entry per array element, in array order. Nothing is caught, so a missing field
     * or a wrong type throws and leaves the earlier entries already in descrList.
     */
    private fun loadNanoCDNDescrList(descrList: ArrayList<NanoCDNDescr>, mainInterface: JSObject) {
        val nanoCDNHostManager =
            mainInterface.getProperty("nanoCDNHostManager").cast(JSObject::class.java)

        val jsArrayNanoCDNDescr = (nanoCDNHostManager.getProperty("getNanoCDNDescrList")
            .cast(JSFunction::class.java))
            .invoke(nanoCDNHostManager, arrayOf())
            .cast(JSArray::class.java)
        for (i in 0 until jsArrayNanoCDNDescr.length) {
            val jsObject = jsArrayNanoCDNDescr.getProperty(i).cast(JSObject::class.java)
            descrList.add(
                NanoCDNDescr(
                    jsObject.getProperty("hostIP").cast(JSString::class.java).string,
                    jsObject.getProperty("nbSessions").cast(JSNumber::class.java).int,
                    jsObject.getProperty("maxNbSessions").cast(JSNumber::class.java).int,
                    jsObject.getProperty("ratio").cast(JSNumber::class.java).double,
                    jsObject.getProperty("jsonAccountId").cast(JSString::class.java).string,
                    jsObject.getProperty("profilePrefetched").cast(JSNumber::class.java).int,
                    jsObject.getProperty("mcastFrame").cast(JSNumber::class.java).int
                )
            )
        }
    }

    private fun loadCurrentNanoCDNDescr(
        ref: AtomicReference<NanoCDNDescr?>,
        mainInterface: JSObject?
    ) {
        // A null mainInterface or a missing nanoCDNHostManager fails here, before the try, so the
        // exception reaches the caller instead of clearing ref.
        val nanoCDNHostManager =
            mainInterface!!.getProperty("nanoCDNHostManager").cast(JSObject::class.java)

        try {
            val nanoCDNDescr = (nanoCDNHostManager.getProperty("getCurrentNanoCDNDescr")
                .cast(JSFunction::class.java))
                .invoke(nanoCDNHostManager, arrayOf())
            val jsObject = nanoCDNDescr.cast(JSObject::class.java)
            ref.set(
                NanoCDNDescr(
                    jsObject.getProperty("hostIP").cast(JSString::class.java).string,
                    jsObject.getProperty("nbSessions").cast(JSNumber::class.java).int,
                    jsObject.getProperty("maxNbSessions").cast(JSNumber::class.java).int,
                    jsObject.getProperty("ratio").cast(JSNumber::class.java).double,
                    jsObject.getProperty("jsonAccountId").cast(JSString::class.java).string,
                    jsObject.getProperty("profilePrefetched").cast(JSNumber::class.java).int,
                    jsObject.getProperty("mcastFrame").cast(JSNumber::class.java).int
                )
            )
        } catch (e: Exception) {
            // Any failure inside the try, such as a non-object result or a field of the wrong
            // type, reports no current host.
            ref.set(null)
        }
    }

    val nanoCDNDescrList: List<NanoCDNDescr>
        get() {
            // Filled only by the callback; if the callback has not run by the time getSingleton
            // returns, the list comes back empty.
            val descrList = ArrayList<NanoCDNDescr>()
            coreEngine.getSingleton(
                "SmartLib"
            ) { mainInterface: JSObject -> loadNanoCDNDescrList(descrList, mainInterface) }
            return descrList
        }

    val currentNanoCDNDescr: NanoCDNDescr?
        get() {
            val ref = AtomicReference<NanoCDNDescr?>(null)
            coreEngine.getSingleton(
                "SmartLib"
            ) { mainInterface: JSObject? -> loadCurrentNanoCDNDescr(ref, mainInterface) }
            // Still null when the callback did not run or the lookup failed.
            return ref.get()
        }
}
