package com.valvodex.generic;

import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device identity and digests for the stored volume state check.
 */
public final class GenAppSecurity {
    private GenAppSecurity() {
    }

    /**
     * The device's ANDROID_ID, or an empty string where the device has none.
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(GenericApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null becomes empty, so callers can join and digest it without a check.
        return id == null ? "" : id;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the text.
     */
    public static String MD5(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // b & 0xff reads the byte as unsigned and %02x keeps leading zeros: 16 bytes give 32
            // characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
