/*
 * Decides when to ask for an app rating, keeping its counters in SharedPrefSingleton. onStart
 * records the first-seen time once and adds one to the launch count on each call.
 * showRateDialogIfNeeded shows the dialog only when both thresholds are met and the user has not
 * opted out. The three keys below are shared by all of these methods.
 */
package com.talvelor.newhnt.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.talvelor.newhnt.R;

/**
 * Asks the user to rate the app once it has been installed for INSTALL_DAYS days and started
 * LAUNCH_TIMES times. "Later" starts the count again; "No" and "OK" stop asking.
 */
public class RateThisApp {
    private static final String TAG = "АВ - RateThisApp";

    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    private static final int INSTALL_DAYS = 7;
    private static final int LAUNCH_TIMES = 10;

    // Запоминает дату установки и считает запуски
    public static void onStart(Context context) {
        SharedPrefSingleton prefs = SharedPrefSingleton.getInstance(context);
        // 0 means no install date has been stored yet, so only the first call writes it and later
        // calls keep it.
        if (prefs.getLong(KEY_INSTALL_DATE, 0L) == 0L) {
            prefs.put(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        prefs.put(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
    }

    public static void showRateDialogIfNeeded(Activity activity) {
        // A finishing or destroyed activity can no longer show a dialog window, so the check ends
        // here.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        SharedPrefSingleton prefs = SharedPrefSingleton.getInstance(activity);
        if (prefs.getBoolean(KEY_OPT_OUT, false)) return;

        // With no stored date the default is now, giving 0 days, so the dialog cannot appear
        // before onStart has run.
        long installDate = prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        // Whole days, rounded down: a date 6.9 days old gives 6, which is still below
        // INSTALL_DAYS.
        long days = (System.currentTimeMillis() - installDate) / (24L * 60 * 60 * 1000);
        int launches = prefs.getInt(KEY_LAUNCH_TIMES, 0);
        // Both thresholds must be met: at least 7 days and at least 10 launches.
        if (days < INSTALL_DAYS || launches < LAUNCH_TIMES) return;

        Log.d(TAG, "Показ диалога оценки: дней " + days + ", запусков " + launches);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rta_dialog_title)
                .setMessage(R.string.rta_dialog_message)
                .setPositiveButton(R.string.rta_dialog_ok, (dialog, which) -> {
                    // Opts out before opening the store, so the dialog is not shown again even if
                    // the store fails to open.
                    prefs.put(KEY_OPT_OUT, true);
                    openStore(activity);
                })
                .setNeutralButton(R.string.rta_dialog_cancel, (dialog, which) -> restartCount(prefs))
                .setNegativeButton(R.string.rta_dialog_no, (dialog, which) -> prefs.put(KEY_OPT_OUT, true))
                .setOnCancelListener(dialog -> restartCount(prefs))
                .show();
    }

    /**
     * Used by the Later button and by cancelling the dialog: the date restarts at now and launches
     * at 0, so another 7 days and 10 launches must pass.
     */
    private static void restartCount(SharedPrefSingleton prefs) {
        prefs.put(KEY_INSTALL_DATE, System.currentTimeMillis());
        prefs.put(KEY_LAUNCH_TIMES, 0);
    }

    private static void openStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // A market URI opens the store app; without one, ActivityNotFoundException switches to
            // the Play Store web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
