/*
 * Stand-in for the tag SDK's helper (the maker's SDK is not available here).
 * Only the members that this app calls.
 */
package com.st.st25sdk;

public class Helper {

    public static String convertHexByteArrayToString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
