/*
 * Shows a blocking update screen built from three intent extras: an optional latest version for
 * the title, release notes merged with the installed version name into the message, and a store
 * URL that the update button opens. The close button and the back press both call finishAffinity.
 * That finishes this activity and those below it in the same task, so the user can only leave the
 * app or go to the store.
 */
package com.talvelor.newhnt.ui.update;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talvelor.newhnt.R;

public class UpdateActivity extends AppCompatActivity {
    private static final String TAG = "АВ - UpdateActivity";

    /**
     * Each extra is read once in onCreate and may be absent. A null or empty value falls back to
     * the plain title, to the default message, or to a logged no-op when the button is tapped.
     */
    public static final String EXTRA_LATEST_VERSION = "extra_latest_version";
    public static final String EXTRA_RELEASE_NOTES = "extra_release_notes";
    public static final String EXTRA_STORE_URL = "extra_store_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        TextView titleView = findViewById(R.id.update_title);
        TextView currentVersionView = findViewById(R.id.update_current_version);
        TextView messageView = findViewById(R.id.update_message);
        Button updateButton = findViewById(R.id.update_button);
        Button closeButton = findViewById(R.id.close_button);

        String latestVersion = getIntent().getStringExtra(EXTRA_LATEST_VERSION);
        String releaseNotes = getIntent().getStringExtra(EXTRA_RELEASE_NOTES);
        String storeUrl = getIntent().getStringExtra(EXTRA_STORE_URL);

        String title = getString(R.string.update_required_title);
        // An empty version string is treated like a missing one, so the title never shows a blank
        // version.
        if (latestVersion != null && !latestVersion.isEmpty()) {
            title = getString(R.string.update_required_title_with_version, latestVersion);
        }
        titleView.setText(title);

        // getAppVersionName never throws. If the lookup fails it returns "0.0.0", which then
        // appears in both the label and the message.
        String currentVersion = getAppVersionName();
        currentVersionView.setText(getString(R.string.update_current_version_label, currentVersion));

        if (releaseNotes == null || releaseNotes.isEmpty()) {
            releaseNotes = getString(R.string.update_required_default_message);
        }

        String fullMessage = getString(R.string.update_required_message_with_version, currentVersion, releaseNotes);
        messageView.setText(fullMessage);

        // storeUrl is captured when the listener is created, so the button always opens the URL
        // from the launching intent.
        updateButton.setOnClickListener(v -> openStore(storeUrl));
        closeButton.setOnClickListener(v -> finishAffinity());
    }

    private void openStore(String storeUrl) {
        try {
            if (storeUrl == null || storeUrl.isEmpty()) {
                Log.w(TAG, "storeUrl is empty, nothing to open");
                return;
            }
            Uri uri = Uri.parse(storeUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open store url", e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen; it closes the task stack under this
        // activity, so the app cannot be reached past this screen.
        finishAffinity();
    }

    private String getAppVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "Не удалось получить версию приложения", e);
            return "0.0.0";
        }
    }
}
