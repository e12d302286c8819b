/*
 * Keeps one shared command layer that turns a caller's command buffer into a packet-layer send,
 * and names command, status and parameter bytes for logging. The sole instance owns a single
 * PacketLayer, and setTag, setSegmentLength, setAesSessionKey, cancelCurrentCmd and sendData all
 * forward to it. sendData reads the command code from the first byte and uses it to decide whether
 * the packet layer treats the exchange as a crypto command.
 */
package com.st.st25dvcryptodemo.protocol;

import com.st.st25sdk.STException;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * CommandLayer
 * Class to interact with the data exchanged with the dynamic tag.
 * The CommandLayer uses PacketLayer
 */
public class CommandLayer {
    /**
     * Built eagerly when the class loads; the private constructor means getInstance always hands
     * back this same object.
     */
    private static volatile CommandLayer mUniqueInstance = new CommandLayer();

    static final String TAG = "CommandLayer";
    /**
     * Set together with the packet layer's tag in setTag, so both layers refer to the same tag
     * object.
     */
    private ST25DVTag mST25DVTag = null;
    /**
     * Created once in the constructor and never reassigned, so every forwarding method and
     * getPacketLayer reach the same packet layer.
     */
    private PacketLayer mPacketLayer = null;

    /*
     * Ack One byte
     */
    public static final byte NO_ACK_REQUESTED        = 0x00;
    public static final byte ACK_REQUESTED           = 0x01;
    /*
    ==========================================================================
    Built-in Command
    ==========================================================================
     */
    public static final byte AUTHENTICATION_FAILURE = 0x00;
    /**
     * These status values reuse 0x00 and 0x01, which are also NO_ACK_REQUESTED and
     * SEND_CERTIFICATE, so a byte's meaning depends on where it sits in a message.
     */
    public static final byte AUTHENTICATION_SUCCESSFUL= 0x01;

    /**
     * Codes below 0x10 are not flagged as crypto commands by sendData; codes from 0x10 upward are.
     */
    public static final byte SEND_CERTIFICATE    = (byte)0x01;
    public static final byte GET_CERTIFICATE     = (byte)0x02;
    public static final byte AUTHENTICATION_STEP1   = (byte)0x03;
    public static final byte AUTHENTICATION_STEP2   = (byte)0x04;
    public static final byte AUTHENTICATION_STEP3   = (byte)0x05;
    public static final byte ECHO                = 0x0F;
    public static final byte CRYPTO_READ_PARAMETER = 0x10;
    public static final byte CRYPTO_WRITE_PARAMETER = 0x11;
    public static final byte CRYPTO_READ_DATA_POINTS     = 0x12;
    public static final byte CRYPTO_READ_IMAGE     = 0x13;
    public static final byte CRYPTO_FIRMWARE_UPGRADE = 0x14;
    public static final byte CRYPTO_SEND_MESSAGE     = 0x15;

    public static final byte CRYPTO_ECHO                 = 0x1F;

    /*
    ==========================================================================
     Parameter identifier
    ==========================================================================
     */
    public static final byte PARAM_MAX_NUMBER_OF_BYTES_IN_TRANSMISSION = 0x00;
    public static final byte PARAM_MAX_NUMBER_OF_BYTES_IN_RECEPTION    = 0x01;
    public static final byte PARAM_DISCOVERY_SCREEN_BRIGHTNESS         = 0x02;
    /*
    ==========================================================================
     Other defines
    ==========================================================================
     */
    /**
     * Default timeout for a command, in milliseconds.
     */
    public static final int DEFAULT_TIME_OUT_IN_MS = 5000;

    /**
     * Byte code that answers a command.
     */
    public static final byte CMD_OK             = (byte)0x81;
    /**
     * The casts are required because 0x81 to 0x85 exceed the signed byte range; they become -127
     * to -123, matching a received byte status when compared or switched on.
     */
    public static final byte CMD_ERROR          = (byte)0x82;
    public static final byte CMD_INTERNAL_ERROR = (byte)0x83;
    public static final byte CMD_UNKNOWN        = (byte)0x84;
    public static final byte CMD_NOT_ALLOWED    = (byte)0x85;

    private CommandLayer() {
        mPacketLayer = new PacketLayer();
    }

    public static CommandLayer getInstance() {
        return mUniqueInstance;
    }

    /**
     * Passes the same tag down so the packet layer sends through it.
     */
    public void setTag(ST25DVTag tag) {
        mST25DVTag = tag;
        mPacketLayer.setTag(tag);

    }

    public void setSegmentLength(int length) throws STException {
        mPacketLayer.setSegmentLength(length);
    }

    public void setAesSessionKey(SecretKeySpec aesKey) {
        mPacketLayer.setAesSessionKey(aesKey);
    }

