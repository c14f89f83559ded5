/*
 * Converts one ad described by a QuickJS object into Java fields. These include the ad type,
 * looked up from its string value, and two lists of non-linear resources. Scalars are cast
 * straight from properties, while the two resource arrays go through parseNonLinearResources. That
 * method is the only place where a decoding error is caught and logged rather than thrown.
 * Identity for equals and hashCode rests on creative id, ad id and start position.
 */
package tv.zenmetor.smartlib.ad;

import com.hippo.quickjs.android.JSArray;
import com.hippo.quickjs.android.JSDataException;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;

import java.util.ArrayList;
import java.util.Objects;

import tv.zenmetor.smartlib.engine.manager.LoggerManager;

public class AdData {

  public final AdType adType;

  public final int index;

  public final String creativeId;

  public final String adId;

  public final long startPosition;

  public final long skipPosition;

  public final long duration;

  public final String clickURL;

  public final ArrayList<NonLinearResource> nonLinearIframeResources;

  public final ArrayList<NonLinearResource> nonLinearStaticResources;

  public AdData(JSObject jsAdData) {

    // These casts are not guarded, so a failing cast ends construction with an exception.
    this.index = jsAdData.getProperty("index").cast(JSNumber.class).getInt();
    this.creativeId = jsAdData.getProperty("creativeId").cast(JSString.class).getString();
    this.adId = jsAdData.getProperty("adId").cast(JSString.class).getString();

    this.startPosition = jsAdData.getProperty("startPosition").cast(JSNumber.class).getLong();
    this.skipPosition = jsAdData.getProperty("skipPosition").cast(JSNumber.class).getLong();
    this.duration = jsAdData.getProperty("duration").cast(JSNumber.class).getLong();
    this.clickURL = jsAdData.getProperty("clickURL").cast(JSString.class).getString();
    this.adType = AdType.Companion.fromStringValue(jsAdData.getProperty("adType").cast(JSString.class).getString());
    // The cast to JSArray happens here, outside parseNonLinearResources' try block, so a property
    // that is not an array fails in the constructor rather than yielding an empty list.
    this.nonLinearIframeResources = parseNonLinearResources(jsAdData.getProperty("nonLinearIframeResources").cast(JSArray.class));
    this.nonLinearStaticResources = parseNonLinearResources(jsAdData.getProperty("nonLinearStaticResources").cast(JSArray.class));
  }

  /**
   * Reads the url and parameters strings from each element in order. On a JSDataException it logs
   * and returns what was parsed so far: with three elements where the second has no string url,
   * the result holds only the first resource.
   */
  public static ArrayList<NonLinearResource> parseNonLinearResources(JSArray jsArray) {
    ArrayList<NonLinearResource> tmpArrayResources = new ArrayList<NonLinearResource>();
    try {
      int length = jsArray.getLength();
      for(int index = 0; index< length; index++) {
        JSObject jsObjectResource = jsArray.getProperty(index).cast(JSObject.class);
        String url = jsObjectResource.getProperty("url").cast(JSString.class).getString();
        String parameters = jsObjectResource.getProperty("parameters").cast(JSString.class).getString();
        tmpArrayResources.add(new NonLinearResource(url,parameters));
      }
    } catch (JSDataException e) {
      // The message is fixed text plus the exception's message; nothing is rethrown, so the caller
      // gets the partial list.
      LoggerManager.getInstance().printErrorLogs("BpkAdData","Failed decoding nonLinearInfo JSON: "+e.getMessage());
    }
    return tmpArrayResources;
  }

  /**
   * {@link AdType} of the ad
   */
  public AdType getAdType() {
    return adType;
  }

  /**
   * Index of the ad in its AdBreak
   */
  public int getIndex() {
    return index;
  }

  /**
   * Id of the creative
   */
  public String getCreativeId() {
    return creativeId;
  }

  /**
   * Id of the ad of the creative
   */
  public String getAdId() {
    return adId;
  }

  /**
   * Ad start position
   */
  public long getStartPosition() {
    return startPosition;
  }

  /**
   * Ad skippable position
   */
  public long getSkipPosition() {
    return skipPosition;
  }

  /**
   * Ad duration
   */
  public long getDuration() {
    return duration;
  }

  /**
   * Click Through URL associated with the Ad
   */
  public String getClickURL() {
    return clickURL;
  }

  /**
   * List of NonLinear iframe resources associated with the Ad
   */
  public ArrayList<NonLinearResource> getNonLinearIframeResources() {
    // Both resource getters return the stored lists directly, so callers share them with this
    // object.
    return nonLinearIframeResources;
  }

  /**
   * List of NonLinear static resources associated with the Ad
   */
  public ArrayList<NonLinearResource> getNonLinearStaticResources() {
    return nonLinearStaticResources;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    AdData that = (AdData) o;
    // Index, skip position, duration, URL, type and resources play no part in equality; hashCode
    // uses the same three fields, so equal ads hash alike.
    return startPosition == that.startPosition && creativeId.equals(that.creativeId) && adId.equals(that.adId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(creativeId, adId, startPosition);
  }

  @Override
  public String toString() {
    // Resource lists print through their own toString, and the ad type prints through its string
    // value.
    return "AdData {\n" +
        "    mAdType='" + adType.getStringValue() + '\'' +
        ", \n    index=" + index +
        ", \n    mCreativeId='" + creativeId + '\'' +
        ", \n    mAdId='" + adId + '\'' +
        ", \n    mStartPosition=" + startPosition +
        ", \n    mSkipPosition=" + skipPosition +
        ", \n    mDuration=" + duration +
        ", \n    mClickURL='" + clickURL + '\'' +
        ", \n    mNonLinearIframeResources=" + nonLinearIframeResources.toString() +
        ", \n    mNonLinearStaticResources=" + nonLinearStaticResources.toString() +
        "\n  }";
  }

}
