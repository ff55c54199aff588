/*
 * Thin wrappers over Android Base64 using NO_WRAP, so encoded strings contain no line breaks.
 */
package com.peltenia.physio.usbserial;

import android.util.Base64;

public class Base64Converter {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
