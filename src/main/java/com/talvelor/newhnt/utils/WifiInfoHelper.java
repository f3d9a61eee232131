/*
 * Gathers a one-shot snapshot of the current Wi-Fi connection into a WifiConnectionInfo. It
 * checks, in order, that the system services exist, that the Wi-Fi network is connected and that
 * WifiInfo is available. If any check fails, it fills error and returns with isConnected false. On
 * API 30 and above it reads frequency and Wi-Fi standard directly; below that, it gets frequency
 * by reflection or a link-speed guess and labels the version by frequency band. Channel is always
 * derived from frequency, and any exception becomes error text, so the caller always receives an
 * object.
 */
package com.talvelor.newhnt.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import java.lang.reflect.Method;

public class WifiInfoHelper {

    private static final String TAG = "АВ - WifiInfoHelper";
    /**
     * These are defaults for getFieldValue, used when WifiInfo's constants with the same names
     * cannot be read by reflection. The switch in getWifiVersionModern also uses them as case
     * labels.
     */
    private static final int WIFI_STANDARD_LEGACY = 1;
    private static final int WIFI_STANDARD_11N = 4;
    private static final int WIFI_STANDARD_11AC = 5;
    private static final int WIFI_STANDARD_11AX = 6;
    private static final int WIFI_STANDARD_11BE = 8;

    /**
     * Field defaults describe a not-connected result: isConnected false, networkId -1, channel -1
     * and empty strings. Callers should check isConnected or error before trusting the other
     * fields.
     */
    public static class WifiConnectionInfo {
        public boolean isConnected = false;
        public String error = "";
        public String ssid = "";
        public int rssi = 0;
        public int linkSpeed = 0;
        public int networkId = -1;
        public String ipAddress = "";
        public boolean hiddenSsid = false;
        public int frequency = 0;
        public int channel = -1;
        public String wifiVersion = "";

        /**
         * Thresholds are in dBm and are checked from the top down. -60 fails >= -55 but passes >=
         * -75, giving medium. -80 gives poor and -90 gives very poor. The default rssi of 0 rates
         * as high.
         */
        public String getConnectionQuality() {
            if (rssi >= -55) return "✅ Высокое качество связи с Вашим роутером";
            if (rssi >= -75) return "⚠\uFE0F Среднее качество связи с Вашим роутером";
            if (rssi >= -85) return "\uD83D\uDD36 Плохое качество связи с Вашим роутером";
            return "❌ Очень плохое качество связи с Вашим роутером";
        }

    }

    /**
     * Основной метод - получает ВСЮ информацию о WiFi подключении
     */
    public static WifiConnectionInfo getWifiConnectionInfo(Context context) {
        WifiConnectionInfo info = new WifiConnectionInfo();

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (wifiManager == null || connectivityManager == null) {
                info.error = "Сервисы Wi-Fi недоступны";
                return info;
            }

            // Проверяем активное WiFi подключение
            NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A missing or disconnected Wi-Fi network ends the call here, before WifiManager is
            // queried.
            if (wifiNetwork == null || !wifiNetwork.isConnected()) {
                info.error = "Wi-Fi не подключен";
                return info;
            }

            // Получаем WifiInfo
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                info.error = "Информация о Wi-Fi недоступна";
                return info;
            }

            // === Основная информация ===
            info.isConnected = true;
            // Surrounding quotes are stripped, and placeholder names come back as a hidden-network
            // label.
            info.ssid = getSafeSsid(wifiInfo);
            info.rssi = wifiInfo.getRssi();
            info.linkSpeed = wifiInfo.getLinkSpeed();
            info.networkId = wifiInfo.getNetworkId();
            info.ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
            info.hiddenSsid = wifiInfo.getHiddenSSID();

