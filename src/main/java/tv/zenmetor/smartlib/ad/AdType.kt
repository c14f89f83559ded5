package tv.zenmetor.smartlib.ad

/**
 * The kind of an ad, as the core names it in the ad's "adType" field.
 */
enum class AdType(val stringValue: String) {
    LINEAR("linear"),
    NON_LINEAR("nonLinear");

    companion object {
        fun fromStringValue(value: String): AdType {
            return entries.firstOrNull { it.stringValue == value } ?: LINEAR
        }
    }
}
