/*
 * Copies an ad-break JS object into Kotlin fields: the ads array, the required id, timing and
 * count fields, and an optional OOBA description. Equality and hashing rely only on the id and
 * start position, so two snapshots of the same break compare equal even if their ads or durations
 * differ.
 */
package tv.zenmetor.smartlib.ad

import com.hippo.quickjs.android.JSArray
import com.hippo.quickjs.android.JSBoolean
import com.hippo.quickjs.android.JSNumber
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSString
import java.util.Objects
import tv.zenmetor.motorjs.QuickJSUtils
import tv.zenmetor.smartlib.engine.CoreEngine

class AdBreakData(adBreak: JSObject) {
    val id: String
    val startPosition: Long
    val duration: Long
    val ads = ArrayList<AdData>()
    val adCount: Int
    var ooba: OOBA? = null

    init {
        // Each array element is cast to an object and wrapped in AdData, in array order.
        val adsArray = adBreak.getProperty("ads").cast(JSArray::class.java)
        for (i in 0..<adsArray.length) {
            val ad = adsArray.getProperty(i).cast(JSObject::class.java)
            ads.add(AdData(ad))
        }

        id = adBreak.getProperty("id").cast(JSString::class.java).string
        startPosition = adBreak.getProperty("startPosition").cast(JSNumber::class.java).long
        duration = adBreak.getProperty("duration").cast(JSNumber::class.java).long
        adCount = adBreak.getProperty("adCount").cast(JSNumber::class.java).int

        // The ooba block is built only when the property is a JS object; otherwise ooba stays
        // null.
        val oobaObj = adBreak.getProperty("ooba")
        if (oobaObj is JSObject) {
            var name = oobaObj.getProperty("name")
            var duration = oobaObj.getProperty("duration")
            var autoBegin = oobaObj.getProperty("autoBegin")
            var additionnalQueryParams = oobaObj.getProperty("additionalQueryParams")

            var oobaDuration: Float? = null
            var oobaAutoBegin: Boolean = false
            // name and autoBegin are cast without a type check, while duration and
            // additionalQueryParams are optional.
            var oobaName: String = name.cast(JSString::class.java).string
            var params: HashMap<String, String>? = null

            // A non-number duration leaves oobaDuration null rather than zero.
            if (duration is JSNumber) {
                oobaDuration = duration.float
            }

            oobaAutoBegin = autoBegin.cast(JSBoolean::class.java).boolean

            if (additionnalQueryParams is JSObject) {
                params = HashMap<String, String>()
                // The params object is converted with the shared engine context into a Kotlin map.
                val additionnalQueryParamsMap = QuickJSUtils.toMap(CoreEngine.instance.jsContext, additionnalQueryParams)
                for (key in additionnalQueryParamsMap.keys) {
                    // Every value must be a String; any other value, including null, makes the as
                    // cast throw and aborts construction.
                    val value = additionnalQueryParamsMap[key] as String
                    params[key] = value
                }
            }

            this.ooba = OOBA(oobaName, oobaDuration, oobaAutoBegin, params)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, then compares only startPosition and id.
        return other != null && AdBreakData::class.java == other::class.java && startPosition == (other as AdBreakData).startPosition && id == other.id
    }

    override fun hashCode(): Int {
        // Hashes the same two fields equals compares, keeping equal objects in the same hash
        // bucket.
        return Objects.hash(id, startPosition)
    }

    override fun toString(): String {
        return "AdBreakData {\n" +
                "  id='" + id + '\'' + ",\n" +
                "  startPosition=" + startPosition + ",\n" +
                "  duration=" + duration + ",\n" +
                "  adCount=" + adCount + ",\n" +
                "  ads=" + ads +
                (ooba?.let { ",\n  ooba=" + it.toString() } ?: "") + "\n" +
                '}'
    }
}
