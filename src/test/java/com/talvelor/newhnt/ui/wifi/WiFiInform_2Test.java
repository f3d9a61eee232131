/*
 * Runs on the around page (index 1) of WiFiMainActivity, opened with location allowed, using the
 * scan helpers of WiFiMainActivityTest. The frequencies used here put 2400 and 2500 in 2.4 GHz,
 * 4900 and 5895 in 5 GHz and 5955 and 7125 in 6 GHz. 2399, 7126 and 60480 fall in no band and
 * count only under Все. A band filter lists its rows strongest first and updates the count line. A
 * second case checks that a network tagged RSN-SAE is shown as WPA3 by both the new page and
 * WiFiInformListAdapter.
 */
package com.talvelor.newhnt.ui.wifi;

import static com.talvelor.newhnt.ui.wifi.WiFiMainActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.FrameLayout;

import com.talvelor.newhnt.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tab 2's band rules: counts per band, filter buttons, filtered rows strongest first. */
@RunWith(RobolectricTestRunner.class)
public class WiFiInform_2Test {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = prepare();
    }

    @Test
    public void bandCountsAndFiltersFollowTheFrequencyLimits() throws Exception {
        shadowOf(wifi()).setScanResults(Arrays.asList(
                net("A2400", "00:00:00:00:00:01", 2400, -50, "[ESS]"),
                net("B2500", "00:00:00:00:00:02", 2500, -55, "[ESS]"),
                net("C4900", "00:00:00:00:00:03", 4900, -40, "[ESS]"),
                net("D5895", "00:00:00:00:00:04", 5895, -60, "[ESS]"),
                net("E5955", "00:00:00:00:00:05", 5955, -45, "[ESS]"),
                net("F7125", "00:00:00:00:00:06", 7125, -70, "[ESS]"),
                net("G2399", "00:00:00:00:00:07", 2399, -30, "[ESS]"),
                net("H7126", "00:00:00:00:00:08", 7126, -35, "[ESS]"),
                net("I60480", "00:00:00:00:00:09", 60480, -65, "[ESS]")));
        View around = page(openWithLocation(app), 1);
        around.findViewById(R.id.scan_button).performClick();
        // Nine networks give 2 each in 2.4, 5 and 6 GHz; G2399, H7126 and I60480 match no band, so
        // only the total of 9 includes them.
        assertEquals(Set.of("Все (9)", "2.4 ГГц (2)", "5 ГГц (2)", "6 ГГц (2)"), filters(around));

        filter(around, "6 ГГц (2)").performClick();
        // E5955 at -45 dBm comes before F7125 at -70 dBm.
        assertEquals(Arrays.asList("E5955", "F7125"), rows(around, R.id.tvSsid));
        assertEquals("Найдено сетей: 2 (6 ГГц)", text(around, R.id.networks_count));
        filter(around, "5 ГГц (2)").performClick();
        assertEquals(Arrays.asList("C4900", "D5895"), rows(around, R.id.tvSsid));
        filter(around, "Все (9)").performClick();
        // Sorted by RSSI: G -30, H -35, C -40, E -45, A -50, B -55, D -60, I -65, F -70.
        assertEquals(Arrays.asList("G2399", "H7126", "C4900", "E5955", "A2400", "B2500", "D5895", "I60480", "F7125"),
                rows(around, R.id.tvSsid));
        assertEquals("Найдено сетей: 9 (Все диапазоны)", text(around, R.id.networks_count));

        // a band without networks gets no button
        shadowOf(wifi()).setScanResults(Collections.singletonList(net("A2400", "00:00:00:00:00:01", 2400, -50, "[ESS]")));
        around.findViewById(R.id.scan_button).performClick();
        // After a rescan with only one 2.4 GHz network, the 5 and 6 GHz buttons disappear.
        assertEquals(Set.of("Все (1)", "2.4 ГГц (1)"), filters(around));
    }

    @Test
    public void aWpa3OnlyNetworkTaggedRsnSaeIsNotShownAsOpen() throws Exception {
        ScanResult sae = net("Sae", "00:00:00:00:00:0a", 2437, -50, "[RSN-SAE-CCMP][ESS]");
        shadowOf(wifi()).setScanResults(Collections.singletonList(sae));
        View around = page(openWithLocation(app), 1);
        around.findViewById(R.id.scan_button).performClick();
        // 2437 MHz is channel 6, since (2437 − 2407) / 5 = 6; the SAE tag gives WPA3, not open.
        assertEquals(Collections.singletonList("Канал 6 • 2.4 ГГц • WPA3"), rows(around, R.id.tvDetails));
        // the older list adapter has the same rule
        View row = new WiFiInformListAdapter(app, Collections.singletonList(sae)).getView(0, null, new FrameLayout(app));
        // The older adapter ends its details with the encryption, and that must also be WPA3.
        assertTrue(text(row, R.id.tvDetails), text(row, R.id.tvDetails).endsWith("Шифрование: WPA3"));
    }
}
