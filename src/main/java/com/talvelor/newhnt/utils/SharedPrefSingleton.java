/*
 * Keeps one SharedPreferences file for the process behind a lazily created instance.
 * getInstance(Context) creates it once, and the no-argument getInstance only hands that instance
 * back. Reads go straight to the file with the caller's default, except getString, which consults
 * URL_DEFAULTS before its default. Each write opens its own editor and applies it.
 * reinitAsFirstLoad copies the whole default table into the file, so those keys are then stored
 * values.
 */
package com.talvelor.newhnt.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Единое хранилище настроек приложения (файл SharedPreferences "com.talvelor.newhnt").
 * The url* keys fall back to the built-in addresses below whenever they are not stored, so they
 * stay readable after clear().
 */
public class SharedPrefSingleton {
    private static final String TAG = "АВ - SharedPrefSingleton";
    private static final String PREF_NAME = "com.talvelor.newhnt";
    /**
     * Kept out of URL_DEFAULTS, so a stored value cannot override it and reinitAsFirstLoad does
     * not write it; getTariffApiUrl returns it unchanged.
     */
    private static final String TARIFF_API_URL = "https://api.example/app/tariff_api.php";

    /**
     * A LinkedHashMap keeps insertion order, so reinitAsFirstLoad writes the keys in the order
     * listed. The static block fills it once and later code only reads it.
     */
    private static final Map<String, String> URL_DEFAULTS = new LinkedHashMap<>();

    static {
        URL_DEFAULTS.put("urlRegisterM", "https://api.example/app/register_m.php");
        URL_DEFAULTS.put("urlGetDataBill", "https://api.example/app/bill.php");
        URL_DEFAULTS.put("urlGetTariffInfo", "https://api.example/app/tariff_info.php");
        URL_DEFAULTS.put("urlChatM", "https://api.example/app/chat_m.php");
        URL_DEFAULTS.put("urlCheckAtt", "https://api.example/app/check_att.php");
        URL_DEFAULTS.put("urlPayWait", "https://api.example/app/pay_wait.php");
        URL_DEFAULTS.put("urlIpInfo", "https://api.example/app/ip.php");
        URL_DEFAULTS.put("urlHomePage", "https://provider.example/app/pages/home.php");
        URL_DEFAULTS.put("urlBalancePage", "https://provider.example/app/pages/balance.php");
        URL_DEFAULTS.put("urlSupportPage", "https://provider.example/app/pages/support.php");
        URL_DEFAULTS.put("urlPay", "https://provider.example/app/pay/pay.php");
        URL_DEFAULTS.put("urlPayQRcode", "https://provider.example/app/pay/qrcode.php");
        URL_DEFAULTS.put("urlPayWeb", "https://provider.example/pay/");
    }

    /**
     * Read and set only inside the two synchronized getInstance methods, so creation happens once
     * under the class lock.
     */
    private static SharedPrefSingleton instance;

    private final Context appContext;
    private final SharedPreferences prefs;

    private SharedPrefSingleton(Context appContext) {
        this.appContext = appContext;
        this.prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Binds to the application context on the first call (App.onCreate).
     */
    public static synchronized SharedPrefSingleton getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the instance from holding on to an activity. The
            // fallback covers a context whose getApplicationContext returns null. Later calls
            // ignore their context argument.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            instance = new SharedPrefSingleton(app);
        }
        return instance;
    }

    /**
     * Needs a previous getInstance(Context); App.onCreate makes that call at process start.
     */
    public static synchronized SharedPrefSingleton getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SharedPrefSingleton не инициализирован, вызовите getInstance(Context)");
        }
        return instance;
    }

    public String getString(String key) {
        // With the empty-string default, a missing plain key reads as "" and a missing url* key
        // reads as its built-in address.
        return getString(key, "");
    }

    // A stored value wins; otherwise a url* key gives its built-in address, any other key gives def.
    public String getString(String key, String def) {
        // contains is checked first so that any stored value, even an empty string, overrides the
        // table. Example: after put("urlPay", "") this returns "", and after remove("urlPay") it
        // returns the built-in address again.
        if (prefs.contains(key)) {
            return prefs.getString(key, def);
        }
        String url = URL_DEFAULTS.get(key);
        return url != null ? url : def;
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    // A null value removes the key, so getString(key, null) returns null afterwards.
    public void put(String key, String value) {
        // apply writes to disk in the background, but a read on the same SharedPreferences right
        // afterwards already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * After removal, a url* key reads as its built-in address again through getString.
     */
    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void clear() {
        Log.d(TAG, "Очистка всех настроек");
        // After clearing, the url* keys stay readable through the table, while getBoolean, getInt
        // and getLong fall back to the caller's defaults.
        prefs.edit().clear().apply();
    }

    /**
     * Записывает адреса сервисов по умолчанию, как при первом запуске.
     */
    public void reinitAsFirstLoad() {
        Log.d(TAG, "Инициализация настроек по умолчанию");
        // One editor for all keys, so they land in a single apply. Stored values for these keys
        // are overwritten; other keys are left as they are.
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : URL_DEFAULTS.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public void showAllKey() {
        // Lists only what is stored in the file; a url* key that reads only through the table
        // default does not appear.
        Map<String, ?> all = prefs.getAll();
        Log.d(TAG, "Сохранено ключей: " + all.size());
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            Log.d(TAG, entry.getKey() + " = " + entry.getValue());
        }
    }

    public String getCheckRegisterUrl(String appId) {
        // Example: appId "A1" gives the resolved urlRegisterM address followed by
        // "?appid=A1&qr=2". The "" default is never used, because the table always has
        // urlRegisterM.
        return getString("urlRegisterM", "") + "?appid=" + appId + "&qr=2";
    }

    public String getTariffApiUrl() {
        return TARIFF_API_URL;
    }
}
