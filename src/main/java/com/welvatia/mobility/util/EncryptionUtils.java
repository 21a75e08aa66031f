/*
 * Wraps one RSA key pair, stored in the Android keystore under a caller-chosen alias, and uses it
 * to encrypt strings to Base64 text and decrypt them back. The constructor loads the keystore and
 * generates the pair only when the alias has no entry, so later instances with the same alias
 * reuse the stored keys. cipherOperation reads the entry fresh on every call. delete removes the
 * entry, after which cipherOperation returns null until a new instance generates the pair again.
 */
package com.welvatia.mobility.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.welvatia.mobility.application.MainApplication;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class EncryptionUtils {
    private static final String TAG = EncryptionUtils.class.getSimpleName();

    private String mAlias;
    private KeyStore mKeyStore;

    public EncryptionUtils(String alias){

        PRNGFixes.apply();

        mAlias = alias;
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);

            // getEntry returns null for an unknown alias. The keystore itself holds the generated
            // pair, so the KeyPair returned by createKeyPair is not kept.
            KeyStore.Entry entry = mKeyStore.getEntry(mAlias, null);
            if(entry == null) {
                createKeyPair();
            }
        }
        catch(Exception e){
            // Any failure is only logged. mKeyStore may then be null or lack the entry, and
            // cipherOperation and delete report that by returning null or false.
            Log.e(TAG, "KeyStore initialization error : " + e);
        }
    }

    @SuppressLint({"NewApi", "deprecation", "TrulyRandom"})
    private KeyPair createKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

        // On API 23 and later the key is limited to encrypt/decrypt with OAEP padding, matching
        // the OAEP SHA-256 transformation chosen in cipherOperation. Older releases instead get a
        // self-signed certificate built with the current activity as context.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyGenParameterSpec spec =
                    new KeyGenParameterSpec.Builder(mAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256,  KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings("OAEPPadding").build();

            generator.initialize(spec);
        }
        else
        {
            // Validity starts today with only the hour field set to 0, so minutes and seconds are
            // kept, and ends at the same time 14 days later.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);

            Calendar end = Calendar.getInstance();
            end.set(Calendar.HOUR_OF_DAY, 0);
            end.add(Calendar.DAY_OF_YEAR, 14);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(MainApplication.getInstance().getCurrentActivity())
                    .setAlias(mAlias)
                    .setSubject(new X500Principal("CN=Example Software, O=Example Software"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            generator.initialize(spec);
        }

        return generator.generateKeyPair();
    }

    public String cipherOperation(int mode, String message) {
        String result = null;
        Key key;

        if(message != null && (mode == Cipher.ENCRYPT_MODE || mode == Cipher.DECRYPT_MODE)) {
            try {

                // Encryption needs only the public key from the entry's certificate, and
                // decryption needs the private key. A missing entry makes this cast or the calls
                // after it throw, and the catch turns that into a null result.
                KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)mKeyStore.getEntry(mAlias, null);

                if(mode == Cipher.DECRYPT_MODE) {
                    key = entry.getPrivateKey();
                }
                else {
                    java.security.cert.Certificate cert = entry.getCertificate();
                    key = cert.getPublicKey();
                }

                Cipher cipher;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                } else {
                    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                }

                cipher.init(mode, key);

                // RSA encrypts a single block, so a message too long for the key size and padding
                // throws here and yields null. Base64.DEFAULT output can contain line breaks, and
                // decryption expects that same Base64 form.
                if (mode == Cipher.DECRYPT_MODE) {
                    byte[] decryptedBytes = cipher.doFinal(Base64.decode(message, Base64.DEFAULT));
                    result = new String(decryptedBytes, "UTF-8");
                } else {
                    byte[] data = cipher.doFinal(message.getBytes("UTF-8"));
                    result = Base64.encodeToString(data, Base64.DEFAULT);
                }
            }

            catch (Exception e)
            {
                Log.e(TAG, "Cryptographic Error!" + e);
            }
        }

        return result;
    }

    public boolean delete()
    {
        try
        {
            if(mKeyStore != null)
            {
                mKeyStore.deleteEntry(mAlias);
                return true;
            }
        }
        catch (KeyStoreException e)
        {
            Log.e(TAG, "KeyStore deletion error : " + e);
        }
        return false;
    }
}
