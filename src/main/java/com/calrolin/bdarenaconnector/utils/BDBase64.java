package com.calrolin.bdarenaconnector.utils;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 on one line, as the ad server sends and expects it.
 */
public class BDBase64 {

    public static String encodeBytes(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    public static byte[] decode(String encoded) throws IOException {
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        }
        catch (IllegalArgumentException ex) {
            throw new IOException("Bad Base64 input", ex);
        }
    }
}
