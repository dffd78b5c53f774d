/*
 * Stands in for the device's AndroidKeyStore, which Robolectric does not have: a java.security
 * Provider named "AndroidKeyStore" with an in-memory KeyStore of secret keys and an AES KeyGenerator
 * that takes a KeyGenParameterSpec and stores the key it makes under the spec's alias. The keys are
 * plain SecretKeySpec objects, so the JDK's own AES/GCM cipher can use them.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The keystore's entries by alias; shared by every KeyStore instance, as on a device. */
    static final Map<String, SecretKey> KEYS = new LinkedHashMap<>();
    static final Map<String, Date> CREATED = new LinkedHashMap<>();

    public KeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android device keystore");
        putService(new SpiService(this, "KeyStore", NAME, StoreSpi.class.getName()));
        putService(new SpiService(this, "KeyGenerator", "AES", AesGeneratorSpi.class.getName()));
    }

    /**
     * Registers the provider once. A provider of the same name loaded by another class loader
     * (another Robolectric sandbox) is replaced, so the KeyGenParameterSpec class it checks is this
     * sandbox's.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == KeyStoreProvider.class) {
            return;
        }
        if (present != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new KeyStoreProvider());
    }

    /**
     * Builds the SPI objects directly instead of loading them by class name, which works whichever
     * class loader loaded this provider.
     */
    static final class SpiService extends Provider.Service {
        SpiService(Provider provider, String type, String algorithm, String className) {
            super(provider, type, algorithm, className, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            if ("KeyStore".equals(getType())) {
                return new StoreSpi();
            }
            return new AesGeneratorSpi();
        }
    }

    /** The KeyStore view of KEYS: secret-key entries only, nothing to load or store. */
    public static final class StoreSpi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            synchronized (KEYS) {
                return KEYS.get(alias);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // Secret keys have no certificates.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            synchronized (KEYS) {
                Date date = CREATED.get(alias);
                return date == null ? null : new Date(date.getTime());
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey)) {
                throw new KeyStoreException("Only secret keys are kept");
            }
            SecretKey secret = (SecretKey) key;
            synchronized (KEYS) {
                KEYS.put(alias, new SecretKeySpec(secret.getEncoded(), secret.getAlgorithm()));
                CREATED.put(alias, new Date());
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded key entries are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (KEYS) {
                KEYS.remove(alias);
                CREATED.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (KEYS) {
                return Collections.enumeration(new java.util.ArrayList<>(KEYS.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            synchronized (KEYS) {
                return KEYS.containsKey(alias);
            }
        }

        @Override
        public int engineSize() {
            synchronized (KEYS) {
                return KEYS.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // Device keys never leave the keystore.
            throw new UnsupportedOperationException("The keystore cannot be exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // load(null) opens the device keystore; there is no file form to read.
            if (stream != null) {
                throw new IllegalArgumentException("InputStream not supported");
            }
        }
    }

    /** AES key generation that needs a KeyGenParameterSpec, as the device keystore does. */
    public static final class AesGeneratorSpi extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            KeyGenParameterSpec keySpec = (KeyGenParameterSpec) params;
            int bits = keySpec.getKeySize() == -1 ? 128 : keySpec.getKeySize();
            if (bits != 128 && bits != 192 && bits != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + bits);
            }
            if (keySpec.getKeystoreAlias() == null || keySpec.getKeystoreAlias().isEmpty()) {
                throw new InvalidAlgorithmParameterException("The spec has no alias");
            }
            spec = keySpec;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            int bits = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
            byte[] material = new byte[bits / 8];
            random.nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES");
            synchronized (KEYS) {
                KEYS.put(spec.getKeystoreAlias(), key);
                CREATED.put(spec.getKeystoreAlias(), new Date());
            }
            return key;
        }
    }
}
