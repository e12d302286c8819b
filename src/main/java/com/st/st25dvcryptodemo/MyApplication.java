package com.st.st25dvcryptodemo;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.st.st25dvcryptodemo.protocol.CommandLayer;
import com.st.st25dvcryptodemo.util.Crypto;
import com.st.st25dvcryptodemo.util.MyBase64;
import com.st.st25dvcryptodemo.util.Util;
import com.st.st25sdk.STException;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPublicKey;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.conscrypt.Conscrypt;

import timber.log.Timber;

/**
 * The Application class.
 *
 * This class does the followings:
 * <ul>
 *  <li> keeps a reference to an ST25DVTag
 *  <li> keeps the shared secret computed by Diffie-Hellman Algorithm
 *  <li> generates an ECC key pair used by ECCDH
 *  <li> stores the MCU's ECC public key
 *  <li> stores the AES session key used to secure the commands
 *  <li> stores the Manufacturer certificate
 * </ul>
 *
 */
public class MyApplication extends Application
{
    public static final String ECC_CURVE_NAME = "prime256v1";
    private static final String TAG = "MyApplication";

    // A shared preferences object
    private static SharedPreferences mSharedPreferences;
    // Shared Preferences keys
    private static String ENCRYPTED_SMARTPHONE_ECC_PUBLIC_KEY = "ENCRYPTED_SMARTPHONE_ECC_PUBLIC_KEY";
    private static String ENCRYPTED_SMARTPHONE_ECC_PRIVATE_KEY = "ENCRYPTED_SMARTPHONE_ECC_PRIVATE_KEY";
    private static String ENCRYPTED_MCU_ECC_PUBLIC_KEY = "ENCRYPTED_MCU_ECC_PUBLIC_KEY";
    private static String IV = "IV";
    // The current tag, kept statically so that it is shared by all the activities
    private static ST25DVTag mST25DVTag;
    //FIXME When the MCU wants to change the AES key, how the APP learns about it?
    private static SecretKeySpec mAesSessionKey;

    /**
     * These are per-instance fields of the single Application object, while the tag and AES key
     * above are static.
     */
    private KeyPair mAndroidEccKeyPair;
    private ECPublicKey mMcuPublicKey; // MCU ECC public key
    private byte[] mSharedSecret; // The shared secret computed by the Diffie-Hellman algorithm

    private Certificate mManufacturerCertificate; // The manufacturer certificate

