/*
 * Shows the details of the current Wi-Fi connection on screen. Refreshes happen on first display,
 * on every onResume, on the speBut tap and on each matching system broadcast. Each one checks
 * connectivity, reads the connection info on a background thread, then posts back to the UI thread
 * to fill the text fields, progress bar, bar colour and quality label. The view fields are set in
 * initViews and cleared in onDestroyView, which is why every write checks them for null. The
 * receiver is registered in onResume and unregistered in onPause, and the host activity is reached
 * through mCallback, set in onAttach.
 */
package com.talvelor.newhnt.ui.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.ConnectManager;
import com.talvelor.newhnt.utils.WifiInfoHelper;

public class WiFiInform_1 extends Fragment implements View.OnClickListener {

    private static final String TAG = "АВ - WiFiInform_1";
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private ProgressBar progressBar;
    private TextView qualitywifi;
    private Button speBut;
    /**
     * Stays null when the host activity does not implement WiFiInform_FragToActiv, and is reset to
     * null in onDetach; onClick then ignores both buttons.
     */
    private WiFiInform_FragToActiv mCallback;
    /**
     * Created in setupManagers, registered in onResume and unregistered in onPause, so each
     * register has a matching unregister.
     */
    private WifiReceiver wifiReceiver;

    // Информационные текстовые поля
    private TextView dbm, ssid, wifiVersion, linkSpeed, rssi, networkId,
            bssid, ipAddress, macAddress, channelSsid, hiddenSsid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_wifi_page_1, container, false);
        initViews(view);
        // Runs before onViewCreated triggers the first refresh, because isWifiConnected reads
        // connectivityManager; if that is still null the check relies only on ConnectManager.
        setupManagers();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // speBut was found in initViews during onCreateView, so it exists by the time its listener
        // is set here.
        setupClickListeners();

        // Безопасный вызов с проверкой состояния
        safelyUpdateWifiInfo();
    }

    private void initViews(View view) {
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
        speBut = view.findViewById(R.id.speBut);

        // Both buttons use the fragment itself as listener, and onClick tells them apart by view
        // id.
        Button btnFtoA = view.findViewById(R.id.button);
        Button btnFtoF = view.findViewById(R.id.buttonLKLogin);

        btnFtoA.setOnClickListener(this);
        btnFtoF.setOnClickListener(this);

        Log.d(TAG, "Views initialized");
    }

    private void setupManagers() {
        try {
            wifiManager = (WifiManager) requireContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) requireContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            wifiReceiver = new WifiReceiver();
            Log.d(TAG, "Managers setup completed");
        } catch (Exception e) {
            Log.e(TAG, "Error setting up managers", e);
        }
    }

    private void setupClickListeners() {
        speBut.setOnClickListener(v -> {
            Log.d(TAG, "Обновление данных...");
            safelyUpdateWifiInfo();
        });
    }

    /**
     * Tries the NetworkInfo for TYPE_WIFI first and answers true if it reports connected;
     * otherwise it asks ConnectManager. Any exception yields false, which the caller shows as the
     * not-connected error.
     */
    private boolean isWifiConnected() {
        try {
            if (connectivityManager != null) {
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.isConnected()) {
                    Log.d(TAG, "WiFi connected via ConnectivityManager");
                    return true;
                }
            }

            // Reached when connectivityManager is null, there is no Wi-Fi NetworkInfo, or it is
            // not connected.
            return ConnectManager.isWifiConnected(requireContext());

        } catch (Exception e) {
            Log.e(TAG, "Error checking WiFi connection", e);
            return false;
        }
    }

    /**
     * Метод с проверкой состояния Fragment
     */
    private void safelyUpdateWifiInfo() {
        Log.d(TAG, "Safely updating WiFi info");

        // A false result shows the error text and toast, and starts no background read, so the
        // detail fields keep their previous values.
        if (!isWifiConnected()) {
            showError("Устройство не подключено к Wi-Fi");
            return;
        }

        // Returns at once; the fields are filled later from the background thread.
        getDetailedWifiInfo();
    }

    /**
     * Метод: Получает детальную информацию
     */
    private void getDetailedWifiInfo() {
        // Each call starts its own thread, so several reads can be in flight, and whichever posts
        // last sets the fields.
        new Thread(() -> {
            try {
                Log.d(TAG, "Getting detailed WiFi info...");

                // Небольшая задержка
                Thread.sleep(500);

                // Получаем информацию через WifiInfoHelper
                WifiInfoHelper.WifiConnectionInfo wifiInfo =
                        WifiInfoHelper.getWifiConnectionInfo(requireContext());

                // Проверяем, что Fragment еще активен
                if (!isAdded() || getActivity() == null) {
                    // The fragment may have been detached during the sleep or the read;
                    // getActivity would then be null, so nothing is posted.
                    return;
                }

                // View updates must run on the main thread, and the state is checked again because
                // the fragment can detach between posting and running.
                getActivity().runOnUiThread(() -> {
                    if (isAdded() && getActivity() != null) {
                        // A non-empty error picks one of two branches. If still connected, the
                        // generic placeholder texts are shown and the message is prefixed with
                        // "Частичная", which showError writes without a toast. If not connected,
                        // the bare error is shown with a toast.
                        if (!wifiInfo.error.isEmpty()) {
                            // Если есть ошибка, но подключение есть - используем частичную информацию
                            if (wifiInfo.isConnected) {
                                updateUIWithPartialInfo(wifiInfo);
                                // Overwrites the qualitywifi text that updateUIWithPartialInfo
                                // just set.
                                showError("Частичная информация: " + wifiInfo.error);
                            } else {
                                showError(wifiInfo.error);
                            }
                            return;
                        }

                        // Only an info with an empty error reaches the full update.
                        updateUIWithWifiInfo(wifiInfo);
                        Log.d(TAG, "Данные обновлены");
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error getting detailed WiFi info", e);
                // When the fragment is already gone, the failure is only logged.
                if (!isAdded() || getActivity() == null) return;

                getActivity().runOnUiThread(() -> {
                    if (isAdded() && getActivity() != null) {
                        // Nothing was read, so the fields say the information is unavailable;
                        // showError then puts the error text in qualitywifi.
                        updateUIWithPartialInfo(null);
                        // If getMessage returns null, string concatenation shows the word "null".
                        // The text contains neither marker, so a toast is shown as well.
                        showError("Ошибка получения информации: " + e.getMessage());
                    }
                });
            }
        }).start();
    }

    /**
     * Обновление UI с частичной информацией
     */
    private void updateUIWithPartialInfo(WifiInfoHelper.WifiConnectionInfo info) {
        // Never reads its argument, so the null passed from the catch block is harmless. It leaves
        // wifiVersion, dbm and the progress bar unchanged, so those keep whatever the last full
        // update wrote.
        try {
            if (ssid != null) ssid.setText("Имя Вашей сети WiFi (SSID): Подключено (детали недоступны)");
            if (linkSpeed != null) linkSpeed.setText("Скорость подключения: Информация недоступна");
            if (rssi != null) rssi.setText("Уровень сигнала (RSSI): Информация недоступна");
            if (networkId != null) networkId.setText("Номер сети: Информация недоступна");
            if (bssid != null) bssid.setText("MAC точки доступа (BSSID): Информация недоступна");
            if (ipAddress != null) ipAddress.setText("IP адрес устройства: Информация недоступна");
            if (macAddress != null) macAddress.setText("MAC адрес устройства: Информация недоступна");
            if (channelSsid != null) channelSsid.setText("Канал/Частота: Информация недоступна");
            if (hiddenSsid != null) hiddenSsid.setText("Скрытая сеть WiFi: Информация недоступна");
            // Both callers call showError right after this, and that replaces this text.
            if (qualitywifi != null) qualitywifi.setText("✅ Подключено к Wi-Fi (детальная информация ограничена)");

            Log.d(TAG, "Partial UI updated");
        } catch (Exception e) {
            Log.e(TAG, "Error updating partial UI", e);
        }
    }

    /**
     * Показывает тестовые данные для отладки
     */
    private void showDebugInfo() {
        // Заполняем информационные поля тестовыми данными
        try {
            // Not called: a failed background read shows updateUIWithPartialInfo's texts instead.
            // The fixed -29 dBm clamps to progress 100 with the green drawable. The line after
            // updateSignalQuality then writes the same high-quality text that updateSignalQuality
            // already set.
            Log.d(TAG, "Показываем отладочную информацию");

            if (ssid != null) ssid.setText("Имя Вашей сети WiFi (SSID): MyHomeWiFi");
            if (wifiVersion != null) wifiVersion.setText("Версия Wi-Fi: 5 ГГц (802.11ac)");
            if (linkSpeed != null) linkSpeed.setText("Скорость подключения: 866 Мбит/с (тест)");
            if (rssi != null) rssi.setText("Уровень сигнала (RSSI): -29 dBm (тест)");
            if (networkId != null) networkId.setText("Номер сети: 1 (тест)");
            if (channelSsid != null) channelSsid.setText("Канал/Частота: 36 / 5180 МГц (тест)");
            if (hiddenSsid != null) hiddenSsid.setText("Скрытая сеть WiFi: нет (тест)");

            // Обновляем шкалу сигнала с тестовым значением
            updateSignalQuality(-29);

            if (qualitywifi != null) qualitywifi.setText("✅ Высокое качество связи с Вашим роутером");

            Log.d(TAG, "Отладочный режим");

        } catch (Exception e) {
            Log.e(TAG, "Error showing debug info", e);
        }
    }

    /**
     * Обновление UI с проверкой TextView
     */
    private void updateUIWithWifiInfo(WifiInfoHelper.WifiConnectionInfo info) {
        // The only caller passes an info whose error is empty. A null info would throw at the log
        // line, be caught, and leave every field unchanged.
        try {
            Log.d(TAG, "Updating UI with WiFi info - RSSI: " + info.rssi +
                    ", SSID: " + info.ssid + ", Version: " + info.wifiVersion);

            // каждое обновление с проверкой на null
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
                // A channel of -1 marks an unknown channel, and the frequency is shown only
                // together with a known channel.
                if (info.channel != -1) {
                    channelSsid.setText("Канал/Частота: " + info.channel + " / " + info.frequency + " МГц");
                } else {
                    channelSsid.setText("Канал/Частота: Информация недоступна");
                }
            }
            if (hiddenSsid != null) {
                hiddenSsid.setText("Скрытая сеть WiFi: " + (info.hiddenSsid ? "да" : "нет"));
            }

            // Обновляем шкалу сигнала
            updateSignalQuality(info.rssi);

            Log.d(TAG, "UI updated successfully with WiFi info");

        } catch (Exception e) {
            Log.e(TAG, "Error updating UI with WiFi info", e);
        }
    }

    /**
     *  метод с проверкой ProgressBar
     */
    private void updateSignalQuality(int rssiValue) {
        // Returns without changing anything if any of the three views is null, for example after
        // onDestroyView.
        Log.d(TAG, "Updating signal quality with RSSI: " + rssiValue);

        // Проверяем, что progressBar инициализирован
        if (progressBar == null) {
            Log.w(TAG, "ProgressBar is null");
            return;
        }

        // Проверяем, что dbm TextView инициализирован
        if (dbm == null) {
            Log.w(TAG, "dbm TextView is null");
            return;
        }

        // Проверяем, что qualitywifi TextView инициализирован
        if (qualitywifi == null) {
            Log.w(TAG, "qualitywifi TextView is null");
            return;
        }

        try {
            // Конвертируем RSSI в проценты для ProgressBar (0-100%)
            int progress = convertRssiToProgress(rssiValue);
            // For example, -65 dBm gives progress 50 (see convertRssiToProgress).
            progressBar.setProgress(progress);
            Log.d(TAG, "Progress bar set to: " + progress + " for RSSI: " + rssiValue);

            // Обновляем текстовые индикаторы
            dbm.setText("Уровень сигнала: " + rssiValue + " dBm");

            // Uses the same cutoffs as updateProgressBarColor, so the label and the colour agree:
            // -60 dBm gives the medium text and the yellow bar.
            String qualityText = getQualityText(rssiValue);
            qualitywifi.setText(qualityText);
            Log.d(TAG, "Quality text set to: " + qualityText);

            // Изменяем цвет ProgressBar в зависимости от качества сигнала
            updateProgressBarColor(rssiValue);

        } catch (Exception e) {
            Log.e(TAG, "Error updating signal quality", e);
        }
    }

    /**
     * Конвертирует RSSI (-100 до -30 dBm) в проценты (0-100%)
     */
    private int convertRssiToProgress(int rssi) {
        // Ограничиваем диапазон от -100 до -30 dBm
        int minRssi = -100;
        int maxRssi = -30;

        // Clamping keeps the result within 0..100, and the linear map then uses integer division.
        // So -65 gives 35*100/70 = 50, -80 gives 2000/70 = 28 (truncated), -20 is clamped to 100
        // and -110 to 0.
        if (rssi > maxRssi) rssi = maxRssi;
        if (rssi < minRssi) rssi = minRssi;

        // Преобразуем в проценты (0-100)
        int progress = ((rssi - minRssi) * 100) / (maxRssi - minRssi);

        Log.d(TAG, "Converted RSSI " + rssi + " to progress: " + progress);
        return progress;
    }

    /**
     * Each cutoff is inclusive: -55 and above is high, -56..-75 medium, -76..-85 poor and below
     * -85 very poor. So -85 is poor and -86 very poor.
     */
    private String getQualityText(int rssi) {
        if (rssi >= -55) return "✅ Высокое качество связи с Вашим роутером";
        if (rssi >= -75) return "⚠️ Среднее качество связи с Вашим роутером";
        if (rssi >= -85) return "🔶 Плохое качество связи с Вашим роутером";
        return "❌ Очень плохое качество связи с Вашим роутером";
    }

    /**
     * Обновляет цвет ProgressBar в зависимости от качества сигнала
     */
    private void updateProgressBarColor(int rssi) {
        // Null after onDestroyView, so there is nothing to colour.
        if (progressBar == null) return;

        try {
            // Проверяем, что getResources() доступен
            Resources res = getResources();
            // If the fragment is not attached, getResources throws IllegalStateException rather
            // than returning null, and the outer catch logs it.
            if (res == null) {
                Log.w(TAG, "Resources is null");
                return;
            }

            int progressDrawableId;

            // The same cutoffs as getQualityText: -55, -75 and -85 dBm, each inclusive.
            if (rssi >= -55) {
                // Высокое качество - зеленый
                progressDrawableId = R.drawable.progressbar_green;
                Log.d(TAG, "Setting progress bar color: GREEN");
            } else if (rssi >= -75) {
                // Среднее качество - желтый
                progressDrawableId = R.drawable.progressbar_yellow;
                Log.d(TAG, "Setting progress bar color: YELLOW");
            } else if (rssi >= -85) {
                // Плохое качество - оранжевый
                progressDrawableId = R.drawable.progressbar_orange;
                Log.d(TAG, "Setting progress bar color: ORANGE");
            } else {
                // Очень плохое качество - красный
                progressDrawableId = R.drawable.progressbar_red;
                Log.d(TAG, "Setting progress bar color: RED");
            }

            // Проверяем, что drawable ресурс существует
            try {
                // Replaces the whole progress drawable on every update, passing a null theme. If
                // the resource is missing the error is only logged and the previous drawable
                // stays.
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
     * Every message is logged and written to qualitywifi with a ❌ prefix. A toast is added only
     * when the text contains neither "Подключено" nor "Частичная", so the "Частичная информация:
     * …" message from the partial path shows no toast.
     */
    private void showError(String message) {
        Log.e(TAG, message);
        if (qualitywifi != null) {
            qualitywifi.setText("❌ " + message);
        }
        if (!message.contains("Подключено") && !message.contains("Частичная")) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    // Интерфейсы и слушатели
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface causes ClassCastException, which leaves
            // mCallback null and logs only a warning.
            mCallback = (WiFiInform_FragToActiv) context;
        } catch (ClassCastException e) {
            Log.w(TAG, "Activity doesn't implement WiFiInform_FragToActiv");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click arriving after detachment does nothing.
        mCallback = null;
    }

    @Override
    public void onClick(View v) {
        if (mCallback == null) return;

        // The switch on R.id values needs them to be compile-time constants, as they are in an
        // application module.
        switch (v.getId()) {
            case R.id.buttonLKLogin:
                // Passes control to the host activity; the other button only writes a log line.
                mCallback.communicateToFragment2();
                break;
            case R.id.button:
                Log.d(TAG, "Hello from Fragment 1");
                break;
        }
    }

    /**
     * Метод: Fragment в полностью активном состоянии
     */
    @Override
    public void onResume() {
        // Together with the call in onViewCreated, the first display of the fragment starts two
        // background reads.
        super.onResume();
        Log.d(TAG, "onResume");

        // Регистрируем receiver для автоматического обновления
        IntentFilter intentFilter = new IntentFilter();
        // These four actions are the only ones WifiReceiver acts on, and each leads to the same
        // refresh.
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        try {
            requireContext().registerReceiver(wifiReceiver, intentFilter);
            Log.d(TAG, "WifiReceiver registered");
        } catch (Exception e) {
            // If registration failed, the matching unregisterReceiver in onPause throws
            // IllegalArgumentException, which its own catch logs.
            Log.e(TAG, "Error registering WifiReceiver", e);
        }

        // Обновляем информацию при возвращении к Fragment
        safelyUpdateWifiInfo();
    }

    /**
     * Метод: Fragment перестает быть активным
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Отключаем receiver
        if (wifiReceiver != null) {
            try {
                requireContext().unregisterReceiver(wifiReceiver);
                Log.d(TAG, "WifiReceiver unregistered");
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering WifiReceiver", e);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The fragment can outlive its view, so the references are dropped. Later background
        // results then find null fields and skip them, and updateSignalQuality returns early.
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");

        // Очищаем ссылки на View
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
    }

    /**
     * BroadcastReceiver для автоматического обновления
     */
    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RSSI changes can arrive often, and each matching broadcast starts another background
            // read through safelyUpdateWifiInfo.
            String action = intent.getAction();
            Log.d(TAG, "Broadcast received: " + action);

            if (WifiManager.RSSI_CHANGED_ACTION.equals(action) ||
                    WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) ||
                    WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) ||
                    ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                // Проверяем, что мы все еще в Activity context
                if (getActivity() != null) {
                    // getActivity is null once the fragment is detached, and then the broadcast is
                    // ignored.
                    getActivity().runOnUiThread(() -> {
                        Log.d(TAG, "Auto-updating WiFi info from broadcast");
                        safelyUpdateWifiInfo();
                    });
                }
            }
        }
    }
}
