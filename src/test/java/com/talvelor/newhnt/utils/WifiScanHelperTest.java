package com.talvelor.newhnt.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older scan helper: what it rejects as a placeholder network stays rejected on every path. */
@RunWith(RobolectricTestRunner.class)
public class WifiScanHelperTest {
    @Test
    public void onlyPlaceholderNetworksAroundGiveNoNetworks() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ScanResult demo = new ScanResult();
        demo.SSID = "Demo_WiFi";
        demo.BSSID = "AA:BB:CC:00:00:01";
        demo.frequency = 2437;
        demo.capabilities = "[ESS]";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(demo));
        assertEquals(Collections.emptyList(), WifiScanHelper.getRealNetworks(app));
    }
}
