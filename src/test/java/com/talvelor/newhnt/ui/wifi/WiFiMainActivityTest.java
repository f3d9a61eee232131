/*
 * Drives the app's Wi-Fi check screen under Robolectric with shadowed Wi-Fi services. setUp signs
 * in, switches the device to Wi-Fi, grants the Wi-Fi state permissions and installs one connection
 * plus four scan results spread over 2.4, 5 and 6 GHz. Each test opens WiFiMainActivity, either
 * directly or through AllertActivity's Wi-Fi button. It then selects a tab with page(), which runs
 * the looper and fetches the tab's fragment by its "f" + index tag, and reads texts, list rows and
 * filter labels off that view. started(), scan() and waitFor cover work that the screen finishes
 * after the click returns.
 */
package com.talvelor.newhnt.ui.wifi;

import static com.talvelor.newhnt.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.allert.AllertActivity;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 13, the Wi-Fi check, on Robolectric's Wi-Fi "device"; helpers shared with WiFiInform_2Test/_3Test. */
@RunWith(RobolectricTestRunner.class)
public class WiFiMainActivityTest {
    /**
     * Both location permissions, in the order the screen must request them; assertArrayEquals
     * compares order, so swapping the two entries fails the first test.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = prepare();
        // The connection uses 2437 MHz, the same frequency as HomeNet's scan row, with an RSSI of
        // -60 that the first test expects the screen to rate as medium quality.
        shadowOf(wifi()).setConnectionInfo(connection(-60, 2437));
        // The four networks cover each case the list handles: HomeNet on channel 6, Neighbour5 on
        // 5180 MHz and strongest at -45, a hidden network (empty SSID, only [ESS], so open) on
        // 2412 MHz, and Six on 6115 MHz with WPA3.
        shadowOf(wifi()).setScanResults(Arrays.asList(net("HomeNet", "aa:bb:cc:00:00:01", 2437, -60, "[WPA2-PSK-CCMP][ESS]"),
                net("Neighbour5", "aa:bb:cc:00:00:02", 5180, -45, "[WPA2-PSK-CCMP][ESS]"),
                net("", "aa:bb:cc:00:00:03", 2412, -80, "[ESS]"), net("Six", "aa:bb:cc:00:00:04", 6115, -70, "[WPA3-SAE][ESS]")));
    }

    @Test
    public void alertsWifiButtonAsksLocationThenTabsShowMyWifiAndTheNetworksAroundPerBand() throws Exception {
        // Robolectric only records the intent that the button fires; run(300) hands it to
        // AppHost.start, which creates the Wi-Fi screen and returns it as the top activity.
        AppHost.start(new Intent(app, AllertActivity.class)).findViewById(R.id.butWiFi).performClick();
        Activity screen = AppHost.run(300);
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        // No tabs yet, because setUp grants no location permission and the screen waits for the
        // request's answer.
        assertEquals(0, tabs.getTabCount());
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        shadowOf(app).grantPermissions(LOCATION);
        // Robolectric does not answer a permission request by itself: the grant plus this
        // callback, with request code 1 and two results of 0 (PERMISSION_GRANTED), plays the user
        // accepting.
        screen.onRequestPermissionsResult(1, LOCATION, new int[]{0, 0});
        AppHost.run(300);
        assertEquals("Мой Wi-Fi|Wi-Fi вокруг|Помощь", tabs.getTabAt(0).getText() + "|" + tabs.getTabAt(1).getText() + "|" + tabs.getTabAt(2).getText());
        View mine = page(screen, 0);
        waitFor(() -> text(mine, R.id.SSID).equals("Имя Вашей сети WiFi (SSID): HomeNet"));
        // Channel 6 follows from 2437 MHz as (2437 - 2407) / 5 = 6.
        assertEquals("Канал/Частота: 6 / 2437 МГц", text(mine, R.id.ChannelSSID));
        assertEquals("⚠️ Среднее качество связи с Вашим роутером", text(mine, R.id.qualitywifi));

        View around = page(screen, 1);
        around.findViewById(R.id.scan_button).performClick();
        // Compared as a set because the chips' order is not asserted; the counts are 4 in all, 2
        // on 2.4 GHz (HomeNet and the hidden one), 1 on 5 GHz and 1 on 6 GHz.
        assertEquals(Set.of("Все (4)", "2.4 ГГц (2)", "5 ГГц (1)", "6 ГГц (1)"), filters(around));
        // Rows run from strongest to weakest signal (-45, -60, -70, -80), and the empty SSID is
        // shown as "[Скрытая сеть]".
        assertEquals(Arrays.asList("Neighbour5", "HomeNet", "Six", "[Скрытая сеть]"), rows(around, R.id.tvSsid));
        // 5180 MHz gives (5180 - 5000) / 5 = 36; an [ESS]-only network is shown as "Открытая".
        assertEquals(Arrays.asList("Канал 36 • 5 ГГц • WPA2", "Канал 6 • 2.4 ГГц • WPA2", "Канал -1 • 6 ГГц • WPA3",
                "Канал 1 • 2.4 ГГц • Открытая"), rows(around, R.id.tvDetails));
        // The 2.4 GHz chip narrows both the list and the counter to its two networks, keeping the
        // signal order.
        filter(around, "2.4 ГГц (2)").performClick();
        assertEquals(Arrays.asList("HomeNet", "[Скрытая сеть]"), rows(around, R.id.tvSsid));
        assertEquals("Найдено сетей: 2 (2.4 ГГц)", text(around, R.id.networks_count));
    }

    @Test
    public void qualityTestScansThreeTimesThenCopiesAndSendsTheFileAttached() throws Exception {
        // Location is granted before start, so the tabs exist at once; index 2 is the help tab
        // with the quality test.
        View help = page(openWithLocation(app), 2);
        // scan() waits until each run reports that its data is recorded, so a click never lands on
        // a scan that is still running.
        for (int n = 1; n <= 3; n++) scan(help, n);
        String shown = text(help, R.id.scanResultsText);
        assertTrue(shown, shown.contains("Номер сканирования: 3") && shown.contains("Имя Вашей сети WiFi (SSID): HomeNet")
                && shown.contains("MAC-адрес роутера: aa:bb:cc:00:00:01"));
        assertEquals("✓ Качество сигнала Wi-Fi в норме. Специальных рекомендаций не требуется.", text(help, R.id.recommendationsText).trim());

        help.findViewById(R.id.copyResultsButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold all three runs; scans() counts their headers.
        assertEquals(3, scans(clipboard.getPrimaryClip().getItemAt(0).getText().toString()));
        View send = help.findViewById(R.id.sendWiFiButton);
        assertEquals("the send button after the third scan", View.VISIBLE, send.getVisibility());
        send.performClick();
        // The started intent carries the mail in EXTRA_INTENT, as a chooser does; started() polls
        // because sending may be prepared off the main thread.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Информация об IP адресе:"));
        // The URI goes through the app's FileProvider authority and names the contract number
        // 10245 that prepare() signs in with.
        assertEquals("content://com.talvelor.newhnt.fileprovider/files/wifi_10245.txt", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Without this read grant, the receiving app could not open the content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // what the mail app reads through that URI (files-path ".")
        File attached = new File(app.getFilesDir(), "wifi_10245.txt");
        assertTrue("the attachment is still there for the mail app", attached.exists());
        // Read as UTF-8 because the report holds Cyrillic text.
        assertEquals(3, scans(new String(Files.readAllBytes(attached.toPath()), "UTF-8")));
        // the chooser or the mail may yet be cancelled: the results stay until a new scan
        assertEquals(View.VISIBLE, help.findViewById(R.id.scanResultsBorder).getVisibility());
        // The third run's own file, named after the run number and the contract, is kept as well.
        assertTrue(new File(app.getFilesDir(), "wifi3_10245.txt").exists());
    }

    @Test
    public void myWifiKeepsSentScansUntilANewRunWhichOutlivesItsViewBeingRebuilt() throws Exception {
        // Stores three recorded runs under keys wifi1 to wifi3, as a finished quality test would,
        // so the My Wi-Fi send button has data without any scanning.
        for (int n = 1; n <= 3; n++) SharedPrefSingleton.getInstance().put("wifi" + n, "\nНайдено Wi-Fi сетей: 4\n");
        FragmentActivity screen = (FragmentActivity) openWithLocation(app);
        View mine = page(screen, 0);
        // Sending starts an intent but must leave the stored runs in place.
        mine.findViewById(R.id.sendWiFiButton).performClick();
        assertNotNull(started());
        assertNotNull("kept, as the chooser or the mail may be cancelled", SharedPrefSingleton.getInstance().getString("wifi3", null));
        // Starting a new run drops the old runs at once.
        mine.findViewById(R.id.btnScan).performClick();
        assertNull("replaced by the new run", SharedPrefSingleton.getInstance().getString("wifi3", null));

        // the view is rebuilt while the run waits for its first results, which ends the run: a
        // press then meets only the (real-time) 30 s spacing of runs, not a run in progress
        Fragment tab = screen.getSupportFragmentManager().findFragmentByTag("f0");
        // commitNow makes the detach and the attach synchronous, so the view is really destroyed
        // and recreated before the next press.
        screen.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        tab.requireView().findViewById(R.id.btnScan).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Подождите"));
    }

    private static int scans(String text) {
        // Splitting on the header yields one more piece than there are headers: three headers give
        // four pieces and so 3, and a text without one gives 1 piece and so 0.
        return text.split("Номер сканирования: ").length - 1;
    }

    // ---- shared helpers

    /** The activity the app asked to start, once its worker thread (if any) has let it ask. */
    static Intent started() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The loop polls at most 200 times at 50 ms, about 10 s of real time, and idles the main
        // looper each round so that posted work can run; peek leaves the intent queued.
        for (int i = 0; i < 200 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This call consumes the intent, so a later call sees the next one; the result is null if
        // nothing was started in time.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Signed in, on Wi-Fi, with the normal Wi-Fi permissions the system grants at install. */
    static Application prepare() throws Exception {
        AppHost.prepare();
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        AppHost.useNetwork("WIFI");
        Application app = RuntimeEnvironment.getApplication();
        // Only the Wi-Fi state permissions are granted here; location stays ungranted, so a test
        // can exercise the request or grant it through openWithLocation.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        return app;
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static ScanResult net(String ssid, String bssid, int frequency, int level, String capabilities) {
        // Only the fields that the rows, filters and reports are asserted on are filled in.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = frequency;
        result.level = level;
        result.capabilities = capabilities;
        return result;
    }

    /** The device's connection to HomeNet. */
    static WifiInfo connection(int rssi, int frequency) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is always HomeNet; only the signal strength and the frequency vary per call.
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setFrequency(frequency);
        return info;
    }

    static Activity openWithLocation(Application app) throws Exception {
        // The location grant comes before start, so no permission request stands between the start
        // and the tabs.
        shadowOf(app).grantPermissions(LOCATION);
        return AppHost.start(new Intent(app, WiFiMainActivity.class));
    }

    static View page(Activity screen, int tab) throws Exception {
        ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // The pause lets the pager create the fragment; FragmentStateAdapter tags fragments "f"
        // plus the item id, which is the position here, and requireView throws if the view has not
        // been built.
        AppHost.run(500);
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("f" + tab).requireView();
    }

    /** One quality-test scan on tab 3, until its data is recorded. */
    static void scan(View help, int number) throws Exception {
        help.findViewById(R.id.btnScan).performClick();
        // A run counts as done once the label ends with its number; the third ends with "записаны
        // под № 3".
        waitFor(() -> text(help, R.id.textTestQualityWiFi).endsWith("записаны под № " + number));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Set<String> filters(View around) {
        ViewGroup row = around.findViewById(R.id.filter_container);
        Set<String> labels = new HashSet<>();
        // Each child of filter_container is cast to TextView, so any other kind of chip view makes
        // this throw.
        for (int i = 0; i < row.getChildCount(); i++) labels.add(((TextView) row.getChildAt(i)).getText().toString());
        return labels;
    }

    static View filter(View around, String label) {
        ViewGroup row = around.findViewById(R.id.filter_container);
        for (int i = 0; i < row.getChildCount(); i++) if (((TextView) row.getChildAt(i)).getText().toString().equals(label)) return row.getChildAt(i);
        throw new AssertionError("no filter " + label + " in " + filters(around));
    }

    static List<String> rows(View around, int id) {
        ListView list = around.findViewById(R.id.list_view_wifi_networks);
        List<String> texts = new ArrayList<>();
        // getView is called with no recycled view for every position, so the method also reads
        // rows that are not laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add(text(list.getAdapter().getView(i, null, list), id));
        return texts;
    }
}
