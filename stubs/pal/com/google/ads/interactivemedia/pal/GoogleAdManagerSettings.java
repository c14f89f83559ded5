/*
 * Stand-in for the PAL ad SDK's com.google.ads.interactivemedia.pal.GoogleAdManagerSettings, for tests
 * only (an app hands the real SDK in itself; no registry here serves it). InternalAdManager only
 * probes this class by name to tell the 22.1.0 API from older ones, so it is empty.
 */
package com.google.ads.interactivemedia.pal;

public final class GoogleAdManagerSettings {
    private GoogleAdManagerSettings() {
    }
}
