/*
 * Builds a Java view of an ad break from a QuickJS object. The "ads" array is turned into AdData
 * entries, then id, start position, duration and ad count are read as scalar properties. Equality
 * and hashing use only id and start position.
 */
package tv.zenmetor.smartlib.ad;

import com.hippo.quickjs.android.JSArray;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;

import java.util.ArrayList;
import java.util.Objects;

public class AdBreakData {

  public final String id;

  public final long startPosition;

  public final long duration;

  public final ArrayList<AdData> ads;

  public final int adCount;

  public AdBreakData(JSObject jsAdBreakData) {
    // Each element is cast to an object and handed to AdData's constructor; a failing cast here is
    // not caught and leaves the constructor.
    JSArray jsArray = jsAdBreakData.getProperty("ads").cast(JSArray.class);
    ArrayList<AdData> tmpArrayData = new ArrayList<AdData>();
    for(int index = 0; index<jsArray.getLength();index++) {
      JSObject jsObjectAd = jsArray.getProperty(index).cast(JSObject.class);
      tmpArrayData.add(new AdData(jsObjectAd));
    }
    this.id = jsAdBreakData.getProperty("id").cast(JSString.class).getString();
    this.startPosition = jsAdBreakData.getProperty("startPosition").cast(JSNumber.class).getLong();
    this.duration = jsAdBreakData.getProperty("duration").cast(JSNumber.class).getLong();
    this.ads = tmpArrayData;
    // adCount is taken from the script as given, not from ads.size(), so the two can differ.
    this.adCount = jsAdBreakData.getProperty("adCount").cast(JSNumber.class).getInt();

  }

  /**
   * AdBreak id
   */
  public String getId() {
    return id;
  }

  /**
   * AdBreak start position
   */
  public long getStartPosition() {
    return startPosition;
  }

  /**
   * AdBreak duration
   */
  public long getDuration() {
    return duration;
  }

  /**
   * List of ads of the AdBreak
   */
  public ArrayList<AdData> getAds() {
    // Hands out the stored list itself, so a caller's changes to it are seen by this object.
    return ads;
  }

  /**
   * Number of ads contained in the adBreak object
   */
  public int getAdCount() {
    return adCount;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    AdBreakData that = (AdBreakData) o;
    // Duration, ads and adCount are ignored, so two breaks with the same id and start position are
    // equal even if their ads differ.
    return startPosition == that.startPosition && id.equals(that.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, startPosition);
  }

  @Override
  public String toString() {
    return "AdBreakData {\n" +
        "  mId='" + id + '\'' +
        ",\n  mStartPosition=" + startPosition +
        ",\n  mDuration=" + duration +
        ",\n  adCount=" + adCount+
        ",\n  mAds=" + ads +
        "\n}";
  }
}