            // === Частота и канал ===
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                info.frequency = wifiInfo.getFrequency();
                info.channel = convertFrequencyToChannel(wifiInfo.getFrequency());
                info.wifiVersion = getWifiVersionModern(wifiInfo);
            } else {
                info.frequency = getFrequencyLegacy(wifiInfo);
                info.channel = convertFrequencyToChannel(info.frequency);
                info.wifiVersion = getWifiVersionByFrequency(info.frequency);
            }

            Log.d(TAG, "WiFi Info - SSID: " + info.ssid +
                    ", RSSI: " + info.rssi +
                    ", Frequency: " + info.frequency +
                    ", Version: " + info.wifiVersion);

        } catch (SecurityException e) {
            // This clause comes before the general Exception clause, so missing permissions get
            // their own message; any other failure keeps e.getMessage() in error.
            Log.e(TAG, "Security exception getting WiFi info", e);
            info.error = "Недостаточно разрешений для доступа к Wi-Fi информации";
        } catch (Exception e) {
            Log.e(TAG, "Error getting WiFi info", e);
            info.error = "Ошибка получения информации: " + e.getMessage();
        }

        return info;
    }

    /**
     * Получает версию Wi-Fi для Android 11+ (API 30+)
     */
    private static String getWifiVersionModern(WifiInfo wifiInfo) {
        // Each comparison reads the platform constant by name, falling back to the class default.
        // If none matches, the switch repeats the check against the defaults and otherwise labels
        // by frequency. For example, standard 6 gives "Wi-Fi 6 (802.11ax)", while an unlisted
        // standard at 5180 MHz gives the 5 GHz band label.
        try {
            int wifiStandard = wifiInfo.getWifiStandard();
            int frequency = wifiInfo.getFrequency();

            Log.d(TAG, "WiFi Standard: " + wifiStandard + ", Frequency: " + frequency);

            // Используем рефлексию для доступа к константам (в разных версиях API они могут быть)
            Class<?> wifiInfoClass = WifiInfo.class;

            try {
                // Проверяем стандарты через рефлексию
                if (wifiStandard == getFieldValue(wifiInfoClass, "WIFI_STANDARD_11N", WIFI_STANDARD_11N)) {
                    return "Wi-Fi 4 (802.11n)";
                }
                if (wifiStandard == getFieldValue(wifiInfoClass, "WIFI_STANDARD_11AC", WIFI_STANDARD_11AC)) {
                    return "Wi-Fi 5 (802.11ac)";
                }
                if (wifiStandard == getFieldValue(wifiInfoClass, "WIFI_STANDARD_11AX", WIFI_STANDARD_11AX)) {
                    return "Wi-Fi 6 (802.11ax)";
                }
                if (wifiStandard == getFieldValue(wifiInfoClass, "WIFI_STANDARD_11BE", WIFI_STANDARD_11BE)) {
                    return "Wi-Fi 7 (802.11be)";
                }
                if (wifiStandard == getFieldValue(wifiInfoClass, "WIFI_STANDARD_LEGACY", WIFI_STANDARD_LEGACY)) {
                    return getWifiVersionByFrequency(frequency);
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot access WIFI_STANDARD constants, using frequency-based detection");
            }

            // Fallback: определяем по известным значениям стандарта, иначе по частоте
            switch (wifiStandard) {
                case WIFI_STANDARD_11N:
                    return "Wi-Fi 4 (802.11n)";
                case WIFI_STANDARD_11AC:
                    return "Wi-Fi 5 (802.11ac)";
                case WIFI_STANDARD_11AX:
                    return "Wi-Fi 6 (802.11ax)";
                case WIFI_STANDARD_11BE:
                    return "Wi-Fi 7 (802.11be)";
                case WIFI_STANDARD_LEGACY:
                    return getWifiVersionByFrequency(frequency);
                default:
                    return getWifiVersionByFrequency(frequency);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error getting modern WiFi version", e);
            // Any failure still produces a frequency-based label instead of an exception.
            return getWifiVersionByFrequency(wifiInfo.getFrequency());
        }
    }

    /**
     * Безопасно получает значение поля через рефлексию
     */
    private static int getFieldValue(Class<?> clazz, String fieldName, int defaultValue) {
        try {
            // Passing null to getInt reads a static field. A missing, non-int or inaccessible
            // field falls back to defaultValue.
            return clazz.getField(fieldName).getInt(null);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Получает частоту для старых версий Android (до API 30) с использованием рефлексии
     */
    private static int getFrequencyLegacy(WifiInfo wifiInfo) {
        // Reflection looks up a public getFrequency on the runtime class, and the boxed Integer it
        // returns is unboxed. If that fails, a link speed above 300 Mbps is taken as 5180 MHz
        // (channel 36) and anything else as 2412 MHz (channel 1). For example, 433 Mbps gives
        // 5180. 0 is returned only when the outer code throws.
        try {
            // Сначала пробуем через рефлексию
            try {
                Method getFrequencyMethod = wifiInfo.getClass().getMethod("getFrequency");
                if (getFrequencyMethod != null) {
                    Integer frequency = (Integer) getFrequencyMethod.invoke(wifiInfo);
                    if (frequency != null) return frequency;
                }
            } catch (Exception e) {
                Log.d(TAG, "Cannot get frequency via reflection");
            }

            // Fallback: оцениваем по скорости соединения
            int linkSpeed = wifiInfo.getLinkSpeed();
            // A reported speed of exactly 300 Mbps still falls to the 2.4 GHz default.
            if (linkSpeed > 300) return 5180; // Вероятно 5 ГГц
            return 2412; // По умолчанию 2.4 ГГц

        } catch (Exception e) {
            Log.e(TAG, "Error getting legacy frequency", e);
            return 0;
        }
    }

    /**
     * Определяет версию Wi-Fi по частоте
     */
    private static String getWifiVersionByFrequency(int frequency) {
        // 0 marks an unknown frequency and gives the placeholder label. Ranges are tested in
        // order, so 5900 lands in the 5 GHz branch before the 6 GHz one. Worked values: 5500 gives
        // the DFS label, 5880 and the gap 5331–5489 give the generic 5 GHz label, 6000 gives Wi-Fi
        // 6E, 6500 gives Wi-Fi 7, and 3000 gives "Неизвестно (3000 МГц)".
        if (frequency == 0) return "Определение...";

        if (frequency >= 2400 && frequency <= 2500) {
            return "2.4 ГГц (802.11b/g/n/ax)";
        } else if (frequency >= 4900 && frequency <= 5900) {
            if (frequency >= 5170 && frequency <= 5330) {
                return "5 ГГц (802.11a/n/ac/ax)";
            } else if (frequency >= 5490 && frequency <= 5730) {
                return "5 ГГц (802.11a/n/ac/ax) - DFS";
            } else if (frequency >= 5735 && frequency <= 5835) {
                return "5 ГГц (802.11a/n/ac/ax) - верхний диапазон";
            }
            return "5 ГГц (802.11ac/ax)";
        } else if (frequency >= 5900 && frequency <= 7100) {
            if (frequency <= 6425) {
                return "6 ГГц (Wi-Fi 6E)";
            } else {
                return "6 ГГц (Wi-Fi 7)";
            }
        }
        return "Неизвестно (" + frequency + " МГц)";
    }

    /**
     * Безопасное получение SSID
     */
    private static String getSafeSsid(WifiInfo wifiInfo) {
        try {
            String ssid = wifiInfo.getSSID();
            if (ssid == null) return "Неизвестно";
            // Only a value wrapped in quotes on both ends is unwrapped, so "\"Home\"" becomes Home
            // while an unquoted name is kept as is.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            // Each of these placeholder or empty values is reported as a hidden network rather
            // than shown raw.
            if (ssid.equals("<unknown ssid>") ||
                    ssid.equals("0x") ||
                    ssid.isEmpty() ||
                    ssid.equals("null")) {
                return "Скрытая сеть";
            }
            return ssid;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing SSID", e);
            return "Ошибка получения";
        }
    }

    /**
     * Конвертирует частоту в номер канала
     */
    private static int convertFrequencyToChannel(int freq) {
        // Worked values: 2437 → 25 / 5 + 1 = 6, 5180 → 36, 5825 → 131 + 34 = 165, and 2484, 12 MHz
        // past channel 13, → 14. Anything outside both ranges, including 6 GHz, gives -1.
        if (freq >= 2412 && freq <= 2484) {
            // Integer division floors frequencies between channel centres: 2414 gives 2 / 5 + 1 =
            // 1.
            return freq == 2484 ? 14 : (freq - 2412) / 5 + 1;
        } else if (freq >= 5170 && freq <= 5825) {
            // 5172 floors to channel 34 in the same way.
            return (freq - 5170) / 5 + 34;
        }
        return -1;
    }
}
