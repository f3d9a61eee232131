/*
 * Shows the current Wi-Fi connection with a coloured signal bar and runs a three-step scan of
 * nearby networks. The text results are stored in shared preferences under wifi1, wifi2 and wifi3,
 * plus wifiinfo, and can then be sent by email. A connection refresh goes from
 * safelyUpdateWifiInfo through permission and connection checks to a background read, whose result
 * is posted back to the UI thread; it runs at start-up, on resume, from a button and on Wi-Fi
 * broadcasts. A scan run starts in startScanning, fills the first empty slot in startScanProcess
 * and reads results 5 s after each system scan in performScanStep; updateUIAfterScan schedules the
 * next step 30 s later until step 3 completes the run. The fields isScanning, lastScanTime,
 * wifiList, counter and scanHandler carry the run's state between these callbacks, while the
 * stored slots outlive the fragment and let a later run resume.
 */
package com.talvelor.newhnt.ui.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.ConnectManager;
import com.talvelor.newhnt.utils.SharedPrefSingleton;
import com.talvelor.newhnt.utils.WifiInfoHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A scan run's state lives in this instance's fields, so an active run lasts only as long as the
 * fragment, while the stored slots persist beyond it.
 */
public class WiFiMainFragment extends Fragment {

    private static final String TAG = "АВ - WiFiMainFragment";
    /**
     * Serves two roles: the minimum gap between lastScanTime and a scan started from the button,
     * and the wait before the next step starts on its own. With RESULTS_DELAY_MS, steps start at
     * about 0, 35 and 70 s and save at 5, 40 and 75 s, inside the 100 s counter.
     */
    private static final long SCAN_DELAY_MS = 30000;
    /**
     * Wait between a successful startScan call and reading getScanResults, giving the system time
     * to complete the scan before the list is saved.
     */
    private static final long RESULTS_DELAY_MS = 5000;

    // Callback для взаимодействия с Activity
    private WiFiInform_FragToActiv mCallback;

    // Views
    private ProgressBar progressBar;
    /**
     * View fields are null before initViews and after onDestroyView; each later use checks for
     * null, so callbacks that arrive after the view is gone leave the screen alone.
     */
    private TextView qualitywifi, dbm, ssid, wifiVersion, linkSpeed, rssi, networkId, channelSsid, hiddenSsid;
    private Button speBut, btnScan, sendWiFiButton;
    private TextView textResult, infoScanWiFi, timerScan;

    // Wi-Fi сканирование
    private WifiManager wifiManager;
    /**
     * Latest scan results, written by the delayed callback in performScanStep just before
     * saveScanResults reads them; null or empty makes the saved text say no networks were found.
     */
    private List<ScanResult> wifiList;
    private ConnectivityManager connectivityManager;

    // Состояние сканирования
    private boolean isScanning = false;
    /**
     * Set to the slot being filled by startScanProcess and reset to 0 when a run starts or
     * completes.
     */
    private int currentScanStep = 0;
    /**
     * Handler() with no looper argument binds to the looper of the thread that constructs the
     * fragment; the results callback and the next-step callbacks both run there, and
     * removeCallbacksAndMessages(null) drops all of them.
     */
    private Handler scanHandler = new Handler();
    /**
     * Time in ms of the last startScan attempt. Starting at 0 lets the first press pass the 30 s
     * check, since the difference to the current time is huge.
     */
    private long lastScanTime = 0;

    // Broadcast Receiver для обновления данных
    private WifiReceiver wifiReceiver;

    /**
     * The 100 s countdown of the current run; replaced on each accepted press and cancelled on
     * completion or when the view or fragment is destroyed.
     */
    private MyCount counter;

    /**
     * Inflates the layout, then finds the views and gets the system services. setupManagers can
     * use requireContext here because a fragment is attached before its view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_page_1, container, false);

        initViews(view);
        setupManagers();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners come first, then a connection refresh that uses the managers from
        // onCreateView, then a look at the saved slots to decide which buttons to show.
        setupClickListeners();
        safelyUpdateWifiInfo();
        checkExistingScanData();
    }

    /**
     * findViewById returns null for an id missing from the layout, so such a field just stays
     * null, which every later use tolerates; the catch keeps any other failure from stopping view
     * creation.
     */
    private void initViews(View view) {
        try {
            // Основные элементы информации о WiFi
            progressBar = view.findViewById(R.id.progressBar1);
            qualitywifi = view.findViewById(R.id.qualitywifi);
            dbm = view.findViewById(R.id.dbm);
            ssid = view.findViewById(R.id.SSID);
            wifiVersion = view.findViewById(R.id.WifiVersion);
            linkSpeed = view.findViewById(R.id.LinkSpeed);
            rssi = view.findViewById(R.id.RSSI);
            networkId = view.findViewById(R.id.NetworkId);
            channelSsid = view.findViewById(R.id.ChannelSSID);
            hiddenSsid = view.findViewById(R.id.HiddenSSID);

            // Элементы сканирования
            speBut = view.findViewById(R.id.speBut);
            textResult = view.findViewById(R.id.textResult);
            infoScanWiFi = view.findViewById(R.id.infoScanWiFi);
            timerScan = view.findViewById(R.id.timerScan);
            btnScan = view.findViewById(R.id.btnScan);
            sendWiFiButton = view.findViewById(R.id.sendWiFiButton);

            Log.d(TAG, "All views initialized");

        } catch (Exception e) {
            Log.e(TAG, "Error initializing views", e);
        }
    }

