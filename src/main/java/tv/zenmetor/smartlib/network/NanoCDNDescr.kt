/*
 * Immutable record of one host entry: IP, session count and maximum, ratio, account id, prefetch
 * profile and multicast frame, filled in by NanoCDNHostManager.
 */
package tv.zenmetor.smartlib.network

class NanoCDNDescr(
    val hostIP: String?,
    val nbSessions: Int,
    val maxNbSessions: Int,
    val ratio: Double,
    val jsonAccountId: String?,
    val profilePrefetched: Int,
    val mcastFrame: Int
) {
    /**
     * Labels carry an m prefix the properties lack, and a null string prints as 'null' inside the
     * quotes.
     */
    override fun toString(): String {
        return "NanoCDNDescr{" +
                "mHostIP='" + hostIP + '\'' +
                ", mNbSessions=" + nbSessions +
                ", mMaxNbSessions=" + maxNbSessions +
                ", mRatio=" + ratio +
                ", mJsonAccountId='" + jsonAccountId + '\'' +
                ", mProfilePrefetched=" + profilePrefetched +
                ", mMcastFrame=" + mcastFrame +
                '}'
    }
}
