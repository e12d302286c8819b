/*
 * Stand-in for the ST25DV chip's mailbox (fast transfer mode), as its datasheet describes it:
 * one message of at most 256 bytes at a time, written and read from the RF side (the phone) or
 * from the I2C side (the board's microcontroller), and the dynamic register MB_CTRL_Dyn (0x0D).
 */
package standin;

import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;

import java.time.Instant;

public class Mailbox {

    public static final int SIZE = 256;
    public static final int MB_CTRL_DYN = 0x0D;

    // MB_CTRL_Dyn bits
    static final int MB_EN = 0x01;
    static final int HOST_PUT_MSG = 0x02;
    static final int RF_PUT_MSG = 0x04;

    private byte[] mMessage; // null while the mailbox is empty
    private boolean mPutByRf;

    /* RF side */

    public synchronized byte readDynamicRegister(int address) throws STException {
        if (address != MB_CTRL_DYN) {
            throw new STException(STExceptionCode.BAD_PARAMETER);
        }
        int value = MB_EN;
        if (mMessage != null) {
            value |= mPutByRf ? RF_PUT_MSG : HOST_PUT_MSG;
        }
        return (byte) value;
    }

    /** Fails while a message is pending, whoever put it. */
    public synchronized void rfWrite(byte[] message) throws STException {
        if (mMessage != null || message.length == 0 || message.length > SIZE) {
            throw new STException(STExceptionCode.CMD_FAILED);
        }
        put(message, true);
    }

    /**
     * Reads the host's message: the response flags byte (0x00), then the bytes from offset
     * (length 0: up to the end). Reading up to the last byte frees the mailbox.
     */
    public synchronized byte[] rfRead(int offset, int length) throws STException {
        if (mMessage == null || mPutByRf || offset >= mMessage.length) {
            throw new STException(STExceptionCode.CMD_FAILED);
        }
        int end = (length == 0) ? mMessage.length : Math.min(mMessage.length, offset + length);
        byte[] response = new byte[1 + end - offset];
        System.arraycopy(mMessage, offset, response, 1, end - offset);
        if (end == mMessage.length) {
            mMessage = null;
            notifyAll();
        }
        return response;
    }

    public synchronized void reset() {
        mMessage = null;
        notifyAll();
    }

    /* I2C side */

    /** Waits up to timeoutMs for a message from the phone and takes it, or returns null. */
    synchronized byte[] hostTake(long timeoutMs) throws InterruptedException {
        long end = now() + timeoutMs;
        while (mMessage == null || !mPutByRf) {
            long left = end - now();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        byte[] message = mMessage;
        mMessage = null;
        notifyAll();
        return message;
    }

    /**
     * Waits up to timeoutMs for the mailbox to be free, then puts the message.
     * @return false when a message of the phone is waiting instead, or on time-out
     */
    synchronized boolean hostPut(byte[] message, long timeoutMs) throws InterruptedException {
        long end = now() + timeoutMs;
        while (mMessage != null && !mPutByRf) {
            long left = end - now();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        if (mMessage != null) {
            return false;
        }
        put(message, false);
        return true;
    }

    /** Wall time: a JVM host may simulate the clock that System.currentTimeMillis() reads. */
    static long now() {
        return Instant.now().toEpochMilli();
    }

    private void put(byte[] message, boolean byRf) {
        mMessage = message.clone();
        mPutByRf = byRf;
        notifyAll();
    }
}
