/*
 * Stand-in for Android's hardware key store ("AndroidKeyStore"), which the JVM host lacks: a JCA
 * provider whose KeyStore keeps its entries in memory and whose AES KeyGenerator takes a
 * KeyGenParameterSpec (read by reflection, as the spec's class may come from another class loader).
 * The host registers it before the Application starts.
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, KeyStore.Entry> sEntries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    /** Forgets every key, as on a new phone. */
    public static void reset() {
        sEntries.clear();
    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return sEntries.get(alias);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
            sEntries.put(alias, entry);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = sEntries.get(alias);
            return (entry instanceof KeyStore.SecretKeyEntry) ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            sEntries.put(alias, new KeyStore.SecretKeyEntry((SecretKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineDeleteEntry(String alias) {
            sEntries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(sEntries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return sEntries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return sEntries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return sEntries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /**
         * Storing does nothing here, whereas the real Android key store cannot be written to a
         * stream.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private String mAlias;
        private int mKeySize;
        private SecureRandom mRandom;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                // Only the alias and key size are read from the spec; purposes, block modes and
                // authentication settings are ignored, whereas the real Android key store enforces
                // them on use.
                mAlias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                mKeySize = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("A KeyGenParameterSpec is needed", e);
            }
            mRandom = (random != null) ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] key = new byte[mKeySize / 8];
            mRandom.nextBytes(key);
            // The raw key bytes can be read through getEncoded() here, whereas a key generated in
            // the real Android key store cannot be exported.
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            sEntries.put(mAlias, new KeyStore.SecretKeyEntry(secretKey));
            return secretKey;
        }
    }
}