    /**
     * Gets the Wi-Fi and connectivity services and creates the receiver that onResume registers
     * and onPause unregisters. If Wi-Fi is off it asks to turn it on; startScanning and
     * isWifiConnected read the state again and don't rely on this call.
     */
    private void setupManagers() {
        try {
            Context context = requireContext();
            // Taken from the application context, so the manager isn't tied to the host activity.
            wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiReceiver = new WifiReceiver();

            // Проверяем и включаем WiFi если выключен
            if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                Toast.makeText(context, "Wi-Fi выключен... Включаю", Toast.LENGTH_SHORT).show();
                wifiManager.setWifiEnabled(true);
            }

            Log.d(TAG, "Managers setup completed");

        } catch (Exception e) {
            Log.e(TAG, "Error setting up managers", e);
            showError("Ошибка инициализации сервисов");
        }
    }

    /**
     * Each listener is attached only if its view was found. The scan button checks permission
     * here, and startScanning checks again with the same message.
     */
    private void setupClickListeners() {
        if (speBut != null) {
            speBut.setOnClickListener(v -> {
                Log.d(TAG, "Обновление данных текущего подключения...");
                safelyUpdateWifiInfo();
            });
        }

        if (btnScan != null) {
            btnScan.setOnClickListener(v -> {
                if (!hasLocationPermission()) {
                    showError("Для сканирования Wi-Fi требуется разрешение на местоположение");
                    return;
                }
                startScanning();
            });
        }

        if (sendWiFiButton != null) {
            sendWiFiButton.setOnClickListener(v -> {
                sendDataToSupport();
            });
        }
    }

    /**
     * The host answers only when it is a WiFiMainActivity. With any other host, no host, or an
     * exception, the result is false, and each Wi-Fi action in this fragment then stops with a
     * permission message.
     */
    private boolean hasLocationPermission() {
        try {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof WiFiMainActivity) {
                return ((WiFiMainActivity) activity).hasLocationPermission();
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error checking location permission", e);
            return false;
        }
    }

    /**
     * Tries three sources in order. The ConnectivityManager check can only return true. Once the
     * WifiManager check is reached with Wi-Fi on and permission granted, it returns its own
     * answer. So ConnectManager is consulted only when that manager is missing, Wi-Fi is off,
     * permission is lacking or a SecurityException is thrown.
     */
    private boolean isWifiConnected() {
        try {
            Context context = getContext();
            if (context == null) return false;

            // Способ 1: Через ConnectivityManager
            if (connectivityManager != null) {
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.isConnected()) {
                    Log.d(TAG, "WiFi connected via ConnectivityManager");
                    return true;
                }
            }

            // Способ 2: Через WifiManager (только если есть разрешение и WiFi включен)
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                try {
                    if (hasLocationPermission()) {
                        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                        // -1 is the network id reported when no network is connected; a null
                        // connection info throws into the outer catch and gives false.
                        return connectionInfo.getNetworkId() != -1;
                    }
                } catch (SecurityException e) {
                    Log.w(TAG, "SecurityException in WifiManager, using fallback");
                }
            }

            // Способ 3: Через вспомогательный класс ConnectManager
            return ConnectManager.isWifiConnected(context);

        } catch (Exception e) {
            Log.e(TAG, "Error checking WiFi connection", e);
            return false;
        }
    }

    /**
     * Single entry for every refresh. A failed check goes through showError, which shows a toast
     * and replaces the scan instruction text, so this repeats on each broadcast while disconnected
     * or without permission.
     */
    private void safelyUpdateWifiInfo() {
        Log.d(TAG, "Safely updating WiFi info");

        if (!hasLocationPermission()) {
            showError("Для работы с Wi-Fi требуется разрешение на местоположение");
            return;
        }

        if (!isWifiConnected()) {
            showError("Устройство не подключено к Wi-Fi");
            return;
        }

        // Получаем подробную информацию о WiFi
        getDetailedWifiInfo();
    }

    /**
     * Reads connection details on a new background thread per call and posts the result to the UI
     * thread. The 500 ms sleep comes before the read, and context and activity are checked because
     * the fragment may be detached by then. An empty error string means full data; otherwise
     * placeholders are shown if still connected, or just the message.
     */
    private void getDetailedWifiInfo() {
        new Thread(() -> {
            try {
                Log.d(TAG, "Getting detailed WiFi info...");

                // Небольшая задержка перед получением данных
                Thread.sleep(500);

                Context context = getContext();
                if (context == null) return;

                // Получение данных через WifiInfoHelper
                WifiInfoHelper.WifiConnectionInfo wifiInfo = WifiInfoHelper.getWifiConnectionInfo(context);

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (!wifiInfo.error.isEmpty()) {
                            // Если есть ошибки, используем базовую информацию
                            if (wifiInfo.isConnected) {
                                // Connected but with an error: placeholders are shown and the
                                // error is reported as partial information.
                                updateUIWithPartialInfo(wifiInfo);
                                showError("Частичная информация: " + wifiInfo.error);
                            } else {
                                showError(wifiInfo.error);
                            }
                            return;
                        }

                        updateUIWithWifiInfo(wifiInfo);
                        Log.d(TAG, "Данные текущего подключения обновлены");
                    });
                }

            } catch (Exception e) {
                // Any exception lands here, including an interrupted sleep or a failed read, and
                // the fields get placeholders.
                Log.e(TAG, "Error getting detailed WiFi info", e);

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // Nothing was read, so the fields say the information is unavailable
                        updateUIWithPartialInfo(null);
                        showError("Ошибка получения информации: " + e.getMessage());
                    });
                }
            }
        }).start();
    }

    // Метод для частичного отображения информации
    private void updateUIWithPartialInfo(WifiInfoHelper.WifiConnectionInfo info) {
        // Writes fixed placeholder texts and never reads its argument, which is why null is
        // accepted. wifiVersion, dbm and the progress bar are left alone and keep what they showed
        // before.
        try {
            if (ssid != null) {
                ssid.setText("Имя Вашей сети WiFi (SSID): Подключено (детали недоступны)");
            }
            if (linkSpeed != null) {
                linkSpeed.setText("Скорость подключения: Информация недоступна");
            }
            if (rssi != null) {
                rssi.setText("Уровень сигнала (RSSI): Информация недоступна");
            }

            if (networkId != null) {
                networkId.setText("Номер сети: Информация недоступна");
            }
            if (channelSsid != null) {
                channelSsid.setText("Канал/Частота: Информация недоступна");
            }
            if (hiddenSsid != null) {
                hiddenSsid.setText("Скрытая сеть WiFi: Информация недоступна");
            }

            if (qualitywifi != null) {
                qualitywifi.setText("✅ Подключено к Wi-Fi (детальная информация ограничена)");
            }

            Log.d(TAG, "Partial UI updated");

        } catch (Exception e) {
            Log.e(TAG, "Error updating partial UI", e);
        }
    }

    // Метод для тестовой информации
    private void showDebugInfo() {
        // Fills every field with fixed sample values marked as test. RSSI -29 lies above the -30
        // top of convertRssiToProgress, so the bar goes to 100 and green; the quality line then
        // gets the same text getQualityText gives for -29.
        try {
            Log.d(TAG, "Показываем отладочную информацию");

            if (ssid != null) {
                ssid.setText("Имя Вашей сети WiFi (SSID): MyHomeWiFi");
            }
            if (wifiVersion != null) {
                wifiVersion.setText("Версия Wi-Fi: 5 ГГц (802.11ac)");
            }
            if (linkSpeed != null) {
                linkSpeed.setText("Скорость подключения: 866 Мбит/с (тест)");
            }
            if (rssi != null) {
                rssi.setText("Уровень сигнала (RSSI): -29 dBm (тест)");
            }
            if (networkId != null) {
                networkId.setText("Номер сети: 1 (тест)");
            }
            if (channelSsid != null) {
                channelSsid.setText("Канал/Частота: 36 / 5180 МГц (тест)");
            }
            if (hiddenSsid != null) {
                hiddenSsid.setText("Скрытая сеть WiFi: нет (тест)");
            }

            updateSignalQuality(-29);
            if (qualitywifi != null) {
                qualitywifi.setText("✅ Высокое качество связи с Вашим роутером");
            }

            Log.d(TAG, "Отладочный режим");

        } catch (Exception e) {
            Log.e(TAG, "Error showing debug info", e);
        }
    }

    /**
     * Fills each field from a successful read, then sets the bar, dBm line and quality line from
     * the RSSI. Must run on the UI thread, which getDetailedWifiInfo arranges.
     */
    private void updateUIWithWifiInfo(WifiInfoHelper.WifiConnectionInfo info) {
        try {
            Log.d(TAG, "Updating UI with WiFi info - RSSI: " + info.rssi +
                    ", SSID: " + info.ssid +
                    ", Version: " + info.wifiVersion);

            // Обновляем основную информацию
            if (ssid != null) {
                ssid.setText("Имя Вашей сети WiFi (SSID): " + info.ssid);
            }

            if (wifiVersion != null) {
                wifiVersion.setText("Версия Wi-Fi: " + info.wifiVersion);
            }

            if (linkSpeed != null) {
                linkSpeed.setText("Скорость подключения: " + info.linkSpeed + " Мбит/с");
            }

            if (rssi != null) {
                rssi.setText("Уровень сигнала (RSSI): " + info.rssi + " dBm");
            }

            if (networkId != null) {
                networkId.setText("Номер сети: " + info.networkId);
            }

            if (channelSsid != null) {
                // A channel of -1 is treated as unknown, and the frequency is then left out as
                // well.
                if (info.channel != -1) {
                    channelSsid.setText("Канал/Частота: " + info.channel + " / " + info.frequency + " МГц");
                } else {
                    channelSsid.setText("Канал/Частота: Информация недоступна");
                }
            }

            if (hiddenSsid != null) {
                hiddenSsid.setText("Скрытая сеть WiFi: " + (info.hiddenSsid ? "да" : "нет"));
            }

            // Обновляем прогресс бар
            updateSignalQuality(info.rssi);

            Log.d(TAG, "Current connection UI updated successfully");

        } catch (Exception e) {
            Log.e(TAG, "Error updating UI with WiFi info", e);
        }
    }

    /**
     * Sets bar position, dBm text, quality text and bar colour as a group. If any of the three
     * views is missing nothing changes, so they never show values from different readings.
     */
    private void updateSignalQuality(int rssiValue) {
        Log.d(TAG, "Updating signal quality with RSSI: " + rssiValue);

        // Проверяем что все необходимые элементы инициализированы
        if (progressBar == null || dbm == null || qualitywifi == null) {
            Log.w(TAG, "Required views are null");
            return;
        }

        try {
            // 1. ОБНОВЛЯЕМ ПРОГРЕСС БАР
            int progress = convertRssiToProgress(rssiValue);
            progressBar.setProgress(progress);
            Log.d(TAG, "Progress bar set to: " + progress + " for RSSI: " + rssiValue);

            // 2. ОБНОВЛЯЕМ ТЕКСТ dBm
            dbm.setText("Уровень сигнала: " + rssiValue + " dBm");

            // 3. ОБНОВЛЯЕМ ТЕКСТ КАЧЕСТВА
            String qualityText = getQualityText(rssiValue);
            qualitywifi.setText(qualityText);
            Log.d(TAG, "Quality text set to: " + qualityText);

            // 4. ОБНОВЛЯЕМ ЦВЕТ ПРОГРЕСС БАРА
            updateProgressBarColor(rssiValue);

        } catch (Exception e) {
            Log.e(TAG, "Error updating signal quality", e);
        }
    }

    /**
     * Clamps RSSI to -100..-30 and scales it linearly with integer division. Examples: -65 gives
     * 35 * 100 / 70 = 50; -80 gives 2000 / 70 = 28, truncated; -20 clamps to -30 and gives 100;
     * -110 clamps and gives 0.
     */
    private int convertRssiToProgress(int rssi) {
        // Преобразуем RSSI (-100..-30) в проценты (0..100)
        int minRssi = -100;
        int maxRssi = -30;

        if (rssi > maxRssi) rssi = maxRssi;
        if (rssi < minRssi) rssi = minRssi;

        int progress = (rssi - minRssi) * 100 / (maxRssi - minRssi);
        Log.d(TAG, "Converted RSSI " + rssi + " to progress: " + progress);
        return progress;
    }

    /**
     * Bounds are inclusive lower limits: -55 and above is high, -56 to -75 medium, -76 to -85
     * poor, below -85 very poor. updateProgressBarColor uses the same bounds for the colour, so
     * change both together.
     */
    private String getQualityText(int rssi) {
        if (rssi >= -55) {
            return "✅ Высокое качество связи с Вашим роутером";
        } else if (rssi >= -75) {
            return "⚠️ Среднее качество связи с Вашим роутером";
        } else if (rssi >= -85) {
            return "🔶 Плохое качество связи с Вашим роутером";
        } else {
            return "❌ Очень плохое качество связи с Вашим роутером";
        }
    }

    /**
     * Picks one of four drawables by the same RSSI bounds as getQualityText and sets a freshly
     * loaded drawable on the bar on each call. A missing drawable is logged and the bar keeps its
     * old look.
     */
    private void updateProgressBarColor(int rssi) {
        if (progressBar == null) return;

        try {
            Context context = getContext();
            if (context == null) return;

            Resources res = context.getResources();
            if (res == null) {
                Log.w(TAG, "Resources is null");
                return;
            }

            int progressDrawableId;

            if (rssi >= -55) {
                progressDrawableId = R.drawable.progressbar_green;
                Log.d(TAG, "Setting progress bar color: GREEN");
            } else if (rssi >= -75) {
                progressDrawableId = R.drawable.progressbar_yellow;
                Log.d(TAG, "Setting progress bar color: YELLOW");
            } else if (rssi >= -85) {
                progressDrawableId = R.drawable.progressbar_orange;
                Log.d(TAG, "Setting progress bar color: ORANGE");
            } else {
                progressDrawableId = R.drawable.progressbar_red;
                Log.d(TAG, "Setting progress bar color: RED");
            }

            // Безопасно устанавливаем drawable
            try {
                // Two-argument getDrawable with a null theme loads the drawable with no theme
                // applied.
                progressBar.setProgressDrawable(res.getDrawable(progressDrawableId, null));
                Log.d(TAG, "Progress bar color updated successfully");
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "Progress bar drawable not found: " + progressDrawableId, e);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error updating progress bar color", e);
        }
    }

    /**
     * Reads the slots wifi1..wifi3 by key and shows each present one under a header. With data,
     * the send button becomes visible; without, the result area is emptied. runOnUiThread runs the
     * block at once when already on the UI thread, as from onViewCreated.
     */
    private void checkExistingScanData() {
        try {
            StringBuilder savedData = new StringBuilder();
            boolean hasData = false;

            // Any one of the three slots counts as saved data. The scan button stays, so an
            // unfinished run can resume and a finished one can be replaced by a new run.
            for (int i = 1; i <= 3; i++) {
                String wifiData = SharedPrefSingleton.getInstance().getString("wifi" + i, null);
                if (wifiData != null) {
                    hasData = true;
                    savedData.append("--- Сканирование ").append(i).append(" ---\n")
                            .append(wifiData).append("\n\n");
                }
            }

            FragmentActivity activity = getActivity();
            if (activity == null) return;

            // Copied into an effectively final local so the lambda can read it.
            boolean finalHasData = hasData;
            // Without saved data the send button is made INVISIBLE, which keeps its space in the layout.
            activity.runOnUiThread(() -> {
                if (finalHasData) {
                    if (sendWiFiButton != null) sendWiFiButton.setVisibility(View.VISIBLE);
                    if (btnScan != null) btnScan.setVisibility(View.VISIBLE);
                    if (infoScanWiFi != null) {
                        infoScanWiFi.setText("Обнаружены сохраненные данные сканирования. " +
                                "Вы можете отправить их или начать новое сканирование.");
                    }
                    if (textResult != null) {
                        textResult.setVisibility(View.VISIBLE);
                        textResult.setText(savedData.toString());
                    }
                    Log.d(TAG, "Found saved scan data");
                } else {
                    if (sendWiFiButton != null) sendWiFiButton.setVisibility(View.INVISIBLE);
                    if (btnScan != null) btnScan.setVisibility(View.VISIBLE);
                    if (textResult != null) {
                        textResult.setText("");
                        textResult.setVisibility(View.VISIBLE);
                    }
                    Log.d(TAG, "No saved scan data found");
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Error checking existing data", e);
            showError("Ошибка проверки сохраненных данных");
        }
    }

    /**
     * Guards run in order: a run already active, permission, Wi-Fi on, then the 30 s gap since the
     * last scan start. Only then is the counter restarted, a finished run cleared and the next
     * step started. While a run is active, presses after step 1 or 2 stop at the first guard; the
     * next step comes from the scheduled callback.
     */
    private void startScanning() {
        if (isScanning) {
            Log.w(TAG, "Scanning already in progress");
            showToast("Сканирование уже выполняется");
            return;
        }

        if (!hasLocationPermission()) {
            showError("Для сканирования Wi-Fi требуется разрешение на местоположение");
            return;
        }

        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            showError("Wi-Fi отключен. Включите Wi-Fi и повторите попытку.");
            return;
        }

        // Защита от частого вызова сканирования
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastScanTime < SCAN_DELAY_MS) {
            // Example: a scan started 10 400 ms ago leaves 19 600 ms, shown as 19 seconds by
            // integer division.
            long remainingTime = SCAN_DELAY_MS - (currentTime - lastScanTime);
            showError("Подождите " + (remainingTime / 1000) + " секунд перед следующим сканированием");
            return;
        }

        // Запускаем таймер
        if (counter != null) counter.cancel();
        // 100 000 ms with 1 000 ms ticks; any earlier counter was cancelled first, so only one
        // updates timerScan.
        counter = new MyCount(100000, 1000);
        counter.start();

        // A finished run, sent or not, is replaced by the new one.
        if (SharedPrefSingleton.getInstance().getString("wifi3", null) != null) clearScanData();
        // Set before the first step so another press and the scheduled next-step callbacks see the
        // run as active.
        isScanning = true;
        currentScanStep = 0;

        startScanProcess();
    }

    /**
     * Fills the first empty slot of wifi1..wifi3, so an unfinished run resumes where it stopped
     * and a gap in the middle is refilled before later slots. The timestamp is taken once here and
     * written into that step's text. With all three slots present, the run completes without
     * scanning.
     */
    private void startScanProcess() {
        // The default locale supplies the month name, so saved texts follow the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy HH:mm:ss", Locale.getDefault());
        String currentTime = sdf.format(new Date());

        // Находим следующий шаг сканирования
        for (int i = 1; i <= 3; i++) {
            String wifiKey = "wifi" + i;
            String existingData = SharedPrefSingleton.getInstance().getString(wifiKey, null);

            if (existingData == null) {
                currentScanStep = i;
                performScanStep(i, currentTime);
                return;
            }
        }

        // Все шаги завершены
        completeScanning();
    }

    /**
     * Starts one system scan; 5 s later, on scanHandler, it reads the results, stores connection
     * info on step 1, saves the step text and moves the UI on. Each catch and early return in this
     * method sets isScanning to false so the button can start again; the counter keeps running and
     * on finishing only updates its text.
     */
    private void performScanStep(int step, String currentTime) {
        Log.d(TAG, "Starting scan step: " + step);

        try {
            // Stamped before startScan, so even a refused start counts towards the 30 s gap.
            lastScanTime = System.currentTimeMillis();

            boolean scanStarted = wifiManager.startScan();
            // startScan returns false when the system refuses the request; the run stops and no
            // slot is written.
            if (!scanStarted) {
                showError("Не удалось запустить сканирование Wi-Fi");
                isScanning = false;
                return;
            }

            Log.d(TAG, "Wi-Fi scan started successfully for step: " + step);

            // Запускаем обработку результатов с задержкой
            scanHandler.postDelayed(() -> {
                try {
                    wifiList = wifiManager.getScanResults();
                    Log.d(TAG, "Scan results received, networks found: " +
                            (wifiList != null ? wifiList.size() : 0));

                    // Получаем информацию о текущем подключении через helper
                    Context context = getContext();
                    // Without a context the fragment is detached; the run ends with no slot
                    // written for this step.
                    if (context == null) {
                        isScanning = false;
                        return;
                    }

                    WifiInfoHelper.WifiConnectionInfo wifiInfo = WifiInfoHelper.getWifiConnectionInfo(context);

                    // Сохраняем информацию об текущем подключении только при первом сканировании
                    if (step == 1) {
                        // Only step 1 writes wifiinfo, so a run resumed at step 2 or 3 keeps the
                        // wifiinfo from its earlier step 1. When the read reports an error, the
                        // fixed unavailable text is stored instead.
                        String connectionInfo = wifiInfo.error.isEmpty() ?
                                "SSID: " + wifiInfo.ssid + "\n" +
                                        "RSSI: " + wifiInfo.rssi + " dBm\n" +
                                        "Частота: " + wifiInfo.frequency + " МГц\n" +
                                        "Канал: " + wifiInfo.channel : "Информация о подключении недоступна";

                        SharedPrefSingleton.getInstance().put("wifiinfo", connectionInfo);
                    }

                    // Сохраняем результаты сканирования текущего шага
                    saveScanResults(step, currentTime);

                    // Обновляем UI и переходим к следующему шагу
                    updateUIAfterScan(step);

                } catch (SecurityException e) {
                    Log.e(TAG, "Security exception during Wi-Fi scan", e);
                    showError("Отсутствуют необходимые разрешения для сканирования Wi-Fi");
                    isScanning = false;
                } catch (Exception e) {
                    Log.e(TAG, "Error during Wi-Fi scan results processing", e);
                    showError("Ошибка обработки результатов сканирования: " + e.getMessage());
                    isScanning = false;
                }
            }, RESULTS_DELAY_MS);

        } catch (SecurityException e) {
            Log.e(TAG, "No permission to start Wi-Fi scan", e);
            showError("Отсутствует разрешение на сканирование Wi-Fi");
            isScanning = false;
        } catch (Exception e) {
            Log.e(TAG, "Error starting Wi-Fi scan", e);
            showError("Ошибка запуска сканирования: " + e.getMessage());
            isScanning = false;
        }
    }

    /**
     * Formats wifiList as text and stores it under wifi plus the step number. The text starts with
     * a line break, then the count line that showScanSummary looks for after trimming. At most 50
     * networks are listed: with 63 results, entries 1 to 50 are written, then a line for the
     * remaining 13.
     */
    private void saveScanResults(int step, String currentTime) {
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("\nНайдено Wi-Fi сетей: ")
                    .append(wifiList != null ? wifiList.size() : 0)
                    .append("\n\n");

            sb.append("Данные обновлены: ").append(currentTime).append("\n\n");

            if (wifiList != null && !wifiList.isEmpty()) {
                // Ограничиваем количество сетей
                int maxNetworks = Math.min(wifiList.size(), 50);

                for (int i = 0; i < maxNetworks; i++) {
                    ScanResult scanResult = wifiList.get(i);
                    // An empty SSID is shown as a hidden network. Each entry gives level, BSSID,
                    // channel and frequency; for example, 2437 MHz is written as channel 6.
                    sb.append(i + 1).append(". ")
                            .append(scanResult.SSID.isEmpty() ? "[Скрытая сеть]" : scanResult.SSID)
                            .append(" (").append(scanResult.level).append(" dBm)")
                            .append(" - ").append(scanResult.BSSID)
                            .append("\n")
                            .append("Канал: ").append(convertFrequencyToChannel(scanResult.frequency))
                            .append("\nЧастота: ").append(scanResult.frequency).append(" МГц")
                            .append("\n\n");
                }

                if (wifiList.size() > maxNetworks) {
                    sb.append("... и еще ").append(wifiList.size() - maxNetworks).append(" сетей\n");
                }
            } else {
                sb.append("Wi-Fi сети не обнаружены\n");
            }

            Log.d(TAG, "Scan step " + step + " completed. Networks found: " +
                    (wifiList != null ? wifiList.size() : 0));

            // Сохраняем данные с указанием шага
            SharedPrefSingleton.getInstance().put("wifi" + step, sb.toString());

            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    showToast("Данные о Wi-Fi сетях записаны под № " + step);
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "Error saving scan results", e);

            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    showError("Ошибка сохранения результатов сканирования");
                });
            }
        }
    }

    /**
     * Moves the run on after a saved step. Steps 1 and 2 update the instruction and button texts
     * and schedule startScanProcess 30 s later. Step 3 completes the run at once, and other step
     * values do nothing.
     */
    private void updateUIAfterScan(int step) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            try {
                switch (step) {
                    case 1:
                        if (infoScanWiFi != null) {
                            infoScanWiFi.setText("Продолжите тестирование, перенесите устройство в другое " +
                                    "место пользования и снова нажмите кнопку");
                        }
                        if (btnScan != null) {
                            btnScan.setText("Продолжить сканирование");
                        }

                        // Планируем следующее сканирование
                        scanHandler.postDelayed(() -> {
                            // The flag check lets timer expiry or a failed step cancel the pending
                            // next step.
                            if (isScanning) {
                                startScanProcess();
                            }
                        }, SCAN_DELAY_MS);
                        break;

                    case 2:
                        if (infoScanWiFi != null) {
                            infoScanWiFi.setText("Продолжите тестирование, перенесите устройство к Wi-Fi" +
                                    " роутеру (маршрутизатору) и снова нажмите кнопку");
                        }
                        if (btnScan != null) {
                            btnScan.setText("Продолжить сканирование");
                        }

                        // Планируем третье сканирование
                        scanHandler.postDelayed(() -> {
                            if (isScanning) {
                                startScanProcess();
                            }
                        }, SCAN_DELAY_MS);
                        break;

                    case 3:
                        completeScanning();
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error updating UI after scan", e);
            }
        });
    }

    /**
     * Ends a run: hides the scan button with GONE so it frees its space, shows the send button,
     * cancels the counter, resets the flags and replaces the result text with a per-step summary.
     * The slots stay stored for sending.
     */
    private void completeScanning() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            try {
                if (infoScanWiFi != null) {
                    infoScanWiFi.setText("Сканирование и запись данных о качестве Wi-Fi соединений " +
                            "завершены. Нажмите кнопку Отправить для отправки данных в техническую поддержку Acme Link");
                }
                if (btnScan != null) {
                    btnScan.setVisibility(View.GONE);
                }
                if (sendWiFiButton != null) {
                    sendWiFiButton.setVisibility(View.VISIBLE);
                }

                if (counter != null) counter.cancel();
                isScanning = false;
                currentScanStep = 0;

                // Показываем сводку результатов
                showScanSummary();

            } catch (Exception e) {
                Log.e(TAG, "Error completing scanning", e);
            }
        });
    }

    /**
     * Takes the first non-empty line of each stored slot and lists it when it is the count line,
     * e.g. Сканирование 1: Найдено Wi-Fi сетей: 12. Missing slots, and slots formatted otherwise,
     * are left out.
     */
    private void showScanSummary() {
        try {
            StringBuilder summary = new StringBuilder("Результаты сканирования:\n\n");

            for (int i = 1; i <= 3; i++) {
                String wifiData = SharedPrefSingleton.getInstance().getString("wifi" + i, null);
                if (wifiData != null) {
                    // Сохранённые данные начинаются с перевода строки
                    String[] lines = wifiData.trim().split("\n");
                    if (lines.length > 0 && lines[0].contains("Найдено Wi-Fi сетей:")) {
                        summary.append("Сканирование ").append(i).append(": ").append(lines[0]).append("\n");
                    }
                }
            }

            if (textResult != null) {
                textResult.setText(summary.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing scan summary", e);
        }
    }

    /**
     * Builds an email body from the contract number, the stored connection info and every present
     * slot, with fixed fallback texts for missing keys, then opens a chooser. The message/rfc822
     * type limits the chooser to apps that handle mail; if no app can take the intent, the
     * exception is shown as an error.
     */
    private void sendDataToSupport() {
        try {
            StringBuilder emailBody = new StringBuilder();
            emailBody.append("Здравствуйте! Мой договор: ")
                    .append(SharedPrefSingleton.getInstance().getString("current_contract", "не указан"))
                    .append("\n\n");
            emailBody.append("Информация о моем Wi-Fi подключении:\n")
                    .append(SharedPrefSingleton.getInstance().getString("wifiinfo", "нет данных"))
                    .append("\n\n");

            for (int i = 1; i <= 3; i++) {
                String wifiData = SharedPrefSingleton.getInstance().getString("wifi" + i, null);
                if (wifiData != null) {
                    emailBody.append("--- Сканирование ").append(i).append(" ---\n")
                            .append(wifiData).append("\n\n");
                }
            }

            // Используем Email Intent
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@provider.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Данные тестирования Wi-Fi");
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());

            try {
                startActivity(Intent.createChooser(emailIntent, "Отправить email"));
                // The data stays, as the user may cancel the chooser or the mail; a new run
                // started with the scan button replaces it.
                if (btnScan != null) btnScan.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e(TAG, "Error sending email", e);
                showError("Ошибка отправки: " + e.getMessage());
            }

        } catch (Exception e) {
            Log.e(TAG, "Error preparing email data", e);
            showError("Ошибка подготовки данных для отправки");
        }
    }

    /**
     * Removes the three slots and wifiinfo, then resets buttons and texts to the starting state.
     * Called from startScanning before isScanning is set, and only when wifi3 exists. The 100
     * seconds in the instruction text matches the MyCount length.
     */
    private void clearScanData() {
        try {
            // Очищаем все сохраненные данные Wi-Fi сканирования
            for (int i = 1; i <= 3; i++) {
                SharedPrefSingleton.getInstance().remove("wifi" + i);
            }
            SharedPrefSingleton.getInstance().remove("wifiinfo");

            FragmentActivity activity = getActivity();
            if (activity == null) return;

            activity.runOnUiThread(() -> {
                if (sendWiFiButton != null) sendWiFiButton.setVisibility(View.INVISIBLE);
                if (btnScan != null) {
                    btnScan.setVisibility(View.VISIBLE);
                    btnScan.setText("Сканировать");
                }
                if (infoScanWiFi != null) {
                    infoScanWiFi.setText("Если Вы заметили ухудшение качества связи на своем мобильном устройстве, Вы можете в течении 100 секунд произвести сканирование Wi-Fi сетей. " +
                            "Для начала сканирования перенесите устройство в обычное место пользования и нажмите кнопку Сканировать");
                }
                if (textResult != null) {
                    textResult.setText("");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error clearing scan data", e);
        }
    }

    /**
     * Maps a frequency in MHz to a channel number using 5 MHz steps. Examples: 2437 gives (25 / 5)
     * + 1 = 6; 5180 gives (10 / 5) + 34 = 36; 5825 gives 131 + 34 = 165. 2484 is channel 14, 12
     * MHz past channel 13. Anything outside these two ranges returns -1, and the saved text then
     * reads "Канал: -1".
     */
    private static int convertFrequencyToChannel(int freq) {
        // Frequencies between channel centres round down, as integer division drops the remainder:
        // 2414 gives (2 / 5) + 1 = 1.
        if (freq >= 2412 && freq <= 2484) {
            return freq == 2484 ? 14 : ((freq - 2412) / 5) + 1;
        } else if (freq >= 5170 && freq <= 5825) {
            return ((freq - 5170) / 5) + 34;
        } else {
            return -1;
        }
    }

    /**
     * Logs the message, shows it as a long toast and writes it with a cross mark into the
     * instruction view, replacing any instructions there until the next text update.
     */
    private void showError(String message) {
        Log.e(TAG, message);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                showToast(message);
                if (infoScanWiFi != null) {
                    infoScanWiFi.setText("❌ " + message);
                }
            });
        }
    }

    /**
     * Posts through the activity so any thread can call it; with no activity the message is
     * dropped.
     */
    private void showToast(String message) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * The host is kept as callback only if it implements WiFiInform_FragToActiv; otherwise the
     * field stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof WiFiInform_FragToActiv) {
                mCallback = (WiFiInform_FragToActiv) context;
            }
        } catch (ClassCastException e) {
            Log.w(TAG, "Activity doesn't implement WiFiInform_FragToActiv");
        }
    }

    /**
     * Drops the host reference so the detached fragment no longer holds the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    /**
     * Stops the countdown and removes every pending results and next-step callback. The stored
     * slots stay, so a later instance resumes at the first empty one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (counter != null) {
            counter.cancel();
        }
        if (scanHandler != null) {
            scanHandler.removeCallbacksAndMessages(null);
        }
        isScanning = false;
    }

    /**
     * Registers the receiver for five Wi-Fi and connectivity actions while the fragment is
     * resumed, then refreshes at once so the screen is current on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Регистрируем расширенный BroadcastReceiver для автоматического обновления
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        try {
            Context context = getContext();
            if (context != null) {
                // Registered without a handler, so onReceive runs on the main thread.
                context.registerReceiver(wifiReceiver, intentFilter);
                Log.d(TAG, "WifiReceiver registered");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error registering WifiReceiver", e);
        }

        // Принудительно обновляем данные при возобновлении фрагмента
        safelyUpdateWifiInfo();
    }

    /**
     * Unregisters the receiver from onResume. Unregistering a receiver that isn't registered
     * throws IllegalArgumentException, which the catch logs, for example after a failed
     * registration.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Отписываемся от BroadcastReceiver
        if (wifiReceiver != null) {
            try {
                Context context = getContext();
                if (context != null) {
                    context.unregisterReceiver(wifiReceiver);
                    Log.d(TAG, "WifiReceiver unregistered");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering WifiReceiver", e);
            }
        }
    }

    /**
     * Ends the run along with the view and clears every view field. Code still running afterwards,
     * such as a background read or a posted block, then finds null views and skips those updates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");

        // Очищаем все обработчики
        if (counter != null) {
            counter.cancel();
        }
        if (scanHandler != null) {
            scanHandler.removeCallbacksAndMessages(null);
        }
        // The run ends with its counter and pending steps; the saved steps let a new press resume.
        isScanning = false;

        // Освобождаем ссылки на views
        progressBar = null;
        qualitywifi = null;
        dbm = null;
        ssid = null;
        wifiVersion = null;
        linkSpeed = null;
        rssi = null;
        networkId = null;
        channelSsid = null;
        hiddenSsid = null;
        speBut = null;
        textResult = null;
        infoScanWiFi = null;
        timerScan = null;
        btnScan = null;
        sendWiFiButton = null;
    }

    // Расширенный BroadcastReceiver для автоматического обновления
    private class WifiReceiver extends BroadcastReceiver {
        /**
         * Each action tested here is in the onResume filter, so every delivered broadcast triggers
         * a full refresh and starts a new background read. RSSI changes can arrive often, giving
         * frequent refreshes and, while disconnected, repeated error toasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Broadcast received: " + action);

            if (WifiManager.RSSI_CHANGED_ACTION.equals(action) ||
                    WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) ||
                    WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) ||
                    ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ||
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        Log.d(TAG, "Auto-updating WiFi info from broadcast");
                        safelyUpdateWifiInfo();
                    });
                }
            }
        }
    }

    /**
     * Counts the run time down into timerScan. On finish it ends a run that is still active; the
     * next-step callbacks then see the flag and do nothing, but a results callback already posted
     * still saves its step.
     */
    private class MyCount extends CountDownTimer {

        MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (timerScan != null) {
                        timerScan.setText("Время сканирования закончилось!");
                    }
                    if (isScanning) {
                        showError("Время сканирования истекло");
                        isScanning = false;
                    }
                });
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (timerScan != null) {
                        // Whole seconds left, truncated: 99 999 ms shows 99.
                        timerScan.setText("Осталось времени: " + millisUntilFinished / 1000 + " сек");
                    }
                });
            }
        }
    }
}
