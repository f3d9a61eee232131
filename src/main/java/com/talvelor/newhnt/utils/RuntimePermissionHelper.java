/*
 * Checks and requests runtime permissions for one activity. appPermissions builds the list the app
 * needs on the running Android version, and both isAllPermissionAvailable and
 * requestAllPermissions walk that same list, so an entry added there changes the check and the
 * request together. Requests go through ActivityCompat with one fixed code. The grant results
 * arrive in the activity's onRequestPermissionsResult rather than here, so the helper keeps no
 * state but the activity. The open* methods start system settings screens for the app's package.
 */
package com.talvelor.newhnt.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.talvelor.newhnt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests the app's runtime permissions for one activity. Every request uses code 1,
 * the only code LoginActivity and WiFiMainActivity handle.
 */
public class RuntimePermissionHelper {
    private static final String TAG = "АВ - RuntimePermissionHelper";
    /**
     * Shared by both request paths, so a result handler cannot tell a full request from a
     * single-permission one by the code alone.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * The pair that requestPermissionsIfDenied sends whenever either location permission is asked
     * for on its own.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private final Activity activity;

    private RuntimePermissionHelper(Activity activity) {
        this.activity = activity;
    }

    // A new helper for each call, so it always belongs to the calling activity.
    public static RuntimePermissionHelper getInstance(Activity activity) {
        return new RuntimePermissionHelper(activity);
    }

    /**
     * Built anew on each call, so the version check runs at use time. POST_NOTIFICATIONS exists
     * only from API 33, so below that it is left out, giving 5 entries instead of 6.
     */
    private List<String> appPermissions() {
        List<String> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        list.add(Manifest.permission.READ_CALENDAR);
        list.add(Manifest.permission.WRITE_CALENDAR);
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        list.add(Manifest.permission.CAMERA);
        return list;
    }

    public boolean isPermissionAvailable(String permission) {
        // True only for PERMISSION_GRANTED; a permission that was never requested reads as not
        // available, just like a denied one.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAllPermissionAvailable() {
        // Stops at the first missing grant. On API 32, a device with the five other permissions
        // granted returns true without looking at notifications.
        for (String permission : appPermissions()) {
            if (!isPermissionAvailable(permission)) return false;
        }
        return true;
    }

    public boolean isCalendarPermissionGranted() {
        // Read and write must both be granted; either one alone gives false.
        return isPermissionAvailable(Manifest.permission.READ_CALENDAR)
                && isPermissionAvailable(Manifest.permission.WRITE_CALENDAR);
    }

    public boolean isLocationPermissionGranted() {
        // Needs both location grants, so a user who allowed only approximate location gets false.
        return isPermissionAvailable(Manifest.permission.ACCESS_FINE_LOCATION)
                && isPermissionAvailable(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // On Android 13+ notifications also need the POST_NOTIFICATIONS grant.
    public boolean areNotificationsEnabled() {
        // Starts from the system's per-app notification switch, so notifications turned off in
        // settings give false even when the permission is granted.
        boolean enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            enabled = enabled && isPermissionAvailable(Manifest.permission.POST_NOTIFICATIONS);
        }
        return enabled;
    }

    /**
     * Asks for every permission not yet granted. When the system wants an explanation first,
     * a dialog is shown before the request.
     */
    public void requestAllPermissions() {
        // Collects only the ungranted entries, in appPermissions order, so the system prompt never
        // asks again for ones already granted.
        List<String> denied = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : appPermissions()) {
            if (!isPermissionAvailable(permission)) {
                denied.add(permission);
                // OR-ed over the denied entries: one permission that wants a rationale is enough
                // to show the dialog for the whole batch.
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        // Nothing to ask, so there is no dialog and no request, and the activity gets no result
        // callback for this call.
        if (denied.isEmpty()) {
            Log.d(TAG, "Все разрешения уже предоставлены");
            return;
        }
        Log.d(TAG, "Запрос разрешений: " + denied);
        // Converted before the branch because the dialog's click lambda captures the array and may
        // run much later.
        String[] permissions = denied.toArray(new String[0]);
        if (showRationale) {
            // The negative button has a null listener, so it only dismisses the dialog; no request
            // is made and no result reaches the activity.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.permission_message)
                    .setPositiveButton(R.string.permission_ok, (dialog, which) ->
                            ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE))
                    .setNegativeButton(R.string.permission_cancel, null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
        }
    }

    // Location is always asked as the fine + coarse pair.
    public void requestPermissionsIfDenied(String permission) {
        // An already granted permission returns here with no request, even a location permission
        // whose partner is still missing.
        if (isPermissionAvailable(permission)) return;
        String[] permissions = new String[]{permission};
        // Example: ACCESS_COARSE_LOCATION sends both location permissions, while CAMERA stays a
        // one-element request.
        for (String location : LOCATION_PERMISSIONS) {
            if (location.equals(permission)) {
                permissions = LOCATION_PERMISSIONS;
                break;
            }
        }
        Log.d(TAG, "Запрос разрешения: " + permission);
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
    }

    public void openAppSettings() {
        // Opens this app's system details page, found through the package: URI built from the
        // activity's package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public void openNotificationSettings() {
        // EXTRA_APP_PACKAGE selects which app's notification settings the screen shows.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }
}
