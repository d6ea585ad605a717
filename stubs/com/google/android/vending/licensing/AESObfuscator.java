package com.google.android.vending.licensing;

/**
 * Stand-in for Play licensing's AESObfuscator, which no registry here serves. The policy stand-in
 * keeps no server answer, so there is nothing for it to obfuscate.
 */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