    // This code registers Conscrypt as highest priority security provider.
    static {
        try {
            // Position 1 puts Conscrypt ahead of every platform provider for getInstance calls
            // that name no provider. If the class is absent, the error is only printed and the
            // platform providers remain in use.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
        }
        catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * This function is called on start up when starting the App.
     */
    public void onCreate(){
        // Order matters: the static mSharedPreferences must be set before the key loading below.
        // readDataFromSharedPreferences and readMcuPublicKey dereference it without a null check.
        super.onCreate();
        // Prepare the shared preferences with the default shared preferences (this is useful to read the user settings)
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Give the helpers the context they read the assets with
        Util.init(this);
        // Initialize the crypto helper
        Crypto.init(this);
        // Initialize an ECC or Key Pair used by ECCDH
        initAndroidEccKeyPair();
        // Initialize our manufacturer certificate
        initManufacturerCertificate();
        // Initialize MCU public key
        mMcuPublicKey = readMcuPublicKey();
        // Initialize the shared secret
        if(mMcuPublicKey != null){
            // The shared secret is only derived when an MCU key was stored earlier. Otherwise it
            // stays null until computeSharedSecret or setSharedSecret is called.
            computeSharedSecret(mMcuPublicKey, mAndroidEccKeyPair.getPrivate());
        }
    }

    /**
     * Change the tag handled by this sample
     * @param tag first tag discover by tag discovery
     */
    public void setTag(ST25DVTag tag) {
        if(tag != null){
            Timber.d("A new ST25DVTag is ready to use");
        }
        mST25DVTag = tag;
    }

    /**
     * get the last discover tag
     * @return st25dvTag
     */
    public ST25DVTag getTag() {
        return mST25DVTag;
    }

    /**
     * get the shared secret
     * @return the shared secret
     */
    public byte[] getSharedSecret() {
        return mSharedSecret;
    }

    /**
     * Define the sharedSecret.
     *
     * @param sharedSecret the shared secret
     */
    public void setSharedSecret(byte[] sharedSecret){
        mSharedSecret = sharedSecret;
        Timber.w("A new sharedSecret has been set");
    }

    /**
     * Compute the shared secret via Diffie-Hellman.
     *
     * @param mcuPublicKey    the MCU public key.
     * @param androidPrivateKey the device (android device) private key.
     */
    public void computeSharedSecret(PublicKey mcuPublicKey, PrivateKey androidPrivateKey) {
        byte[] sharedSecret = Crypto.computeSharedSecretWithDiffieHellman(mcuPublicKey, androidPrivateKey);
        setSharedSecret(sharedSecret);
    }

    /**
     * Generic function to read data from the shared preferences.
     *
     * @param key the data to read
     * @return the data
     */
    public static byte[] readDataFromSharedPreferences(String key) {
        // Static, so onCreate must have run first. Returns null when the key was never written,
        // and decodes with the same Base64.DEFAULT flag used by the writer.
        String dataStr = mSharedPreferences.getString(key, null);
        if (dataStr != null) {
            return Base64.decode(dataStr, Base64.DEFAULT);
        } else {
            return null;
        }
    }

    /**
     * Generic function to write data to the shared preferences.
     *
     * @param key  the data to write
     * @param data the data
     */
    public static void writeDataToSharedPreferences(String key, byte[] data) {
        // Base64.DEFAULT adds line breaks, which Base64.decode with DEFAULT accepts. apply()
        // updates memory immediately but writes the file asynchronously.
        String base64Data = Base64.encodeToString(data, Base64.DEFAULT);
        mSharedPreferences.edit().putString(key, base64Data).apply();
    }

    /**
     * Get the android ECC key pair.
     *
     * @return the android ECC key pair
     */
    public KeyPair getAndroidEccKeyPair() {
        return mAndroidEccKeyPair;
    }

    /**
     * Initializes an android ECC key pair.
     */
    private void initAndroidEccKeyPair() {
        // One IV is shared by all wrapped keys: the phone public key, the phone private key and
        // the MCU public key. Without an IV, both halves of the pair count as missing.
        byte[] iv = readDataFromSharedPreferences(IV);
        Key androidEccPublicKey = null;
        Key androidEccPrivateKey = null;

        if (iv != null) {
            byte[] encryptedKey = readDataFromSharedPreferences(ENCRYPTED_SMARTPHONE_ECC_PUBLIC_KEY);
            if (encryptedKey != null) {
                androidEccPublicKey = Crypto.unwrapKey(encryptedKey, iv, Cipher.PUBLIC_KEY);
            }
            encryptedKey = readDataFromSharedPreferences(ENCRYPTED_SMARTPHONE_ECC_PRIVATE_KEY);
            if (encryptedKey != null) {
                androidEccPrivateKey = Crypto.unwrapKey(encryptedKey, iv, Cipher.PRIVATE_KEY);
            }
        }

        // if no shared preferences set, generate these keys
        if (androidEccPublicKey == null || androidEccPrivateKey == null) {
            // generate ECC Key pair
            Timber.w("Generate an ECC Key Pair");
            // If either half is missing, a whole new pair and a new IV are created. The previous
            // values under these keys are overwritten.
            iv = Crypto.createIV();
            // process the encryption of these keys
            if (iv != null) {
                // The pair is generated on the named curve prime256v1. ECDH needs the MCU key on
                // the same curve.
                mAndroidEccKeyPair = Crypto.generateEccKeyPairFromKnownCurve(ECC_CURVE_NAME);
                byte[] encryptedKeyEccPublicKey = Crypto.wrapKey(mAndroidEccKeyPair.getPublic(), iv);
                byte[] encryptedKeyEccPrivateKey = Crypto.wrapKey(mAndroidEccKeyPair.getPrivate(), iv);
                writeDataToSharedPreferences(ENCRYPTED_SMARTPHONE_ECC_PUBLIC_KEY, encryptedKeyEccPublicKey);
                writeDataToSharedPreferences(ENCRYPTED_SMARTPHONE_ECC_PRIVATE_KEY, encryptedKeyEccPrivateKey);
                // The IV is written last, after both wrapped keys. apply() stores all three in
                // memory at once and persists them to disk later.
                writeDataToSharedPreferences(IV, iv);
            } else {
                Timber.e("Fatal error! Failed to create IV!");
            }
        } else {
            // build an ECC key pair with what has been found in shared preferences
            mAndroidEccKeyPair = new KeyPair((PublicKey)androidEccPublicKey, (PrivateKey)androidEccPrivateKey);
        }
    }

    /**
     * Get the MCU ECC public key.
     *
     * @return The MCU ECC public key
     */
    public ECPublicKey getMcuPublicKey() {
        return mMcuPublicKey;
    }

    /**
     * Set the MCU public key value.
     * 
     * @param mcuPublicKey The MCU public key
     */
    public void setMcuPublicKey(ECPublicKey mcuPublicKey) {
        mMcuPublicKey = mcuPublicKey;
        Timber.w("A new MCU public key has been set");
    }

    /**
     * Stores the MCU ECC public key.
     * 
     * @param mcuPublicKey The MCU ECC public key to store
     * @throws STException
     */
    public void saveMcuPublicKey(ECPublicKey mcuPublicKey) throws STException {
        // Store the MCU ECC public key
        Timber.w("Save MCU Public key");
        byte[] iv = readDataFromSharedPreferences(IV);
        // Saving requires the IV created by initAndroidEccKeyPair. Without it, CMD_FAILED is
        // thrown and nothing is stored.
        if (iv == null) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        byte[] encryptedKeyMcuPublicKey = Crypto.wrapKey(mcuPublicKey, iv);
        writeDataToSharedPreferences(ENCRYPTED_MCU_ECC_PUBLIC_KEY, encryptedKeyMcuPublicKey);
        // The in-memory key changes only after the wrapped copy is persisted. The shared secret is
        // not recomputed here.
        setMcuPublicKey(mcuPublicKey);
    }

    /**
     * Reads the MCU ECC public key stored in the shared preferences for this device. 
     */
    public static ECPublicKey readMcuPublicKey() {
        // Returns null when either the IV or the wrapped MCU key is absent. This is the normal
        // state before any pairing.
        byte[] iv = readDataFromSharedPreferences(IV);
        if (iv == null) {
            return null;
        }
        byte[] encryptedKey = readDataFromSharedPreferences(ENCRYPTED_MCU_ECC_PUBLIC_KEY);
        if (encryptedKey == null) {
            return null;
        }
        return (ECPublicKey) Crypto.unwrapKey(encryptedKey, iv, Cipher.PUBLIC_KEY);
    }

    /**
     * Get the AES session key.
     *
     * @return Get the AES session key
     */
    public SecretKeySpec getAesSessionKey() {
        return mAesSessionKey;
    }

    /**
     * Set the AES session key used in the secured commands (see {@link CommandLayer CommandLayer}).
     *
     * @param aesSessionKey The computed (or deleted) AES session key
     */
    public void setAesSessionKey(SecretKeySpec aesSessionKey) {
        mAesSessionKey = aesSessionKey;
        if(aesSessionKey == null){
            Timber.w("AES Session key deleted");
        } else {
            Timber.w("A new AES Session key has been set");
        }
        // The key is also pushed to the CommandLayer singleton, so passing null clears it there
        // too.
        CommandLayer commandLayer = CommandLayer.getInstance();
        commandLayer.setAesSessionKey(mAesSessionKey);
    }

    /**
     * This function returns the login stored in the shared preferences or "unknown user" if not found.
     * @return the login as a String
     */
    public static String getLogin() {
        return mSharedPreferences.getString("login", "unknown user");
    }


    /**
     * This function returns the login stored in the shared preferences as a null terminated byte array
     * or "unknown user" if not found.
     * @return the login as a null terminated byte array
     */
    public static byte[] getLoginByteArray() {
        String login = mSharedPreferences.getString("login", "unknown user");
        return Util.convertStringToNullTerminatedByteArray(login);
    }

    /**
     * This function returns the public key found in the manufacturer certificate
     * or null if not found.
     * 
     * @return the public key of the manufacturer
     */
    public PublicKey getManufacturerPublicKey() {
        if (mManufacturerCertificate != null) {
            return mManufacturerCertificate.getPublicKey();
        } else {
            return null;
        }
    }

    private void initManufacturerCertificate() {
        InputStream inputStream = Util.readFileFromAssets("ManufacturerSelfSignedCertificate.crt");
        if (inputStream == null) {
            Timber.e("Failed to open ManufacturerSelfSignedCertificate.crt!");
            return;
        } else {
            Scanner s = new Scanner(inputStream, "UTF-8");
            // Do not forget to use the extra \A to tell scanner to read all the stream
            // otherwise it returns at the first new line
            String pemFormatCertificate = s.useDelimiter("\\A").next();
            s.close();
            // Extract our certificate
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // This keeps only the text between the PEM markers. Without a BEGIN marker,
                // substringAfter yields an empty string, and generateCertificate then throws
                // CertificateException, which is caught below.
                String base64EncodedCert = StringUtils.substringAfter(pemFormatCertificate, "-----BEGIN CERTIFICATE-----");
                base64EncodedCert = StringUtils.substringBefore(base64EncodedCert, "-----END CERTIFICATE-----");
                InputStream in = new ByteArrayInputStream(MyBase64.decode(base64EncodedCert, Base64.DEFAULT));
                // If parsing or asset loading fails, the certificate stays null and
                // getManufacturerPublicKey returns null.
                mManufacturerCertificate = cf.generateCertificate(in);
            } catch (CertificateException e) {
                e.printStackTrace();
                Timber.e("Failed to parse ManufacturerSelfSignedCertificate.crt!");
            }
        }
    }
}
