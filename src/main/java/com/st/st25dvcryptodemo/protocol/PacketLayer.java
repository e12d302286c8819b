/*
 * Splits an outgoing byte array into packets that each fit one ST25DV mailbox write, and rebuilds
 * incoming mailbox messages into a response. A background thread steps through a State machine to
 * do both. sendData loads the data and hands it to that thread, which groups packets into segments
 * protected by a CRC or by Crypto encryption, writes one packet per step and, when acknowledgement
 * is requested, waits for a segment status after each segment. Once the command is out it switches
 * to reading, checks each received segment and answers it. Results reach the caller through
 * TransferListener callbacks, and fatal errors go through handleError back to IDLE.
 */
package com.st.st25dvcryptodemo.protocol;

import android.os.DeadObjectException;
import android.os.SystemClock;

import com.st.st25dvcryptodemo.util.Crypto;
import com.st.st25dvcryptodemo.util.Util;
import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EventListener;

import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Each instance runs one transfer at a time on its own worker thread. A caller must wait for
 * transferDone (state IDLE) before calling sendData or readData again, which otherwise throw
 * CMD_FAILED.
 */
public class PacketLayer {
    static final String TAG = "PacketLayer";

    /**
     * One-byte segment status values. This side sends SEGMENT_OK or SEGMENT_AUTHENTICATION_ERROR
     * after each received segment, and processAcknowledgeResponse reads the same values, plus
     * SEGMENT_DECRYPTION_ERROR, from the other side's acknowledge.
     */
    private final byte SEGMENT_OK = (byte)0x80;
    private final byte SEGMENT_AUTHENTICATION_ERROR = (byte)0x81;
    private final byte SEGMENT_DECRYPTION_ERROR = (byte)0x82;
    /**
     * Status chosen by decryptSegment or checkSegmentCrc and held until sendAcknowledge writes it
     * on a later worker turn.
     */
    private byte mSegmentStatus;

    private int MAILBOX_SIZE = 256;
    /**
     * Bytes of the mailbox write command that share the reader's transmit length with the packet;
     * getMaxTransceiveSize picks one of the two according to mUseAddressedMode.
     */
    private final int WRITE_MSG_NFC_CMD_HEADER_LENGTH_FOR_ADDRESSED_CMD = 12;
    private final int WRITE_MSG_NFC_CMD_HEADER_LENGTH_FOR_NON_ADDRESSED_CMD = 4;

    // Packet field lengths
    private int CONTROL_BYTE_FIELD_LENGTH = 1;
    /**
     * Sizes of the optional fields after the control byte. computePacketDataLength subtracts them
     * when sending and getReceivedDataLength when receiving, so both sides of the link must use
     * the same layout.
     */
    private int PACKET_LENGTH_FIELD_LENGTH = 1;
    private int TOTAL_LENGTH_FIELD_LENGTH = 4;
    private int CRC_FIELD_LENGTH = 4;

    // Control byte bits
    private byte PACKET_LENGTH_FIELD_PRESENT = 0x40;
    /**
     * Control byte layout: bits 2-3 hold the packet position (single, first, middle, end), 0x10
     * and 0x20 mark segment start and end, 0x40 flags the length byte, 0x02 marks an odd segment
     * number and 0x01 an encrypted segment. Example: the first packet of segment 0, encrypted,
     * gives (1 << 2) | 0x10 | 0x01 = 0x15.
     */
    private byte SEGMENT_START = 0x10;
    private byte SEGMENT_END = 0x20;
    private byte PACKET_POSITION_OFFSET = 2;
    private byte SINGLE_PACKET = 0;
    private byte FIRST_PACKET = 1;
    private byte MIDDLE_PACKET = 2;
    private byte END_PACKET = 3;
    private byte PARITY = 0x02;
    private byte ENCRYPTED_SEGMENT = 0x01;

    /**
     * Limit shared by two counters. Reception fails when consecutive bad segments exceed it (the
     * 51st), and transmission fails on the 50th restart of a segment without a SEGMENT_OK in
     * between.
     */
    private int NBR_OF_RETRY_IN_CASE_OF_AUTHENTICATION_ERROR = 50;

    /**
     * Pause after each worker step, chosen by state. The wait-for-ack value is also slept once
     * right after a segment's end packet is written, before the first acknowledge poll.
     */
    private final long SLEEP_TIME_IN_MS_WHEN_IDLE = 100;
    private final long SLEEP_TIME_IN_MS_WHEN_SENDING_DATA = 1;
    private final long SLEEP_TIME_IN_MS_WHEN_RECEIVING_DATA = 10;
    private final long SLEEP_TIME_IN_MS_WHEN_WAITING_FOR_ACK = 100;

    /**
     * mMaxTransceiveSize is the reader's transmit length. mMaxTransmissionSize is the largest
     * whole packet, control byte included, that sendPacket accepts, and it is derived from the
     * transmit length.
     */
    private int mMaxTransmissionSize;
    private int mMaxTransceiveSize;
    private boolean mUseAddressedMode = true;
    /**
     * Flag byte passed to every mailbox and register access; useAddressedMode switches it between
     * its two values.
     */
    private byte mFlag = 0x22;
    /**
     * Expected response size, taken from a first packet's total length field or from a single
     * packet's data length; checkIfReceptionCompleted compares the collected bytes against it.
     */
    private int mCmdTotalLength;

    /**
     * sendData and readData set it on the caller's thread, and the worker thread sets it
     * everywhere else; the worker dispatches on it each turn.
     */
    private State mState = State.IDLE;  //Current state
    /**
     * Test hook. Each non-default value makes one operation fail or corrupt data, then resets
     * itself to NO_ERROR at the point where it fires.
     */
    private GenerateError mGenerateError = GenerateError.NO_ERROR;

    /**
     * Packets per segment. It multiplies the segment payload size and serves as the modulus that
     * places segment start and end flags, which is why setSegmentLength rejects 0.
     */
    private int mSegmentLength = 20;
    /**
     * Replaced by each sendData call and compared with getTimeSinceFirstError to decide when
     * retrying stops.
     */
    private int mTimeOutInMs = CommandLayer.DEFAULT_TIME_OUT_IN_MS;
    /**
     * 0 means no failure timer is running; otherwise it holds the time of the first failure since
     * the last successful mailbox operation.
     */
    private long mTimeOfFirstError = 0;
    /**
     * waitForAcknowledge checks this before restarting a segment after 1000 ms without
     * acknowledge; resetTimeOfFirstError clears it.
     */
    private boolean mRestartedFromFirstSegmentPacket = false;
    /**
     * Volatile because cancelCurrentCmd sets it on the caller's thread while the worker thread
     * reads it at the top of each turn.
     */
    private volatile boolean mCancelCurrentCmd = false;

    /**
     * PREPARE_PACKET builds and writes the next packet, SEND_PACKET rewrites mLastPacket after a
     * failed write, WAIT_FOR_ACK polls for the segment status, READ_PACKET polls for and parses
     * incoming packets, and SEND_ACK writes this side's segment status.
     */
    protected enum State {
        IDLE,
        PREPARE_PACKET,
        SEND_PACKET,
        WAIT_FOR_ACK,
        READ_PACKET,
        SEND_ACK
    }

    /**
     * ERROR_ values throw before the matching mailbox read or write and DESYNC_ values throw after
     * it. A DESYNC_ case therefore leaves the mailbox operation done while this side handles it as
     * failed.
     */
    public enum GenerateError {
        NO_ERROR,
        GENERATE_DATA_CORRUPTION_IN_TRANSMISSION,
        GENERATE_DATA_CORRUPTION_IN_RECEPTION,
        ERROR_WHEN_READING_PACKET,
        ERROR_WHEN_WRITING_FIRST_PACKET,
        ERROR_WHEN_WRITING_MIDDLE_PACKET,
        ERROR_WHEN_WRITING_END_PACKET,
        ERROR_WHEN_WRITING_ACK,
        DESYNC_ERROR_WHEN_READING_FIRST_PACKET,
        DESYNC_ERROR_WHEN_READING_MIDDLE_PACKET,
        DESYNC_ERROR_WHEN_READING_END_PACKET,
        DESYNC_ERROR_WHEN_READING_ACK,
        DESYNC_ERROR_WHEN_WRITING_FIRST_PACKET,
        DESYNC_ERROR_WHEN_WRITING_MIDDLE_PACKET,
        DESYNC_ERROR_WHEN_WRITING_END_PACKET,
        DESYNC_ERROR_WHEN_WRITING_ACK
    }

