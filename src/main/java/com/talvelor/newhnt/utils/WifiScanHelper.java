/*
 * Builds a list of nearby Wi-Fi access points as ScanResult objects by trying up to five sources
 * in a fixed order and returning the first non-empty result. The first four sources read scan
 * results from WifiManager, directly, after a new scan, again on Android 10 and later, or through
 * reflection. Each of these results is passed through filterRealNetworks, which uses isRealNetwork
 * to drop placeholder entries. The last source builds one entry for the current connection from
 * WifiInfo by setting ScanResult fields through setField. All members are static and no state is
 * shared between calls apart from the log tag.
 */
package com.talvelor.newhnt.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WifiScanHelper {
    private static final String TAG = "\u0410\u0412 - WifiScanHelper";

    /**
     * АГРЕССИВНЫЙ метод получения реальных сетей
     * Пробует ВСЕ возможные способы
     */
    public static List<ScanResult> getRealNetworks(Context context) {
        // This list is returned only when no WifiManager is available, so the caller gets an empty
        // list, never null.
        List<ScanResult> realNetworks = new ArrayList<>();

        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            Log.e(TAG, "WifiManager is null");
            return realNetworks;
        }

        Log.d(TAG, "=== AGGRESSIVE NETWORK SCAN STARTED ===");
        Log.d(TAG, "Android version: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "Wi-Fi enabled: " + wifiManager.isWifiEnabled());

        // МЕТОД 1: Стандартный метод
        try {
            // This reads the results of the most recent scan without starting a new one. If
            // filtering leaves nothing, control falls through to method 2 instead of returning an
            // empty list.
            List<ScanResult> networks = wifiManager.getScanResults();
            if (networks != null && !networks.isEmpty()) {
                Log.d(TAG, "\u2705 METHOD 1: Found " + networks.size() + " networks via getScanResults()");
                List<ScanResult> filtered = filterRealNetworks(networks);
                if (!filtered.isEmpty()) {
                    return filtered;
                }
            } else {
                Log.w(TAG, "\u274c METHOD 1: getScanResults() returned empty or null");
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c METHOD 1: Error in getScanResults()", e);
        }

        // МЕТОД 2: Принудительное сканирование + получение результатов
        try {
            // When startScan returns false, no results are read here and control moves on to
            // method 3.
            boolean scanStarted = wifiManager.startScan();
            Log.d(TAG, "METHOD 2: startScan() result: " + scanStarted);

            // The two-second wait blocks the calling thread, and an InterruptedException from it
            // is caught by the catch below.
            if (scanStarted) {
                // Ждем результатов
                Thread.sleep(2000);
                List<ScanResult> networks = wifiManager.getScanResults();
                if (networks != null && !networks.isEmpty()) {
                    Log.d(TAG, "\u2705 METHOD 2: Found " + networks.size() + " networks after startScan()");
                    List<ScanResult> filtered = filterRealNetworks(networks);
                    if (!filtered.isEmpty()) {
                        return filtered;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c METHOD 2: Error in startScan approach", e);
        }

        // МЕТОД 3: Android 10+ специальные методы
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This runs only on API 29 (Q) or higher. On older versions control goes straight to
            // method 4.
            try {
                // Filtered like methods 1, 2 and 4. A null list throws in filterRealNetworks and
                // is caught below.
                List<ScanResult> networks = filterRealNetworks(getNetworksAndroid10Plus(wifiManager));
                if (!networks.isEmpty()) {
                    Log.d(TAG, "\u2705 METHOD 3: Found " + networks.size() + " networks via Android 10+ method");
                    return networks;
                }
            } catch (Exception e) {
                Log.e(TAG, "\u274c METHOD 3: Android 10+ method failed", e);
            }
        }

        // МЕТОД 4: Хитрый обходной путь через рефлексию
        try {
            // getNetworksViaReflection filters internally, so a non-empty list here already holds
            // only entries that passed isRealNetwork.
            List<ScanResult> networks = getNetworksViaReflection(wifiManager);
            if (!networks.isEmpty()) {
                Log.d(TAG, "\u2705 METHOD 4: Found " + networks.size() + " networks via reflection");
                return networks;
            }
        } catch (Exception e) {
            Log.w(TAG, "\u274c METHOD 4: Reflection method failed", e);
        }

        // МЕТОД 5: Получаем информацию о текущем подключении
        try {
            // This result is not passed through filterRealNetworks, so the one entry built from
            // the connection is returned as it is.
            List<ScanResult> connectedNetwork = getConnectedNetworkInfo(wifiManager);
            if (!connectedNetwork.isEmpty()) {
                Log.d(TAG, "\u2705 METHOD 5: Got connected network info");
                return connectedNetwork;
            }
        } catch (Exception e) {
            Log.w(TAG, "\u274c METHOD 5: Connected network method failed", e);
        }

        Log.w(TAG, "\u26a0\ufe0f ALL METHODS FAILED - No real networks found");
        return new ArrayList<>(); // Возвращаем пустой список
    }

    /**
     * Фильтрует список сетей, оставляя только реальные
     */
    private static List<ScanResult> filterRealNetworks(List<ScanResult> networks) {
        // The input list is not modified and the survivors keep their original order, for example
        // 3 of 5 entries kept in sequence.
        List<ScanResult> realNetworks = new ArrayList<>();

        for (ScanResult network : networks) {
            if (isRealNetwork(network)) {
                realNetworks.add(network);
            }
        }

        Log.d(TAG, "Filtered " + realNetworks.size() + " real networks from " + networks.size() + " total");
        return realNetworks;
    }

    /**
     * Проверяет, является ли сеть реальной (не мок)
     */
    private static boolean isRealNetwork(ScanResult network) {
        // Null entries and entries with a null SSID are rejected before trimming, which would
        // otherwise throw.
        if (network == null || network.SSID == null) {
            return false;
        }

        // Trimming makes an SSID of only spaces count as empty.
        String ssid = network.SSID.trim();

        // Исключаем мок-сети и пустые сети
        if (ssid.isEmpty() ||
                ssid.equals("<unknown ssid>") ||
                ssid.equals("0x") ||
                ssid.contains("Home_WiFi") ||
                ssid.contains("Guest_WiFi") ||
                ssid.contains("Neighbor_Net") ||
                ssid.contains("Office_Network") ||
                ssid.contains("Cafe_Free_WiFi") ||
                ssid.contains("Demo_WiFi")) {
            // The named patterns use contains, so any SSID holding them as a substring is also
            // rejected, for example "My_Home_WiFi_5G". The first three tests use exact matches.
            return false;
        }

        // Проверяем BSSID - если он не пустой и не мок
        if (network.BSSID != null &&
                (network.BSSID.startsWith("AA:BB:CC") ||
                        network.BSSID.startsWith("00:11:22") ||
                        network.BSSID.equals("00:00:00:00:00:00"))) {
            // A null BSSID passes. The prefix tests are case-sensitive, so "AA:BB:CC:01:02:03" is
            // rejected but "aa:bb:cc:01:02:03" is kept.
            return false;
        }

        return true;
    }

    /**
     * Android 10+ специальные методы
     */
    private static List<ScanResult> getNetworksAndroid10Plus(WifiManager wifiManager) {
        // The empty list is returned only when getScanResults throws. Otherwise its result is
        // passed back unchanged, including a null.
        List<ScanResult> networks = new ArrayList<>();
        try {
            // Попробуем еще раз getScanResults()
            return wifiManager.getScanResults();
        } catch (Exception e) {
            return networks;
        }
    }

    /**
     * Хитрый обходной путь через рефлексию
     */
    private static List<ScanResult> getNetworksViaReflection(WifiManager wifiManager) {
        List<ScanResult> networks = new ArrayList<>();
        try {
            // Пробуем разные скрытые методы
            String[] methodNames = {"getScanResults", "getWifiScanResults", "getAvailableNetworks"};

            // The names are tried in order, and the first call that returns a non-empty List ends
            // the loop.
            for (String methodName : methodNames) {
                try {
                    // getMethod finds only public methods with no parameters. A
                    // NoSuchMethodException or an invocation failure is caught by the inner catch,
                    // and the loop goes on to the next name.
                    Method method = wifiManager.getClass().getMethod(methodName);
                    Object result = method.invoke(wifiManager);

                    // instanceof is false for null, so a null result is skipped without a cast.
                    if (result instanceof List) {
                        @SuppressWarnings("unchecked")
                        List<ScanResult> scanResults = (List<ScanResult>) result;
                        if (scanResults != null && !scanResults.isEmpty()) {
                            // The method returns here even when filtering empties the list, so in
                            // that case later names are not tried.
                            networks.addAll(filterRealNetworks(scanResults));
                            return networks;
                        }
                    }
                } catch (Exception e) {
                    // Пробуем следующий метод
                }
            }
        } catch (Exception e) {
            // Failures inside the loop are caught by the inner catch, so this is reached only if
            // something outside it throws.
            Log.d(TAG, "All reflection methods failed");
        }

        return networks;
    }

    /**
     * Получает информацию о текущем подключении
     */
    private static List<ScanResult> getConnectedNetworkInfo(WifiManager wifiManager) {
        List<ScanResult> networks = new ArrayList<>();
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // getNetworkId returns -1 when the device is not associated with a network, and in
            // that case no entry is built.
            if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
                String connectedSSID = wifiInfo.getSSID();
                if (connectedSSID != null && !connectedSSID.equals("<unknown ssid>")) {

                    // Создаем ScanResult из WifiInfo
                    ScanResult connectedNetwork = createConnectedNetworkInfo(wifiInfo);
                    // createConnectedNetworkInfo returns null when the object cannot be created,
                    // and then the list stays empty.
                    if (connectedNetwork != null) {
                        networks.add(connectedNetwork);
                        Log.d(TAG, "\u2705 Added connected network: " + connectedSSID);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting connected network info", e);
        }
        return networks;
    }

    /**
     * Создает ScanResult из WifiInfo подключенной сети
     */
    private static ScanResult createConnectedNetworkInfo(WifiInfo wifiInfo) {
        try {
            // If creating the instance fails, the outer catch logs the error and the method
            // returns null.
            ScanResult result = ScanResult.class.newInstance();

            // getSSID wraps UTF-8 names in double quotes. Every quote is removed, so "\"Cafe\""
            // becomes Cafe.
            String ssid = wifiInfo.getSSID().replace("\"", "");
            setField(result, "SSID", ssid);
            setField(result, "BSSID", wifiInfo.getBSSID());
            // The int RSSI is boxed here, and Field.set unboxes it again when the target field is
            // an int.
            setField(result, "level", wifiInfo.getRssi());

            // Используем рефлексию для получения частоты
            try {
                // If getFrequency is missing or fails, 2412 is stored instead. If it returns null,
                // the field keeps its default value.
                Method getFrequencyMethod = wifiInfo.getClass().getMethod("getFrequency");
                Integer frequency = (Integer) getFrequencyMethod.invoke(wifiInfo);
                if (frequency != null) {
                    setField(result, "frequency", frequency);
                }
            } catch (Exception e) {
                setField(result, "frequency", 2412); // fallback
            }

            // This capabilities marker is the only field value that sets the built entry apart
            // from a real scan entry.
            setField(result, "capabilities", "[CURRENT]");

            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error creating connected network info", e);
            return null;
        }
    }

    /**
     * Helper метод для установки полей рефлексией
     */
    private static void setField(Object obj, String fieldName, Object value) {
        try {
            // getDeclaredField looks only in the object's own class, not in superclasses. Any
            // failure is ignored, so the field keeps its previous value.
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(obj, value);
        } catch (Exception e) {
            // Игнорируем ошибки установки полей
        }
    }
}
