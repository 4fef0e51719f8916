/*
 * Gates an activity behind a one-time agreement: a caller checks isEulaAccepted and, while it is
 * false, calls show. Accepting stores the flag that isEulaAccepted reads, so later checks skip the
 * dialog. Refusing finishes the calling activity.
 */
package com.selrilin.library.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.selrilin.library.R;

import java.io.IOException;
import java.util.Scanner;

/**
 * Shows the agreement in assets/eula.txt until the user accepts it. Acceptance is kept in the
 * default SharedPreferences; refusing finishes the activity.
 */
public class Eula {

    private static final String ASSET_EULA = "eula.txt";
    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

    private Eula() {}

    public static boolean isEulaAccepted(Activity activity) {
        // A missing key reads as false, so nothing counts as accepted until the accept button has
        // run.
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREFERENCE_EULA_ACCEPTED, false);
    }

    public static void show(final Activity activity) {
        // The dialog is not cancelable, so it ignores back and outside taps, and accept and refuse
        // are the only ways out of it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setMessage(readEula(activity))
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes before it returns, so a check made right after the click
                        // already sees true.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                .putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
                    }
                })
                .setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    private static String readEula(Activity activity) {
        try {
            Scanner scanner = new Scanner(activity.getAssets().open(ASSET_EULA), "UTF-8");
            // The pattern \\A matches only at the start of input, so next() yields the whole asset
            // as one token.
            String eula = scanner.useDelimiter("\\A").next();
            scanner.close();
            return eula;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
