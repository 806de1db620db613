/*
 * Tests KeystoreManager's round trip, failure codes and logging against the in-memory key store. A
 * recording callback turns each failure into an "encrypt N" or "decrypt N" entry plus its message.
 * Some tests reset KeystoreManager's static initialized, publicKey and privateKey fields to force
 * a fresh key lookup.
 */
package com.calnerex.keystoremanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import devicekeystore.AndroidKeyStoreStub;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KeystoreManagerTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void InstallKeyStore()
    {
        // addProvider does nothing and returns -1 when a provider of that name is already
        // installed, so running this before every test installs it once.
        Security.addProvider(new AndroidKeyStoreStub());
    }

    @Test
    public void EncryptedBytesDecryptBackAlsoAfterANewInit()
    {
        byte[] first = null;
        for (String text : new String[] { "first secret", "", "Grüße, 🙂" })
        {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = KeystoreManager.EncryptBytes(context, plain, callback);
            // The ciphertext is always 256 bytes, the size of one 2048-bit RSA block, even for
            // empty input.
            assertEquals(256, encrypted.length);
            // ISO-8859-1 maps each byte to one char, so this checks byte for byte that the
            // plaintext does not appear in the ciphertext. Empty text is skipped because every
            // string contains it.
            assertFalse(!text.isEmpty() && new String(encrypted, StandardCharsets.ISO_8859_1).contains(new String(plain, StandardCharsets.ISO_8859_1)));
            assertArrayEquals(plain, KeystoreManager.DecryptBytes(context, encrypted, callback));
            first = first == null ? encrypted : first;
        }

        // The cached state is cleared so that DecryptBytes initializes again. Decrypting the first
        // ciphertext then proves that the same key pair is found again under its alias.
        KeystoreManager.initialized = false;
        KeystoreManager.publicKey = null;
        KeystoreManager.privateKey = null;
        assertEquals("first secret", new String(KeystoreManager.DecryptBytes(context, first, callback), StandardCharsets.UTF_8));
        assertEquals(List.of(), callback.codes);
    }

    @Test
    public void FailuresReachTheCallbackWithTheirCodes()
    {
        // A 246-byte input cannot be encrypted: it reports 11, then -1 with "Unknown Error", and
        // returns null.
        assertNull(KeystoreManager.EncryptBytes(context, new byte[246], callback));
        // A failed decrypt reports 12 and returns a one-byte array rather than null.
        assertEquals(1, KeystoreManager.DecryptBytes(context, "no ciphertext".getBytes(StandardCharsets.UTF_8), callback).length);

        assertEquals(List.of("encrypt 11", "encrypt -1", "decrypt 12"), callback.codes);
        assertEquals("Unknown Error", callback.messages.get(1));
    }

    @Test
    public void MissingKeyStoreLeavesNoPublicKey()
    {
        // The provider is saved so the finally block can restore it for later tests.
        Provider keyStore = Security.getProvider("AndroidKeyStore");
        Security.removeProvider("AndroidKeyStore");
        KeystoreManager.initialized = false;
        KeystoreManager.publicKey = null;
        try
        {
            assertNull(KeystoreManager.EncryptBytes(context, new byte[] { 1 }, callback));
        }
        finally
        {
            Security.addProvider(keyStore);
        }

        // Code 1 comes from the failed key store lookup, then -1 with "publicKey is null" from the
        // encrypt step.
        assertEquals(List.of("encrypt 1", "encrypt -1"), callback.codes);
        assertEquals("publicKey is null", callback.messages.get(1));
    }

    @Test
    public void TriggerExceptionLoggingLogsAndHandsOnAPlaceholderForNoMessage()
    {
        // With isEncrypt false the failure goes to OnDecryptionFail, and a null message arrives as
        // "No Stacktrace!".
        KeystoreManager.TriggerExceptionLogging(false, 4, null, callback);
        // With no callback the failure is still logged under LOG_TAG, and
        // EncryptionFailedCallbackImpl logs under the same tag, as the assertions below check.
        KeystoreManager.TriggerExceptionLogging(true, 5, "no callback", null);
        KeystoreManager.TriggerExceptionLogging(true, 9, "logged by default", new EncryptionFailedCallbackImpl());

        assertEquals(List.of("decrypt 4"), callback.codes);
        assertEquals(List.of("No Stacktrace!"), callback.messages);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(KeystoreManager.LOG_TAG))
            logged.add(item.msg);
        assertTrue(logged.contains("isEncrypt: true exceptionValue: 5 stacktrace: no callback"));
        assertTrue(logged.contains("OnEncryptionFail : exceptionValue: 9 stacktrace: logged by default"));
    }

    private static final class RecordingCallback implements EncryptionFailedCallback
    {
        final List<String> codes = new ArrayList<>();
        final List<String> messages = new ArrayList<>();

        @Override
        public void OnEncryptionFail(int exceptionType, String stacktrace)
        {
            codes.add("encrypt " + exceptionType);
            messages.add(stacktrace);
        }

        @Override
        public void OnDecryptionFail(int exceptionType, String stacktrace)
        {
            codes.add("decrypt " + exceptionType);
            messages.add(stacktrace);
        }
    }
}
