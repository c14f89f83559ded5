/*
 * Stand-in for the PAL ad SDK's com.google.ads.interactivemedia.pal.ConsentSettings, for tests only
 * (an app hands the real SDK in itself; no registry here serves it). The app builds one and passes
 * it to AdManager.setConsentSettings; AdPalManager22_1_0 hands it to the NonceLoader constructor.
 */
package com.google.ads.interactivemedia.pal;

public final class ConsentSettings {
    private ConsentSettings() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public ConsentSettings build() {
            return new ConsentSettings();
        }
    }
}
