/*
 * Encrypts and decrypts byte arrays with an RSA key pair kept in the Android keystore under one
 * fixed alias. All state is static and shared. The first EncryptBytes or DecryptBytes call runs
 * Init, which loads the keystore, reuses or creates the key pair and builds the one Cipher. The
 * initialized flag stops later calls from repeating that work. Encryption uses the public key and
 * decryption uses the private key, both with RSA and PKCS#1 v1.5 padding. Failures are not thrown:
 * each one becomes an EncryptionExceptions code and goes through TriggerExceptionLogging to the
 * caller's callback.
 */
package com.calnerex.keystoremanager;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class KeystoreManager
{
    /**
     * Used both as the keystore entry name and in the certificate subject. Changing it makes Init
     * create a new key pair, so data encrypted under the old entry can no longer be decrypted
     * here.
     */
    static String KEY_STORE_ALIAS = "Calnerex GmbH";
    static String KEY_STORE_ALGORITHM = "RSA";
    /**
     * PKCS#1 v1.5 padding takes at least 11 bytes, so one call can encrypt at most the modulus
     * length minus 11 bytes. For a 2048-bit key that is 256 - 11 = 245 bytes, and longer input
     * fails in doFinal.
     */
    static String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    static String KEY_PROVIDER = "AndroidKeyStore";
    public static final String LOG_TAG = "KeystoreManager";
    static KeyPairGeneratorSpec generatorSpecs = null;
    /**
     * One Cipher is shared by every call and re-initialized for each one, so encrypt and decrypt
     * calls must not overlap on different threads.
     */
    static Cipher cipher = null;
    static KeyStore keyStore = null;
    static Calendar startCalendar;
    static Calendar endCalendar;
    static KeyPairGenerator keyPairGenerator;
    static PublicKey publicKey = null;
    static PrivateKey privateKey = null;
    /**
     * Set only at the end of an Init that finished without an exception. A failed Init leaves it
     * false, so the next call tries again.
     */
    static boolean initialized = false;

    /**
     * Needs the Context only for the key-pair spec builder. If any step throws, the fields
     * assigned so far keep their values and initialized stays false.
     */
    private static void Init(Context context) throws
            KeyStoreException,
            CertificateException,
            NoSuchAlgorithmException,
            IOException,
            NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            NoSuchProviderException,
            UnrecoverableKeyException
    {
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        // The certificate is valid from now until 100 years later; for example, a key made in year
        // Y expires in year Y + 100.
        endCalendar.add(Calendar.YEAR, 100);

        generatorSpecs = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(KEY_STORE_ALIAS)
                .setSubject(new X500Principal(String.format("CN=%s", KEY_STORE_ALIAS)))
                .setSerialNumber(BigInteger.valueOf(100000))
                .setStartDate(startCalendar.getTime())
                .setEndDate(endCalendar.getTime())
                .build();

        cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        keyStore = KeyStore.getInstance(KEY_PROVIDER);
        // The Android keystore takes no stream or password, but it must still be loaded before any
        // lookup.
        keyStore.load(null);

        // Search for an existing key pair
        if (keyStore.containsAlias(KEY_STORE_ALIAS))
        {
            // The entry persists across app runs, so an existing pair is reused and data encrypted
            // earlier stays decryptable.
            publicKey = keyStore.getCertificate(KEY_STORE_ALIAS).getPublicKey();
        }
        else
        {
            // If none is found we have to create a new one
            keyPairGenerator = KeyPairGenerator.getInstance(KEY_STORE_ALGORITHM, KEY_PROVIDER);
            keyPairGenerator.initialize(generatorSpecs);
            // Generating the pair also stores it under the alias, which is why the alias check
            // below then finds the private key.
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            publicKey = keyPair.getPublic();
        }

        // now get the private key
        if (keyStore.containsAlias(KEY_STORE_ALIAS))
            privateKey = (PrivateKey) keyStore.getKey(KEY_STORE_ALIAS, null);

        initialized = true;
    }

    /**
     * Returns the ciphertext, or null on failure after reporting to the callback, which may be
     * null. Init failures are reported but not rethrown, so execution continues to the publicKey
     * check.
     */
    public static byte[] EncryptBytes(Context context, byte[] data, EncryptionFailedCallback callback)
    {
        if (!initialized)
        {
            try
            {
                Init(context);
            }
            catch (KeyStoreException ex)
            {
                // printStackTrace writes the full trace to standard error, while the callback gets
                // only the exception message.
                ex.printStackTrace();
                TriggerExceptionLogging(true, EncryptionExceptions.KeyStoreException.GetValue(), ex.getMessage(), callback);
            }
            catch (CertificateException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(true, EncryptionExceptions.CertificateException.GetValue(), ex.getMessage(), callback);
            }
            catch (NoSuchAlgorithmException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(true, EncryptionExceptions.NoSuchAlgorithmException.GetValue(), ex.getMessage(), callback);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(true, EncryptionExceptions.IOException.GetValue(), ex.getMessage(), callback);
            }
            catch (NoSuchPaddingException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(true, EncryptionExceptions.NoSuchPaddingException.GetValue(), ex.getMessage(), callback);
            }
            catch (InvalidAlgorithmParameterException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(true, EncryptionExceptions.InvalidAlgorithmParameterException.GetValue(), ex.getMessage(), callback);
            }
            catch (NoSuchProviderException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(true, EncryptionExceptions.NoSuchProviderException.GetValue(), ex.getMessage(), callback);
            }
            catch (UnrecoverableKeyException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(true, EncryptionExceptions.UnrecoverableKeyException.GetValue(), ex.getMessage(), callback);
            }
        }

        // publicKey stays null if no Init call has yet got as far as reading or generating the
        // key.
        if (publicKey != null)
        {
            try
            {
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                return cipher.doFinal(data);
            }
            catch (InvalidKeyException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(true, EncryptionExceptions.InvalidKeyException.GetValue(), ex.getMessage(), callback);
            }
            catch (BadPaddingException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(true, EncryptionExceptions.BadPaddingException.GetValue(), ex.getMessage(), callback);
            }
            catch (IllegalBlockSizeException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(true, EncryptionExceptions.IllegalBlockSizeException.GetValue(), ex.getMessage(), callback);
            }
        }
        else
        {
            TriggerExceptionLogging(true, EncryptionExceptions.Unknown.GetValue(), "publicKey is null", callback);
            return null;
        }

        // This line is reached only after one of the cipher exceptions above. Such a failure
        // therefore reaches the callback twice: first with its own code, then as Unknown.
        TriggerExceptionLogging(true, EncryptionExceptions.Unknown.GetValue(), "Unknown Error", callback);
        //return null if failed
        return null;
    }

    /**
     * Returns the plaintext, or a one-byte array on failure rather than the null EncryptBytes
     * gives. Callers must tell failure apart by length or through the callback. Init failures are
     * reported with isEncrypt false, and execution continues.
     */
    public static byte[] DecryptBytes(Context context, byte[] data, EncryptionFailedCallback callback)
    {
        if (!initialized)
        {
            try
            {
                Init(context);
            }
            catch (KeyStoreException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(false, EncryptionExceptions.KeyStoreException.GetValue(), ex.getMessage(), callback);
            }
            catch (CertificateException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(false, EncryptionExceptions.CertificateException.GetValue(), ex.getMessage(), callback);
            }
            catch (NoSuchAlgorithmException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(false, EncryptionExceptions.NoSuchAlgorithmException.GetValue(), ex.getMessage(), callback);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(false, EncryptionExceptions.IOException.GetValue(), ex.getMessage(), callback);
            }
            catch (NoSuchPaddingException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(false, EncryptionExceptions.NoSuchPaddingException.GetValue(), ex.getMessage(), callback);
            }
            catch (UnrecoverableKeyException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(false, EncryptionExceptions.UnrecoverableKeyException.GetValue(), ex.getMessage(), callback);
            }
            catch (NoSuchProviderException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(false, EncryptionExceptions.NoSuchProviderException.GetValue(), ex.getMessage(), callback);
            }
            catch (InvalidAlgorithmParameterException ex)
            {
                ex.printStackTrace();
                TriggerExceptionLogging(false, EncryptionExceptions.InvalidAlgorithmParameterException.GetValue(), ex.getMessage(), callback);
            }
        }

        try
        {
            // The private key is read again on every call, even when Init has already loaded it.
            if (keyStore.containsAlias(KEY_STORE_ALIAS))
                privateKey = (PrivateKey)keyStore.getKey(KEY_STORE_ALIAS, null);
        }
        catch (KeyStoreException ex)
        {
            ex.printStackTrace();
            TriggerExceptionLogging(false, EncryptionExceptions.KeyStoreException.GetValue(), ex.getMessage(), callback);
        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
            TriggerExceptionLogging(false, EncryptionExceptions.NoSuchAlgorithmException.GetValue(), ex.getMessage(), callback);
        }
        catch (UnrecoverableKeyException ex)
        {
            ex.printStackTrace();
            TriggerExceptionLogging(false, EncryptionExceptions.UnrecoverableKeyException.GetValue(), ex.getMessage(), callback);
        }

        try
        {
            // If there is no private key under the alias, decryption is skipped without any
            // callback and the method returns the one-byte array.
            if (privateKey != null)
            {
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                return cipher.doFinal(data);
            }

        }
        catch (GeneralSecurityException e)
        {
            // Invalid-key, bad-padding and illegal-block-size failures are all caught here. Each
            // one reaches the callback as the single GenerelSecurityException code, 12.
            e.printStackTrace();
            TriggerExceptionLogging(false, EncryptionExceptions.GenerelSecurityException.GetValue(), e.getMessage(), callback);
        }

        //return a one-byte array if failed
        return new byte[1];
    }



    /**
     * Logs first, so a null message appears in the log as "null" before the fallback text replaces
     * it for the callback. isEncrypt selects which callback method gets the code. A null callback
     * means the failure is only logged.
     */
    public static void TriggerExceptionLogging(boolean isEncrypt, int exceptionValue, String stacktrace, EncryptionFailedCallback callback)
    {
        Log.d(KeystoreManager.LOG_TAG, "isEncrypt: " + isEncrypt + " exceptionValue: " + exceptionValue + " stacktrace: " + stacktrace);
        if (stacktrace == null)
            stacktrace = "No Stacktrace!";

        if (isEncrypt && callback != null)
            callback.OnEncryptionFail(exceptionValue, stacktrace);
        else if (callback != null)
            callback.OnDecryptionFail(exceptionValue, stacktrace);
    }
}
