/*
 * Stand-in for the licence library's Policy (licence server stand-in, see README): the reasons
 * that a refusal gives.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