    public enum TransferStatus {
        TRANSFER_OK,
        TRANSFER_FAILED,
        TRANSFER_CANCELLED
    }

    /**
     * All callbacks run on the worker thread. transferDone carries the response bytes only with
     * TRANSFER_OK; FAILED and CANCELLED pass null.
     */
    public interface TransferListener extends EventListener {
        void receptionProgress(int progress, int receivedBytes, int totalBytes);

        void transferDone(TransferStatus status, byte[] data);

        void transmissionProgress(int progress, int transmittedBytes, int totalBytes);
    }

    private ST25DVTag mST25DVTag = null;
    /**
     * Transmission uses two streams: the whole command, consumed one segment payload at a time,
     * and the current segment with its CRC or encryption applied. The segment stream is null
     * between segments.
     */
    private ByteArrayInputStream mTransmissionByteArrayInputStream, mTransmissionSegmentInputStream;
    /**
     * Verified response bytes collect here. The raw bytes of the current segment wait in
     * mReceptionSegmentOutputStream until its end packet has been checked.
     */
    private ByteArrayOutputStream mReceptionOutputStream = new ByteArrayOutputStream();
    private ByteArrayOutputStream mReceptionSegmentOutputStream;
    /**
     * Restarts of the current segment; cleared on SEGMENT_OK and by sendData.
     */
    private int mNumberOfTransmissionRetry;
    private TransferListener mTransferListener;
    private int mNumberOfBytesToSend;

    /**
     * Size of the current segment after CRC or encryption; updateTransmissionProgress zeroes it
     * once no segment is pending.
     */
    private int mSegmentDataLength;
    /**
     * Packet counter for the transfer. 0 selects the first-packet rules, and its remainder modulo
     * mSegmentLength places the segment flags.
     */
    private int mCurrentPacketNumber;
    private int mCurrentSegmentNumber;
    /**
     * Value of mCurrentPacketNumber when the current segment's first packet was built.
     * restartTransmissionFromFirstSegmentPacket rewinds to it, so the packet flags come out as on
     * the first attempt.
     */
    private int mStartSegmentPacketNumber;
    private int mPacketNumberWithError;
    private int mSegmentReceptionAuthenticationError;
    private boolean mIsAckRequested;
    /**
     * Last packet built by sendNextSegmentPacket; resendPacket writes it again while the state is
     * SEND_PACKET.
     */
    private byte[] mLastPacket;

    /**
     * Starts the worker thread at once. Its loop never exits and sleeps in IDLE until sendData or
     * readData changes the state.
     */
    public PacketLayer() {
        createThread();
    }

    public byte[] dbgGetLastPacket() {
        return mLastPacket;
    }

    private boolean mIsCmdEncrypted;
    private SecretKeySpec mAesSessionKey;

    /**
     * Crypto uses this key for every segment and acknowledge of an encrypted command, so it must
     * be set before sendData with isCmdEncrypted true.
     */
    public void setAesSessionKey(SecretKeySpec aesSessionKey) {
        this.mAesSessionKey = aesSessionKey;
    }

    /**
     * Only getMaxTransceiveSize recomputes mMaxTransmissionSize, so call useAddressedMode before
     * this when the mode changes.
     */
    public void setTag(ST25DVTag st25dv) {
        mST25DVTag = st25dv;
        getMaxTransceiveSize();
    }

    /**
     * Zero is rejected because sendNextSegmentPacket takes the packet number modulo this value.
     */
    public void setSegmentLength(int segmentLength) throws STException {
        if (segmentLength == 0) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        mSegmentLength = segmentLength;
    }

    public int getMaxTransmissionSize() {
        return mMaxTransmissionSize;
    }

    /**
     * Example: a reader transmit length of 256 gives min(256 - 12, 256) = 244 bytes in addressed
     * mode and 252 in non-addressed mode. The result never exceeds the 256-byte mailbox. When the
     * reader fails to give its length, the previous sizes are kept.
     */
    private void getMaxTransceiveSize() {
        if (mST25DVTag != null) {
            try {
                mMaxTransceiveSize = mST25DVTag.getReaderInterface().getMaxTransmitLengthInBytes();
            } catch (Exception e) {
                if (e.getCause() instanceof DeadObjectException) {
                    Timber.e("============== NFC Service seems dead! ==================");
                }
                return;
            }

            if (mUseAddressedMode) {
                mMaxTransmissionSize = Math.min(mMaxTransceiveSize - WRITE_MSG_NFC_CMD_HEADER_LENGTH_FOR_ADDRESSED_CMD, MAILBOX_SIZE);
            } else {
                mMaxTransmissionSize = Math.min(mMaxTransceiveSize - WRITE_MSG_NFC_CMD_HEADER_LENGTH_FOR_NON_ADDRESSED_CMD, MAILBOX_SIZE);
            }
        }
    }

    public void useAddressedMode(boolean useAddressedMode) {
        mUseAddressedMode = useAddressedMode;

        if (useAddressedMode) {
            mFlag = 0x22;
        } else {
            mFlag = 0x02;
        }
    }

    /**
     * Fatal-error exit. The state goes to IDLE before the listener is told, so transferDone may
     * start a new transfer.
     */
    private void handleError(String s) {
        Timber.e(s);
        Timber.e("Communication cancelled! Going back to IDLE state");
        setState(State.IDLE);
        if (mTransferListener != null) {
            mTransferListener.transferDone(TransferStatus.TRANSFER_FAILED, null);
        }
    }

