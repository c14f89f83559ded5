package tv.zenmetor.smartlib.plugins.diversity

import com.hippo.quickjs.android.JSBoolean
import com.hippo.quickjs.android.JSNumber
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.manager.LoggerManager

/**
 * Diversity settings that convert between a QuickJS object and a DiversityConfiguration instance.
 * That class is reached only through reflection by name, so this file builds without it on the
 * classpath.
 */
class DiversityOptions {
    companion object {
        const val MODE_FAILOVER = 0
        const val MODE_LOAD_BALANCING = 1

        // Load from JS value.
        fun fromJS(value: JSValue): DiversityOptions {
            // The new instance has already taken its defaults in init. Every property below then
            // overwrites one. No field falls back, so each property must be present with the
            // expected JS type.
            val options = DiversityOptions()
            val jsOptions = value.cast(JSObject::class.java)
            // Get and set mode
            options.mode = jsOptions.getProperty("mode").cast(JSNumber::class.java).int
            // Get and set useBusinessWeight
            options.useBusinessWeight = jsOptions.getProperty("useBusinessWeight").cast(JSBoolean::class.java).boolean
            // Get and set scoreFactor
            options.scoreFactor = jsOptions.getProperty("scoreFactor").cast(JSNumber::class.java).double
            // Get and set throughput
            options.throughput = ThroughputOptions.fromJS(jsOptions.getProperty("throughput"))
            // Get and set ttfb
            options.ttfb = MetricOptions.fromJS(jsOptions.getProperty("ttfb"))
            // Get and set error
            options.error = MetricOptions.fromJS(jsOptions.getProperty("error"))

            return options
        }
    }

    var mode: Int = MODE_FAILOVER
        private set

    var useBusinessWeight: Boolean = true
        private set

    var scoreFactor: Double = 0.0
        private set

    var throughput: ThroughputOptions = ThroughputOptions()
        private set

    var ttfb: MetricOptions = MetricOptions()
        private set

    var error: MetricOptions = MetricOptions()
        private set

    /**
     * Defaults come from DiversityConfiguration.createDefaultConfiguration when that class is
     * present. Any failure, including the class being absent, is swallowed and the field
     * initialisers stay. A failure part way through fromJava keeps the fields already copied.
     */
    init {
        try {
            val diversityConfigClass = Class.forName("tv.zenmetor.diversity.model.DiversityConfiguration")
            // The receiver is null because the factory is invoked as a static method.
            val diversityConfiguration = diversityConfigClass.getMethod("createDefaultConfiguration").invoke(null)
            if (diversityConfiguration != null) {
                fromJava(diversityConfiguration)
            }
        } catch (e: Exception) {
            // Ignoring...
        }
    }

    fun throughput(): ThroughputOptions {
        return throughput
    }

    fun ttfb(): MetricOptions {
        return ttfb
    }

    fun error(): MetricOptions {
        return error
    }

    /**
     * This needs the engine's JS context to exist. The property names match those read by fromJS,
     * so the two round-trip.
     */
    fun toJS(): JSValue {
        val context = CoreEngine.instance.jsContext
        val value = context.createJSObject()
        value.setProperty("mode", context.createJSNumber(mode))
        value.setProperty("useBusinessWeight", context.createJSBoolean(useBusinessWeight))
        value.setProperty("scoreFactor", context.createJSNumber(scoreFactor))
        value.setProperty("throughput", throughput.toJS())
        value.setProperty("ttfb", ttfb.toJS())
        value.setProperty("error", error.toJS())
        return value
    }

    /**
     * Any reflection failure yields null rather than throwing. This includes a missing class, a
     * missing field, or a field that is not accessible.
     */
    fun toJava(): Any? {
        try {
            val diversityConfigClass = Class.forName("tv.zenmetor.diversity.model.DiversityConfiguration")
            val diversityConfiguration = diversityConfigClass.getDeclaredConstructor().newInstance()
            // The Kotlin Int is boxed here, and Field.set unboxes it when the target field is a
            // primitive int.
            diversityConfigClass.getDeclaredField("mode").set(diversityConfiguration, mode)
            diversityConfigClass.getDeclaredField("useBusinessWeight").set(diversityConfiguration, useBusinessWeight)
            diversityConfigClass.getDeclaredField("scoreFactor").set(diversityConfiguration, scoreFactor)
            diversityConfigClass.getDeclaredField("throughput").set(diversityConfiguration, throughput.toJava())
            diversityConfigClass.getDeclaredField("ttfb").set(diversityConfiguration, ttfb.toJava())
            diversityConfigClass.getDeclaredField("error").set(diversityConfiguration, error.toJava())
            return diversityConfiguration
        } catch (e: Exception) {
            return null
        }
    }

