/*
 * Models a steering manifest as an ordered list of pathways and converts it between script values,
 * these Kotlin objects and the diversity SDK's SteeringManifest, reached by reflection. fromJS
 * reads a script object's pathways array, and toJS builds an array in the shared context of
 * CoreEngine.instance. toJava builds the SDK objects field by field. The script-side conversions
 * let failures propagate, while the reflective one prints the stack trace and returns null.
 */
package tv.zenmetor.smartlib.plugins.diversity

import com.hippo.quickjs.android.JSArray
import com.hippo.quickjs.android.JSNumber
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSString
import com.hippo.quickjs.android.JSValue
import tv.zenmetor.smartlib.engine.CoreEngine

class DiversityManifest {
    /**
     * Order is kept: toJS writes element i to index i, and toJava hands the pathways to the SDK in
     * the same order.
     */
    val pathways: ArrayList<Pathway> = ArrayList()

    class Pathway {
        var id: String? = null
        var baseUri: String? = null
        var priority: Int = 0
        var businessWeight: Double = 0.0

        // Writes the same four property names that fromJS reads back.
        fun toJS(): JSValue {
            val jsContext = CoreEngine.instance.jsContext
            val json = jsContext.createJSObject()
            json.setProperty("id", jsContext.createJSString(id))
            json.setProperty("baseUri", jsContext.createJSString(baseUri))
            json.setProperty("priority", jsContext.createJSNumber(priority))
            json.setProperty("businessWeight", jsContext.createJSNumber(businessWeight))
            return json
        }

        // Creates the SDK's nested Pathway through its no-argument constructor and sets its
        // declared fields by name. A missing class, constructor or field, or an inaccessible
        // field, yields null after the stack trace is printed.
        fun toJava(): Any? {
            return try {
                val clazz =
                    Class.forName("tv.zenmetor.diversity.model.SteeringManifest\$Pathway")
                val pathway = clazz.getDeclaredConstructor().newInstance()

                clazz.getDeclaredField("id").set(pathway, id)
                clazz.getDeclaredField("baseUri").set(pathway, baseUri)
                clazz.getDeclaredField("priority").set(pathway, priority)
                clazz.getDeclaredField("businessWeight").set(pathway, businessWeight)

                pathway

            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        override fun toString(): String {
            return "Pathway{" +
                    "id=" + id +
                    ", baseUri=" + baseUri +
                    ", priority=" + priority +
                    ", businessWeight=" + businessWeight +
                    '}'
        }

        companion object {
            /**
             * Requires all four properties with matching types; a missing one fails its cast and
             * throws out of fromJS.
             */
            fun fromJS(json: JSValue): Pathway {
                val pathway = Pathway()
                val jsObject = json.cast(JSObject::class.java)
                pathway.id = jsObject.getProperty("id").cast(JSString::class.java).string
                pathway.baseUri = jsObject.getProperty("baseUri").cast(JSString::class.java).string
                pathway.priority = jsObject.getProperty("priority").cast(JSNumber::class.java).int
                pathway.businessWeight = jsObject.getProperty("businessWeight").cast(JSNumber::class.java).double
                return pathway
            }
        }
    }

    fun toJS(): JSValue {
        val jsContext = CoreEngine.instance.jsContext
        val json = jsContext.createJSArray()
        for (i in pathways.indices) {
            val pathway = pathways[i]
            json.setProperty(i, pathway.toJS())
        }
        return json
    }

    /**
     * One failed pathway fails the whole manifest. With three pathways where the second one's
     * toJava returns null, the !! throws at i = 1, the catch prints it, and null is returned
     * instead of a partial manifest.
     */
    fun toJava(): Any? {
        return try {
            val list = ArrayList<Any>()
            for (i in pathways.indices) {
                val pathway = pathways[i].toJava()
                list.add(pathway!!)
            }
            Class.forName("tv.zenmetor.diversity.model.SteeringManifest")
                .getDeclaredConstructor(ArrayList::class.java)
                .newInstance(list)

        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun toString(): String {
        return "DiversityManifest[$pathways]"
    }

    companion object {
        fun fromJS(json: JSValue): DiversityManifest {
            val manifest = DiversityManifest()
            val jsObject = json.cast(JSObject::class.java)
            // A missing or non-array pathways property fails this cast, and each element must be
            // an object.
            val pathways = jsObject.getProperty("pathways").cast(JSArray::class.java)
            for (i in 0 until pathways.length) {
                val pathway = pathways.getProperty(i).cast(JSObject::class.java)
                manifest.pathways.add(Pathway.fromJS(pathway))
            }
            return manifest
        }
    }
}
