/*
 * Turns one QuickJS ad object into a Kotlin value. The init block reads each scalar property with
 * a typed cast and passes the two resource arrays to parseNonLinearResources. A bad scalar makes
 * the constructor throw. A bad resource entry is logged and truncates only that list. equals and
 * hashCode rely on the same three fields, so ads sharing startPosition, creativeId and adId
 * collapse into one entry in sets and map keys.
 */
package tv.zenmetor.smartlib.ad

import com.hippo.quickjs.android.JSArray
import com.hippo.quickjs.android.JSDataException
import com.hippo.quickjs.android.JSNumber
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSString
import java.util.Objects
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class AdData(ad: JSObject) {
    val index: Int
    val creativeId: String
    val adId: String
    val startPosition: Long
    val skipPosition: Long
    val duration: Long
    val clickURL: String?
    val adType: AdType
    val nonLinearIframeResources: ArrayList<NonLinearResource>
    val nonLinearStaticResources: ArrayList<NonLinearResource>

    init {
        // Every property is read unconditionally, so each must be present with the expected JS
        // type.
        this.index = ad.getProperty("index").cast(JSNumber::class.java).int
        this.creativeId = ad.getProperty("creativeId").cast(JSString::class.java).string
        this.adId = ad.getProperty("adId").cast(JSString::class.java).string
        this.startPosition = ad.getProperty("startPosition").cast(JSNumber::class.java).long
        this.skipPosition = ad.getProperty("skipPosition").cast(JSNumber::class.java).long
        this.duration = ad.getProperty("duration").cast(JSNumber::class.java).long
        this.clickURL = ad.getProperty("clickURL").cast(JSString::class.java).string
        this.adType = AdType.fromStringValue(ad.getProperty("adType").cast(JSString::class.java).string)

        // The array cast runs here, outside the parser's catch, so a missing or non-array property
        // fails the whole constructor rather than yielding an empty list.
        val nonLinearIframeResourcesArray = ad.getProperty("nonLinearIframeResources").cast(JSArray::class.java)
        this.nonLinearIframeResources = parseNonLinearResources(nonLinearIframeResourcesArray)

        val nonLinearStaticResourcesArray = ad.getProperty("nonLinearStaticResources").cast(JSArray::class.java)
        this.nonLinearStaticResources = parseNonLinearResources(nonLinearStaticResourcesArray)
    }

    /**
     * Equality uses startPosition, creativeId and adId only. index, duration, skipPosition and the
     * resources are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The runtime classes are compared exactly, and the cast below is reached only after that
        // check passes.
        return other != null && AdData::class.java == other::class.java &&
                startPosition == (other as AdData).startPosition &&
                creativeId == other.creativeId &&
                adId == other.adId
    }

    /**
     * Built from the same three fields as equals, so equal ads hash alike.
     */
    override fun hashCode(): Int {
        return Objects.hash(creativeId, adId, startPosition)
    }

    override fun toString(): String {
        return "AdData {" +
                "\n    adType='" + adType.stringValue + '\'' + ", " +
                "\n    index=" + index + ", " +
                "\n    creativeId='" + creativeId + '\'' + ", " +
                "\n    adId='" + adId + '\'' + ", " +
                "\n    startPosition=" + startPosition + ", " +
                "\n    skipPosition=" + skipPosition + ", " +
                "\n    duration=" + duration + ", " +
                "\n    clickURL='" + clickURL + '\'' + ", " +
                "\n    nonLinearIframeResources=" + nonLinearIframeResources + ", " +
                "\n    nonLinearStaticResources=" + nonLinearStaticResources +
                "\n  " + '}'
    }

    companion object {
        /**
         * Decode nonLinearInfo field into objects
         */
        private fun parseNonLinearResources(jsArray:JSArray): ArrayList<NonLinearResource> {
            val data = ArrayList<NonLinearResource>()
            try {
                // An empty array skips the loop and returns an empty list.
                for (i in 0..<jsArray.length) {
                    val entry = jsArray.getProperty(i).cast(JSObject::class.java)
                    val url = entry.getProperty("url").cast(JSString::class.java).string
                    // The parameters property must be a JS string, not an object, or this entry
                    // fails the cast.
                    val zoneParameters = entry.getProperty("parameters").cast(JSString::class.java).string
                    val zoneCreativeId = entry.getProperty("creativeId").cast(JSString::class.java).string
                    val zoneClickURL = entry.getProperty("clickURL").cast(JSString::class.java).string
                    data.add(NonLinearResource(url, zoneParameters, zoneCreativeId, zoneClickURL))
                }
            } catch (e: JSDataException) {
                LoggerManager.instance.printErrorLogs("BpkAdData", "Failed decoding nonLinearInfo JSON: " + e.message)
            }

            // The returned list is what the init block stores directly on the ad.
            return data
        }
    }
}
