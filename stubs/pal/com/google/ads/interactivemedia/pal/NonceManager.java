/*
 * Stand-in for the PAL ad SDK's com.google.ads.interactivemedia.pal.NonceManager, for tests only (an
 * app hands the real SDK in itself; no registry here serves it). Its nonce is computed from the
 * request's values; `calls` keeps every call AdPalManager22_1_0 makes on a manager, in order, for
 * tests to read.
 */
package com.google.ads.interactivemedia.pal;

import android.view.MotionEvent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NonceManager {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private final String nonce;

    NonceManager(NonceRequest request) {
        nonce = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(request.values().toString().getBytes(StandardCharsets.UTF_8));
    }

    public String getNonce() {
        calls.add("getNonce");
        return nonce;
    }

    public void sendAdClick() {
        calls.add("sendAdClick");
    }

    public void sendAdTouch(MotionEvent event) {
        calls.add("sendAdTouch " + (event == null ? null : event.getX() + "," + event.getY()));
    }

    public void sendPlaybackStart() {
        calls.add("sendPlaybackStart");
    }

    public void sendPlaybackEnd() {
        calls.add("sendPlaybackEnd");
    }
}
