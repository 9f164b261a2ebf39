/*
 * Stand-in for the licence library's LicenseCheckerCallback (licence server stand-in, see README).
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
