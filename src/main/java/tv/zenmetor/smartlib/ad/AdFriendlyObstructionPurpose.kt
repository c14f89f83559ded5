package tv.zenmetor.smartlib.ad

/**
 * Why a view overlays the ad. The core receives the ordinal.
 */
enum class AdFriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
