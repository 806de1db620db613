/*
 * Opens the system Wi-Fi settings screen by starting an activity for the platform's Wi-Fi settings
 * action from the context passed in.
 */
package com.calnerex.androidsettings;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public class WiFiSettingsBridge
{
    public WiFiSettingsBridge()
    {
    }

    public void OpenWiFiSettings(Context context)
    {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        ContextCompat.startActivity(context, intent, null);
    }
}