    // Load from a Java DiversityConfiguration instance.
    fun fromJava(instance: Any) {
        val diversityConfigClass = Class.forName("tv.zenmetor.diversity.model.DiversityConfiguration")
        mode = diversityConfigClass.getDeclaredField("mode").get(instance) as Int
        useBusinessWeight = diversityConfigClass.getDeclaredField("useBusinessWeight").get(instance) as Boolean
        scoreFactor = diversityConfigClass.getDeclaredField("scoreFactor").get(instance) as Double
        // Nested options are filled in place, so references from throughput(), ttfb() and error()
        // stay valid.
        throughput.fromJava(diversityConfigClass.getDeclaredField("throughput").get(instance))
        ttfb.fromJava(diversityConfigClass.getDeclaredField("ttfb").get(instance))
        error.fromJava(diversityConfigClass.getDeclaredField("error").get(instance))
    }

    /**
     * Sets the mode enabled for this feature. Default is BpkDiversityOptions.MODE_FAILOVER
     *
     * @param mode Mode type among:
     * - MODE_FAILOVER
     * - MODE_LOAD_BALANCING
     *
     * @return this
     */
    fun setMode(mode: Int): DiversityOptions {
        // Any other value is logged and leaves mode as it was.
        if (mode == MODE_FAILOVER || mode == MODE_LOAD_BALANCING) {
            this.mode = mode
        } else {
            LoggerManager.instance.printErrorLogs("BpkDiversityOptions", "Invalid mode value. Setting value to failover mode.")
        }
        return this
    }

    /**
     * Dumps configuration to string.
     *
     * @return Diversity configuration as a string
     */
    override fun toString(): String {
        return "DiversityOptions{" +
                "mode=" + mode +
                ", useBusinessWeight=" + useBusinessWeight +
                ", scoreFactor=" + scoreFactor +
                ", throughput=" + throughput +
                ", ttfb=" + ttfb +
                ", error=" + error +
                '}'
    }

    /**
     * Per-metric tuning shared by ttfb, error and, through inheritance, throughput. Setters return
     * this for chaining, typed as MetricOptions.
     */
    open class MetricOptions {
        companion object {
            // Load from JS value.
            fun fromJS(value: JSValue): MetricOptions {
                val options = MetricOptions()
                val jsOptions = value.cast(JSObject::class.java)
                // Only the base fields are read here, because options is a plain MetricOptions.
                options.fromJS(jsOptions)
                return options
            }
        }

        var sampleCount: Int = 0
            private set

        var ewmaWeight: Double = 0.0
            private set

        var handicapMinThreshold: Double = 0.0
            private set

        var handicapMaxThreshold: Double = 0.0
            private set

        var handicapWeight: Int = 0
            private set

        var handicapResetTimeoutSecs: Int = 0
            private set

        var handicapMinBufferRatio: Int = 0
            private set

        open fun toJS(): JSValue {
            val context = CoreEngine.instance.jsContext
            val value = context.createJSObject()
            value.setProperty("sampleCount", context.createJSNumber(sampleCount))
            value.setProperty("ewmaWeight", context.createJSNumber(ewmaWeight))
            value.setProperty("handicapMinThreshold", context.createJSNumber(handicapMinThreshold))
            value.setProperty("handicapMaxThreshold", context.createJSNumber(handicapMaxThreshold))
            value.setProperty("handicapWeight", context.createJSNumber(handicapWeight))
            value.setProperty("handicapResetTimeoutSecs", context.createJSNumber(handicapResetTimeoutSecs))
            value.setProperty("handicapMinBufferRatio", context.createJSNumber(handicapMinBufferRatio))
            return value
        }

        /**
         * All seven properties are required. Any of them missing or of another type stops the
         * load, and fields already assigned keep their new values.
         */
        open fun fromJS(jsOptions: JSObject) {
            sampleCount = jsOptions.getProperty("sampleCount").cast(JSNumber::class.java).int
            ewmaWeight = jsOptions.getProperty("ewmaWeight").cast(JSNumber::class.java).double
            handicapMinThreshold = jsOptions.getProperty("handicapMinThreshold").cast(JSNumber::class.java).double
            handicapMaxThreshold = jsOptions.getProperty("handicapMaxThreshold").cast(JSNumber::class.java).double
            handicapWeight = jsOptions.getProperty("handicapWeight").cast(JSNumber::class.java).int
            handicapResetTimeoutSecs = jsOptions.getProperty("handicapResetTimeoutSecs").cast(JSNumber::class.java).int
            handicapMinBufferRatio = jsOptions.getProperty("handicapMinBufferRatio").cast(JSNumber::class.java).int
        }

