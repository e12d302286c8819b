package com.st.st25dvcryptodemo.util;

import android.content.Context;
import android.os.Build;

import com.st.st25sdk.STException;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import timber.log.Timber;

/**
 * Util Class. Helpers shared by the activities, the crypto and the protocol layers.
 */
public class Util {

    // MB_CTRL_Dyn register bits
    private static final int MB_EN = 0x01;
    private static final int HOST_PUT_MSG = 0x02;
    private static final int RF_PUT_MSG = 0x04;

    // ISO 15693 request flag: the command carries the tag's UID
    private static final byte ADDRESSED_FLAG = 0x20;

    private static Context mContext;

    /**
     * Keeps the application context, used to read the assets.
     */
    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static InputStream readFileFromAssets(String fileName) {
        try {
            return mContext.getAssets().open(fileName);
        } catch (IOException e) {
            Timber.e("Failed to open " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IOException("No input stream");
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            content.write(buffer, 0, length);
        }
        inputStream.close();
        return content.toString("UTF-8");
    }

    /**
     * @return the device's manufacturer and model, e.g. "Google Pixel 8"
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static byte[] convertStringToNullTerminatedByteArray(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        byte[] nullTerminatedBytes = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, nullTerminatedBytes, 0, bytes.length);
        return nullTerminatedBytes;
    }

    public static byte[] reverseByteArray(byte[] data) {
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }

    public static byte[] concatenateByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Reads a dynamic register of the tag, addressed to its UID when the flag asks for it.
     */
    public static byte readDynamicRegister(ST25DVTag tag, int register, byte flag) throws STException {
        byte[] uid = ((flag & ADDRESSED_FLAG) != 0) ? tag.getUid() : null;
        return tag.readDynConfig(register, flag, uid);
    }

    public static boolean isMailboxEnabled(byte mbCtrlDyn) {
        return (mbCtrlDyn & MB_EN) != 0;
    }

    /**
     * @return true when the host (the MCU) has put a message that the phone has not read yet
     */
    public static boolean hasHostPutMsg(byte mbCtrlDyn) {
        return (mbCtrlDyn & HOST_PUT_MSG) != 0;
    }

    /**
     * @return true when the phone has put a message that the host (the MCU) has not read yet
     */
    public static boolean hasRFPutMsg(byte mbCtrlDyn) {
        return (mbCtrlDyn & RF_PUT_MSG) != 0;
    }

    /**
     * A packet that ends early is handled as a lost one.
     */
    public static byte readNextByte(ByteArrayInputStream inputStream) throws STException {
        int value = inputStream.read();
        if (value == -1) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        return (byte) value;
    }

    public static int convertBigEndianByteArrayToInt(byte[] data) {
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    public static byte[] convertIntToBigEndianByteArray(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * @return the CRC-32 of the data, as 4 big-endian bytes
     */
    public static byte[] computeCrc(byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(data);
        return convertIntToBigEndianByteArray((int) crc.getValue());
    }
}
