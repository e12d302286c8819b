/*
 * Stand-in for the ST25DV board: an ST25DV tag (its mailbox, see Mailbox) wired to a microcontroller
 * whose firmware takes each message from the mailbox and speaks the app's packet protocol from the
 * other end: control byte, segments checked by CRC-32 or AES-GCM, acknowledges, parity, resends.
 * At its "factory" it gets its own P-256 key pair and the manufacturer's signature of its public key.
 * It answers GET_CERTIFICATE, SEND_CERTIFICATE, AUTHENTICATION_STEP1, ECHO and CRYPTO_ECHO with its own
 * ECDH, HKDF and AES-GCM. It calls none of the app's classes.
 */
package standin;

import at.favre.lib.hkdf.HKDF;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Board {

    // Commands and their status
    private static final byte SEND_CERTIFICATE = 0x01;
    private static final byte GET_CERTIFICATE = 0x02;
    private static final byte AUTHENTICATION_STEP1 = 0x03;
    private static final byte ECHO = 0x0F;
    private static final byte FIRST_CRYPTO_COMMAND = 0x10;
    private static final byte CRYPTO_ECHO = 0x1F;
    private static final byte CMD_OK = (byte) 0x81;
    private static final byte CMD_ERROR = (byte) 0x82;
    private static final byte CMD_UNKNOWN = (byte) 0x84;
    private static final byte CMD_NOT_ALLOWED = (byte) 0x85;

    // Segment status
    private static final byte SEGMENT_OK = (byte) 0x80;
    private static final byte SEGMENT_AUTHENTICATION_ERROR = (byte) 0x81;
    private static final byte SEGMENT_DECRYPTION_ERROR = (byte) 0x82;

    // Control byte: bits 2-3 hold the packet position
    private static final int LENGTH_PRESENT = 0x40;
    private static final int SEGMENT_END = 0x20;
    private static final int SEGMENT_START = 0x10;
    private static final int PARITY = 0x02;
    private static final int ENCRYPTED = 0x01;
    private static final int SINGLE = 0;
    private static final int FIRST = 1;
    private static final int MIDDLE = 2;
    private static final int END = 3;

    private static final int CRC_LENGTH = 4;
    private static final int TOTAL_LENGTH_LENGTH = 4;
    private static final int IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 16;
    private static final int COORDINATE_LENGTH = 32;
    private static final int RANDOM_LENGTH = 32;
    private static final int SESSION_KEY_LENGTH = 32;
    // The firmware's answer buffer: longer answers go in several segments
    private static final int SEGMENT_PAYLOAD = 2000;
    private static final long ACK_TIME_OUT_MS = 1500;
    private static final long READ_TIME_OUT_MS = 5000;
    private static final int MAX_SEGMENT_RESENDS = 3;
    // What put() returns when the phone stopped reading
    private static final byte[] GIVE_UP = new byte[0];

    // Factory data: the manufacturer's signing key, and the key pair of the boards (PKCS#8, X.509)
    private static final String MANUFACTURER_PRIVATE_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgjba4uZe6f+PUSaIxxTU4I6iqJq9OtwQBP3pwlMURBCahRANCAASNMgHnwHNRTdg6S2VqMoH8W+kGWbY14PK6wmE7LerVykaNX48S3TwUsPckzWPHAnm4dqkr4g432uh/B6I4pHpV";
    private static final String BOARD_PRIVATE_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgKKw8YszhszgfNcBmGVsQmhYD1++I1rRzc1rRAhus1eahRANCAATFF0ZbnoI66qFvd3um0eL1o2CaX1uOBYOM2kv4ew7g2lrnTccNQLuGVh8cmD3woCuxYutmGjqL4iXdwwTgatO5";
    private static final String BOARD_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAExRdGW56COuqhb3d7ptHi9aNgml9bjgWDjNpL+HsO4Npa503HDUC7hlYfHJg98KArsWLrZho6i+Il3cME4GrTuQ==";

    private static final Map<String, Board> sInField = new ConcurrentHashMap<>();
    private static final SecureRandom sRandom = new SecureRandom();

    private final String mUid;
    private final Mailbox mMailbox = new Mailbox();
    private final KeyPair mKeyPair;
    private final byte[] mCertificate; // X, Y, then the manufacturer's signature of X || Y
    private final Thread mMcu;
    private volatile boolean mMcuPowered = true;

    // The session
    private byte[] mSharedSecret;
    private SecretKeySpec mSessionKey;
    private volatile String mLogin;

    // The command being received
    private final ByteArrayOutputStream mCommand = new ByteArrayOutputStream();
    private ByteArrayOutputStream mSegment;
    private int mTotalLength;
    private int mSegmentNumber;
    private boolean mAckMode;
    private boolean mComplete = true;
    private byte[] mLastAnswer;
    private boolean mLastAnswerEncrypted;

    /** A genuine board, placed in front of the phone's reader. */
    public Board(byte[] uid) throws GeneralSecurityException {
        this(uid, KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(MANUFACTURER_PRIVATE_KEY))));
    }

    /** A board whose public key is signed by signer, placed in front of the phone's reader. */
    public Board(byte[] uid, PrivateKey signer) throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("EC");
        mKeyPair = new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(BOARD_PUBLIC_KEY))),
                factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(BOARD_PRIVATE_KEY))));
        ECPoint point = ((ECPublicKey) mKeyPair.getPublic()).getW();
        byte[] xy = concat(unsigned(point.getAffineX()), unsigned(point.getAffineY()));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer);
        signature.update(xy);
        mCertificate = concat(xy, signature.sign());

        mUid = new BigInteger(1, uid).toString(16) + "/" + uid.length;
        Board previous = sInField.put(mUid, this);
        if (previous != null) {
            previous.powerOffMcu(); // it left the field: this board takes its place
        }
        mMcu = new Thread(this::firmware, "MCU " + mUid);
        mMcu.setDaemon(true);
        mMcu.start();
    }

    /** @return the board in the field with this UID (most significant byte first), or null */
    public static Board at(byte[] uid) {
        return sInField.get(new BigInteger(1, uid).toString(16) + "/" + uid.length);
    }

    public Mailbox getMailbox() {
        return mMailbox;
    }

    /** @return the login that the phone sent with its public key */
    public String getLogin() {
        return mLogin;
    }

    /** The tag still answers the phone; nothing reads its mailbox any more. */
    public void powerOffMcu() {
        mMcuPowered = false;
        mMcu.interrupt();
    }

    public void removeFromField() {
        sInField.remove(mUid, this);
        powerOffMcu();
    }

    private void firmware() {
        byte[] message = null;
        try {
            while (mMcuPowered) {
                if (message == null) {
                    message = mMailbox.hostTake(READ_TIME_OUT_MS);
                }
                if (message != null) {
                    message = onPacket(message);
                }
            }
        } catch (InterruptedException e) {
            // powered off
        }
    }

    /** @return a message of the phone that came while answering, to take next */
    private byte[] onPacket(byte[] packet) throws InterruptedException {
        if (packet.length < 2) {
            return null; // a late acknowledge, not a packet
        }
        int control = packet[0];
        int position = (control >> 2) & 3;
        boolean encrypted = (control & ENCRYPTED) != 0;
        int offset = ((control & LENGTH_PRESENT) != 0) ? 2 : 1;

        if (position == FIRST || position == SINGLE) {
            // A new command. Without acknowledges, its packets carry no segment flags: a middle
            // packet with a length byte ends a segment.
            mCommand.reset();
            mSegmentNumber = 0;
            mComplete = false;
            mAckMode = (control & SEGMENT_START) != 0;
            mSegment = new ByteArrayOutputStream();
            mTotalLength = -1;
            if (position == FIRST) {
                if (packet.length < offset + TOTAL_LENGTH_LENGTH) {
                    return null;
                }
                mTotalLength = ByteBuffer.wrap(packet, offset, TOTAL_LENGTH_LENGTH).getInt();
                offset += TOTAL_LENGTH_LENGTH;
            }
        } else if ((control & SEGMENT_START) != 0 || (!mAckMode && mSegment == null)) {
            mSegment = new ByteArrayOutputStream();
        }
        if (mSegment == null) {
            return null; // out of step: wait for the next segment start
        }
        mSegment.write(packet, offset, packet.length - offset);
        if (mAckMode ? (control & SEGMENT_END) == 0 : (position == FIRST || (position == MIDDLE && offset == 1))) {
            return null;
        }

        byte[] payload = open(mSegment.toByteArray(), encrypted);
        mSegment = null;
        if (payload == null) {
            if (!mAckMode) {
                return null;
            }
            return (encrypted && mSessionKey == null) ? put(new byte[] {SEGMENT_DECRYPTION_ERROR})
                    : acknowledge(SEGMENT_AUTHENTICATION_ERROR, encrypted);
        }
        // A segment of the wrong parity was received already: its data is dropped
        boolean expected = ((control & PARITY) != 0) == ((mSegmentNumber % 2) == 1);
        if (expected && !mComplete) {
            mCommand.write(payload, 0, payload.length);
            mSegmentNumber++;
        }
        if (mAckMode) {
            byte[] interruption = acknowledge(SEGMENT_OK, encrypted);
            if (interruption != null) {
                return interruption;
            }
        }
        if (position == SINGLE) {
            mTotalLength = mCommand.size();
        }
        if (expected && !mComplete && mCommand.size() == mTotalLength) {
            mComplete = true;
            mLastAnswerEncrypted = encrypted;
            mLastAnswer = execute(mCommand.toByteArray(), encrypted);
            return send(mLastAnswer, encrypted);
        }
        if (!expected && mComplete && mLastAnswer != null) {
            // The phone missed the acknowledge of the command's last segment and sent it again
            return send(mLastAnswer, mLastAnswerEncrypted);
        }
        return null;
    }

    private byte[] execute(byte[] command, boolean encrypted) {
        byte code = command[0];
        byte[] data = Arrays.copyOfRange(command, 1, command.length);
        if (code >= FIRST_CRYPTO_COMMAND && !encrypted) {
            return new byte[] {code, CMD_NOT_ALLOWED};
        }
        try {
            switch (code) {
                case ECHO:
                case CRYPTO_ECHO:
                    return concat(new byte[] {code, CMD_OK}, data);

                case GET_CERTIFICATE:
                    return concat(new byte[] {code, CMD_OK}, mCertificate);

                case SEND_CERTIFICATE:
                    // The phone's public key X || Y, then its login, null terminated
                    if (data.length <= 2 * COORDINATE_LENGTH) {
                        return new byte[] {code, CMD_ERROR};
                    }
                    ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 0, COORDINATE_LENGTH)),
                            new BigInteger(1, Arrays.copyOfRange(data, COORDINATE_LENGTH, 2 * COORDINATE_LENGTH)));
                    KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
                    keyAgreement.init(mKeyPair.getPrivate());
                    keyAgreement.doPhase(KeyFactory.getInstance("EC").generatePublic(
                            new ECPublicKeySpec(point, ((ECPublicKey) mKeyPair.getPublic()).getParams())), true);
                    mSharedSecret = keyAgreement.generateSecret();
                    mSessionKey = null;
                    int end = 2 * COORDINATE_LENGTH;
                    while (end < data.length && data[end] != 0) {
                        end++;
                    }
                    mLogin = new String(data, 2 * COORDINATE_LENGTH, end - 2 * COORDINATE_LENGTH, StandardCharsets.UTF_8);
                    return new byte[] {code, CMD_OK};

                case AUTHENTICATION_STEP1:
                    if (mSharedSecret == null) {
                        return new byte[] {code, CMD_NOT_ALLOWED};
                    }
                    byte[] random = new byte[RANDOM_LENGTH];
                    sRandom.nextBytes(random);
                    HKDF hkdf = HKDF.fromHmacSha512();
                    mSessionKey = new SecretKeySpec(hkdf.expand(hkdf.extract(random, mSharedSecret), null, SESSION_KEY_LENGTH), "AES");
                    return concat(new byte[] {code, CMD_OK}, random);

                default:
                    return new byte[] {code, CMD_UNKNOWN};
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return new byte[] {code, CMD_ERROR};
        }
    }

    /** Sends an answer segment by segment, each sent again until the phone acknowledges it. */
    private byte[] send(byte[] answer, boolean encrypted) throws InterruptedException {
        int segments = (answer.length + SEGMENT_PAYLOAD - 1) / SEGMENT_PAYLOAD;
        for (int s = 0; s < segments; s++) {
            byte[] segment = seal(Arrays.copyOfRange(answer, s * SEGMENT_PAYLOAD, Math.min(answer.length, (s + 1) * SEGMENT_PAYLOAD)), encrypted);
            List<byte[]> packets = packets(segment, s, segments, answer.length, encrypted);
            boolean acknowledged = false;
            for (int attempt = 0; !acknowledged; attempt++) {
                if (attempt > MAX_SEGMENT_RESENDS || !mMcuPowered) {
                    return null;
                }
                for (byte[] packet : packets) {
                    byte[] interruption = put(packet);
                    if (interruption != null) {
                        return interruption;
                    }
                }
                byte[] reply = mMailbox.hostTake(ACK_TIME_OUT_MS);
                if (reply != null) {
                    byte[] status = encrypted ? decrypt(reply) : reply;
                    if (status == null || status.length != 1) {
                        return reply; // not an acknowledge: the phone started another command
                    }
                    acknowledged = status[0] == SEGMENT_OK;
                }
            }
        }
        return null;
    }

    private List<byte[]> packets(byte[] segment, int s, int segments, int totalLength, boolean encrypted) {
        List<byte[]> packets = new ArrayList<>();
        int flags = LENGTH_PRESENT | ((s % 2 == 1) ? PARITY : 0) | (encrypted ? ENCRYPTED : 0);
        boolean single = segments == 1 && segment.length <= Mailbox.SIZE - 2;
        int offset = 0;
        while (offset < segment.length) {
            boolean first = !single && s == 0 && offset == 0;
            int length = Math.min(Mailbox.SIZE - 2 - (first ? TOTAL_LENGTH_LENGTH : 0), segment.length - offset);
            boolean last = offset + length == segment.length;
            int position = single ? SINGLE : first ? FIRST : (last && s == segments - 1) ? END : MIDDLE;
            ByteBuffer packet = ByteBuffer.allocate(2 + (first ? TOTAL_LENGTH_LENGTH : 0) + length);
            packet.put((byte) (flags | (position << 2) | (offset == 0 ? SEGMENT_START : 0) | (last ? SEGMENT_END : 0)));
            packet.put((byte) length);
            if (first) {
                packet.putInt(totalLength);
            }
            packet.put(segment, offset, length);
            packets.add(packet.array());
            offset += length;
        }
        return packets;
    }

    private byte[] acknowledge(byte status, boolean encrypted) throws InterruptedException {
        return put(seal(new byte[] {status}, encrypted, false));
    }

    /** @return null once the message is in the mailbox, else the phone's message that came first, or GIVE_UP */
    private byte[] put(byte[] message) throws InterruptedException {
        if (mMailbox.hostPut(message, READ_TIME_OUT_MS)) {
            return null;
        }
        byte[] phoneMessage = mMailbox.hostTake(0);
        return (phoneMessage != null) ? phoneMessage : GIVE_UP;
    }

    private byte[] seal(byte[] data, boolean encrypted) {
        return seal(data, encrypted, true);
    }

    /** A segment: the data and its CRC, or IV || AES-GCM(data) || tag with the session key. */
    private byte[] seal(byte[] data, boolean encrypted, boolean withCrc) {
        if (!encrypted) {
            return withCrc ? concat(data, crc(data)) : data;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            sRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, mSessionKey, new GCMParameterSpec(8 * GCM_TAG_LENGTH, iv));
            return concat(iv, cipher.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the data of a segment, or null when its CRC or its tag is wrong */
    private byte[] open(byte[] segment, boolean encrypted) {
        if (encrypted) {
            return decrypt(segment);
        }
        if (segment.length <= CRC_LENGTH) {
            return null;
        }
        byte[] data = Arrays.copyOf(segment, segment.length - CRC_LENGTH);
        return Arrays.equals(crc(data), Arrays.copyOfRange(segment, data.length, segment.length)) ? data : null;
    }

    private byte[] decrypt(byte[] sealed) {
        if (mSessionKey == null || sealed.length < IV_LENGTH + GCM_TAG_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, mSessionKey, new GCMParameterSpec(8 * GCM_TAG_LENGTH, sealed, 0, IV_LENGTH));
            return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return ByteBuffer.allocate(CRC_LENGTH).putInt((int) crc.getValue()).array();
    }

    /** A coordinate as 32 unsigned big-endian bytes. */
    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] coordinate = new byte[COORDINATE_LENGTH];
        int length = Math.min(bytes.length, COORDINATE_LENGTH);
        System.arraycopy(bytes, bytes.length - length, coordinate, COORDINATE_LENGTH - length, length);
        return coordinate;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
