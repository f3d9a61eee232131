/*
 * Tests the join screen opened from page 3 of the intro. Online, it loads the join page in its
 * WebView, keeps links on the same site inside it, and hands other addresses and mail links to
 * outside activities. Offline, it loads nothing and shows a notice with a call button, which
 * starts ACTION_CALL once the call permission is granted.
 */
package com.talvelor.newhnt.ui.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.firstslide.ModernSlideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JoinActivityTest {
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
    }

    @Test
    public void introPage3OpensTheJoinPageKeepingProviderLinksAndOfflineShowsANotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.useNetwork("WIFI");
        Activity intro = AppHost.start(new Intent(app, ModernSlideActivity.class));
        // Taps the third indicator, then waits one second for page 3 to show.
        intro.findViewById(R.id.indicatorContainer3).performClick();
        AppHost.run(1000);
        intro.findViewById(R.id.buttonGoJoin).performClick();
        Activity join = AppHost.run(300);
        assertTrue(join instanceof JoinActivity);
        WebView page = join.findViewById(R.id.webViewJoin);
        assertEquals("https://provider.example/app/pages/join.php", shadowOf(page).getLastLoadedUrl());
        // A false result means the WebView loads the address itself, here a page on the same host.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://provider.example/app/pages/addr.php"));
        // A true result means the client handled the link by starting an ACTION_VIEW, which the
        // next lines read.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://maps.example/place"));
        Intent out = shadowOf(join).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://maps.example/place", out.getAction() + " " + out.getDataString());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:info@provider.example"));
        assertEquals("mailto:info@provider.example", shadowOf(join).getNextStartedActivity().getDataString());

        AppHost.useNetwork("NONE");
        // A fresh join screen started with no network.
        join = AppHost.start(new Intent(app, JoinActivity.class));
        // Null means no URL was loaded at all.
        assertNull(shadowOf((WebView) join.findViewById(R.id.webViewJoin)).getLastLoadedUrl());
        TextView notice = join.findViewById(R.id.textViewIntConnJoin);
        assertTrue(notice.getText().toString().startsWith("На Вашем устройстве отсутствует доступ в Интернет"));
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(View.VISIBLE, join.findViewById(R.id.buttonCallHNTJoin).getVisibility());
        // CALL_PHONE is granted before the click so the test can see the ACTION_CALL intent.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        join.findViewById(R.id.buttonCallHNTJoin).performClick();
        Intent call = shadowOf(join).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+75550000000", call.getAction() + " " + call.getDataString());
    }
}
