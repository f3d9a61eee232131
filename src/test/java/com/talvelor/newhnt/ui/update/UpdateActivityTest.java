/*
 * Stores in shared preferences a version-check answer timed at the current moment, where 3.0.0 is
 * both the latest and the minimum version. Main activity should then give way to UpdateActivity
 * and finish itself, because the installed 2.4.1 is below that minimum. The test checks the title,
 * the installed version and a message made of the Russian release note plus an outdated-version
 * line. The update button opens the store URL with ACTION_VIEW, and the close button finishes the
 * update screen.
 */
package com.talvelor.newhnt.ui.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.MainActivity;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.talvelor.newhnt";

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        AppHost.useNetwork("WIFI");
    }

    @Test
    public void mandatoryUpdateReplacesMainWithStoreAndCloseButtons() throws Exception {
        // the version check's answer of the last 24 hours, as MainActivity stores it: 2.4.1 is below the minimum
        SharedPrefSingleton prefs = SharedPrefSingleton.getInstance();
        // The current time as the check time keeps the stored answer fresh, so main activity uses
        // it.
        prefs.put("last_version_check_time", System.currentTimeMillis());
        // The first element of data gives latest_version for the title and min_version for the
        // mandatory rule, with store_url for the button and release_notes.ru for the message.
        prefs.put("last_version_check_response", "{\"data\":[{\"latest_version\":\"3.0.0\",\"min_version\":\"3.0.0\","
                + "\"store_url\":\"" + STORE + "\",\"release_notes\":{\"ru\":\"Новый протокол оплаты.\"}}]}");
        Application app = RuntimeEnvironment.getApplication();
        Activity main = AppHost.start(new Intent(app, MainActivity.class));
        Activity update = main;
        // Polls in 100 ms steps, at most 100 times, which is 10 s of test time, until the front
        // activity is the update screen.
        for (int i = 0; i < 100 && !(update instanceof UpdateActivity); i++) update = AppHost.run(100);
        assertTrue(update instanceof UpdateActivity);
        assertTrue(main.isFinishing());

        assertEquals("Требуется обновление до версии 3.0.0", ((TextView) update.findViewById(R.id.update_title)).getText().toString());
        assertEquals("Установленная версия: 2.4.1", ((TextView) update.findViewById(R.id.update_current_version)).getText().toString());
        // The message is the release note, a blank line, and a line naming the installed 2.4.1 as
        // outdated.
        assertEquals("Новый протокол оплаты.\n\nВерсия 2.4.1 устарела.", ((TextView) update.findViewById(R.id.update_message)).getText().toString());

        update.findViewById(R.id.update_button).performClick();
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        update.findViewById(R.id.close_button).performClick();
        assertTrue(update.isFinishing());
    }
}
