/*
 * Runs the library end to end under Robolectric with the in-memory key store installed. Each
 * comma-separated string from the text system property, or the two defaults, is encrypted and then
 * decrypted, and the ciphertext length and the decrypted text are printed. Finally the Wi-Fi
 * settings intent is started and its action printed.
 */
package com.calnerex.keystoremanager;

import android.app.Activity;
import android.content.Intent;

import com.calnerex.androidsettings.WiFiSettingsBridge;

import devicekeystore.AndroidKeyStoreStub;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library as an app uses it: mvn -B -q test -Dtest=Example -Dtext="first secret,second secret"
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void Run()
    {
        // Sends android.util.Log output, including the library's log lines, to standard output.
        ShadowLog.stream = System.out;
        // The provider has to be registered before the first encrypt call, because the library
        // finds the key store by the name AndroidKeyStore.
        Security.addProvider(new AndroidKeyStoreStub());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EncryptionFailedCallback callback = new EncryptionFailedCallbackImpl();

        for (String text : System.getProperty("text", "first secret,second secret").split(","))
        {
            byte[] encrypted = KeystoreManager.EncryptBytes(activity, text.getBytes(StandardCharsets.UTF_8), callback);
            // Null means encryption failed and the callback has already been told, so there is
            // nothing to decrypt.
            if (encrypted == null)
            {
                System.out.println("encrypted: null");
                continue;
            }
            byte[] decrypted = KeystoreManager.DecryptBytes(activity, encrypted, callback);
            System.out.println("encrypted: " + encrypted.length + " bytes, decrypted: " + new String(decrypted, StandardCharsets.UTF_8));
        }

        new WiFiSettingsBridge().OpenWiFiSettings(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + started.getAction());
    }
}
