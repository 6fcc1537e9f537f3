/*
 * Encodes bytes by XORing byte i with KEY[i % 4], so the four key bytes repeat over the data.
 */
package com.ralredex.app.sdk.archive;

public class ArchiveUtils {
    private static final byte[] KEY = {(byte) 0x5a, (byte) 0xc3, (byte) 0x1e, (byte) 0x87};

    // XORs the data in place; the same call restores it.
    public static void xorBytes(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= KEY[i % KEY.length];
        }
    }
}