        /**
         * "$" is escaped so Kotlin does not treat it as a template. The nested class is looked up
         * by its binary name.
         */
        open fun toJava(): Any? {
            val metricConfigClass = Class.forName("tv.zenmetor.diversity.model.DiversityConfiguration\$MetricConfig")
            val metricConfig = metricConfigClass.getDeclaredConstructor().newInstance()

            // This is dispatched virtually, so a subclass override also fills its own fields on
            // the new object.
            toJava(metricConfig)

            return metricConfig
        }

        /**
         * Field.set needs instance to be a MetricConfig or a subclass of it. Otherwise it throws
         * IllegalArgumentException.
         */
        open fun toJava(instance: Any) {
            val metricConfigClass = Class.forName("tv.zenmetor.diversity.model.DiversityConfiguration\$MetricConfig")
            metricConfigClass.getDeclaredField("sampleCount").set(instance, sampleCount)
            metricConfigClass.getDeclaredField("ewmaWeight").set(instance, ewmaWeight)
            metricConfigClass.getDeclaredField("handicapMinThreshold").set(instance, handicapMinThreshold)
            metricConfigClass.getDeclaredField("handicapMaxThreshold").set(instance, handicapMaxThreshold)
            metricConfigClass.getDeclaredField("handicapWeight").set(instance, handicapWeight)
            metricConfigClass.getDeclaredField("handicapResetTimeoutSecs").set(instance, handicapResetTimeoutSecs)
            metricConfigClass.getDeclaredField("handicapMinBufferRatio").set(instance, handicapMinBufferRatio)
        }

        open fun fromJava(instance: Any) {
            val metricConfigClass = Class.forName("tv.zenmetor.diversity.model.DiversityConfiguration\$MetricConfig")
            // Each cast must match the boxed field type, as Int, Double or Int.
            sampleCount = metricConfigClass.getDeclaredField("sampleCount").get(instance) as Int
            ewmaWeight = metricConfigClass.getDeclaredField("ewmaWeight").get(instance) as Double
            handicapMinThreshold = metricConfigClass.getDeclaredField("handicapMinThreshold").get(instance) as Double
            handicapMaxThreshold = metricConfigClass.getDeclaredField("handicapMaxThreshold").get(instance) as Double
            handicapWeight = metricConfigClass.getDeclaredField("handicapWeight").get(instance) as Int
            handicapResetTimeoutSecs = metricConfigClass.getDeclaredField("handicapResetTimeoutSecs").get(instance) as Int
            handicapMinBufferRatio = metricConfigClass.getDeclaredField("handicapMinBufferRatio").get(instance) as Int
        }

        /**
         * Allows to specify the number of delivery samples to take into account when evaluating a fetch.
         *
         * @param sampleCount Number of delivery samples to take into account when evaluating a fetch.
         * @return this
         */
        open fun setSampleCount(sampleCount: Int): MetricOptions {
            this.sampleCount = sampleCount
            return this
        }

        /**
         * Allows to specify the decay to apply to older delivery samples.
         *
         * @param ewmaWeight Weight applied to make the oldest samples count less in the evaluation.
         * @return this
         */
        open fun setEwmaWeight(ewmaWeight: Double): MetricOptions {
            this.ewmaWeight = ewmaWeight
            return this
        }

        /**
         * Specifies the minimum average health score which brings the worst business weight to a source.
         *
         * @param handicapMinThreshold Weight threshold.
         * @return this
         */
        open fun setHandicapMinThreshold(handicapMinThreshold: Double): MetricOptions {
            this.handicapMinThreshold = handicapMinThreshold
            return this
        }

        /**
         * Specifies average health score over which no business weight is applied.
         *
         * @param handicapMaxThreshold Weight threshold.
         * @return this
         */
        open fun setHandicapMaxThreshold(handicapMaxThreshold: Double): MetricOptions {
            this.handicapMaxThreshold = handicapMaxThreshold
            return this
        }

        /**
         * Allows to specify the maximum penalty due to an handicap.
         *
         * @param handicapWeight The maximum weight to apply when source's average health score is below handicap min threshold.
         * @return this
         */
        open fun setHandicapWeight(handicapWeight: Int): MetricOptions {
            this.handicapWeight = handicapWeight
            return this
        }

        /**
         * Specifies the elapsed time in seconds from the last failure detected before the weight of the source is completely reset.
         *
         * @param handicapResetTimeoutSecs Reinitialization timeout in seconds.
         * @return this
         */
        open fun setHandicapResetTimeoutSecs(handicapResetTimeoutSecs: Int): MetricOptions {
            this.handicapResetTimeoutSecs = handicapResetTimeoutSecs
            return this
        }

