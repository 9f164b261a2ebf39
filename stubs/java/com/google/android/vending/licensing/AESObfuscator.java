/*
 * Stand-in for the licence library's AESObfuscator (licence server stand-in, see README): the
 * stand-in server answers nothing to store, so nothing is obfuscated.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
