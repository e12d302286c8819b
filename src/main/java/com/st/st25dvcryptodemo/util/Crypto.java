/*
 * Keeps this app's cryptography in static state that init must set up first: it loads the Android
 * key store and makes sure an AES-256 CBC key exists under a fixed alias, which wrapKey and
 * unwrapKey then use to encrypt other keys with an IV the caller supplies. EC key pairs and EC
 * public keys are built either from a named curve or from explicit curve constants.
 * computeSharedSecretWithDiffieHellman produces an ECDH secret, and deriveAesSessionKey turns it
 * into a 32-byte AES session key through HKDF with HMAC-SHA512. encrypt and decrypt use AES-GCM
 * while mUseGCM is true, putting a fresh 12-byte IV in front of the ciphertext; otherwise they use
 * CBC, where each call's last ciphertext block becomes the next IV. isManufacturerSignatureOk
 * checks SHA256withECDSA signatures against a public key held by the application object.
 */
package com.st.st25dvcryptodemo.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.st.st25dvcryptodemo.MyApplication;
import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;
import com.st.st25sdk.STLog;

import at.favre.lib.hkdf.HKDF;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Enumeration;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Crypto Class. It is used to manage crypto operations
 */
public class Crypto {

    private static final String TAG = "Crypto";

    /**
     * Round-trip check: wraps a freshly generated 4096-bit RSA private key with an in-memory AES
     * key in CBC mode, unwraps it with the same key and IV, and logs the rebuilt key. Errors are
     * only printed.
     */
    private static void testWrapOfRsaKey() {
        try {
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
            keyGenerator.initialize(4096);
            KeyPair keys = keyGenerator.generateKeyPair();

            // Create AES key. Must be the same on both sides
            byte[] keyBytes = new byte[16];
            SecretKey aesKek = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final SecureRandom random = new SecureRandom();

            // For AES the block size is 16, so this is a 16-byte random IV. Unwrapping in CBC
            // needs the very IV used for wrapping, which is why ivSpec is reused below.
            final byte[] iv = new byte[cipher.getBlockSize()];
            random.nextBytes(iv);
            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.WRAP_MODE, aesKek, ivSpec);
            byte[] encryptedPrivateKey = cipher.wrap(keys.getPrivate());

            // Wrapped bytes carry no type information, so unwrap is told both the algorithm ("RSA"
            // here) and that the result is a private key.
            cipher.init(Cipher.UNWRAP_MODE, aesKek, ivSpec);
            Key reconstructedPrivateKey = cipher.unwrap(encryptedPrivateKey, keys.getPrivate().getAlgorithm(), Cipher.PRIVATE_KEY);
            Timber.d("reconstructedPrivateKey:" + reconstructedPrivateKey);
        } catch (IllegalBlockSizeException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same round trip as testWrapOfRsaKey, but the wrapping key is the key-store AES key created
     * by initAesKeyStoreKey, and the caller supplies the IV, which must be 16 bytes for AES-CBC.
     */
    private static void testWrapOfRsaKeyWithKeyStore(byte[] iv) {
        try {
            KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry) mKeyStore.getEntry(AES_KEYSTORE_KEY_ALIAS, null);
            SecretKey aesKek = keyEntry.getSecretKey();

            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
            keyGenerator.initialize(4096);
            KeyPair keys = keyGenerator.generateKeyPair();

            // The key-store key was generated for CBC with PKCS7 padding only, and the key store
            // accepts only a transformation that matches those authorizations.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.WRAP_MODE, aesKek, ivSpec);
            byte[] encryptedPrivateKey = cipher.wrap(keys.getPrivate());

            cipher.init(Cipher.UNWRAP_MODE, aesKek, ivSpec);
            Key reconstructedPrivateKey = cipher.unwrap(encryptedPrivateKey, keys.getPrivate().getAlgorithm(), Cipher.PRIVATE_KEY);
            Timber.d("reconstructedPrivateKey:" + reconstructedPrivateKey);
        } catch (IllegalBlockSizeException | UnrecoverableEntryException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | KeyStoreException e) {
            Timber.e("Unwrap error: " + e.getMessage());
        }
    }

