package com.talvelor.newhnt.utils;

import static com.talvelor.newhnt.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.ui.messages.MessageActivity;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The worker runs through WorkManager itself: the app enqueues its periodic work and WorkManager's
 * in-process (greedy) scheduler starts it once the network constraint holds, which on Android 8+
 * needs a validated network, as a device with working internet has.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCheckWorkerTest {
    private Application app;
    private NotificationManager notifications;
    private SharedPrefSingleton prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPrefSingleton.getInstance(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.useNetwork("WIFI");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build());
    }

    @Test
    public void scheduledWorkStoresTheNewMessageCountAndNotifies() throws Exception {
        // No lastReadMes yet: every operator message to this app counts (4 for 10245's appid).
        TimeReceiver.scheduleAlarms(app);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        assertEquals("4", prefs.getString("newMsg", null));
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("У Вас есть новые сообщения: 4", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("HNT_CHANNEL", shown.getChannelId());
        assertEquals(MessageActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withNotificationsOffTheCountSinceLastReadIsStoredAndTheNoticeKeptPending() throws Exception {
        shadowOf(notifications).setNotificationsEnabled(false);
        prefs.put("lastReadMes", LocalDateTime.now().minusHours(24).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        TimeReceiver.scheduleAlarms(app);
        waitFor(() -> prefs.getString("pending_notification", null) != null);

        assertEquals("true", prefs.getString("pending_notification", null));
        // Only the operator's two messages of the last hours are newer than lastReadMes.
        assertEquals("2", prefs.getString("newMsg", null));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aFailedCheckIsRetriedNotCountedAsDone() throws Exception {
        // The chat address answers 404: the run waits for it and asks WorkManager to try again.
        prefs.put("urlChatM", "https://api.example/app/chat_m_moved.php");
        TimeReceiver.scheduleAlarms(app);
        waitFor(() -> {
            try {
                WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("MessageCheckWork").get().get(0);
                return work.getState() == WorkInfo.State.ENQUEUED && work.getRunAttemptCount() > 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
