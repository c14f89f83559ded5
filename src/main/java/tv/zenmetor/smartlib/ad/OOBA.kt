package tv.zenmetor.smartlib.ad

import java.util.HashMap

/**
 * Out of band ad
 *
 * @param name                  Name of the out of band ad
 * @param duration              Duration of the out of band ad
 * @param autoBegin             Whether the ad begins automatically
 * @param additionalQueryParams Additional query parameters of the out of band ad
 */
data class OOBA(
    val name: String,
    val duration: Float?,
    val autoBegin: Boolean,
    val additionalQueryParams: HashMap<String, String>?
)
