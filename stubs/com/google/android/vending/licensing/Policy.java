package com.google.android.vending.licensing;

/**
 * Stand-in for Play licensing's Policy, which no registry here serves: the response codes that the
 * app reads.
 */
public interface Policy {
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
