/*
 * Robolectric tests of AllertActivity, which is reached either from Home's alerts button or from
 * the network-problem notification. Each test seeds a login and a connection type, opens the
 * screen, then polls with AppHost.run until the loading texts starting with Загрузка or Проверка
 * are replaced. It then checks the connection text, the IP, the outage message and its colour. The
 * tests also check that the screen's buttons open the messages, Wi-Fi and trace screens. A missing
 * house id gives a not-enough-data message, while a known id with no outage resets newAllert to 0.
 */
package com.talvelor.newhnt.ui.allert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.messages.MessageActivity;
import com.talvelor.newhnt.ui.trace.TraceActivity;
import com.talvelor.newhnt.ui.wifi.WiFiMainActivity;
import com.talvelor.newhnt.utils.NotificationUtils;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AllertActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void homeAlertsButtonShowsConnectionIpAndTheActiveOutage() throws Exception {
        AppHost.signedIn("10388", "sosnovaya17", "(555) 234-56-78", "petrova@mail.example");
        // MOBILE decides which connection text is expected below.
        AppHost.useNetwork("MOBILE");
        AppHost.launch();
        // After five seconds the top activity is used, and its alerts button is tapped.
        AppHost.run(5000).findViewById(R.id.btnAlerts).performClick();
        Activity alerts = AppHost.run(300);
        assertTrue(alerts instanceof AllertActivity);
        TextView state = alerts.findViewById(R.id.textViewAllertText);
        TextView connection = alerts.findViewById(R.id.textViewInternetConn);
        // Polls up to 20 times at 300 ms each, about 6 s in all, while either text still shows its
        // loading prefix. The loop ends early once both have changed.
        for (int i = 0; i < 20 && (state.getText().toString().startsWith("Загрузка") || connection.getText().toString().startsWith("Проверка")); i++) {
            AppHost.run(300);
        }

        assertEquals("Сейчас Вы подключены через мобильный Интернет.", connection.getText().toString());
        assertEquals("Текущий IP в сети Интернет: \n10.20.12.8", text(alerts, R.id.textViewinternetIP));
        String outage = state.getText().toString();
        // The restore time is matched by its date-time format, not by a fixed value.
        assertTrue(outage, outage.matches("Авария на магистральной линии по ул\\. Сосновой\\. Бригада ведёт восстановительные работы\\."
                + "\nПланируемое время восстановления связи: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // An active outage turns the state text red.
        assertEquals(ContextCompat.getColor(app, R.color.red_color), state.getCurrentTextColor());

        // Each call clicks one button and takes the next started intent, so each check sees only
        // its own click.
        assertEquals(MessageActivity.class.getName(), opened(alerts, R.id.buttonMesActivity));
        assertEquals(WiFiMainActivity.class.getName(), opened(alerts, R.id.butWiFi));
        assertEquals(TraceActivity.class.getName(), opened(alerts, R.id.butTraceAllert));
    }

    @Test
    public void alertStateNeedsTheHouseIdAndClearsTheBadgeWithoutOutage() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // NONE gives the no-connection text and an undetermined local IP.
        AppHost.useNetwork("NONE");
        Activity alerts = openFromNotification();
        // Without a DOM_ID the screen reports that it has not enough data.
        assertEquals("Недостаточно данных для получения информации о состоянии сети", text(alerts, R.id.textViewAllertText));
        assertEquals("В настоящее время у Вас нет подключения к Интернет на Вашем мобильном устройстве. Вы не сможете получить необходимые технические данные!",
                text(alerts, R.id.textViewInternetConn));
        assertEquals("Локальный IP у провайдера: \nнеопределён", text(alerts, R.id.textViewlocalIP));

        // DOM_ID 7 and a pending newAllert of 1 let the second opening fetch a state, and show
        // that a state with no outage clears the flag.
        SharedPrefSingleton.getInstance(app).put("DOM_ID", "7");
        SharedPrefSingleton.getInstance(app).put("newAllert", "1");
        alerts = openFromNotification();
        for (int i = 0; i < 20 && text(alerts, R.id.textViewAllertText).startsWith("Загрузка"); i++) AppHost.run(300);
        assertTrue(text(alerts, R.id.textViewAllertText).startsWith("Оператор связи не зафиксировал проблем в работе оборудования связи"));
        assertEquals("0", SharedPrefSingleton.getInstance(app).getString("newAllert", ""));
    }

    /** Opens the screen the way a tap on the network-problem notification does. */
    private Activity openFromNotification() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling everything first makes index 0 the notification posted on the next line.
        nm.cancelAll();
        NotificationUtils.showTestNetworkProblemNotification(app);
        // The intent saved in the notification's PendingIntent is started directly, as a tap would
        // start it.
        AppHost.start(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        return AppHost.run(1000);
    }

    private String opened(Activity activity, int button) {
        // Returns the class of the activity that the click started. If nothing was started, the
        // next line fails with a NullPointerException.
        activity.findViewById(button).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