    /**
     * Wraps keyToWrap with the key-store AES key, then unwraps it as a PUBLIC_KEY, so the round
     * trip rebuilds a matching key only when keyToWrap is a public key of an algorithm the
     * platform can decode.
     */
    private static void testWrapOfEccKeyWithKeyStore(Key keyToWrap, byte[] iv) {
        try {
            KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry) mKeyStore.getEntry(AES_KEYSTORE_KEY_ALIAS, null);
            SecretKey aesKek = keyEntry.getSecretKey();

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.WRAP_MODE, aesKek, ivSpec);
            byte[] encryptedKey = cipher.wrap(keyToWrap);

            cipher.init(Cipher.UNWRAP_MODE, aesKek, ivSpec);
            Key reconstructedKey = cipher.unwrap(encryptedKey, keyToWrap.getAlgorithm(), Cipher.PUBLIC_KEY);
            Timber.d("reconstructedKey:" + reconstructedKey);
        } catch (IllegalArgumentException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | UnrecoverableEntryException | KeyStoreException e) {
            Timber.e("Unwrap error: " + e.getMessage());
        }
    }

    /**
     * Encrypts the encoded form of keyToWrap with the key-store AES key in CBC mode. The same iv
     * must be passed to unwrapKey later. Returns null on any caught failure, so callers must check
     * the result.
     */
    public static byte[] wrapKey(Key keyToWrap, byte[] iv) {
        byte[] encodedKey = null;
        Timber.d("wrapKey. Algo: " + keyToWrap.getAlgorithm());

        try {
            // The entry is read with no protection parameter. This needs init to have loaded
            // mKeyStore and created the alias entry.
            KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry) mKeyStore.getEntry(AES_KEYSTORE_KEY_ALIAS, null);
            SecretKey aesKek = keyEntry.getSecretKey();

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            final IvParameterSpec ivSpec = new IvParameterSpec(iv);

            // The key store takes this caller-chosen IV only because generateAesCbcKeyInKeyStore
            // turned off randomized encryption for the key; otherwise it would refuse an IV
            // supplied for encryption.
            cipher.init(Cipher.WRAP_MODE, aesKek, ivSpec);
            encodedKey = cipher.wrap(keyToWrap);
        } catch (IllegalArgumentException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | UnrecoverableEntryException | KeyStoreException e) {
            Timber.e("Wrap error: " + e.getMessage());
        }

        return encodedKey;
    }

    /**
     * Reverses wrapKey: it needs the same iv, and keyType is one of Cipher.PUBLIC_KEY, PRIVATE_KEY
     * or SECRET_KEY. Returns null when a caught exception occurs.
     */
    public static Key unwrapKey(byte[] encodedKey, byte[] iv, int keyType) {
        Key key = null;
        try {
            KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry) mKeyStore.getEntry(AES_KEYSTORE_KEY_ALIAS, null);
            SecretKey aesKek = keyEntry.getSecretKey();

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.UNWRAP_MODE, aesKek, ivSpec);
            // The algorithm name is fixed to "EC", so only bytes from a wrapped EC key can be
            // rebuilt here.
            key = cipher.unwrap(encodedKey, "EC", keyType); // TODO Do not force EC
        } catch (IllegalArgumentException | InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | UnrecoverableEntryException | KeyStoreException e) {
            Timber.e("Unwrap error: " + e.getMessage());
        }

        return key;
    }


    public static final int AES_BLOCK_LENGTH = 16;
    public static final int CBC_IV_SIZE = 16;
    /**
     * Length of the IV that encryptWithGCM puts in front of its output and that decrypt(byte[],
     * SecretKeySpec) strips off again.
     */
    public static final int GCM_IV_SIZE = 12;
    public static final int GCM_MAC_SIZE = 16;
    private static String ENCRYPTION_ALGO = "AES/CBC/PKCS7Padding";
    /**
     * Used both for the key-store AES key and as the HKDF output length: 256 / 8 = 32 bytes.
     */
    private static int AES_KEY_SIZE_IN_BITS = 256;

    private static final int SIGNATURE_INTEGER_LENGTH_IN_BYTES = 32;
    /**
     * Two 32-byte integers, so 64 bytes in total.
     */
    private static final int SIGNATURE_LENGTH_IN_BYTES = SIGNATURE_INTEGER_LENGTH_IN_BYTES * 2;


    /**
     * Created in init. generateSecureRandomBytes, and so the GCM IVs and generateAESKey(int),
     * throw a NullPointerException if init has not run.
     */
    private static SecureRandom mSecureRandom;

    private static String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static String AES_KEYSTORE_KEY_ALIAS = "AES_KEY_ALIAS"; // TODO Set parameters as external
    /**
     * Null until init runs. Every wrap, unwrap and alias check reads it without a null check.
     */
    private static KeyStore mKeyStore;
    /**
     * Picks the branch in encrypt and in decrypt(byte[], byte[], SecretKeySpec). decrypt(byte[],
     * SecretKeySpec) throws NOT_IMPLEMENTED while it is false.
     */
    private static boolean mUseGCM = true;  // In CBC mode, every transaction should be terminated by doFinal()


    /**
     * CBC chaining state. encryptWithCBC uses this array as its IV and then overwrites it with the
     * last ciphertext block, so each CBC encryption depends on the one before it.
     */
    private static byte[] mCbcEncryptionIV = new byte[CBC_IV_SIZE];
    /**
     * Filled by decryptWithCBC with the last block of each ciphertext it decrypts, so a caller can
     * read it back through getCbcDecryptionIV and pass it as the IV for the next decryption.
     */
    private static byte[] mCbcDecryptionIV = new byte[CBC_IV_SIZE];
    /**
     * Replaced on every encrypt call. computeEncryptedDataLength reads the cipher left behind by
     * the most recent call.
     */
    private static Cipher mEncryptionCipher;

    /**
     * Source of the AES session key and the manufacturer public key. It is null until init runs.
     */
    private static MyApplication myApplication;

    /**
     * Must run before any other static method that uses the key store, mSecureRandom or
     * myApplication. The steps are ordered so the key store is loaded before initAesKeyStoreKey
     * checks for the alias.
     */
    public static void init(MyApplication app) {
        try {
            myApplication = app;
            mSecureRandom = new SecureRandom();
            mKeyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // The Android key store has to be loaded before use, and it takes no load parameter,
            // hence null.
            mKeyStore.load(null);

            initAesKeyStoreKey();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Crypto() {
    }

    /**
     * Reports only whether a KeyStore object exists, not whether it loaded or holds the AES key.
     */
    public static boolean isKeyStoreReady() {
        return mKeyStore != null;
    }

    /**
     * Returns false when the alias check throws; it needs mKeyStore to be non-null.
     */
    public static boolean isAesKeyStoreKeyReady() {
        try {
            return mKeyStore.containsAlias(AES_KEYSTORE_KEY_ALIAS);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void initAesKeyStoreKey() {
        try {
            // The key is generated only when the alias is missing, so a key made on an earlier
            // launch is reused and keys wrapped earlier can still be unwrapped.
            if (!mKeyStore.containsAlias(AES_KEYSTORE_KEY_ALIAS)) {
                generateAesCbcKeyInKeyStore(AES_KEYSTORE_KEY_ALIAS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the enumeration and uses it up, so the same enumeration cannot be searched twice. A
     * null enumeration gives false.
     */
    private static boolean isAliasPresent(Enumeration<String> aliases, String alias) {
        if (aliases == null)
            return false;
        while (aliases.hasMoreElements()) {
            if (aliases.nextElement().equals(alias))
                return true;
        }
        return false;
    }

    /**
     * Creates a 256-bit key-store AES key that is limited to GCM. Unlike the CBC variant, it keeps
     * the default that the key store picks the IV when encrypting.
     */
    private static void generateAesGcmKeyInKeyStore(
            String alias) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);

            builder
                    .setKeySize(AES_KEY_SIZE_IN_BITS)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | NoSuchProviderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the 256-bit key-store AES key that wrapKey and unwrapKey use. It is limited to CBC
     * with PKCS7 padding, and failures are only printed.
     */
    private static void generateAesCbcKeyInKeyStore(
            String alias) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);

            // Turning off randomized encryption is what lets wrapKey pass its own IV when
            // wrapping, so that unwrapKey can later be given that same IV.
            builder
                    .setKeySize(AES_KEY_SIZE_IN_BITS)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setRandomizedEncryptionRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | NoSuchProviderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generates an EC key pair on the standard curve named by namedCurveName, for example
     * "secp256r1". Returns null if the name or the EC algorithm is not supported.
     */
    public static KeyPair generateEccKeyPairFromKnownCurve(String namedCurveName) {
        KeyPair keyPair = null;
        try {
            ECGenParameterSpec parameterSpec = new ECGenParameterSpec(namedCurveName);
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
            keyPairGenerator.initialize(parameterSpec);
            keyPair = keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return keyPair;
    }

    /**
     * Builds the curve explicitly from its prime field p, coefficients a and b, base point (gx,
     * gy), order n and cofactor 1, using the same constants as generateECPublicKeyFromParameters,
     * and generates a key pair on it. Returns null on failure.
     */
    private static KeyPair generateEccKeyPairFromParameters() {
        KeyPair keyPair = null;

        try {
            BigInteger p = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16);
            BigInteger a = BigInteger.valueOf(0L);
            BigInteger b = BigInteger.valueOf(7L);
            BigInteger gx = new BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16);
            BigInteger gy = new BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16);
            BigInteger n = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);
            ECParameterSpec parameterSpec = new ECParameterSpec(new EllipticCurve(new ECFieldFp(p), a, b), new ECPoint(gx, gy), n, 1);
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
            keyPairGenerator.initialize(parameterSpec);
            keyPair = keyPairGenerator.generateKeyPair();

        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keyPair;
    }

    /**
     * Rebuilds a public key from raw x and y coordinates on a named curve. Returns null when the
     * curve name is unknown or the point is rejected.
     */
    public static ECPublicKey generateECPublicKeyFromKnownCurve(byte[] x, byte[] y, String namedCurveName) {
        ECPublicKey key = null;

        try {
            // The coordinates are unsigned big-endian integers
            BigInteger bigX = new BigInteger(1, x);
            // The signum of 1 keeps values positive; without it, a coordinate whose first byte is
            // 0x80 or more would be read as a negative number.
            BigInteger bigY = new BigInteger(1, y);

            KeyFactory factory = KeyFactory.getInstance("EC");
            // ECPublicKeySpec needs the explicit curve parameters, so the named curve is first
            // resolved into an ECParameterSpec through AlgorithmParameters.
            AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("EC");
            algorithmParameters.init(new ECGenParameterSpec(namedCurveName));
            ECParameterSpec ecParameterSpec = algorithmParameters.getParameterSpec(ECParameterSpec.class);
            key = (ECPublicKey) factory.generatePublic(new ECPublicKeySpec(new ECPoint(bigX, bigY), ecParameterSpec));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidParameterSpecException e) {
            e.printStackTrace();
        }

        return key;
    }

    /**
     * Instance method, unlike its neighbours, so it needs a Crypto object. It builds the same
     * explicit curve as generateEccKeyPairFromParameters and places the point (x, y) on it.
     * Returns null on failure.
     */
    public ECPublicKey generateECPublicKeyFromParameters(byte[] x, byte[] y) {
        ECPublicKey key = null;
        try {
            // Generate public key uncompressed point uncompressed with x and y integers
            // Force the use of secp256k1 param_spec
            BigInteger p = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16);
            BigInteger a = BigInteger.valueOf(0L);
            BigInteger b = BigInteger.valueOf(7L);
            BigInteger gx = new BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16);
            BigInteger gy = new BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16);
            BigInteger n = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);
            // The curve order n is the group order, and the cofactor argument is 1.
            ECParameterSpec ecSpec = new ECParameterSpec(new EllipticCurve(new ECFieldFp(p), a, b), new ECPoint(gx, gy), n, 1);

            BigInteger bigX = new BigInteger(1, x);
            BigInteger bigY = new BigInteger(1, y);


            // create ECPoint from x,y BigIntegers
            ECPoint ecPoint = new ECPoint(bigX, bigY);

            KeyFactory factory = KeyFactory.getInstance("EC");
            key = (ECPublicKey) factory.generatePublic(new ECPublicKeySpec(ecPoint, ecSpec));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return key;
    }

    /**
     * Compute the Shared secret, from Private key and the Public key
     *
     * @param pubKey
     * @param privKey
     */
    public static byte[] computeSharedSecretWithDiffieHellman(PublicKey pubKey, PrivateKey privKey) {
        byte[] sharedSecret = null;
        try {
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
            keyAgreement.init(privKey);
            // ECDH needs a single phase, so lastPhase is true right away. generateSecret then
            // returns the raw shared x-coordinate bytes, or the method returns null if the key or
            // algorithm is rejected.
            keyAgreement.doPhase(pubKey, true);
            sharedSecret = keyAgreement.generateSecret();
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sharedSecret;
    }


    /**
     * Turns the ECDH secret into an AES key: randomData acts as the HKDF salt and sharedSecret as
     * the input keying material. The same inputs always give the same key, so both sides agree on
     * it.
     */
    public static SecretKeySpec deriveAesSessionKey(byte[] sharedSecret, byte[] randomData) {
        Timber.d("Compute AES Session key from SharedSecret");
        Timber.d("randomData: " + Helper.convertHexByteArrayToString(randomData));

        // Consider randomData as salt in HKDF
        HKDF hkdf = HKDF.fromHmacSha512();
        // Extract step: HMAC-SHA512 keyed with randomData over sharedSecret yields a 64-byte
        // pseudorandom key.
        byte[] prk = hkdf.extract(randomData, sharedSecret);
        // Expand step with no context info, cut to 256 / 8 = 32 bytes, which makes an AES-256 key.
        byte[] derivedAesKey = hkdf.expand(prk, null, AES_KEY_SIZE_IN_BITS / 8);
        Timber.d("Derived AES Session Key (" + derivedAesKey.length + " bytes)");
        return generateAESKey(derivedAesKey);
    }


    /**
     * Needs mSecureRandom, so init must have run.
     */
    private static byte[] generateSecureRandomBytes(int length) {
        byte[] data = new byte[length];
        mSecureRandom.nextBytes(data);
        return data;
    }

    /**
     * length is in bytes, so 32 gives a 256-bit key. This is an instance method, and it needs init
     * for the random source.
     */
    public SecretKeySpec generateAESKey(int length) {
        return generateAESKey(generateSecureRandomBytes(length));
    }

    /**
     * Wraps the raw bytes as an AES key. The array length (16, 24 or 32) sets the key size once a
     * cipher uses the key.
     */
    public static SecretKeySpec generateAESKey(byte[] keyData) {
        return new SecretKeySpec(keyData, KeyProperties.KEY_ALGORITHM_AES);
    }

    public static byte[] createIV() {
        byte[] iv = null;
        try {
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGO);
            final SecureRandom random = new SecureRandom();

            // The AES block size makes this 16 random bytes, the same as CBC_IV_SIZE.
            iv = new byte[cipher.getBlockSize()];
            random.nextBytes(iv);
            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // getIV returns a copy of the array, so the caller gets an array that the spec does
            // not hold on to.
            iv = ivSpec.getIV();
        } catch (IllegalArgumentException | NoSuchPaddingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Callers get null rather than an exception when the transformation is unavailable.
            iv = null;
        }
        return iv;
    }

    /**
     * In GCM mode the result is dataLength plus the 16-byte tag, for example 100 becomes 116; the
     * 12-byte IV that encrypt puts in front, which makes 128 bytes, is not counted. In CBC mode it
     * pads up to the next multiple of 16, so 100 and 96 both become 112. The first call creates
     * the cipher with the session key from myApplication, and in CBC mode that bogus encryption
     * also moves mCbcEncryptionIV forward.
     */
    public static int computeEncryptedDataLength(int dataLength) throws STException {
        /**
         * There is no method giving the encrypted data length corresponding
         * To a given clear data length. We have to encrypt bogus data to
         * Get this information
         */
        if (mEncryptionCipher == null)
            encrypt(new byte[1], myApplication.getAesSessionKey());
        return mEncryptionCipher.getOutputSize(dataLength);
    }

    public static byte[] encrypt(byte[] decodedData, SecretKeySpec secretKey) throws STException {
        if (secretKey == null) {
            Timber.e("Invalid Secret key!");
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        // A null secretKey was rejected above, so both branches get a usable key. Both return
        // null, not an exception, when encryption fails.
        if (mUseGCM)
            return encryptWithGCM(decodedData, secretKey);
        else
            return encryptWithCBC(decodedData, secretKey);
    }

    /**
     * Expects the layout made by encryptWithGCM: 12 IV bytes followed by the ciphertext and tag.
     * For example, 33 bytes split into a 12-byte IV and 21 bytes of ciphertext, which decrypt to 5
     * bytes.
     */
    public static byte[] decrypt(byte[] encryptedDataWithIvConcatenation, SecretKeySpec secretKey) throws STException {
        if (secretKey == null) {
            Timber.e("Invalid Secret key!");
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        // Only the GCM layout carries its IV inside the data, so there is no CBC version of this
        // overload.
        if (mUseGCM == false)
            throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);

        // Input of 12 bytes or fewer contains no ciphertext at all, so it returns null instead of
        // failing inside the cipher.
        if (encryptedDataWithIvConcatenation.length <= GCM_IV_SIZE)
            return null;

        byte[] iv = new byte[GCM_IV_SIZE];
        System.arraycopy(encryptedDataWithIvConcatenation, 0, iv, 0, iv.length);
        byte[] encryptedData = new byte[encryptedDataWithIvConcatenation.length - iv.length];
        System.arraycopy(encryptedDataWithIvConcatenation, iv.length, encryptedData, 0, encryptedData.length);
        return decrypt(encryptedData, iv, secretKey);
    }

    /**
     * The caller supplies the IV separately. In CBC mode this is normally the value from
     * getCbcDecryptionIV, which follows the previous decryption.
     */
    public static byte[] decrypt(byte[] encodedData, byte[] iv, SecretKeySpec secretKey) throws STException {
        if (secretKey == null) {
            Timber.e("Invalid Secret key!");
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        if (mUseGCM)
            return decryptWithGCM(encodedData, iv, secretKey);
        else
            return decryptWithCBC(encodedData, iv, secretKey);
    }

    /**
     * A fresh cipher is used for each call, so decryption keeps no state between calls. Returns
     * null when tag checking or any other step fails.
     */
    private static byte[] decryptWithGCM(byte[] encryptedData, byte[] iv, SecretKeySpec secretKey) {
        byte[] decodedData = null;
        Timber.d("decryptWithGCM:");
        Timber.d("iv (" + iv.length + " Bytes): " + Helper.convertHexByteArrayToString(iv));
        Timber.d("encryptedData (" + encryptedData.length + " Bytes): " + Helper.convertHexByteArrayToString(encryptedData));


        try {
            // A plain IvParameterSpec is passed for GCM, so the provider's default tag length
            // applies. This has to match the tag that encryptWithGCM produced.
            IvParameterSpec algorithmSpec = new IvParameterSpec(iv);

            Cipher decryptionCipher = Cipher.getInstance("AES/GCM/NoPadding");

            decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, algorithmSpec);

            // The size here already excludes the tag. With a 16-byte tag, 21 input bytes give a
            // 5-byte buffer, and the returned array is sized from this value.
            int decodedDataLength = decryptionCipher.getOutputSize(encryptedData.length);

            decodedData = new byte[decodedDataLength];

            int updateLength = decryptionCipher.update(encryptedData, 0, encryptedData.length, decodedData, 0);
            // doFinal checks the tag. A mismatch throws AEADBadTagException, a subclass of
            // BadPaddingException, which the catch turns into a null result.
            int doFinalLength = decryptionCipher.doFinal(decodedData, updateLength);
            Timber.d("decodedDataLength: " + (updateLength + doFinalLength));

            Timber.d("decoded data (" + decodedData.length + " Bytes): " + Helper.convertHexByteArrayToString(decodedData));

        } catch (BadPaddingException | IllegalBlockSizeException | ShortBufferException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            Timber.e("Decryption error: " + e.getMessage());
            decodedData = null;
        }

        return decodedData;
    }

    /**
     * Each call makes a new random 12-byte IV and a new cipher, so two calls with the same key and
     * data give different output. Example: 5 bytes of plaintext give 21 bytes of ciphertext plus
     * tag, and 33 bytes once the IV is put in front.
     */
    private static byte[] encryptWithGCM(byte[] decodedData, SecretKeySpec secretKey) {
        byte[] encryptedDataWithIvConcatenation = null;
        Timber.d("encryptWithGCM:");
        Timber.d("data (" + decodedData.length + " bytes): " + Helper.convertHexByteArrayToString(decodedData));
        try {
            byte[] iv = Crypto.generateSecureRandomBytes(GCM_IV_SIZE);
            Timber.d("iv generated: " + Helper.convertHexByteArrayToString(iv));
            IvParameterSpec algorithmSpec = new IvParameterSpec(iv);
            // Stored in the field rather than a local so that computeEncryptedDataLength can ask
            // this cipher for output sizes later.
            mEncryptionCipher = Cipher.getInstance("AES/GCM/NoPadding");
            mEncryptionCipher.init(Cipher.ENCRYPT_MODE, secretKey, algorithmSpec);
            int encryptedDataLength = mEncryptionCipher.getOutputSize(decodedData.length);
            byte[] encryptedData = new byte[encryptedDataLength];
            int updateLength = mEncryptionCipher.update(decodedData, 0, decodedData.length, encryptedData, 0);
            // Writes any remaining ciphertext and then the tag after the update bytes. The buffer
            // was sized by getOutputSize, so it is filled exactly and the returned length is not
            // needed.
            mEncryptionCipher.doFinal(encryptedData, updateLength);

            // The IV goes first so that decrypt(byte[], SecretKeySpec) can split it off at offset
            // GCM_IV_SIZE.
            encryptedDataWithIvConcatenation = Util.concatenateByteArrays(iv, encryptedData);
            Timber.d("encoded data (" + encryptedDataWithIvConcatenation.length + " bytes): " + Helper.convertHexByteArrayToString(encryptedDataWithIvConcatenation));
        } catch (BadPaddingException | IllegalBlockSizeException | ShortBufferException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            Timber.e("Encryption error: " + e.getMessage());
            encryptedDataWithIvConcatenation = null;
        }

        return encryptedDataWithIvConcatenation;
    }

    /**
     * return the clear data
     */
    private static byte[] decryptWithCBC(byte[] encodedData, byte[] iv, SecretKeySpec secretKeySpec) {
        // The IV comes from the caller, not from mCbcDecryptionIV. This method only updates that
        // field afterwards, once decryption has succeeded.
        byte[] decodedData = null;
        try {
            // Removing padding only shrinks the data, so a buffer the size of the ciphertext is
            // large enough. For example, 32 encrypted bytes decrypt to 20 clear bytes.
            byte[] buff = new byte[encodedData.length];
            IvParameterSpec ivParam = new IvParameterSpec(iv);
            Cipher decryptionCipher = Cipher.getInstance("AES/CBC/pkcs7padding");
            decryptionCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParam);
            int len = decryptionCipher.update(encodedData, 0, encodedData.length, buff, 0);
            // doFinal checks and removes the PKCS7 padding. Bad padding throws, so the result is
            // null and mCbcDecryptionIV is left unchanged.
            len += decryptionCipher.doFinal(buff, len);

            decodedData = new byte[len];
            System.arraycopy(buff, 0, decodedData, 0, len);
            Timber.d("decodedData : " + Helper.convertHexByteArrayToString(decodedData));
            // Keep the last encrypted block as IV for the next decryption
            System.arraycopy(encodedData, encodedData.length - mCbcDecryptionIV.length, mCbcDecryptionIV, 0, mCbcDecryptionIV.length);
            Timber.d("mCbcDecryptionIV : " + Helper.convertHexByteArrayToString(mCbcDecryptionIV));

        } catch (BadPaddingException | IllegalBlockSizeException | ShortBufferException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            Timber.e("Decryption error: " + e.getMessage());
            decodedData = null;
        }
        return decodedData;
    }

    /**
     * Returns the live array, not a copy, so changing it changes the IV used by the next CBC
     * encryption.
     */
    public byte[] getCbcEncryptionIV() {
        return mCbcEncryptionIV;
    }

    /**
     * Returns the live array that decryptWithCBC overwrites after each successful decryption.
     */
    public byte[] getCbcDecryptionIV() {
        return mCbcDecryptionIV;
    }

    /**
     * @return the encrypted data
     */
    private static byte[] encryptWithCBC(byte[] decodedData, SecretKeySpec secretKeySpec) {
        // On success, mCbcEncryptionIV ends up as the last 16 ciphertext bytes, so the peer must
        // decrypt the messages in the same order they were encrypted.
        byte[] encryptedData = null;
        Timber.d("Data to encrypt : " + Helper.convertHexByteArrayToString(decodedData));
        try {
            IvParameterSpec ivParam = new IvParameterSpec(mCbcEncryptionIV);
            mEncryptionCipher = Cipher.getInstance("AES/CBC/pkcs7padding");
            mEncryptionCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParam);
            // PKCS7 always adds padding, so 20 bytes become 32 and 16 bytes become 32 as well.
            int bufferSize = mEncryptionCipher.getOutputSize(decodedData.length);
            byte[] buff = new byte[bufferSize];
            int len = mEncryptionCipher.update(decodedData, 0, decodedData.length, buff, 0);
            mEncryptionCipher.doFinal(buff, len);

            // buff is exactly getOutputSize bytes, so it is returned whole. An error before this
            // point leaves mCbcEncryptionIV unchanged.
            encryptedData = buff;

            Timber.d("encodedData : " + Helper.convertHexByteArrayToString(encryptedData));
            //Set IV for next encryption as the previous encrypted block
            System.arraycopy(encryptedData, encryptedData.length - mCbcEncryptionIV.length, mCbcEncryptionIV, 0, mCbcEncryptionIV.length);
            Timber.d("mCbcEncryptionIV : " + Helper.convertHexByteArrayToString(mCbcEncryptionIV));
        } catch (BadPaddingException | IllegalBlockSizeException | ShortBufferException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            Timber.e("Encryption error: " + e.getMessage());
            encryptedData = null;
        }
        return encryptedData;
    }

    /**
     * Encrypts 1000 random bytes with the application session key and decrypts them again, but
     * does not compare the result. This needs init and a session key from myApplication.
     */
    @SuppressWarnings("Unused")
    private static void testOfEncryptionDecryption() throws STException {
        byte[] rawData = new byte[1000];
        new Random().nextBytes(rawData);

        byte[] encryptedData = encrypt(rawData, myApplication.getAesSessionKey());
        decrypt(encryptedData, myApplication.getAesSessionKey());
    }

    public static boolean isManufacturerSignatureOk(byte[] data, byte[] signature) {
        Signature signatureObject = null;
        boolean result = false;
        // A missing key gives false at once, without building a Signature object.
        PublicKey manufacturerPublicKey = myApplication.getManufacturerPublicKey();
        if (manufacturerPublicKey == null) {
            Timber.e("Failed to get Manufacturer PublicKey!");
            return result;
        }
        try {
            // Java's SHA256withECDSA hashes the data with SHA-256 and expects the signature in
            // DER-encoded form.
            signatureObject = java.security.Signature.getInstance("SHA256withECDSA");
            signatureObject.initVerify(manufacturerPublicKey);
            signatureObject.update(data);
            // A signature that does not match returns false, and a malformed signature throws
            // SignatureException, which also ends as false.
            result = signatureObject.verify(signature);


            String isManufacturerOkMessage = "isManufacturerSignatureOk: " + result;
            STLog.i(isManufacturerOkMessage);


        } catch (SignatureException | InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns null as written.
     */
    public KeyPair getDecryptedEccKeyPair() {
        return null;
    }
}
