/*
 * Opens the support screen from the Other tab of the main screen and checks the support page URL,
 * which carries the signed-in account. Tapping the phone row first asks for CALL_PHONE. The test
 * grants it, feeds the result back and expects an ACTION_CALL intent. Tapping the email row starts
 * an outer intent whose EXTRA_INTENT is a SENDTO intent to the support mailbox.
 */
package com.talvelor.newhnt.ui.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.MainActivity;
import com.talvelor.newhnt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // WIFI is set before any activity starts, so the support page is loaded rather than
        // replaced by an offline notice.
        AppHost.useNetwork("WIFI");
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void otherTabOpensTheSupportPageThenCallAndEmail() throws Exception {
        Activity main = AppHost.start(new Intent(app, MainActivity.class));
        AppHost.run(1000);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_other);
        AppHost.run(500);
        main.findViewById(R.id.buttonSupport).performClick();
        Activity support = AppHost.run(300);
        assertTrue(support instanceof SupportActivity);
        // The expected appid holds the signed-in phone's digits 5551234567, and dogovor is the
        // account number 10245.
        assertEquals("https://provider.example/app/pages/support.php?appid=Andr05551234567&dogovor=10245",
                shadowOf((WebView) support.findViewById(R.id.webViewSupport)).getLastLoadedUrl());

        support.findViewById(R.id.phoneRow).performClick();
        // Without the permission, the phone row asks for CALL_PHONE instead of calling, so the
        // last request must name it first.
        PermissionsRequest asked = shadowOf(support).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not answer permission requests by itself. The test therefore hands back
        // the same request code and a result of 0, which is PERMISSION_GRANTED, to trigger the
        // call.
        support.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        Intent call = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+75550000000", call.getAction() + " " + call.getDataString());

        support.findViewById(R.id.emailRow).performClick();
        // The intent the email row starts is a wrapper; the mail intent being checked sits inside
        // it under EXTRA_INTENT.
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@helpdesk.example", mail.getAction() + " " + mail.getDataString());
    }
}
