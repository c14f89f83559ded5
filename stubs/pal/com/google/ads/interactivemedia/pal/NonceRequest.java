/*
 * Stand-in for the PAL ad SDK's com.google.ads.interactivemedia.pal.NonceRequest, for tests only (an
 * app hands the real SDK in itself; no registry here serves it). Holds the builder setters that
 * AdPalManager22_1_0 calls by reflection; values() gives what was set, in the order it was set.
 */
package com.google.ads.interactivemedia.pal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class NonceRequest {
    private final Map<String, Object> values;

    private NonceRequest(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The PAL class has no values(); this stub adds it only so tests can read every setter's
     * value, in the order the setters were called.
     */
    public Map<String, Object> values() {
        return values;
    }

    public static final class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder() {
        }

        private Builder set(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder descriptionURL(String value) {
            return set("descriptionURL", value);
        }

        public Builder omidPartnerName(String value) {
            return set("omidPartnerName", value);
        }

        public Builder omidPartnerVersion(String value) {
            return set("omidPartnerVersion", value);
        }

        public Builder playerType(String value) {
            return set("playerType", value);
        }

        public Builder playerVersion(String value) {
            return set("playerVersion", value);
        }

        public Builder ppid(String value) {
            return set("ppid", value);
        }

        public Builder videoPlayerHeight(Integer value) {
            return set("videoPlayerHeight", value);
        }

        public Builder videoPlayerWidth(Integer value) {
            return set("videoPlayerWidth", value);
        }

        public Builder willAdAutoPlay(Boolean value) {
            return set("willAdAutoPlay", value);
        }

        public Builder willAdPlayMuted(Boolean value) {
            return set("willAdPlayMuted", value);
        }

        public Builder supportedApiFrameworks(Set<Integer> value) {
            return set("supportedApiFrameworks", value);
        }

        public Builder sessionId(String value) {
            return set("sessionId", value);
        }

        public Builder continuousPlayback(Boolean value) {
            return set("continuousPlayback", value);
        }

        public Builder iconsSupported(Boolean value) {
            return set("iconsSupported", value);
        }

        public NonceRequest build() {
            return new NonceRequest(values);
        }
    }
}
