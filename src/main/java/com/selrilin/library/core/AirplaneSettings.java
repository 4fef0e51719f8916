/*
 * Reads and writes the system airplane-mode flag through the content resolver and broadcasts the
 * change, or opens the system airplane-mode settings screen. toggleOn and toggleOff each read the
 * current flag first, and write and broadcast only when it differs from the requested state, so a
 * repeated call does nothing. A missing setting reads as off (default 0).
 */
package com.selrilin.library.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AirplaneSettings {
    private AirplaneSettings() {}

    @SuppressWarnings("deprecation")
	public static void toggleOn(Context mContext) {
        ContentResolver cr = mContext.getContentResolver();
        boolean modeOn = Settings.System.getInt(cr,
            Settings.System.AIRPLANE_MODE_ON, 0) != 0;

        // If it's disabled, enable it
        if (!modeOn) {

        // Inside this branch modeOn is false, so the value written is always 1 and the broadcast
        // "state" extra is true.
        Settings.System.putInt(cr,
            Settings.System.AIRPLANE_MODE_ON, modeOn ? 0 : 1);
        // Post an intent to reload
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", !modeOn);
        mContext.sendBroadcast(intent);
        }
    }
    
    @SuppressWarnings("deprecation")
	public static void toggleOff(Context mContext) {
        ContentResolver cr = mContext.getContentResolver();
        boolean modeOn = Settings.System.getInt(cr,
            Settings.System.AIRPLANE_MODE_ON, 0) != 0;

        // If it's enabled, disable it
        if (modeOn) {

        // Here modeOn is true, so 0 is written and "state" is false.
        Settings.System.putInt(cr,
            Settings.System.AIRPLANE_MODE_ON, modeOn ? 0 : 1);
        // Post an intent to reload
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", !modeOn);
        mContext.sendBroadcast(intent);
        }
    }
    
    @SuppressWarnings("deprecation")
	public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }
    
    public static void openAirplaneModeSetting(Context mContext) {
    	Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// Without a handler for this action, startActivity would throw ActivityNotFoundException,
    	// so the screen is opened only if one resolves.
    	if (intent.resolveActivity(mContext.getPackageManager()) != null) {
    		mContext.startActivity(intent);
    	}
    }
}