    /**
     * A null or empty buffer fails with BAD_PARAMETER before anything reaches the packet layer;
     * the ack flag, listener and timeout (for example DEFAULT_TIME_OUT_IN_MS) are passed on
     * unchanged.
     */
    public void sendData(byte[] data, boolean pNeedAck, PacketLayer.TransferListener transferListener, int timeout) throws STException {
        if(data == null || data.length == 0) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        // The first byte of the data is the command code
        byte command = data[0];
        Timber.d(" ");
        Timber.w(String.format("sendCommand %s (0x%x)", getCommandName(command), command));
        // Comparison is on the signed byte: ECHO 0x0F gives false, CRYPTO_ECHO 0x1F gives true,
        // and any code from 0x80 upward is negative and so gives false.
        boolean isCryptoCmd = (command >= CommandLayer.CRYPTO_READ_PARAMETER);

        mPacketLayer.sendData(data, pNeedAck, isCryptoCmd, transferListener, timeout);
    }

    public void cancelCurrentCmd() {
        mPacketLayer.cancelCurrentCmd();
    }

    /**
     * getCommandName
     *     Static function to give the name of a command. This function is used to perform logs and be more readable for the user
     */
    public static String getCommandName(byte command) {
        // Covers the built-in and crypto command codes; an unlisted code such as 0x16 logs an
        // error and returns "CMD_UNKNOWN", the same text getCmdStatusName gives for status 0x84.
        switch (command) {
            case ECHO:
                return "ECHO";
            case CRYPTO_ECHO:
                return "CRYPTO_ECHO";
            case SEND_CERTIFICATE:
                return "SEND_CERTIFICATE";
            case GET_CERTIFICATE:
                return "GET_CERTIFICATE";
            case AUTHENTICATION_STEP1:
                return "AUTHENTICATION_STEP1";
            case AUTHENTICATION_STEP2:
                return "AUTHENTICATION_STEP2";
            case AUTHENTICATION_STEP3:
                return "AUTHENTICATION_STEP3";
            case CRYPTO_READ_PARAMETER:
                return "CRYPTO_READ_PARAMETER";
            case CRYPTO_WRITE_PARAMETER:
                return "CRYPTO_WRITE_PARAMETER";
            case CRYPTO_READ_DATA_POINTS:
                return "CRYPTO_READ_DATA_POINTS";
            case CRYPTO_READ_IMAGE:
                return "CRYPTO_READ_IMAGE";
            case CRYPTO_FIRMWARE_UPGRADE:
                return "CRYPTO_FIRMWARE_UPGRADE";
            case CRYPTO_SEND_MESSAGE:
                return "CRYPTO_SEND_MESSAGE";
            default:
                Timber.e("Missing cmd name!");
                return "CMD_UNKNOWN";
        }
    }

    /**
     * getCmdStatusName
     *      Static function to give the name of the command status.
     */
    public static String getCmdStatusName(byte status) {
        // Matches the negative byte forms of the status constants; any other value logs an error
        // and yields "STATUS_UNKNOWN".
        switch (status) {
            case CMD_OK:
                return "CMD_OK";

            case CMD_ERROR:
                return "CMD_ERROR";

            case CMD_INTERNAL_ERROR:
                return "CMD_INTERNAL_ERROR";

            case CMD_UNKNOWN:
                return "CMD_UNKNOWN";

            case CMD_NOT_ALLOWED:
                return "CMD_NOT_ALLOWED";

            default:
                Timber.e("Missing status name!");
                return "STATUS_UNKNOWN";
        }
    }

    /**
     * getParameterIdName
     * Static function to give the name of specifique parameter Identifier.
     */
    public static String getParameterIdName(byte pParameterId) {
        // Only the three parameter identifiers are named; other values log an error and yield
        // "PARAM_UNKNOWN".
        switch (pParameterId) {
            case CommandLayer.PARAM_MAX_NUMBER_OF_BYTES_IN_TRANSMISSION:
                return "PARAM_MAX_NUMBER_OF_BYTES_IN_TRANSMISSION";

            case CommandLayer.PARAM_MAX_NUMBER_OF_BYTES_IN_RECEPTION:
                return "PARAM_MAX_NUMBER_OF_BYTES_IN_RECEPTION";

            case PARAM_DISCOVERY_SCREEN_BRIGHTNESS:
                return "PARAM_DISCOVERY_SCREEN_BRIGHTNESS";

            default:
                Timber.e("Missing parameter name!");
                return "PARAM_UNKNOWN";
        }
    }

    /**
     * @return PacketLayer to send and parse raw data
     */
    public PacketLayer getPacketLayer(){
        // Returns the instance the forwarding methods use, so direct calls on it share the tag,
        // segment length and session key set through this class.
        return mPacketLayer;
    }
}
