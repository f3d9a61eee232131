/*
 * Opens every activity that the manifest declares, under a stored login and a Wi-Fi connection. It
 * collects each one that throws or ends up with an empty content view, then reports all failures
 * together in one assertion.
 */
package com.talvelor.newhnt;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue acceptance: every activity the manifest declares is created with its layout and resources. */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // The same login and Wi-Fi state serve every activity, so screens that read them find
        // values.
        AppHost.useNetwork("WIFI");
    }

    @Test
    public void everyDeclaredActivityOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // A lower bound on the count keeps an empty or short activity list from passing the loop
        // with nothing checked.
        assertTrue(declared.length >= 15);
        List<String> broken = new ArrayList<>();
        for (ActivityInfo info : declared) {
            // Every intent gets the same extras, so screens that read a device id or a payment URL
            // find one.
            Intent intent = new Intent().setClassName(app, info.name)
                    .putExtra("device_id", 1)
                    .putExtra("PAY_URL_DATA", "https://provider.example/app/pay/pay.php?paydog=10245&paysum=1");
            try {
                Activity activity = AppHost.start(intent);
                ViewGroup content = activity.findViewById(android.R.id.content);
                if (content.getChildCount() == 0) broken.add(info.name + ": no content view");
            } catch (Throwable e) {
                broken.add(info.name + ": " + e);
            }
        }
        // The failure message lists each broken activity on its own line.
        assertTrue(String.join("\n", broken), broken.isEmpty());
    }
}
