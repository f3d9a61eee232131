/*
 * Checks the payment flow, starting from the pay tab of the main screen. The test enters a sum and
 * presses pay, then expects the payment activity to load a URL built from the signed-in account
 * and the sum. It expects the WebView to stay hidden until the page reports progress. Some hosts
 * stay inside the WebView, while other links and tel: links go to new activities. With no network,
 * the test restarts the payment activity and checks the notice, the call button and the
 * ACTION_CALL intent that the button starts.
 */
package com.talvelor.newhnt.ui.payproccess;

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
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.MainActivity;
import com.talvelor.newhnt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayproccessActivityTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every case starts from the same signed-in account; its number
        // 10245 becomes paydog in the expected URL.
        AppHost.prepare();
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
    }

    @Test
    public void payTabOpensThePaymentPageKeepingPaymentHostsAndOfflineShowsANotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.useNetwork("WIFI");
        Activity main = AppHost.start(new Intent(app, MainActivity.class));
        // Gives the main activity 1000 ms of test time to settle before the tab switch.
        AppHost.run(1000);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_pay);
        AppHost.run(500);
        ((TextView) main.findViewById(R.id.paysum)).setText("500");
        main.findViewById(R.id.paybutton).performClick();
        // The activity that run returns is the one now in front, which after the click should be
        // the payment screen.
        Activity pay = AppHost.run(300);
        assertTrue(pay instanceof PayproccessActivity);
        WebView page = pay.findViewById(R.id.webViewPayprocess);
        // The expected URL is the page path plus paydog=10245 from the signed-in account and
        // paysum=500 from the sum field.
        assertEquals("https://provider.example/app/pay/pay.php?paydog=10245&paysum=500", shadowOf(page).getLastLoadedUrl());
        // The page stays hidden until the chrome client reports loading progress; a report of 10
        // is already enough to show it.
        assertEquals(View.INVISIBLE, page.getVisibility());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 10);
        assertEquals(View.VISIBLE, page.getVisibility());

        WebViewClient links = shadowOf(page).getWebViewClient();
        // A false result means the WebView loads these payment hosts itself, so no outside
        // activity has started yet, as the null check shows.
        assertFalse(links.shouldOverrideUrlLoading(page, "https://secure.payonlinesystem.com/pay"));
        assertFalse(links.shouldOverrideUrlLoading(page, "https://pay.provider.example/ok"));
        assertNull(shadowOf(pay).getNextStartedActivity());
        // A true result means the app took the link: it started an activity whose data is the same
        // URL.
        assertTrue(links.shouldOverrideUrlLoading(page, "https://myprovider.example/pay"));
        assertEquals("https://myprovider.example/pay", shadowOf(pay).getNextStartedActivity().getDataString());
        assertTrue(links.shouldOverrideUrlLoading(page, "tel:+75550000000"));
        assertEquals("tel:+75550000000", shadowOf(pay).getNextStartedActivity().getDataString());

        AppHost.useNetwork("NONE");
        // The payment activity is started directly, with the page URL in PAY_URL_DATA, while the
        // network is off, so nothing is loaded.
        pay = AppHost.start(new Intent(app, PayproccessActivity.class).putExtra("PAY_URL_DATA", "https://provider.example/app/pay/pay.php"));
        assertNull(shadowOf((WebView) pay.findViewById(R.id.webViewPayprocess)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.textViewIntConnPayproccess).getVisibility());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.buttonCallHNTPayproccess).getVisibility());
        // The permission is granted before the click, so the call button can start ACTION_CALL at
        // once instead of asking first.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        pay.findViewById(R.id.buttonCallHNTPayproccess).performClick();
        Intent call = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+75550000000", call.getAction() + " " + call.getDataString());
    }
}
