/*
 * Stand-in for the licence library's ServerManagedPolicy (licence server stand-in, see README).
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
