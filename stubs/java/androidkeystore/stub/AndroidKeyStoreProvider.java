// Stand-in for the Android device keystore: the "AndroidKeyStore" JCA provider and the platform's "AndroidOpenSSL"
// cipher provider, which exist only on a device (no SDK for them is served by Maven Central).
package androidkeystore.stub;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

/**
 * KeyStore "AndroidKeyStore": the device's keys, in one in-memory JDK key store shared by every instance (load(null)
 * keeps them); callers' passwords are ignored, as on a device. KeyPairGenerator "RSA" / "EC" from "AndroidKeyStore":
 * the JDK's generators, initialized from a KeyGenParameterSpec or KeyPairGeneratorSpec (alias, key size, algorithm
 * parameters), each pair stored under the alias with a self-signed certificate holding its public key. Cipher "RSA"
 * from "AndroidOpenSSL": the JDK's RSA cipher.
 */
public class AndroidKeyStoreProvider extends Provider {
    private static final char[] PASSWORD = "AndroidKeyStore".toCharArray();
    /**
     * Keys live only in this process's memory, unlike a device's keystore, which keeps them across
     * app restarts.
     */
    private static final KeyStore STORE = call(() -> {
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        return store;
    });

    private AndroidKeyStoreProvider(String name) {
        super(name, "1.0", "Stand-in for the device's " + name + " provider");
    }

    /** Adds the AndroidKeyStore and AndroidOpenSSL providers, replacing those installed before. */
    public static void install() {
        AndroidKeyStoreProvider keyStore = new AndroidKeyStoreProvider("AndroidKeyStore");
        keyStore.add("KeyStore", "AndroidKeyStore", Spi::new);
        keyStore.add("KeyPairGenerator", "RSA", () -> new PairGenerator("RSA", 2048));
        keyStore.add("KeyPairGenerator", "EC", () -> new PairGenerator("EC", 256));
        AndroidKeyStoreProvider openSsl = new AndroidKeyStoreProvider("AndroidOpenSSL");
        openSsl.add("Cipher", "RSA", () -> Security.getProvider("SunJCE").getService("Cipher", "RSA").newInstance(null));
        for (Provider provider : new Provider[] {keyStore, openSsl}) {
            Security.removeProvider(provider.getName());
            Security.addProvider(provider);
        }
    }

    private void add(String type, String algorithm, Call<Object> spi) {
        putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return call(spi);
            }
        });
    }

    private interface Call<T> {
        T run() throws GeneralSecurityException, IOException;
    }

    private static <T> T call(Call<T> call) {
        try {
            return call.run();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Spi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return call(() -> STORE.getKey(alias, PASSWORD));
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return call(() -> STORE.getEntry(alias, STORE.isKeyEntry(alias) ? new KeyStore.PasswordProtection(PASSWORD) : null));
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> STORE.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> STORE.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> STORE.getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            STORE.setKeyEntry(alias, key, PASSWORD, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            STORE.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            STORE.setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            STORE.deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(STORE::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> STORE.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(STORE::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> STORE.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> STORE.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> STORE.getCertificateAlias(cert));
        }

        /** The device's store is never written out. */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        /** The device's store is always loaded: load(null) keeps its keys. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    private static class PairGenerator extends KeyPairGeneratorSpi {
        private final KeyPairGenerator generator;
        private final int defaultSize;
        private String alias;

        PairGenerator(String algorithm, int defaultSize) throws NoSuchAlgorithmException {
            generator = KeyPairGenerator.getInstance(algorithm);
            this.defaultSize = defaultSize;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec naming the alias");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            int size;
            AlgorithmParameterSpec spec;
            // Only the alias, key size and algorithm parameters are read. Purposes, digests,
            // paddings and user-authentication settings are ignored, so a key here works for any
            // operation, while a device rejects uses the spec did not allow.
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec keyGen = (KeyGenParameterSpec) params;
                alias = keyGen.getKeystoreAlias();
                size = keyGen.getKeySize();
                spec = keyGen.getAlgorithmParameterSpec();
            } else if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec keyPair = (KeyPairGeneratorSpec) params;
                alias = keyPair.getKeystoreAlias();
                size = keyPair.getKeySize();
                spec = keyPair.getAlgorithmParameterSpec();
            } else {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec or KeyPairGeneratorSpec");
            }
            if (spec != null) {
                generator.initialize(spec, random);
            } else {
                generator.initialize(size > 0 ? size : defaultSize, random);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized");
            }
            // The JDK's private key is stored and returned as it is, so its getEncoded gives the
            // key bytes, unlike a device, where keystore private keys give null.
            KeyPair pair = generator.generateKeyPair();
            call(() -> {
                STORE.setKeyEntry(alias, pair.getPrivate(), PASSWORD, new Certificate[] {new KeyCertificate(pair.getPublic())});
                return null;
            });
            return pair;
        }
    }

    /** The self-signed certificate the device makes for a generated pair, reduced to its public key. */
    private static class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            // The certificate type here is "AndroidKeyStore" and the class is not an
            // X509Certificate, unlike a device, which makes a self-signed X.509 certificate, so
            // code that casts it to X509Certificate fails here.
            super("AndroidKeyStore");
            this.key = key;
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            // Only the keys are compared; no signature is checked, as a device's certificate would
            // do.
            if (!this.key.equals(key)) {
                throw new SignatureException("Not signed by this key");
            }
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            verify(key);
        }

        @Override
        public String toString() {
            return "AndroidKeyStore certificate of " + key;
        }
    }
}
