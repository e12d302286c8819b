package com.st.st25dvcryptodemo.util;

import android.util.Base64;

/**
 * Base64 decoding that skips line breaks and other characters outside the alphabet, as found in a
 * PEM file.
 */
public class MyBase64 {

    /**
     * @param flags the flags of android.util.Base64: DEFAULT, or URL_SAFE for the URL and file name alphabet
     */
    public static byte[] decode(String str, int flags) {
        if ((flags & Base64.URL_SAFE) != 0) {
            str = str.replace('-', '+').replace('_', '/');
        }
        return java.util.Base64.getMimeDecoder().decode(str);
    }
}
