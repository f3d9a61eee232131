/*
 * Tests the analysis on page index 2, which needs three scans in a row. threeScans sets the own
 * connection's RSSI and frequency before each scan and returns the recommendation text. The help
 * field keeps that page between calls, so a later run within the same test reuses it.
 * assertInOrder requires the expected lines to appear one after another. The cases cover a falling
 * signal with close neighbours and a channel switch, a rising but weak or very weak signal without
 * interference, and a run that survives reopening the screen but is dropped when the screen is
 * left mid-scan.
 */
package com.talvelor.newhnt.ui.wifi;

import static com.talvelor.newhnt.ui.wifi.WiFiMainActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Tab 3's analysis of three scans: signal change, neighbours on close channels, channel switch, average level. */
@RunWith(RobolectricTestRunner.class)
public class WiFiInform_3Test {
    private Application app;
    /**
     * Holds the page for threeScans; it is null until the first call in a test and then reused.
     */
    private View help;

    @Before
    public void setUp() throws Exception {
        app = prepare();
    }

    /** Three scans at the given (RSSI, frequency) of the own connection; returns the recommendations. */
    private String threeScans(int... rssiAndFrequency) throws Exception {
        // Opens the activity only on the first call, so a restart can run three more scans on the
        // same page.
        if (help == null) help = page(openWithLocation(app), 2);
        for (int n = 1; n <= 3; n++) {
            // Arguments come in pairs: scan n reads RSSI at index 2n−2 and frequency at 2n−1, so
            // scan 3 uses indexes 4 and 5.
            shadowOf(wifi()).setConnectionInfo(connection(rssiAndFrequency[2 * n - 2], rssiAndFrequency[2 * n - 1]));
            scan(help, n);
        }
        return text(help, R.id.recommendationsText);
    }

    @Test
    public void degradingSignalCloseNeighboursAndAChannelSwitchAreReported() throws Exception {
        shadowOf(wifi()).setScanResults(Arrays.asList(
                net("HomeNet", "aa:bb:cc:00:00:01", 2437, -60, "[ESS]"),
                net("N1", "00:00:00:00:00:01", 2427, -65, "[ESS]"),
                net("N2", "00:00:00:00:00:02", 2432, -50, "[ESS]"),
                net("N3", "00:00:00:00:00:03", 2442, -80, "[ESS]"),
                net("N4", "00:00:00:00:00:04", 2447, -70, "[ESS]"),
                net("N5", "00:00:00:00:00:05", 2437, -84, "[ESS]"),
                net("N6", "00:00:00:00:00:06", 2437, -75, "[ESS]"),
                net("Far", "00:00:00:00:00:11", 2462, -40, "[ESS]")));
        // own channel 6, 6, then 11: Far interferes only in scan 3; each neighbour is listed once, the 5 strongest
        String advice = threeScans(-60, 2437, -72, 2437, -66, 2462);
        // Signal drops from -60 to -72, and the own frequency moves from 2437 (channel 6) to 2462
        // (channel 11). The neighbours appear strongest first: Far -40, N2 -50, N1 -65, N4 -70, N6
        // -75.
        assertInOrder(advice,
                "⚠️ Обнаружено ухудшение уровня сигнала между сканированиями. Рекомендуется:",
                "⚠️ Обнаружены соседние сети, которые могут мешать вашему сигналу:",
                "Сеть 'Far' на канале 11 (RSSI: -40 dBm)",
                "Сеть 'N2' на канале 5 (RSSI: -50 dBm)",
                "Сеть 'N1' на канале 4 (RSSI: -65 dBm)",
                "Сеть 'N4' на канале 8 (RSSI: -70 dBm)",
                "Сеть 'N6' на канале 6 (RSSI: -75 dBm)",
                "Измените канал Wi-Fi роутера на менее загруженный",
                "⚠️ Обнаружено переключение между каналами. Рекомендуется:");
        // N3 at -80 and N5 at -84 are the sixth and seventh strongest neighbours, and HomeNet is
        // the own network, so none of them is listed.
        assertFalse(advice, advice.contains("'N3'") || advice.contains("'N5'") || advice.contains("'HomeNet'"));
        // The average of -60, -72 and -66 is -66, which triggers neither the improvement line nor
        // a weak-signal line.
        assertFalse(advice, advice.contains("улучшается") || advice.contains("слабый сигнал"));
    }

    @Test
    public void improvingButWeakThenVeryWeakSignalWithoutInterference() throws Exception {
        // own channel 1: neighbours 3 channels away or at -85 dBm do not interfere
        shadowOf(wifi()).setScanResults(Arrays.asList(net("HomeNet", "aa:bb:cc:00:00:01", 2412, -85, "[ESS]"),
                net("ThreeAway", "00:00:00:00:01:04", 2427, -40, "[ESS]"), net("Faint", "00:00:00:00:01:03", 2422, -85, "[ESS]")));
        String advice = threeScans(-90, 2412, -85, 2412, -79, 2412); // +5 then +6, average -84.7
        // ThreeAway at 2427 MHz is channel 4, three channels from channel 1, and Faint sits at -85
        // dBm, so no neighbour is reported.
        assertInOrder(advice, "✓ Уровень сигнала улучшается при перемещении устройства",
                "⚠️ Слабый сигнал Wi-Fi. Рекомендуется:", "Улучшить расположение роутера");
        assertFalse(advice, advice.contains("Очень слабый") || advice.contains("соседние сети"));

        // Restart hides the recommendations, and the next threeScans runs three new scans on the
        // same page.
        help.findViewById(R.id.restartScanButton).performClick();
        assertEquals(View.GONE, help.findViewById(R.id.recommendationsBorder).getVisibility());
        advice = threeScans(-95, 2412, -90, 2412, -88, 2412); // +5 then +2, average -91
        assertInOrder(advice, "⚠️ Очень слабый сигнал Wi-Fi. Рекомендуется:", "Использовать Wi-Fi репитер или mesh-систему");
        // Although the signal rises twice (+5, then +2), this run shows no improvement line.
        assertFalse(advice, advice.contains("улучшается"));
    }

    @Test
    public void reopenedAfterScanOneTheRunGoesOnAndLeavingDuringAScanDropsIt() throws Exception {
        // One scan in one activity, then a newly opened activity still offers the scan button for
        // scans 2 and 3, so the run survives the activity.
        scan(page(openWithLocation(app), 2), 1);
        View reopened = page(openWithLocation(app), 2);
        assertEquals("the scan button for scans 2 and 3", View.VISIBLE, reopened.findViewById(R.id.btnScan).getVisibility());
        scan(reopened, 2);

        // the user leaves during the two-second wait for scan 3
        ActivityController<WiFiMainActivity> left = Robolectric.buildActivity(WiFiMainActivity.class).setup();
        // The click starts the two-second wait before scan 3, and the activity is destroyed before
        // that wait ends.
        page(left.get(), 2).findViewById(R.id.btnScan).performClick();
        left.pause().stop().destroy();
        AppHost.run(3000);
        // 3000 ms after leaving, no result file for account 10245 exists, so the interrupted run
        // was not saved.
        assertFalse(new File(app.getFilesDir(), "wifi3_10245.txt").exists());
    }

    private static void assertInOrder(String text, String... parts) {
        // at moves past each match, so every later part must start after the end of the one before
        // it.
        int at = 0;
        for (String part : parts) {
            int found = text.indexOf(part, at);
            assertTrue("«" + part + "» in order in:\n" + text, found >= 0);
            at = found + part.length();
        }
    }
}