    /**
     * Each turn first handles a pending cancel, then runs one step for the current state and
     * sleeps. The step methods set the next state themselves.
     */
    private void createThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Timber.d("PacketLayer created");
                while(true) {

                    // Cancel takes effect only between steps: a step already running finishes,
                    // then the state is forced to IDLE and TRANSFER_CANCELLED is reported.
                    if (mCancelCurrentCmd && (mState != State.IDLE)) {
                        Timber.w("Command cancelled");
                        mCancelCurrentCmd = false;
                        setState(State.IDLE);
                        if (mTransferListener != null) {
                            mTransferListener.transferDone(TransferStatus.TRANSFER_CANCELLED, null);
                        }
                    }

                    switch (mState) {
                        case IDLE:
                            SystemClock.sleep(SLEEP_TIME_IN_MS_WHEN_IDLE);
                            break;

                        case PREPARE_PACKET:
                            sendNextPacket();
                            SystemClock.sleep(SLEEP_TIME_IN_MS_WHEN_SENDING_DATA);
                            break;

                        case SEND_PACKET:
                            resendPacket();
                            SystemClock.sleep(SLEEP_TIME_IN_MS_WHEN_SENDING_DATA);
                            break;

                        case WAIT_FOR_ACK:
                            waitForAcknowledge();
                            SystemClock.sleep(SLEEP_TIME_IN_MS_WHEN_RECEIVING_DATA);
                            break;

                        case READ_PACKET:
                            // An empty poll starts the failure timer, so the timeout counts from
                            // the first poll that found nothing; a successful poll clears it.
                            if (isMailboxAvailableForReading()) {
                                resetTimeOfFirstError();
                                readNextPacket();
                            } else {
                                if (getTimeSinceFirstError() > mTimeOutInMs) {
                                    handleError("Error! Timeout when waiting data from MCU");
                                }
                            }
                            SystemClock.sleep(SLEEP_TIME_IN_MS_WHEN_RECEIVING_DATA);
                            break;

                        // No sleep here, so the next turn follows right after the acknowledge is
                        // written.
                        case SEND_ACK:
                            sendAcknowledge();
                            break;
                    }

                    if (mState != State.IDLE) {
                        displayStats();
                    }
                }
            }
        }).start();
    }

    /**
     * Requires IDLE (else CMD_FAILED) and non-empty data (else BAD_PARAMETER). It resets counters
     * and streams, then hands over by setting PREPARE_PACKET and returns before any packet is
     * written. The answer arrives later through transferDone, because the worker starts reading
     * once the command is sent.
     */
    public void sendData(byte[] data, boolean isAckRequested, boolean isCmdEncrypted, TransferListener transferListener, int timeOutInMs) throws STException {
        if (mState != State.IDLE) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        if ((data == null) || (data.length == 0)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        if (mGenerateError == GenerateError.GENERATE_DATA_CORRUPTION_IN_TRANSMISSION) {
            // Picks roughly the middle packet to corrupt. Example: 1000 bytes with 244-byte
            // packets gives 1000 / 488 = 2, so preparePacket alters packet 2.
            mPacketNumberWithError = data.length / (2 * mMaxTransmissionSize);
            Timber.w("mPacketNumberWithError: " + mPacketNumberWithError);
        }

        mTimeOutInMs = timeOutInMs;
        mNumberOfBytesToSend = data.length;
        mTransferListener = transferListener;
        mCurrentPacketNumber = 0;
        mCurrentSegmentNumber = 0;
        mTransmissionByteArrayInputStream = new ByteArrayInputStream(data);
        mTransmissionSegmentInputStream = null;
        mNumberOfTransmissionRetry = 0;
        mCancelCurrentCmd = false;
        resetTimeOfFirstError();

        mIsAckRequested = isAckRequested;
        mIsCmdEncrypted = isCmdEncrypted;

        Timber.d("sendData: Data Size = " + mTransmissionByteArrayInputStream.available() + " Bytes");
        setState(State.PREPARE_PACKET);
    }

    /**
     * Starts a reception without sending first. The listener, cancel flag and failure timer are
     * set before the private readData, which throws CMD_FAILED while a transfer is running.
     */
    public void readData(TransferListener transferListener) throws STException {
        mTransferListener = transferListener;
        mCancelCurrentCmd = false;
        resetTimeOfFirstError();
        readData();
    }

    /**
     * updateTransmissionProgress also calls this once a command is fully sent, after setting IDLE
     * so that this check passes.
     */
    private void readData() throws STException {
        if (mState != State.IDLE) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        mCurrentPacketNumber = 0;
        mCurrentSegmentNumber = 0;

        mReceptionOutputStream.reset();
        setState(State.READ_PACKET);
    }

    public void setGeneratedErrors (GenerateError generateError) {
        mGenerateError = generateError;
    }

    private void setState(State state) {
        mState = state;
        Timber.d("mState = " + mState);
    }


    /**
     * Returns true only when a single read of the status register satisfies Util.isMailboxEnabled,
     * fails Util.hasRFPutMsg and satisfies Util.hasHostPutMsg. A disabled mailbox ends the
     * transfer. Out-of-field and CMD_FAILED errors just return false, so the caller's timeout
     * applies.
     */
    private boolean isMailboxAvailableForReading() {
        try {
            // 13: system status dynamic register
            byte systemStatus = Util.readDynamicRegister(mST25DVTag, 13, mFlag);

            if (!Util.isMailboxEnabled(systemStatus)) {
                handleError("Error! Mailbox not enabled!");
                return false;
            }

            if (Util.hasRFPutMsg(systemStatus)) {
                return false;
            }

            if(Util.hasHostPutMsg(systemStatus)) {
                Timber.d("Some data are available for reading");
                return true;
            } else {
                return false;
            }
        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                    Timber.w("isMailboxAvailableForReading TAG_NOT_IN_THE_FIELD");
                    break;

                case CMD_FAILED:
                    Timber.w("isMailboxAvailableForReading: CMD_FAILED");
                    break;

                default:
                    e.printStackTrace();
                    handleError("Fatal error in isMailboxAvailableForReading()");
                    break;
            }
            return false;
        }
    }

    private void displayStats() {
    }

    /**
     * Only sets a flag, which the worker thread acts on at its next turn. In IDLE it does nothing,
     * so no stale flag can cancel a later transfer; sendData and readData clear it as well.
     */
    public void cancelCurrentCmd() {
        if (mState != State.IDLE) {
            mCancelCurrentCmd = true;
        }
    }

    /**
     * Called after each successful mailbox operation, so the timeout measures only an unbroken run
     * of failures.
     */
    public void resetTimeOfFirstError() {
        mTimeOfFirstError = 0;
        mRestartedFromFirstSegmentPacket = false;
    }

    /**
     * The first call after a reset starts the timer and returns 0; later calls return the elapsed
     * milliseconds. Example: a failure at 5000 ms returns 0, then one at 5300 ms returns 300,
     * which callers compare with mTimeOutInMs.
     */
    private long getTimeSinceFirstError() {
        long currentTime = Calendar.getInstance().getTimeInMillis();

        if (mTimeOfFirstError != 0) {
            long deltaInMs = currentTime - mTimeOfFirstError;
            Timber.d(String.format("deltaInMs = %d", deltaInMs));
            return deltaInMs;
        } else {
            mTimeOfFirstError = currentTime;
            return 0;
        }
    }

    /**
     * Parses one mailbox message: the read's status byte, the control byte, an optional length
     * byte, a 4-byte total length in a first packet, then data. Segment data is buffered until the
     * end packet, which triggers the check and an acknowledge. Data outside any segment is
     * appended directly and may complete the reception.
     */
    private void readNextPacket() {
        try {
            if (mGenerateError == GenerateError.ERROR_WHEN_READING_PACKET) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate ERROR_WHEN_READING_PACKET");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            // The returned array starts with a status byte that must be 0, followed by the packet.
            byte[] receivedData = mST25DVTag.readMailboxMessage(0, 0, mFlag);
            Timber.d("<== receivedData (" + receivedData.length +" Bytes) for Segment " + mCurrentSegmentNumber + ": " + Helper.convertHexByteArrayToString(receivedData));

            resetTimeOfFirstError();

            mCurrentPacketNumber++;

            ByteArrayInputStream receivedDataByteArrayInputStream = new ByteArrayInputStream(receivedData);

            //Statusbyte
            byte statusByte = Util.readNextByte(receivedDataByteArrayInputStream);
            if (statusByte != 0) {
                handleError("Error! RF Cmd failed!");
                return;
            }

            //Packet length (Not including the Control byte)
            int packetLength = receivedDataByteArrayInputStream.available() - 1;

            //Control byte
            byte controlByte = Util.readNextByte(receivedDataByteArrayInputStream);
            boolean datalengthFieldPresent = (controlByte & PACKET_LENGTH_FIELD_PRESENT) == PACKET_LENGTH_FIELD_PRESENT;
            boolean isSegmentStart   = ((controlByte & SEGMENT_START)  == SEGMENT_START);
            boolean isSegmentEnd     = ((controlByte & SEGMENT_END)    == SEGMENT_END);
            boolean isSegmentMiddle  = !isSegmentStart && !isSegmentEnd;
            boolean oddSegmentPolarity = ((controlByte & PARITY) == PARITY);
            // Bits 2-3 shifted down. A control byte of 0x15 gives (0x15 & 0x0C) >> 2 = 1, which is
            // FIRST_PACKET.
            byte packetPosition = (byte)((controlByte & (3 << PACKET_POSITION_OFFSET)) >> PACKET_POSITION_OFFSET);
            boolean isRfEncrypted = ((controlByte & ENCRYPTED_SEGMENT) == ENCRYPTED_SEGMENT);

            // An encrypted command must get an encrypted answer; a plain packet ends the transfer.
            if (mIsCmdEncrypted && !isRfEncrypted) {
                handleError("Error! Received a non encrypted answer to an encrypted command!");
                return;
            }

            boolean isTotalLengthFieldPresent = (packetPosition == FIRST_PACKET);

            if (datalengthFieldPresent) {
                Timber.d("DataLengthField Present");
            }

            if (isTotalLengthFieldPresent) {
                Timber.d("TotalLengthField Present");
            }

            if (isSegmentStart) {
                Timber.d("Segment Start");
            }
            if (isSegmentMiddle) {
                Timber.d("Segment Middle");
            }
            if (isSegmentEnd) {
                Timber.d("Segment End");
            }

            if (oddSegmentPolarity) {
                Timber.d("Odd Segment");
            }
            else {
                Timber.d("Even Segment");
            }

            Timber.d(String.format("controlByte = 0x%x", controlByte));

            // These injections fire after the message has left the mailbox, so the packet is
            // discarded here and the read error path runs.
            if (isSegmentStart && (mGenerateError == GenerateError.DESYNC_ERROR_WHEN_READING_FIRST_PACKET)) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate DESYNC_ERROR_WHEN_READING_FIRST_PACKET");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            if (isSegmentMiddle && (mGenerateError == GenerateError.DESYNC_ERROR_WHEN_READING_MIDDLE_PACKET)) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate DESYNC_ERROR_WHEN_READING_MIDDLE_PACKET");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            if (isSegmentEnd && (mGenerateError == GenerateError.DESYNC_ERROR_WHEN_READING_END_PACKET)) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate DESYNC_ERROR_WHEN_READING_END_PACKET");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            //Skip the packet data length, if present
            if(datalengthFieldPresent) {
                // The length byte is skipped, since the data length is taken from the message size
                // instead.
                Util.readNextByte(receivedDataByteArrayInputStream);
            }

            //Read the Total Data length (only present in the first packet)
            if (packetPosition == FIRST_PACKET) {
                // Four big-endian bytes that set how many bytes checkIfReceptionCompleted waits
                // for.
                byte[] cmdLengthBuffer = {
                        Util.readNextByte(receivedDataByteArrayInputStream),
                        Util.readNextByte(receivedDataByteArrayInputStream),
                        Util.readNextByte(receivedDataByteArrayInputStream),
                        Util.readNextByte(receivedDataByteArrayInputStream)
                };

                mCmdTotalLength = Util.convertBigEndianByteArrayToInt(cmdLengthBuffer);
                Timber.d("CmdTotalLength: " + mCmdTotalLength);
            }

            //Data
            int dataLength = getReceivedDataLength(packetLength, datalengthFieldPresent, isTotalLengthFieldPresent);
            byte[] receivedPacketData = new byte[dataLength];
            int numberOfBytesRead = receivedDataByteArrayInputStream.read(receivedPacketData, 0, dataLength);
            if (numberOfBytesRead != dataLength) {
                handleError("Error! Incorrect number of data");
                return;
            }

            //If the first packet is the only packet, the CmdTotalSize is the TotalLength minus the CRC field (or the encryption overhead)
            if (packetPosition == SINGLE_PACKET) {
                if (isRfEncrypted) {
                    mCmdTotalLength = dataLength - 28;
                } else {
                    mCmdTotalLength = dataLength - CRC_FIELD_LENGTH;
                }

                Timber.d("Cmd Total Length: " + mCmdTotalLength);

                if (mCmdTotalLength <= 0) {
                    handleError("Invalid mCmdTotalLength!");
                    return;
                }
            }

            // A start packet opens a fresh buffer, dropping whatever an unfinished segment left.
            if (isSegmentStart) {
                mReceptionSegmentOutputStream = new ByteArrayOutputStream();
            }

            if (mReceptionSegmentOutputStream != null) {
                mReceptionSegmentOutputStream.write(receivedPacketData);
            }

            // The end packet closes the segment. decryptSegment or checkSegmentCrc moves the
            // verified bytes on and queues the acknowledge for the next worker turn.
            if (isSegmentEnd) {
                //Decrypt or check the segment
                if (mReceptionSegmentOutputStream == null) {
                    handleError("Error! Null segment!");
                    return;
                }

                if (isRfEncrypted) {
                    decryptSegment(oddSegmentPolarity);
                }
                else {
                    checkSegmentCrc(oddSegmentPolarity);
                }
            }

            // The segment buffer is null only until this instance receives its first start packet;
            // until then each packet's data is stored as read.
            if (mReceptionSegmentOutputStream == null) {
                mReceptionOutputStream.write(receivedPacketData);
                checkIfReceptionCompleted();
            }

            updateReceptionProgress();

        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                    Timber.w("readNextPacket: TAG_NOT_IN_THE_FIELD");
                    break;

                case CMD_FAILED:
                    Timber.w("readNextPacket: CMD_FAILED");
                    break;

                default:
                    e.printStackTrace();
                    handleError("Fatal error in readNextPacket()");
                    break;
            }

            // Retryable errors leave the state at READ_PACKET, so the next turn reads again until
            // the run of failures exceeds the timeout.
            if (getTimeSinceFirstError() > mTimeOutInMs) {
                handleError("Error! Timeout when receiving data");
            }
        } catch (IOException e) {
            e.printStackTrace();
            handleError("Error while computing CRC!");
        }
    }

    /**
     * Completion needs exact equality with mCmdTotalLength, and surplus bytes fail the transfer.
     * IDLE is set before transferDone so the listener can start another transfer. sendAcknowledge
     * also calls this after every acknowledge.
     */
    private void checkIfReceptionCompleted() {
        int receivedBytes = mReceptionOutputStream.size();
        Timber.d("receivedBytes: " + receivedBytes);
        Timber.d("mCmdTotalLength: " + mCmdTotalLength);

        if (receivedBytes > mCmdTotalLength) {
            handleError(String.format("Error! Received more bytes than expected (0x%x vs 0x%x)", receivedBytes, mCmdTotalLength));
            return;
        }

        if (receivedBytes == mCmdTotalLength) {
            setState(State.IDLE);
            mTransferListener.transferDone(TransferStatus.TRANSFER_OK, mReceptionOutputStream.toByteArray());
        }
    }

    /**
     * Decrypts the whole buffered segment at once, and a null result counts as a failed check. A
     * segment is kept only if its parity bit matches the next expected number. Example: with three
     * segments accepted, an even-bit segment is dropped but still answered with SEGMENT_OK, so the
     * sender moves past it.
     */
    private void decryptSegment(boolean oddSegmentPolarity) throws IOException, STException {
        byte[] originalEncryptedData = mReceptionSegmentOutputStream.toByteArray();

        // Applied once, after more than half the expected bytes are in: all bits of the first byte
        // are inverted.
        if ((mGenerateError == GenerateError.GENERATE_DATA_CORRUPTION_IN_RECEPTION) && (mReceptionOutputStream.size() + mReceptionSegmentOutputStream.size() > mCmdTotalLength/2)) {
            originalEncryptedData[0] = (byte) (originalEncryptedData[0] ^ 0xFFFFFFFF);
            mGenerateError = GenerateError.NO_ERROR;
            Timber.w("DataCorruption generated");
        }

        byte[] decryptedData = Crypto.decrypt(originalEncryptedData, mAesSessionKey);

        if (decryptedData != null) {
            if (oddSegmentPolarity == ((mCurrentSegmentNumber % 2) == 1)) {
                Timber.d("The received segment has the expected polarity");
                mReceptionOutputStream.write(decryptedData);
                mCurrentSegmentNumber++;
            }
            else {
                Timber.w("The received segment doesn't have the expected polarity. Ignore it");
            }

            // The failure counter counts consecutive bad segments, and any good one resets it.
            mSegmentReceptionAuthenticationError = 0;
            mReceptionSegmentOutputStream.reset();
            sendSegmentStatus(SEGMENT_OK);
        } else {
            // The buffer is not cleared here; sendAcknowledge clears it after writing this status.
            sendSegmentStatus(SEGMENT_AUTHENTICATION_ERROR);
            mSegmentReceptionAuthenticationError++;
            if (mSegmentReceptionAuthenticationError > NBR_OF_RETRY_IN_CASE_OF_AUTHENTICATION_ERROR) {
                handleError("Authentication error: Reception failed!");
            }
        }
    }

    /**
     * Plain segments end with a 4-byte CRC over the bytes before it. Example: 104 buffered bytes
     * split into 100 data bytes and the CRC in bytes 100-103, which must equal Util.computeCrc
     * over the 100. At least 5 bytes are required, so the data part is never empty.
     */
    private void checkSegmentCrc(boolean oddSegmentPolarity) throws STException, IOException {
        byte[] segmentPlusCrc = mReceptionSegmentOutputStream.toByteArray();

        if (segmentPlusCrc.length < 1 + CRC_FIELD_LENGTH) {
            handleError("Invalid segment length!");
            return;
        }

        //Extract the segment and CRC
        byte[] segment = new byte[segmentPlusCrc.length - CRC_FIELD_LENGTH];
        System.arraycopy(segmentPlusCrc, 0, segment, 0, segment.length);

        byte[] receivedCrc = new byte[CRC_FIELD_LENGTH];
        System.arraycopy(segmentPlusCrc, segment.length, receivedCrc, 0, receivedCrc.length);

        //Compute the CRC
        byte[] computedCrc = Util.computeCrc(segment);
        Timber.d("computedCrc: " + Helper.convertHexByteArrayToString(computedCrc));

        if ((mGenerateError == GenerateError.GENERATE_DATA_CORRUPTION_IN_RECEPTION) && (mReceptionOutputStream.size() + mReceptionSegmentOutputStream.size() > mCmdTotalLength/2)) {
            computedCrc[0] = (byte)(computedCrc[0] ^ 0xFFFFFFFF);
            mGenerateError = GenerateError.NO_ERROR;
            Timber.w("DataCorruption generated");
        }

        if (Arrays.equals(receivedCrc, computedCrc)) {
            if (oddSegmentPolarity == ((mCurrentSegmentNumber % 2) == 1)) {
                Timber.d("The received segment has the expected polarity");
                mReceptionOutputStream.write(segment);
                mCurrentSegmentNumber++;
            } else {
                Timber.w("The received segment doesn't have the expected polarity. Ignore it");
            }

            mSegmentReceptionAuthenticationError = 0;
            mReceptionSegmentOutputStream.reset();
            sendSegmentStatus(SEGMENT_OK);
        }
        else {
            Timber.e("Invalid CRC! computedCrc = " + Helper.convertHexByteArrayToString(computedCrc));
            sendSegmentStatus(SEGMENT_AUTHENTICATION_ERROR);
            mSegmentReceptionAuthenticationError++;
            if (mSegmentReceptionAuthenticationError > NBR_OF_RETRY_IN_CASE_OF_AUTHENTICATION_ERROR) {
                handleError("Authentication error: Reception failed!");
            }
        }
    }

    /**
     * Writes nothing itself: it stores the status and moves to SEND_ACK so the worker writes it
     * next turn.
     */
    private void sendSegmentStatus(byte segmentStatus) throws STException {
        if (segmentStatus == SEGMENT_OK) {
            Timber.d("SEGMENT_OK");
        } else {
            Timber.d("SEGMENT_AUTHENTICATION_ERROR");
        }

        mSegmentStatus = segmentStatus;
        setState(State.SEND_ACK);
    }

    /**
     * The acknowledge is one status byte, encrypted whenever the command is, and written as a
     * single mailbox message.
     */
    private void sendAcknowledge() {
        byte[] dataToWrite = new byte[1];
        dataToWrite[0] = mSegmentStatus;

        try {
            Timber.d("sendAcknowledge");

            if (mIsCmdEncrypted) {
                dataToWrite = Crypto.encrypt(dataToWrite, mAesSessionKey);
                if (dataToWrite == null) {
                    handleError("Fatal error: Failed to encrypt the acknowledge");
                    return;
                }
            }

            if (mGenerateError == GenerateError.ERROR_WHEN_WRITING_ACK) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate ERROR_WHEN_WRITING_ACK");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            mST25DVTag.writeMailboxMessage(dataToWrite.length, dataToWrite, mFlag);

            if (mGenerateError == GenerateError.DESYNC_ERROR_WHEN_WRITING_ACK) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate DESYNC_ERROR_WHEN_WRITING_ACK");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            // READ_PACKET is set before the completion check so that a finished reception can
            // still replace it with IDLE.
            resetTimeOfFirstError();
            mReceptionSegmentOutputStream.reset();
            setState(State.READ_PACKET);

            checkIfReceptionCompleted();

        } catch (STException e) {
            // A failed write is not retried. The segment buffer is cleared and reading resumes as
            // on success, only without resetting the failure timer.
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                case CMD_FAILED:
                    Timber.w("sendAcknowledge: " + e.getError().toString());
                    mReceptionSegmentOutputStream.reset();
                    setState(State.READ_PACKET);
                    checkIfReceptionCompleted();
                    break;

                default:
                    e.printStackTrace();
                    handleError("Fatal error in sendAcknowledge()");
                    break;
            }
        }
    }

    /**
     * Example: a packetLength of 243 with a length byte leaves 242, and a first packet without one
     * leaves 243 - 4 = 239.
     */
    private int getReceivedDataLength(int packetLength, boolean datalengthFieldPresent, boolean totalLengthFieldPresent) throws STException {
        int receivedDataLength = packetLength;

        if (datalengthFieldPresent) {
            receivedDataLength -= PACKET_LENGTH_FIELD_LENGTH;
        }

        if (totalLengthFieldPresent) {
            receivedDataLength -= TOTAL_LENGTH_FIELD_LENGTH;
        }

        if (receivedDataLength <= 0) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        return receivedDataLength;
    }

    /**
     * Called after each non-final packet write, after SEGMENT_OK and after a restart. It reports
     * progress and picks the next state: PREPARE_PACKET while data remains, or reading once both
     * streams are used up.
     */
    private void updateTransmissionProgress() {
        int transmissionRemainingBytes = mTransmissionByteArrayInputStream.available();
        int transmissionCurrentSegmentBytes = 0;

        // Without acknowledge, no SEGMENT_OK ends the segment: it ends once all its bytes are sent
        if (!mIsAckRequested && (mTransmissionSegmentInputStream != null) && (mTransmissionSegmentInputStream.available() == 0)) {
            mTransmissionSegmentInputStream = null;
            mCurrentSegmentNumber++;
        }

        if (mTransmissionSegmentInputStream != null) {
            transmissionCurrentSegmentBytes = mSegmentDataLength - mTransmissionSegmentInputStream.available();
        } else {
            mSegmentDataLength = 0;
            transmissionCurrentSegmentBytes = 0;
        }

        // Bytes of finished segments: the total minus unread source bytes minus the current
        // segment's size with its overhead, clamped at 0. Example: 1000 bytes with 500 unread and
        // a 504-byte current segment gives max(0, -4) = 0; with 40 bytes of that segment sent,
        // progress is 40.
        int transmittedbytes = Math.max(0, mNumberOfBytesToSend - transmissionRemainingBytes - mSegmentDataLength);
        int progress = transmittedbytes + transmissionCurrentSegmentBytes;
        mTransferListener.transmissionProgress(progress, transmittedbytes, mNumberOfBytesToSend);

        //Transmission of the command is done
        if ((transmissionRemainingBytes == 0) && (mTransmissionSegmentInputStream == null)) {
            Timber.w("Command transmitted. Wait for the response");
            setState(State.IDLE);
            try {
                readData();
            } catch (STException e) {
                e.printStackTrace();
                handleError("Fatal error in updateTransmissionProgress()");
            }
        }
        else {
            setState(State.PREPARE_PACKET);
        }
    }

    /**
     * Reports verified bytes plus the pending segment's buffered size less a fixed 28, out of
     * mCmdTotalLength; the second value counts only verified bytes.
     */
    private void updateReceptionProgress() {
        int receivedBytes = 0;
        int segmentDataSize = 0;

        if (mReceptionOutputStream != null) {
            receivedBytes = mReceptionOutputStream.size();
        }

        boolean hasSegmentData = mReceptionSegmentOutputStream != null && mReceptionSegmentOutputStream.size() > 0;
        if (hasSegmentData) {
            segmentDataSize = mReceptionSegmentOutputStream.size() - 28;
        }

        receivedBytes += segmentDataSize;
        mTransferListener.receptionProgress(receivedBytes,receivedBytes - segmentDataSize, mCmdTotalLength);
    }

    /**
     * Payload that fits in mSegmentLength packets after their control bytes, minus a fixed amount
     * for the encrypted or CRC case. Example: 20 packets of 244 bytes give 20 × 243 - 9 = 4851
     * plain or 20 × 243 - 33 = 4827 encrypted.
     */
    private int getMaxTransmissionSegmentDataLength() {
        int maxTransmissionSegmentDataLength = 0;
        if (mIsCmdEncrypted) {
            maxTransmissionSegmentDataLength = mSegmentLength * (mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH) - 16 * 2 - 1;
        } else {
            maxTransmissionSegmentDataLength = mSegmentLength * (mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH) - 9;
        }

        Timber.d("Max segment data size : " + maxTransmissionSegmentDataLength);
        return maxTransmissionSegmentDataLength;
    }

    /**
     * Builds a new segment only when none is pending or the last one is fully sent, and records
     * its first packet number for restarts. It then sends exactly one packet of the segment.
     */
    private void sendNextPacket() {
        try {
            if ((mTransmissionSegmentInputStream == null) || (mTransmissionSegmentInputStream.available() == 0)) {
                //Prepare a new Segment
                int maxTransmissionSegmentDataLength = getMaxTransmissionSegmentDataLength();
                int remainingBytes = mTransmissionByteArrayInputStream.available();
                int segmentPayloadDataLength = Math.min(maxTransmissionSegmentDataLength, remainingBytes);

                byte[] segmentPayloadData = getPacketData(mTransmissionByteArrayInputStream, segmentPayloadDataLength);

                // The whole payload is encrypted, or followed by its CRC, in one piece, so it can
                // only be checked once the segment's last packet has arrived.
                byte[] segment;
                if (mIsCmdEncrypted) {
                    segment = Crypto.encrypt(segmentPayloadData, mAesSessionKey);
                    if (segment == null) {
                        handleError("Fatal error: Failed to encrypt the segmentData");
                        return;
                    }
                } else {
                    byte[] crc = Util.computeCrc(segmentPayloadData);
                    Timber.d("computedCrc: " + Helper.convertHexByteArrayToString(crc));
                    segment = Util.concatenateByteArrays(segmentPayloadData, crc);
                }

                mTransmissionSegmentInputStream = new ByteArrayInputStream(segment);
                mStartSegmentPacketNumber = mCurrentPacketNumber;
                mSegmentDataLength = segment.length;
            }

            sendNextSegmentPacket();
        } catch (STException | IOException e) {
            e.printStackTrace();
            handleError("Error while preparing the segment!");
        }
    }

    /**
     * Classifies the next packet. Packet 0 is SINGLE when the segment fits with a length byte,
     * else FIRST carrying the total length; later packets are END when everything left fits, else
     * MIDDLE. With acknowledges and mSegmentLength 20, packets 0, 20 and 40 start segments and 19
     * and 39 end them. Only segment ends carry the length byte.
     */
    private void sendNextSegmentPacket() {
        boolean lessThanOnePacketDataRemaining;
        int segmentRemainingBytes = mTransmissionSegmentInputStream.available();

        if (segmentRemainingBytes == 0) {
            handleError("Error! There are no more Bytes to send!!!");
            return;
        }

        // Includes unread source bytes, so END marks the last packet of the whole command, not of
        // one segment.
        int totalRemainingBytes = segmentRemainingBytes + mTransmissionByteArrayInputStream.available();

        boolean packetLengthFieldPresentInPacket;
        boolean isSegmentStart;
        boolean isSegmentEnd;
        byte packetPositionOffsetInPacket;
        int cmdTotalLength = 0;

        if (mIsAckRequested) {
            if (mCurrentPacketNumber == 0) {
                lessThanOnePacketDataRemaining = (segmentRemainingBytes < (mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH - PACKET_LENGTH_FIELD_LENGTH));

                if (lessThanOnePacketDataRemaining) {
                    packetPositionOffsetInPacket = SINGLE_PACKET;
                    isSegmentStart = true;
                    isSegmentEnd = true;
                    packetLengthFieldPresentInPacket = true;
                }
                else {
                    packetPositionOffsetInPacket = FIRST_PACKET;
                    isSegmentStart = true;               //Always a start
                    isSegmentEnd = false;
                    packetLengthFieldPresentInPacket = false;

                    //The TotalLength field is only present in the First packet
                    cmdTotalLength = mNumberOfBytesToSend;
                }
            } else {
                lessThanOnePacketDataRemaining = (totalRemainingBytes <= (mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH - PACKET_LENGTH_FIELD_LENGTH));

                if (lessThanOnePacketDataRemaining) {
                    packetPositionOffsetInPacket = END_PACKET;
                    isSegmentStart = ((mCurrentPacketNumber % (mSegmentLength)) == 0);
                    isSegmentEnd = true;
                    packetLengthFieldPresentInPacket = true;
                } else {
                    packetPositionOffsetInPacket = MIDDLE_PACKET;
                    isSegmentStart = ((mCurrentPacketNumber % (mSegmentLength)) == 0);
                    isSegmentEnd = ((mCurrentPacketNumber % (mSegmentLength)) == (mSegmentLength - 1));
                    packetLengthFieldPresentInPacket = isSegmentEnd;
                }
            }
        }
        else {
            // Without acknowledges no segment flags are set, so sendPacket never waits. The length
            // byte appears on single and end packets and on each packet whose number modulo
            // mSegmentLength equals mSegmentLength - 1.
            if (mCurrentPacketNumber == 0) {
                lessThanOnePacketDataRemaining = (segmentRemainingBytes < (mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH - PACKET_LENGTH_FIELD_LENGTH));

                if (lessThanOnePacketDataRemaining) {
                    packetPositionOffsetInPacket = SINGLE_PACKET;
                } else {
                    packetPositionOffsetInPacket = FIRST_PACKET;
                }
                isSegmentStart = false;
                isSegmentEnd = false;
                packetLengthFieldPresentInPacket = lessThanOnePacketDataRemaining;

                //The TotalLength field is only present in the First packet
                if (packetPositionOffsetInPacket == FIRST_PACKET) {
                    cmdTotalLength = mNumberOfBytesToSend;
                }
            } else {
                lessThanOnePacketDataRemaining = (totalRemainingBytes <= (mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH - PACKET_LENGTH_FIELD_LENGTH));

                if (lessThanOnePacketDataRemaining) {
                    packetPositionOffsetInPacket = END_PACKET;
                    packetLengthFieldPresentInPacket = true;
                } else {
                    packetPositionOffsetInPacket = MIDDLE_PACKET;
                    packetLengthFieldPresentInPacket = ((mCurrentPacketNumber % (mSegmentLength)) == (mSegmentLength - 1));
                }

                isSegmentStart = false;
                isSegmentEnd = false;
            }
        }

        boolean isSegmentMiddle = !isSegmentStart && !isSegmentEnd;

        if (isSegmentStart) {
            Timber.d("Segment Start");
        }
        if (isSegmentMiddle) {
            Timber.d("Segment Middle");
        }
        if (isSegmentEnd) {
            Timber.d("Segment End");
        }

        try {
            int packetDataSize = computePacketDataLength(segmentRemainingBytes, packetLengthFieldPresentInPacket, isSegmentEnd, packetPositionOffsetInPacket);
            byte[] packetData = getPacketData(mTransmissionSegmentInputStream, packetDataSize);
            byte[] packet = preparePacket(packetLengthFieldPresentInPacket, isSegmentStart, isSegmentEnd, packetPositionOffsetInPacket, packetData, cmdTotalLength);

            if (!isSegmentEnd && packet.length < 220) {
                Timber.e("Unexpected packet length");
            }


            sendPacket(packet, isSegmentStart, isSegmentMiddle, isSegmentEnd);
        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                case CMD_FAILED:
                    Timber.w("sendNextSegmentPacket: " + e.getError().toString());
                    // Within the timeout a failure rewinds to the segment's first packet; after it
                    // the transfer fails.
                    if (getTimeSinceFirstError() < mTimeOutInMs) {
                        restartTransmissionFromFirstSegmentPacket();
                    } else {
                        handleError("Error! Timeout when sending data");
                    } break;

                default:
                    e.printStackTrace();
                    handleError("Fatal error in sendNextSegmentPacket()");
                    break;
            }
        }
    }

    /**
     * Rewinds the segment stream to its start (no mark is set, so reset returns to the beginning)
     * and the packet counter to the segment's first packet. updateTransmissionProgress then
     * returns to PREPARE_PACKET. The 50th restart without a SEGMENT_OK fails the transfer.
     */
    private void restartTransmissionFromFirstSegmentPacket() {
        mNumberOfTransmissionRetry++;

        if (mNumberOfTransmissionRetry < NBR_OF_RETRY_IN_CASE_OF_AUTHENTICATION_ERROR) {
            Timber.w("restartTransmissionFromFirstSegmentPacket");
            mTransmissionSegmentInputStream.reset();
            mCurrentPacketNumber = mStartSegmentPacketNumber;
            updateTransmissionProgress();
        } else {
            handleError("Error! Max number of retry reached: Transmission failed!");
        }
    }

    /**
     * Example with mMaxTransmissionSize 244: a FIRST packet without length byte holds 244 - 1 - 4
     * = 239 bytes, a MIDDLE one 243 and an END one 242, fewer only when the segment has fewer
     * left. Packets without the length byte therefore come out exactly 244 long, as sendPacket
     * requires.
     */
    private int computePacketDataLength(int segmentRemainingBytes, boolean packetLengthFieldPresentInPacket, boolean isSegmentEnd, byte packetPosition) throws STException {
        int maxPacketDataLength = mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH;

        if (packetLengthFieldPresentInPacket) {
            maxPacketDataLength -= PACKET_LENGTH_FIELD_LENGTH;
        }

        //The first packet contains the command TotalSize, the other packets don't
        if (packetPosition == FIRST_PACKET) {
            maxPacketDataLength -= TOTAL_LENGTH_FIELD_LENGTH;
        }

        int packetDataSize = Math.min(segmentRemainingBytes, maxPacketDataLength);

        if (packetDataSize <= 0) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        return packetDataSize;
    }

    /**
     * A short read throws CMD_FAILED rather than returning a partial array.
     */
    private byte[] getPacketData(ByteArrayInputStream byteArrayInputStream, int packetDataSize) throws STException {
        byte[] packetData = new byte[packetDataSize];

        int numberOfBytesRead = byteArrayInputStream.read(packetData, 0, packetDataSize);
        if (numberOfBytesRead != packetDataSize) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        return packetData;
    }

    /**
     * Layout: control byte, a length byte when flagged (low 8 bits of the data size), a 4-byte
     * big-endian total length in a FIRST packet, then data. The parity bit follows
     * mCurrentSegmentNumber, so consecutive segments alternate, as the reception side checks.
     */
    private byte[] preparePacket(boolean packetLengthFieldPresentInPacket, boolean isSegmentStart, boolean isSegmentEnd, byte packetPosition, byte[] packetData, int cmdTotalLength) throws STException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            byte controlByte = (byte)(0 | (packetPosition << PACKET_POSITION_OFFSET));

            if (isSegmentStart) {
                controlByte |= SEGMENT_START;
            }

            if (isSegmentEnd) {
                controlByte |= SEGMENT_END;
            }

            if (packetLengthFieldPresentInPacket) {
                controlByte |= PACKET_LENGTH_FIELD_PRESENT;
            }

            if ((mCurrentSegmentNumber % 2) == 1) {
                controlByte |= PARITY;
            }

            if (mIsCmdEncrypted) {
                controlByte |= ENCRYPTED_SEGMENT;
            }

            byteArrayOutputStream.write(controlByte);

            //packet length (If present)
            if (packetLengthFieldPresentInPacket) {
                byteArrayOutputStream.write(packetData.length);
            }

            //Total Command Length (Included in the first packet only)
            if (packetPosition == FIRST_PACKET) {

                // A FIRST packet must carry a nonzero total length.
                if (cmdTotalLength == 0) {
                    throw new STException(STException.STExceptionCode.BAD_PARAMETER);
                }
                byte[] cmdLengthBuffer = Util.convertIntToBigEndianByteArray(cmdTotalLength);
                byteArrayOutputStream.write(cmdLengthBuffer);
            }

            //Packet Data
            byteArrayOutputStream.write(packetData);

        } catch (IOException e) {
            e.printStackTrace();
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        byte[] packet = byteArrayOutputStream.toByteArray();

        // Once, on the chosen packet, all bits of its middle byte are inverted.
        if ((mGenerateError == GenerateError.GENERATE_DATA_CORRUPTION_IN_TRANSMISSION) && (mCurrentPacketNumber == mPacketNumberWithError)) {
            packet[packet.length/2] = (byte) (packet[packet.length/2] ^ 0xFFFFFFFF);
            mGenerateError = GenerateError.NO_ERROR;
            Timber.w("DataCorruption generated");
        }

        return packet;
    }

    /**
     * Checks the size rules, stores the packet and writes it. SEND_PACKET is set before the write,
     * so a CMD_FAILED leaves the worker in that state and resendPacket retries the same bytes next
     * turn. On success a segment end moves to WAIT_FOR_ACK and any other packet goes to
     * updateTransmissionProgress.
     */
    private void sendPacket(byte[] packet, boolean isSegmentStart, boolean isSegmentMiddle, boolean isSegmentEnd) {
        try {
            //Check
            byte packetControlByte = packet[0];
            // A packet must never exceed mMaxTransmissionSize, and one without the length byte
            // must be exactly that size.
            if (packet.length <= mMaxTransmissionSize) {
                if (((packetControlByte & PACKET_LENGTH_FIELD_PRESENT) == 0) && (packet.length != mMaxTransmissionSize)) {
                    throw new STException(STException.STExceptionCode.BAD_PARAMETER);
                }
            } else {
                throw new STException(STException.STExceptionCode.BAD_PARAMETER);
            }

            Timber.d("==> Send Packet " + mCurrentPacketNumber + " (" + packet.length  + " Bytes) from Segment " + mCurrentSegmentNumber);
            Timber.d("Data : " + Helper.convertHexByteArrayToString(packet));

            mLastPacket = packet;
            setState(State.SEND_PACKET);

            if (isSegmentStart && (mGenerateError == GenerateError.ERROR_WHEN_WRITING_FIRST_PACKET)) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate ERROR_WHEN_WRITING_FIRST_PACKET");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            if (isSegmentMiddle && (mGenerateError == GenerateError.ERROR_WHEN_WRITING_MIDDLE_PACKET)) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate ERROR_WHEN_WRITING_MIDDLE_PACKET");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            if (isSegmentEnd && (mGenerateError == GenerateError.ERROR_WHEN_WRITING_END_PACKET)) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate ERROR_WHEN_WRITING_END_PACKET");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            mST25DVTag.writeMailboxMessage(packet.length, packet, mFlag);
            resetTimeOfFirstError();

            if (isSegmentStart && (mGenerateError == GenerateError.DESYNC_ERROR_WHEN_WRITING_FIRST_PACKET)) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate DESYNC_ERROR_WHEN_WRITING_FIRST_PACKET");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            if (isSegmentMiddle && (mGenerateError == GenerateError.DESYNC_ERROR_WHEN_WRITING_MIDDLE_PACKET)) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate DESYNC_ERROR_WHEN_WRITING_MIDDLE_PACKET");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            if (isSegmentEnd && (mGenerateError == GenerateError.DESYNC_ERROR_WHEN_WRITING_END_PACKET)) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate DESYNC_ERROR_WHEN_WRITING_END_PACKET");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            mCurrentPacketNumber++;

            if (isSegmentEnd) {
                setState(State.WAIT_FOR_ACK);
                SystemClock.sleep(SLEEP_TIME_IN_MS_WHEN_WAITING_FOR_ACK);
            }
            else {
                updateTransmissionProgress();
            }
        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                    Timber.w("sendPacket: TAG_NOT_IN_THE_FIELD");
                    if (getTimeSinceFirstError() < mTimeOutInMs) {
                        restartTransmissionFromFirstSegmentPacket();
                    } else {
                        handleError("Error! Timeout when sending data");
                    } break;

                // If the status register then shows a host message, the mailbox is reset and the
                // failure timer cleared. The state stays SEND_PACKET either way.
                case CMD_FAILED:

                    Timber.w("sendPacket: CMD_FAILED");

                    try {
                        byte systemStatus = Util.readDynamicRegister(mST25DVTag, 13, mFlag);
                        if(Util.hasHostPutMsg(systemStatus)) {
                            Timber.e("The mailbox contains some non expected data from the host. Reset it");
                            mST25DVTag.resetMailbox();                       //Erase the Mailbox
                            mTimeOfFirstError = 0;
                        }
                    } catch (STException ex) {
                        ex.printStackTrace();
                        Timber.e("sendPacket: Failed to read Mailbox status!");
                    }
                    break;

                default:
                    e.printStackTrace();
                    handleError("Fatal error in sendPacket()");
                    break;
            }
        }
    }

    /**
     * Writes mLastPacket again and advances like sendPacket. It takes the segment-end decision
     * from the stored control byte, because the flags used to build the packet are not kept.
     * Failures within the timeout fall back to restarting the whole segment.
     */
    private void resendPacket() {
        if (mLastPacket == null) {
            handleError("Error! mLastPacket is null!");
            return;
        }

        try {
            mST25DVTag.writeMailboxMessage(mLastPacket.length, mLastPacket, mFlag);
            resetTimeOfFirstError();
            mCurrentPacketNumber++;

            //Last packet of a segment ?
            byte packetControlByte = mLastPacket[0];
            boolean isEndPacket = ((packetControlByte & SEGMENT_END) == SEGMENT_END);
            if (isEndPacket) {
                setState(State.WAIT_FOR_ACK);
                SystemClock.sleep(SLEEP_TIME_IN_MS_WHEN_WAITING_FOR_ACK);
            }
            else {
                updateTransmissionProgress();
            }
        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                case CMD_FAILED:
                    Timber.w("resendPacket: " + e.getError().toString());
                    if (getTimeSinceFirstError() < mTimeOutInMs) {
                        restartTransmissionFromFirstSegmentPacket();
                    } else {
                        handleError("Error! Timeout when sending data");
                    } break;

                default:
                    e.printStackTrace();
                    handleError("Fatal error in resendPacket()");
                    break;
            }
        }
    }


    /**
     * Polls the status register. With no host message the failure timer runs: after 1000 ms the
     * segment is restarted while mRestartedFromFirstSegmentPacket is false, and past mTimeOutInMs
     * the transfer fails. An acknowledge is the read's status byte followed by the segment status,
     * which is decrypted first for an encrypted command.
     */
    private void waitForAcknowledge() {
        try {
            byte systemStatus = Util.readDynamicRegister(mST25DVTag, 13, mFlag);

            if (!Util.hasHostPutMsg(systemStatus)) {
                long deltaInMs = getTimeSinceFirstError();

                if (!mRestartedFromFirstSegmentPacket && (deltaInMs > 1000)) {
                    restartTransmissionFromFirstSegmentPacket();
                }

                if (deltaInMs > mTimeOutInMs) {
                    handleError("Error! Timeout when waiting MCU acknowledge");
                }

                return;
            }

            resetTimeOfFirstError();

            //Read the acknowledge from the MCU
            byte[] ackData = mST25DVTag.readMailboxMessage(0, 0, mFlag);

            if (mGenerateError == GenerateError.DESYNC_ERROR_WHEN_READING_ACK) {
                mGenerateError = GenerateError.NO_ERROR;
                Timber.w("Generate DESYNC_ERROR_WHEN_READING_ACK");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            resetTimeOfFirstError();

            // At least the read status byte and one segment status byte are needed.
            if (ackData.length < 2) {
                handleError("Invalid acknowledge length!");
                return;
            }

            byte statusByte = ackData[0];
            byte[] segmentStatusBuffer = new byte[ackData.length - 1];
            System.arraycopy(ackData, 1, segmentStatusBuffer, 0, ackData.length - 1);

            if (statusByte == 0) {
                if (mIsCmdEncrypted) {
                    byte[] decryptedData = Crypto.decrypt(segmentStatusBuffer, mAesSessionKey);
                    if (decryptedData != null) {
                        processAcknowledgeResponse(decryptedData);
                    } else {
                        handleError("Error! Failed to decrypt the acknowledge. Is it encrypted?");
                    }
                } else {
                    processAcknowledgeResponse(segmentStatusBuffer);
                }
            } else {
                handleError("Error! RF Cmd failed");
            }
        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                    Timber.w("waitForAcknowledge: TAG_NOT_IN_THE_FIELD");
                    break;

                case CMD_FAILED:
                    Timber.w("waitForAcknowledge: CMD_FAILED");
                    break;

                default:
                    e.printStackTrace();
                    handleError("Fatal error in waitForAcknowledge()");
                    break;
            }

            if (getTimeSinceFirstError() > mTimeOutInMs) {
                handleError("Error! Timeout when waiting MCU acknowledge");
            }
        }
    }

    /**
     * Only the first byte is used. SEGMENT_OK releases the segment, clears the retry count and
     * advances the segment number, which flips the next segment's parity bit.
     * SEGMENT_AUTHENTICATION_ERROR resends the segment, and any other value fails the transfer.
     */
    private void processAcknowledgeResponse(byte[] decryptedData) {
        if (decryptedData != null) {
            Timber.d("waitForAcknowledge <== ackData received (" + decryptedData.length + " Bytes): " + Helper.convertHexByteArrayToString(decryptedData));
            byte segmentStatus = decryptedData[0];

            switch (segmentStatus) {
                case SEGMENT_OK:
                    Timber.d("SEGMENT_OK");
                    mTransmissionSegmentInputStream = null;
                    mNumberOfTransmissionRetry = 0;
                    mCurrentSegmentNumber++;
                    updateTransmissionProgress();
                    break;

                case SEGMENT_AUTHENTICATION_ERROR:
                    Timber.e("SEGMENT_AUTHENTICATION_ERROR!");
                    restartTransmissionFromFirstSegmentPacket();
                    break;

                case SEGMENT_DECRYPTION_ERROR:
                    handleError("Error! MCU failed to decrypt the command!");
                    break;

                default:
                    handleError(String.format("Error! cmdStatus = 0x%x", segmentStatus));
                    break;
            }
        } else {
            handleError("Error! ackData is null!");
        }
    }
}
