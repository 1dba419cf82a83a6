/*
 * Wraps the Android KeyStore to manage RSA key pairs by alias and to encrypt and decrypt short
 * strings with them. Every method reaches one lazily loaded KeyStore through getKeystore() and
 * returns early when it is unavailable. createNewKeys must run for an alias before encryptString,
 * which encrypts with the certificate's public key and returns Base64. decryptString reverses this
 * with the private key. Failures are caught and logged, then reported as null or false rather than
 * thrown.
 */
package it.elsavio.ecommerce.eprice.utils;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class KeyStoreUtils {

    public static final String TAG = "ePrice";
    /**
     * Stays null until the first successful load, and is set back to null after a failed one so
     * the next call tries again.
     */
    private static KeyStore keyStore;

    public static KeyStore getKeystore() {
        if (keyStore == null) {
            try {
                //Get an instance of the Android KeyStore
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The keystore must be loaded before use, and the Android KeyStore takes no input
                // stream or password.
                keyStore.load(null);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                keyStore = null;
            }
        }
        return keyStore;
    }

    /**
     * Returns every stored alias, an empty list if there are none, or null when the keystore is
     * unavailable or enumeration fails.
     */
    public static List<String> refreshKeys() {
        if (getKeystore() == null) {
            return null;
        }

        try {
            List<String> aliases = new ArrayList<>();
            Enumeration<String> aliasEnumeration = getKeystore().aliases();
            while (aliasEnumeration.hasMoreElements()) {
                aliases.add(aliasEnumeration.nextElement());
            }
            return aliases;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            return null;
        }
    }

    public static boolean createNewKeys(Context context, String alias) {
        if (getKeystore() == null) {
            return false;
        }

        try {
            //Create new key if needed
            if (!getKeystore().containsAlias(alias)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The self-signed certificate is valid from now until one year later.
                end.add(Calendar.YEAR, 1);

                KeyPairGenerator generator;

                // KeyPairGeneratorSpec needs API 18. Below that, no key is generated and the
                // method still returns true.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(alias)
                            .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();

                    generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    generator.initialize(spec);
                    // The pair is stored in the AndroidKeyStore under the alias, so the returned
                    // object is not needed.
                    generator.generateKeyPair();
                }
            }
            // True means the alias already existed or generation finished without throwing.
            return true;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        return false;
    }

    public static boolean deleteKey(String alias) {
        if (getKeystore() == null) {
            return false;
        }

        try {
            getKeystore().deleteEntry(alias);
            return true;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        return false;
    }

    public static String encryptString(String alias, String initialText) {
        if (getKeystore() == null) {
            return null;
        }

        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(initialText)) {
            return null;
        }

        try {
            // getEntry gives null for an unknown alias. An entry that is not a private key fails
            // the cast, ends in the catch and returns null.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) getKeystore().getEntry(alias, null);

            if (privateKeyEntry == null || privateKeyEntry.getCertificate() == null) {
                return null;
            }

            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

            if (publicKey == null) {
                return null;
            }

            //Create a Cipher by specifying the following parameters
            // Algorithm  : RSA
            // Block Mode : ECB
            // Padding	 : PKCS1
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");

            //Initialize the cipher with RSA public key
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            //Encrypt the text
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            // PKCS#1 v1.5 padding limits plaintext to the key size in bytes minus 11, for example
            // 245 UTF-8 bytes for a 2048-bit key. Longer text makes the final step throw, and the
            // method returns null.
            cipherOutputStream.write(initialText.getBytes("UTF-8"));
            // Closing runs the cipher's final step. RSA emits output only then, so without close
            // the buffer would stay empty.
            cipherOutputStream.close();

            // The bytes are Base64-encoded with DEFAULT flags, which wrap lines. decryptString
            // decodes with the same flag.
            byte[] vals = outputStream.toByteArray();

            //Encode the bytes using base64
            return Base64.encodeToString(vals, Base64.DEFAULT);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        return null;
    }

    public static String decryptString(String alias, String cipherText) {
        if (getKeystore() == null) {
            return null;
        }

        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(cipherText)) {
            return null;
        }

        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) getKeystore().getEntry(alias, null);

            // A missing alias yields an empty string here, while every other failure yields null.
            if (privateKeyEntry == null) {
                return "";
            }

            //Create a Cipher by specifying the following parameters
            // Algorithm  : RSA
            // Block Mode : ECB
            // Padding	 : PKCS1
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            //Initialize the cipher with RSA private key
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

            //Decrypt the text
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output);
            // The plaintext length is not known up front, so bytes are collected one at a time and
            // then copied into an array for UTF-8 decoding.
            ArrayList<Byte> values = new ArrayList<>();

            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Returns false both when the alias is absent and when the keystore cannot be read.
     */
    public static boolean existsAlias(String alias) {
        if (getKeystore() == null) {
            return false;
        }

        try {
            return getKeystore().containsAlias(alias);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        return false;
    }
}
