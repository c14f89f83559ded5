/*
 * Immutable value holding one host's figures as read from the JavaScript side: its IP, current and
 * maximum session counts, a ratio, an account id string and two more integers. Public final fields
 * and matching getters expose the same values.
 */
package tv.zenmetor.smartlib.network;

public class NanoCDNDescr {
   public final String hostIP;
   public final int nbSessions;
   public final int maxNbSessions;
   public final double ratio;
   public final String jsonAccountId;
   public final int profilePrefetched;
   public final int mcastFrame;
   /**
    * The parameters sessions and maxSessions fill nbSessions and maxNbSessions, and no value is
    * checked or range-limited.
    */
   public NanoCDNDescr(String hostIP, int sessions, int maxSessions, double ratio, String jsonAccountId, int profilePrefetched, int mcastFrame) {
      this.hostIP = hostIP;
      this.nbSessions = sessions;
      this.maxNbSessions = maxSessions;
      this.ratio = ratio;
      this.jsonAccountId = jsonAccountId;
      this.profilePrefetched = profilePrefetched;
      this.mcastFrame = mcastFrame;
   }

   /** @noinspection unused */
   public String getHostIP() {
      return hostIP;
   }

   /** @noinspection unused */
   public int getNbSessions() {
      return nbSessions;
   }

   /** @noinspection unused */
   public int getMaxNbSessions() {
      return maxNbSessions;
   }

   /** @noinspection unused */
   public double getRatio() {
      return ratio;
   }

   /** @noinspection unused */
   public String getJsonAccountId() {
      return jsonAccountId;
   }

   /** @noinspection unused */
   public int getProfilePrefetched() {
      return profilePrefetched;
   }

   /** @noinspection unused */
   public int getMcastFrame() {
      return mcastFrame;
   }

   /**
    * Labels carry an m prefix that the field names lack, and the two strings are single-quoted, so
    * a null shows as 'null'.
    */
   @Override
   public String toString() {
      return "NanoCDNDescr{" +
              "mHostIP='" + hostIP + '\'' +
              ", mNbSessions=" + nbSessions +
              ", mMaxNbSessions=" + maxNbSessions +
              ", mRatio=" + ratio +
              ", mJsonAccountId='" + jsonAccountId + '\'' +
              ", mProfilePrefetched=" + profilePrefetched +
              ", mMcastFrame=" + mcastFrame +
              '}';
   }
}
