/*
 * Stand-in for the tag SDK's ST25DV tag (the maker's SDK is not available here): its RF commands
 * reach the mailbox of the board in the field (see standin.Mailbox). Only the members that this app calls.
 */
package com.st.st25sdk.type5.st25dv;

import com.st.st25android.AndroidReaderInterface;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.STException;

import standin.Mailbox;

public class ST25DVTag extends NFCTag {

    // ISO 15693 request flag: the command carries the tag's UID
    private static final byte ADDRESSED_FLAG = 0x20;

    public ST25DVTag(AndroidReaderInterface readerInterface, byte[] uid) {
        super(readerInterface, uid);
    }

    /**
     * Reads a dynamic register.
     * @param uid the UID the command is addressed to, null in non addressed mode
     */
    public byte readDynConfig(int configId, byte flag, byte[] uid) throws STException {
        return mailbox(flag, uid).readDynamicRegister(configId);
    }

    /**
     * @return the response flags byte, then the message bytes from offset (length 0: up to the end)
     */
    public byte[] readMailboxMessage(int offset, int length, byte flag) throws STException {
        return mailbox(flag, getUid()).rfRead(offset, length);
    }

    public void writeMailboxMessage(int length, byte[] data, byte flag) throws STException {
        byte[] message = new byte[length];
        System.arraycopy(data, 0, message, 0, length);
        mailbox(flag, getUid()).rfWrite(message);
    }

    public void resetMailbox() throws STException {
        mailbox(ADDRESSED_FLAG, getUid()).reset();
    }

    private Mailbox mailbox(byte flag, byte[] uid) throws STException {
        return getReaderInterface().mailbox(((flag & ADDRESSED_FLAG) != 0) ? uid : null);
    }
}
