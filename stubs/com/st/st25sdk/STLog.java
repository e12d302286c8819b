/*
 * Stand-in for the tag SDK's logger (the maker's SDK is not available here).
 * Only the members that this app calls.
 */
package com.st.st25sdk;

import android.util.Log;

public class STLog {

    public static void i(String message) {
        Log.i("STLog", message);
    }
}
