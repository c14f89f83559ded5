/*
 * Stand-in for the PAL ad SDK's com.google.ads.interactivemedia.pal.NonceLoader, for tests only (an
 * app hands the real SDK in itself; no registry here serves it). loadNonceManager answers a task
 * from play-services-tasks holding a NonceManager for the request; `requests` keeps every request
 * loaded, for tests to read.
 */
package com.google.ads.interactivemedia.pal;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NonceLoader {
    public static final List<NonceRequest> requests = new CopyOnWriteArrayList<>();

    private boolean released;

    public NonceLoader(Context context, ConsentSettings consentSettings) {
    }

    public Task<NonceManager> loadNonceManager(NonceRequest request) {
        TaskCompletionSource<NonceManager> source = new TaskCompletionSource<>();
        if (released) {
            source.setException(new IllegalStateException("NonceLoader released"));
        } else {
            requests.add(request);
            source.setResult(new NonceManager(request));
        }
        return source.getTask();
    }

    public void release() {
        released = true;
    }
}
