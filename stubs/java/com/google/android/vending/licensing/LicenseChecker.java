/*
 * Stand-in for the licence library's LicenseChecker and the licence server behind it (see
 * README). There is no server here: every check is refused with Policy.NOT_LICENSED, answered
 * later on the main thread as a server reply would be. No key is made and no check passes.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** Drops the answers still pending. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
