/*
 * Stand-in for the tag SDK's generic NFC tag (the maker's SDK is not available here):
 * a tag known by its UID and reached through the phone's reader. Only the members that this app calls.
 */
package com.st.st25sdk;

import com.st.st25android.AndroidReaderInterface;

public class NFCTag {

    private final AndroidReaderInterface mReaderInterface;
    private final byte[] mUid;

    /**
     * @param uid the UID, most significant byte first
     */
    public NFCTag(AndroidReaderInterface readerInterface, byte[] uid) {
        mReaderInterface = readerInterface;
        mUid = uid.clone();
    }

    public byte[] getUid() throws STException {
        return mUid.clone();
    }

    public AndroidReaderInterface getReaderInterface() {
        return mReaderInterface;
    }
}