        /**
         * Specifies the buffer under which the health metrics for the technology are not taken into account.
         *
         * @param handicapMinBufferRatio Minimum buffer under which score is not impacted.
         * @return this
         */
        open fun setHandicapMinBufferRatio(handicapMinBufferRatio: Int): MetricOptions {
            this.handicapMinBufferRatio = handicapMinBufferRatio
            return this
        }

        /**
         * Dumps configuration to string.
         *
         * @return Metric configuration as a string
         */
        override fun toString(): String {
            return "MetricOptions{" +
                    "sampleCount=" + sampleCount +
                    ", ewmaWeight=" + ewmaWeight +
                    ", handicapMinThreshold=" + handicapMinThreshold +
                    ", handicapMaxThreshold=" + handicapMaxThreshold +
                    ", handicapWeight=" + handicapWeight +
                    ", handicapResetTimeoutSecs=" + handicapResetTimeoutSecs +
                    ", handicapMinBufferRatio=" + handicapMinBufferRatio +
                    '}'
        }
    }

    /**
     * Metric settings plus two flags that shape how throughput samples are computed.
     */
    class ThroughputOptions : MetricOptions() {
        companion object {
            // Load from JS value.
            fun fromJS(value: JSValue): ThroughputOptions {
                // Because options is a ThroughputOptions, the overriding fromJS runs and also
                // reads the two flags.
                val options = ThroughputOptions()
                val jsOptions = value.cast(JSObject::class.java)
                options.fromJS(jsOptions)
                return options
            }
        }

        var useCmsdEtp: Boolean = false
            private set

        var useTtfb: Boolean = false
            private set

        /**
         * Allows to specify whether the element duration read in the CMSD header is used to compute the etp.
         * Default is false.
         *
         * @param useCmsdEtp Whether element duration is used to compute etp.
         * @return this
         */
        fun setUseCmsdEtp(useCmsdEtp: Boolean): ThroughputOptions {
            this.useCmsdEtp = useCmsdEtp
            return this
        }

        /**
         * Allows to specify whether the TTFB value is taken into account when computing the downloadTime value used for the ttp measure.
         * Default is false.
         *
         * @param useTtfb Whether we take the TTFB value or not when computing the segment download time.
         * @return this
         */
        fun setUseTtfb(useTtfb: Boolean): ThroughputOptions {
            this.useTtfb = useTtfb
            return this
        }

        override fun toJS(): JSValue {
            val context = CoreEngine.instance.jsContext
            // The base object already holds the seven metric properties, and the two flags are
            // added to that same object.
            val value = super.toJS() as JSObject
            value.setProperty("useCmsdEtp", context.createJSBoolean(useCmsdEtp))
            value.setProperty("useTtfb", context.createJSBoolean(useTtfb))
            return value
        }

        override fun fromJS(jsOptions: JSObject) {
            // Base fields are read first. A failure there leaves both flags untouched.
            super.fromJS(jsOptions)
            useCmsdEtp = jsOptions.getProperty("useCmsdEtp").cast(JSBoolean::class.java).boolean
            useTtfb = jsOptions.getProperty("useTtfb").cast(JSBoolean::class.java).boolean
        }

        override fun toJava(): Any? {
            val throughputConfigClass = Class.forName("tv.zenmetor.diversity.model.DiversityConfiguration\$ThroughputConfig")
            val throughputConfig = throughputConfigClass.getDeclaredConstructor().newInstance()

            toJava(throughputConfig)

            return throughputConfig
        }

        override fun toJava(instance: Any) {
            // This sets the inherited fields through MetricConfig, so ThroughputConfig must be a
            // subclass of it for this call to succeed.
            super.toJava(instance)
            val throughputConfigClass = Class.forName("tv.zenmetor.diversity.model.DiversityConfiguration\$ThroughputConfig")
            throughputConfigClass.getDeclaredField("useCmsdEtp").set(instance, useCmsdEtp)
            throughputConfigClass.getDeclaredField("useTtfb").set(instance, useTtfb)
        }

        override fun fromJava(instance: Any) {
            super.fromJava(instance)
            // The flags are looked up on ThroughputConfig itself. MetricConfig only declares the
            // shared fields.
            val throughputConfigClass = Class.forName("tv.zenmetor.diversity.model.DiversityConfiguration\$ThroughputConfig")
            useCmsdEtp = throughputConfigClass.getDeclaredField("useCmsdEtp").get(instance) as Boolean
            useTtfb = throughputConfigClass.getDeclaredField("useTtfb").get(instance) as Boolean
        }

        /**
         * Dumps configuration to string.
         *
         * @return Throughput configuration as a string
         */
        override fun toString(): String {
            // The base dump comes first, and the two flags follow after " - ".
            return super.toString() + " - ThroughputOptions{" +
                    "useCmsdEtp=" + useCmsdEtp +
                    ", useTtfb=" + useTtfb +
                    '}'
        }
    }
}
