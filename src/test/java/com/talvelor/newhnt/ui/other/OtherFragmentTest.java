/*
 * Checks the Other tab of the main screen: the version line, the screen each button starts, the
 * share chooser and the test notification. MainActivityTest's helpers start Main and switch tabs,
 * and the click helper reads back what each tap started.
 */
package com.talvelor.newhnt.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.MainActivityTest;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.allert.AllertActivity;
import com.talvelor.newhnt.ui.firstslide.ModernSlideActivity;
import com.talvelor.newhnt.ui.login.LoginActivity;
import com.talvelor.newhnt.ui.messages.MessageActivity;
import com.talvelor.newhnt.ui.support.SupportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherFragmentTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the one
     * started by this tap, or null if none was.
     */
    private Intent click(View tab, int button) {
        tab.findViewById(button).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void otherTabOpensEachScreenSharesTheAppNotifiesAndShowsTheVersion() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        Activity main = MainActivityTest.startMain();
        // The Other tab is selected through Main's bottom navigation before its view is read.
        View tab = MainActivityTest.clickTab(main, R.id.navigation_other).getView();

        assertEquals("Версия приложения: 2.4.1",
                ((TextView) tab.findViewById(R.id.textViewAppVer)).getText().toString());
        // Each button must start its own screen; the intents are read one tap at a time.
        assertEquals(LoginActivity.class.getName(), click(tab, R.id.buttonSettings).getComponent().getClassName());
        assertEquals(MessageActivity.class.getName(), click(tab, R.id.buttonMesActivity).getComponent().getClassName());
        assertEquals(AllertActivity.class.getName(), click(tab, R.id.buttonAllertActivity).getComponent().getClassName());
        assertEquals(SupportActivity.class.getName(), click(tab, R.id.buttonSupport).getComponent().getClassName());
        assertEquals(ModernSlideActivity.class.getName(), click(tab, R.id.buttonAboutApp).getComponent().getClassName());

        // Sharing goes through a chooser titled for sharing that wraps a plain-text ACTION_SEND,
        // whose text ends with the app's store page.
        Intent chooser = click(tab, R.id.buttonShareApp);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Поделиться приложением", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.talvelor.newhnt"));

        // The test button posts one notification reporting five new messages.
        tab.findViewById(R.id.test_notification_btn).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("У Вас есть новые сообщения: 5", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
