package com.talvelor.newhnt.ui.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TraceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
    }

    @Test
    public void alertsTraceButtonTracesLocalhostReachedInOneHop() throws Exception {
        Activity trace = openFromAlerts();
        trace.findViewById(R.id.buttonLaunch).performClick();
        // With the host field still empty, the click only shows a toast, so the progress bar never
        // appears.
        assertEquals("Введите адрес узла", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, trace.findViewById(R.id.progressBarPing).getVisibility());

        List<String> hops = traceTo(trace, "127.0.0.1");
        assertEquals(1, hops.size());
        assertTrue(hops.get(0), hops.get(0).matches("1 \\| 127\\.0\\.0\\.1 \\| [\\d.]+ ms"));
        assertEquals(R.drawable.ic_check_circle_green, status(trace));
        // Launch is enabled again once the trace has finished, so a new trace can start.
        assertTrue(trace.findViewById(R.id.buttonLaunch).isEnabled());
    }

    @Test
    public void unknownHostEndsUnreachedAndNoNetworkIsRefused() throws Exception {
        Activity trace = openFromAlerts();
        // An unresolvable host yields one row: hop 1, "Ошибка" in the address column and an empty
        // time.
        assertEquals(List.of("1 | Ошибка | "), traceTo(trace, "no-such-host.invalid"));
        assertEquals(R.drawable.ic_close_red_24dp, status(trace));

        // The network goes off while the screen is already open, so connectivity is checked when
        // launch is pressed, not when the screen opens.
        AppHost.useNetwork("NONE");
        ((EditText) trace.findViewById(R.id.editTextPing)).setText("127.0.0.1");
        trace.findViewById(R.id.buttonLaunch).performClick();
        assertEquals("Нет подключения к сети", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, trace.findViewById(R.id.progressBarPing).getVisibility());
    }

    /** The network-problem notification opens Alerts, whose trace button opens this screen. */
    private Activity openFromAlerts() throws Exception {
        NotificationUtils.showTestNetworkProblemNotification(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent holds the intent a tap would send, and starting it
        // directly stands for that tap; get(0) relies on this being the only notification.
        AppHost.start(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        AppHost.run(300).findViewById(R.id.butTraceAllert).performClick();
        Activity trace = AppHost.run(300);
        assertTrue(trace instanceof TraceActivity);
        return trace;
    }

    /** Enters the host, starts the trace and lets it run until the status image shows; returns the rows. */
    private static List<String> traceTo(Activity trace, String host) throws Exception {
        ((EditText) trace.findViewById(R.id.editTextPing)).setText(host);
        trace.findViewById(R.id.buttonLaunch).performClick();
        assertEquals(View.VISIBLE, trace.findViewById(R.id.progressBarPing).getVisibility());
        assertTrue(!trace.findViewById(R.id.buttonLaunch).isEnabled());
        ImageView status = trace.findViewById(R.id.imageViewStatusPing);
        // Advances up to 100 steps of 1000 ms. A trace that never finishes then fails the next
        // assertions instead of looping forever.
        for (int i = 0; i < 100 && status.getVisibility() != View.VISIBLE; i++) AppHost.run(1000);
        assertEquals(View.GONE, trace.findViewById(R.id.progressBarPing).getVisibility());
        ListView list = trace.findViewById(R.id.listViewTraceroute);
        List<String> hops = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so every hop is read
            // even if the ListView did not lay it out.
            View row = list.getAdapter().getView(i, null, list);
            hops.add(((TextView) row.findViewById(R.id.textViewNumber)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textViewIp)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textViewTime)).getText());
        }
        return hops;
    }

    private static int status(Activity trace) {
        ImageView status = trace.findViewById(R.id.imageViewStatusPing);
        assertEquals(View.VISIBLE, status.getVisibility());
        // Asserting visibility first makes this helper fail if the trace has not finished when it
        // is called.
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }
}
