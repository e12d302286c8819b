/*
 * Stand-in for the tag SDK's Android reader (the maker's SDK is not available here): the phone's
 * NFC reader, which reaches the stand-in board (standin.Board) whose UID is the tapped tag's.
 * Only the members that this app calls.
 */
package com.st.st25android;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

import com.st.st25sdk.STException;

import java.util.Arrays;

import standin.Board;
import standin.Mailbox;

public class AndroidReaderInterface {

    // Longest frame the phone's NFC controller sends
    private static final int MAX_TRANSMIT_LENGTH_IN_BYTES = 256;

    private Tag mAndroidTag;

    private AndroidReaderInterface(Tag androidTag) {
        mAndroidTag = androidTag;
    }

    /**
     * @return a reader for a type 5 (NfcV) tag, null for any other kind of tag
     */
    public static AndroidReaderInterface newInstance(Tag androidTag) {
        if (!Arrays.asList(androidTag.getTechList()).contains(NfcV.class.getName())) {
            return null;
        }
        return new AndroidReaderInterface(androidTag);
    }

    public Tag getAndroidTag() {
        return mAndroidTag;
    }

    public void setAndroidTag(Tag androidTag) {
        mAndroidTag = androidTag;
    }

    public int getMaxTransmitLengthInBytes() {
        return MAX_TRANSMIT_LENGTH_IN_BYTES;
    }

    /**
     * @param uid the addressed UID (most significant byte first), or null for the tag in front of the reader
     * @return the mailbox of the board that answers
     */
    public Mailbox mailbox(byte[] uid) throws STException {
        byte[] tagUid = mAndroidTag.getId().clone();
        // Android gives the UID least significant byte first
        for (int i = 0; i < tagUid.length / 2; i++) {
            byte b = tagUid[i];
            tagUid[i] = tagUid[tagUid.length - 1 - i];
            tagUid[tagUid.length - 1 - i] = b;
        }
        Board board = Board.at(tagUid);
        if (board == null || (uid != null && !Arrays.equals(uid, tagUid))) {
            throw new STException(STException.STExceptionCode.TAG_NOT_IN_THE_FIELD);
        }
        return board.getMailbox();
    }
}
