/*
 * Checks under Robolectric that WiFiSettingsBridge.OpenWiFiSettings starts an intent carrying the
 * Wi-Fi settings action, read back from the activity shadow's record of started intents.
 */
package com.calnerex.androidsettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiFiSettingsBridgeTest
{
    @Test
    public void OpenWiFiSettingsStartsTheWiFiSettingsScreen()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new WiFiSettingsBridge().OpenWiFiSettings(activity);

        // getNextStartedActivity gives null when nothing was started, so a missing start fails
        // here with a NullPointerException.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
