/*
 * Runs a three-step Wi-Fi survey for the contract number kept in SharedPrefSingleton under
 * current_contract, and saves each step as wifiN_<contract>.txt in the app's files directory. A
 * tap on the scan button picks the step after the unbroken run of saved files, starts a platform
 * scan, reads the results two seconds later, gets the external IP and writes the file; the screen
 * is then rebuilt from all files. Those files are the shared state: loading, parsing,
 * recommendations, copying, emailing and reset all read them rather than memory. The text labels
 * written by saveScanResultsToFile are the ones parseScanData and formatResultsAsHtml match, so
 * they must change together.
 */
package com.talvelor.newhnt.ui.wifi;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.SharedPrefSingleton;
import com.talvelor.newhnt.utils.WifiInfoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WiFiInform_3 extends Fragment {
    private static final String TAG = "АВ - WiFiInform_3";

    /**
     * Holds the host activity cast in onAttach and is cleared in onDetach, so it is null while the
     * fragment is detached.
     */
    private WiFiInform_FragToActiv mCallback;

    private Button btnScan;
    private Button sendWiFiButton;
    private Button restartScanButton;
    private Button copyResultsButton;
    private TextView infoScanWiFi;
    private TextView textResult;
    private TextView timerScan;
    /**
     * The countdown of the running scan, or null; setTimer and stopTimer go through this field so
     * that at most one timer ticks at a time.
     */
    private MyCount counter;
    private TextView textTestQualityWiFi;
    private ProgressBar progressBarTestQualityWiFi;
    private TextView progressBarTestQualityText;
    private TextView scanResultsText;
    private TextView recommendationsText;
    private CardView scanResultsBorder;
    private CardView recommendationsBorder;
    private View resultsButtonsPanel;

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private WifiReceiver wifiReceiver;
    /**
     * Results of the latest scan, set in the delayed callback of performScanStep just before
     * saveScanResultsToFile reads it. When it is null or empty, the file gets no network list and
     * no router MAC line.
     */
    private List<ScanResult> wifiList;
    /**
     * Delayed steps and replies from OkHttp threads are posted to this main-thread handler,
     * because views may only be changed on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One client serves both the asynchronous IP lookup in getExternalIPAsync and the blocking
     * lookup in sendResults.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    // Класс для хранения информации о Wi-Fi сети
    private static class WiFiNetworkInfo {
        /**
         * Filled only by parseScanData from a saved file; a field whose line is missing keeps null
         * or 0. SSID holds the placeholder «скрыта» for hidden networks, as saveScanResultsToFile
         * writes it.
         */
        String SSID;
        String BSSID;
        int Frequency;
        /**
         * First derived from Frequency, then overwritten by the file's own channel line; it is -1
         * for a frequency outside the known bands, which analyzeScans treats as no channel.
         */
        int Channel;
        /**
         * Parsed from text such as -67.0 dbm after the unit is removed; it stays 0 when parsing
         * fails.
         */
        double RSSI;
    }

    // Класс для хранения данных одного сканирования
    private static class ScanData {
        /**
         * The own-network fields stay 0 (or null) when the file had no own-network block.
         * analyzeScans skips a zero RSSI in its signal changes and average and a non-positive
         * channel in its channel checks. scanTime is null when the date fails to parse.
         */
        Date scanTime;
        /**
         * Read back from the own-network name line, so a hidden own network appears here as
         * «скрыта».
         */
        String myNetworkSSID;
        double myNetworkRSSI;
        int myNetworkFrequency;
        int myNetworkChannel;
        /**
         * Neighbour networks in the order of the numbered list in the file, the own network
         * included; analyzeScans skips that one by SSID.
         */
        List<WiFiNetworkInfo> networks = new ArrayList<>();
        int scanNumber; // 1, 2 или 3
    }

    // Вспомогательный интерфейс для обратных вызовов
    private interface IPCallback {
        /**
         * getExternalIPAsync answers through this with an address or the marker «неопределён»;
         * network replies are first posted to the main thread, the other answers come on the
         * caller's thread.
         */
        void onIPReceived(String ip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and the Wi-Fi managers are set up here, before onViewCreated attaches listeners
        // and restores state, since both of those use the fields set now.
        View view = inflater.inflate(R.layout.fragment_wifi_page_3, container, false);

        initViews(view);
        setupWifiManager();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupClickListeners();
        // Rebuilds the screen from the files left on disk, so a scan run survives leaving and
        // re-entering the fragment.
        checkExistingData();
    }

    /**
     * Only looks up views; an id missing from fragment_wifi_page_3 would leave its field null and
     * make the first call on it throw.
     */
    private void initViews(View view) {
        // Справочная информация
        infoScanWiFi = view.findViewById(R.id.infoScanWiFi);
        timerScan = view.findViewById(R.id.timerScan);
        textTestQualityWiFi = view.findViewById(R.id.textTestQualityWiFi);

        // ProgressBar
        progressBarTestQualityText = view.findViewById(R.id.progressBarTestQualityText);
        progressBarTestQualityWiFi = view.findViewById(R.id.progressBarTestQualityWiFi);

        // Кнопки
        btnScan = view.findViewById(R.id.btnScan);
        sendWiFiButton = view.findViewById(R.id.sendWiFiButton);
        restartScanButton = view.findViewById(R.id.restartScanButton);
        copyResultsButton = view.findViewById(R.id.copyResultsButton);

        // Блоки результатов
        scanResultsText = view.findViewById(R.id.scanResultsText);
        recommendationsText = view.findViewById(R.id.recommendationsText);
        scanResultsBorder = view.findViewById(R.id.scanResultsBorder);
        recommendationsBorder = view.findViewById(R.id.recommendationsBorder);
        resultsButtonsPanel = view.findViewById(R.id.resultsButtonsPanel);

        textResult = view.findViewById(R.id.textResult);
    }

    private void setupWifiManager() {
        // The Wi-Fi service is taken from the application context, while the connectivity service
        // comes from the fragment's context.
        wifiManager = (WifiManager) requireContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) requireContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // When Wi-Fi is off, the user is told and enabling is requested before any scan can start.
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            Toast.makeText(requireContext(), "Wi-Fi выключен... Включаю", Toast.LENGTH_SHORT).show();
            wifiManager.setWifiEnabled(true);
        }

        // Created once per view; onResume registers it and onPause unregisters it.
        wifiReceiver = new WifiReceiver();
    }

    private void setupClickListeners() {
        // Each button maps to one action; btnScan is also relabelled and disabled during a scan by
        // btnScan_Click and updateUIAfterScan.
        btnScan.setOnClickListener(v -> btnScan_Click());
        sendWiFiButton.setOnClickListener(v -> sendResults());
        restartScanButton.setOnClickListener(v -> restartScanButton_Click());
        copyResultsButton.setOnClickListener(v -> copyResultsButton_Click());
    }

    private void checkExistingData() {
        // Получаем текущий договор
        String contractNumber = SharedPrefSingleton.getInstance().getString("current_contract", "default");

        // Проверяем существующие файлы для этого договора
        boolean hasData = false;
        int scans = 0;
        // Any one of the three files is enough to show the results view here. The scan button
        // stays until the run is complete; like btnScan_Click, scans counts only an unbroken
        // run from wifi1.
        for (int i = 1; i <= 3; i++) {
            String fileName = "wifi" + i + "_" + contractNumber + ".txt";
            File file = new File(requireContext().getFilesDir(), fileName);
            if (file.exists()) {
                hasData = true;
                // Example: with files 1 and 3 present, scans ends at 1, because the missing wifi2
                // breaks the run and file 3 no longer counts.
                if (scans == i - 1) scans = i;
            }
        }

        if (hasData) {
            // Shows the joined file text and, when all three files parse, the recommendations as
            // well.
            loadAndDisplayAllResults();
            sendWiFiButton.setVisibility(View.VISIBLE);
            restartScanButton.setVisibility(View.VISIBLE);
            btnScan.setVisibility(scans < 3 ? View.VISIBLE : View.GONE);
            resultsButtonsPanel.setVisibility(View.VISIBLE);

            String message = "Сканирование и запись данных о качестве Wi-Fi соединений завершены. Отправьте подготовленные данные в техническую поддержку Example Connect";
            infoScanWiFi.setText(message);
            // With scans 1 or 2 this restores the prompt and the «Продолжить сканирование» label
            // for the next step; with scans 0, a run that lacks wifi1, it only stops the timer and
            // keeps the texts set above.
            if (scans < 3) updateUIAfterScan(scans);
        } else {
            // No files: the layout matches the one resetHelpTabState sets after a restart.
            sendWiFiButton.setVisibility(View.GONE);
            restartScanButton.setVisibility(View.GONE);
            btnScan.setVisibility(View.VISIBLE);
            resultsButtonsPanel.setVisibility(View.GONE);
            infoScanWiFi.setText("Необходимо закончить тестирование Wi-Fi за 100 секунд");
        }
    }

    private void btnScan_Click() {
        // The fallback «default» means a missing contract still yields file names such as
        // wifi1_default.txt.
        String contractNumber = SharedPrefSingleton.getInstance().getString("current_contract", "default");

        // Определяем номер текущего сканирования
        int nextScanNumber = 1;
        // Counts the unbroken run of files from wifi1: with wifi1 and wifi2 present the loop sets
        // 2, then 3, stops at the missing wifi3, and the next scan is number 3; with all three
        // present the value becomes 4.
        for (int i = 1; i < 4; i++) {
            String fileName = "wifi" + i + "_" + contractNumber + ".txt";
            File file = new File(requireContext().getFilesDir(), fileName);
            if (file.exists()) {
                nextScanNumber = i + 1;
            } else {
                break;
            }
        }

        // Если это уже 3-й скан, больше сканированний быть не должно
        if (nextScanNumber > 3) {
            String message = "Сканирование и запись данных о качестве Wi-Fi соединений завершены. Отправьте подготовленные данные в техническую поддержку Example Connect";
            infoScanWiFi.setText(message);
            // Reached when all three files exist; nothing is scanned and the finished state with
            // all results is shown instead.
            btnScan.setVisibility(View.GONE);
            restartScanButton.setVisibility(View.VISIBLE);
            progressBarTestQualityWiFi.setProgress(0);
            progressBarTestQualityText.setText("0");

            resultsButtonsPanel.setVisibility(View.VISIBLE);
            loadAndDisplayAllResults();
            return;
        }

        // The 100-second countdown starts before the scan; the button stays disabled until
        // updateUIAfterScan or a failure path enables it again, which keeps a second tap from
        // starting an overlapping step.
        setTimer();
        progressBarTestQualityWiFi.setProgress(0);
        progressBarTestQualityText.setText("0");
        infoScanWiFi.setText("Идет сканирование Wi-Fi сетей...");
        btnScan.setText("Сканирование...");
        btnScan.setEnabled(false);
        textTestQualityWiFi.setText("Начато сканирование...");

        performScanStep(nextScanNumber);
    }

    private void performScanStep(int nextScanNumber) {
        String contractNumber = SharedPrefSingleton.getInstance().getString("current_contract", "default");
        String fileName = "wifi" + nextScanNumber + "_" + contractNumber + ".txt";

        // Форматируем текущее время для сохранения
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The time is taken when the step starts, not when the file is written, and uses the same
        // pattern parseScanData reads back.
        String currentTime = sdf.format(new Date());

        // Запускаем сканирование
        boolean scanStarted = wifiManager.startScan();
        // If the platform refuses the scan, the step ends here with no file, so the next tap
        // retries the same scan number.
        if (!scanStarted) {
            mainHandler.post(() -> {
                textTestQualityWiFi.setText("Не удалось запустить сканирование Wi-Fi");
                stopTimer();
                btnScan.setEnabled(true);
            });
            return;
        }

        // Небольшая задержка для сбора результатов
        mainHandler.postDelayed(() -> {
            try {
                // Results are read 2000 ms after startScan, on the main thread, using whatever
                // getScanResults returns at that moment. The order inside the callback matters:
                // the file must be saved before loadAndDisplayAllResults reads all files back from
                // disk. A user who left the screen meanwhile has dropped the scan.
                if (!isAdded()) return;
                wifiList = wifiManager.getScanResults();

                // Получаем информацию о текущем подключении
                WifiInfoHelper.WifiConnectionInfo wifiInfo = WifiInfoHelper.getWifiConnectionInfo(requireContext());

                // Получаем IP адрес
                getExternalIPAsync(externalIP -> {
                    // Checked again because the IP reply can arrive after the user has left;
                    // requireContext in the save step would throw on a detached fragment.
                    if (!isAdded()) return;
                    // Сохраняем результаты в файл
                    saveScanResultsToFile(nextScanNumber, currentTime, wifiInfo, externalIP);

                    // Обновляем UI
                    updateUIAfterScan(nextScanNumber);

                    // Показываем все результаты
                    loadAndDisplayAllResults();
                });

            } catch (SecurityException e) {
                // A SecurityException from getScanResults or the connection helper ends the step
                // without a file; the timer stops and the button comes back.
                Log.e(TAG, "Security exception during scan", e);
                mainHandler.post(() -> {
                    textTestQualityWiFi.setText("Ошибка доступа к Wi-Fi: " + e.getMessage());
                    stopTimer();
                    btnScan.setEnabled(true);
                });
            }
        }, 2000);
    }

    /**
     * Answers with an external address through the callback. A cached internet_ip is used first;
     * otherwise the URL stored under urlIpInfo is fetched and a successful reply is cached, so
     * later scans skip the request. Failures are not cached and answer with «неопределён», which
     * the first check also treats as unknown.
     */
    private void getExternalIPAsync(IPCallback callback) {
        String urlIpInfo = SharedPrefSingleton.getInstance().getString("urlIpInfo", null);
        String internetIP = SharedPrefSingleton.getInstance().getString("internet_ip", null);

        // Используем сохранённый IP, если он уже известен
        if (internetIP != null && !internetIP.isEmpty() && !internetIP.equals("неопределён")) {
            callback.onIPReceived(internetIP);
            return;
        }

        if (urlIpInfo != null && !urlIpInfo.isEmpty()) {
            try {
                Request request = new Request.Builder()
                        .url(urlIpInfo)
                        .build();

                // enqueue returns at once and the reply comes on an OkHttp worker thread, so each
                // answer is posted back to mainHandler before it reaches the callback.
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "Error getting external IP", e);
                        mainHandler.post(() -> callback.onIPReceived("неопределён"));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful() && response.body() != null) {
                            // The body is trimmed so a trailing newline does not end up in the
                            // file or the cache; reading it with string also closes the body.
                            String ip = response.body().string().trim();
                            mainHandler.post(() -> {
                                // Сохраняем в SharedPreferences для дальнейшего использования
                                SharedPrefSingleton.getInstance().put("internet_ip", ip);
                                callback.onIPReceived(ip);
                            });
                        } else {
                            // Unsuccessful replies are closed here, since their body is never
                            // read.
                            response.close();
                            mainHandler.post(() -> callback.onIPReceived("неопределён"));
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error creating request for external IP", e);
                // Request building throws for a malformed URL; the callback then answers at once
                // on the current thread.
                callback.onIPReceived("неопределён");
            }
        } else {
            // With no lookup URL stored, the scan proceeds with the unknown marker.
            callback.onIPReceived("неопределён");
        }
    }

    /**
     * Writes one scan as CRLF-separated lines: number, time, IP, an own-network block when
     * connected, then a counted and numbered list of all networks. The labels and the order of the
     * RSSI, frequency and channel lines are what parseScanData relies on, so changing one side
     * means changing the other.
     */
    private void saveScanResultsToFile(int scanNumber, String currentTime,
                                       WifiInfoHelper.WifiConnectionInfo wifiInfo, String externalIP) {
        String contractNumber = SharedPrefSingleton.getInstance().getString("current_contract", "default");
        String fileName = "wifi" + scanNumber + "_" + contractNumber + ".txt";
        File file = new File(requireContext().getFilesDir(), fileName);

        StringBuilder resultText = new StringBuilder();

        // Добавляем номер сканирования
        resultText.append("Номер сканирования: ").append(scanNumber).append("\r\n");
        resultText.append("Данные обновлены: ").append(currentTime).append("\r\n");
        // externalIP is written as received, which may be the marker «неопределён».
        resultText.append("Ваш внешний IP адрес: ").append(externalIP).append("\r\n");

        // Информация о текущем подключении
        NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The own-network block appears only for a connected Wi-Fi network whose helper result has
        // an empty error; otherwise one explanatory line replaces it and parseScanData leaves the
        // own-network fields unset.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (wifiInfo.error.isEmpty()) {
                // An empty SSID is written as «скрыта»; the BSSID lookup below still compares
                // against the raw empty name.
                String ssid = wifiInfo.ssid.isEmpty() ? "скрыта" : wifiInfo.ssid;
                int frequency = wifiInfo.frequency;
                String band = getWiFiBand(frequency);
                double rssi = wifiInfo.rssi;
                String qualityText = getSignalQualityText(rssi);
                // The channel comes from convertFrequencyToChannel, so it is -1 for a frequency
                // outside its bands; for example 5180 MHz gives 36.
                int channel = convertFrequencyToChannel(frequency);

                resultText.append("Имя Вашей сети WiFi (SSID): ").append(ssid).append("\r\n");
                // RSSI is appended as a double, so -67 becomes -67.0 dbm; parseScanData strips the
                // unit before parsing.
                resultText.append("Уровень сигнала Wi-Fi (RSSI): ").append(rssi).append(" dbm\r\n");
                resultText.append(qualityText).append("\r\n");
                resultText.append("Частота: ").append(frequency).append(" МГц (").append(band).append(" ГГц)\r\n");
                resultText.append("Канал: ").append(channel).append("\r\n");

                // Найти BSSID текущей сети
                if (wifiList != null) {
                    // Takes the BSSID of the first scan result with the same SSID; when several
                    // access points share a name, the one listed first is written.
                    for (ScanResult network : wifiList) {
                        if (network.SSID.equals(wifiInfo.ssid) ||
                                (wifiInfo.ssid.isEmpty() && network.SSID.isEmpty())) {
                            resultText.append("MAC-адрес роутера: ").append(network.BSSID).append("\r\n");
                            break;
                        }
                    }
                }
            } else {
                resultText.append("Не удалось найти информацию о подключенной сети WiFi.\r\n");
            }
        } else {
            resultText.append("Вы не подключены к WiFi.\r\n");
        }

        // Все доступные сети
        if (wifiList != null && !wifiList.isEmpty()) {
            // The count line is the marker that switches parseScanData into reading the numbered
            // list; with no results neither it nor the list is written.
            resultText.append("\r\nНайдено Wi-Fi сетей: ").append(wifiList.size()).append("\r\n");

            for (int i = 0; i < wifiList.size(); i++) {
                ScanResult network = wifiList.get(i);
                String ssid = network.SSID.isEmpty() ? "скрыта" : network.SSID;
                int frequency = network.frequency;
                String band = getWiFiBand(frequency);
                double rssi = network.level;
                String qualityText = getSignalQualityText(rssi);
                int channel = convertFrequencyToChannel(frequency);

                // Numbers start at 1, and each entry starts with «N. Имя сети WiFi (SSID):», the
                // pattern both parseScanData and formatResultsAsHtml match to detect a new entry.
                resultText.append(i + 1).append(". Имя сети WiFi (SSID): ").append(ssid).append("\r\n");
                resultText.append("Уровень сигнала Wi-Fi (RSSI): ").append(rssi).append(" dbm\r\n");
                resultText.append(qualityText).append("\r\n");
                resultText.append("Частота: ").append(frequency).append(" МГц (").append(band).append(" ГГц)\r\n");
                resultText.append("MAC-адрес роутера: ").append(network.BSSID).append("\r\n");
                resultText.append("Канал: ").append(channel).append("\r\n");
            }
        }

        // Сохраняем в файл
        try {
            // The stream replaces any older file with the same number; a write error is only
            // logged, and the UI update still follows.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(resultText.toString().getBytes("UTF-8"));
            fos.close();
            Log.d(TAG, "Scan results saved to file: " + fileName);
        } catch (IOException e) {
            Log.e(TAG, "Error saving scan results to file", e);
        }
    }

    /**
     * Moves the prompts on after scan number scanNumber is saved: steps 1 and 2 re-enable the
     * button, step 3 hides it and shows restart, send and the results panel. Any other number only
     * stops the timer.
     */
    private void updateUIAfterScan(int scanNumber) {
        stopTimer();

        if (scanNumber == 1) {
            infoScanWiFi.setText("Продолжите тестирование, перенесите устройство в другое место пользования и снова нажмите кнопку Продолжить сканирование");
            btnScan.setText("Продолжить сканирование");
            btnScan.setEnabled(true);
            textTestQualityWiFi.setText("Данные о Wi-Fi сетях записаны под № " + scanNumber);
        } else if (scanNumber == 2) {
            infoScanWiFi.setText("Продолжите тестирование, перенесите устройство к Wi-Fi роутеру (маршрутизатору) и снова нажмите кнопку Продолжить сканирование");
            btnScan.setText("Продолжить сканирование");
            btnScan.setEnabled(true);
            textTestQualityWiFi.setText("Данные о Wi-Fi сетях записаны под № " + scanNumber);
        } else if (scanNumber == 3) {
            infoScanWiFi.setText("Сканирование завершено. Вы можете скопировать данные, отправить подготовленные данные, в том числе в техническую поддержку Example Connect или начните сканирование заново.");
            // Hidden once the run is complete; a new run starts only from restartScanButton.
            btnScan.setVisibility(View.GONE);
            restartScanButton.setVisibility(View.VISIBLE);
            restartScanButton.setText("Начать новое сканирование");
            textTestQualityWiFi.setText("Данные о Wi-Fi сетях записаны под № " + scanNumber);

            // Показываем панель с кнопками только после теста
            resultsButtonsPanel.setVisibility(View.VISIBLE);
            sendWiFiButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads wifi1 to wifi3 in order, joins the non-empty ones with a line of 50 «=» signs and
     * shows them as colored HTML. Each file is also parsed, and recommendations are computed only
     * when all three parse; with fewer, the recommendations area keeps whatever it showed before.
     * A file that fails to read is logged and skipped.
     */
    private void loadAndDisplayAllResults() {
        String contractNumber = SharedPrefSingleton.getInstance().getString("current_contract", "default");
        StringBuilder allResults = new StringBuilder();
        boolean hasResults = false;

        List<ScanData> scanDataList = new ArrayList<>();

        // Загружаем результаты из всех 3 файлов
        for (int i = 1; i < 4; i++) {
            String fileName = "wifi" + i + "_" + contractNumber + ".txt";
            File file = new File(requireContext().getFilesDir(), fileName);

            try {
                if (file.exists()) {
                    // Scanner rebuilds the text line by line with CRLF endings, so every file ends
                    // with a line break and an empty file gives an empty string.
                    Scanner scanner = new Scanner(file, "UTF-8");
                    StringBuilder content = new StringBuilder();
                    while (scanner.hasNextLine()) {
                        content.append(scanner.nextLine()).append("\r\n");
                    }
                    scanner.close();

                    String fileContent = content.toString();
                    if (!fileContent.isEmpty()) {
                        if (hasResults) {
                            // new char[50] is filled with NUL characters, so replacing them yields
                            // exactly 50 «=» signs; formatResultsAsHtml turns such a line into a
                            // rule.
                            allResults.append("\r\n").append(new String(new char[50]).replace("\0", "="))
                                    .append("\r\n\r\n");
                        }
                        allResults.append(fileContent);
                        hasResults = true;

                        // Парсим данные сканирования для анализа
                        ScanData scanData = parseScanData(fileContent, i);
                        // parseScanData returns null only when parsing throws; that file then
                        // counts as missing for the analysis while its text is still shown.
                        if (scanData != null) {
                            scanDataList.add(scanData);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reading file: " + fileName, e);
            }
        }

        if (hasResults) {
            // Анализируем изменения между сканированиями
            try {
                // The analysis needs all three positions, so a run with a missing or unparsed file
                // shows only the raw results.
                if (scanDataList.size() == 3) {
                    List<String> recommendations = analyzeScans(scanDataList);
                    displayRecommendations(recommendations);
                }

                // Показываем область результатов
                scanResultsBorder.setVisibility(View.VISIBLE);

                // Отображаем ВСЕ результаты
                formatScanResults(allResults.toString());

            } catch (Exception e) {
                Log.e(TAG, "Error displaying all scan results", e);
                // If rendering throws, the joined plain text is shown instead of the HTML version.
                scanResultsText.setText(allResults.toString());
            }
        }
    }

    /**
     * An empty input comes only from other callers; loadAndDisplayAllResults calls this with at
     * least one file's text.
     */
    private void formatScanResults(String resultsText) {
        if (resultsText == null || resultsText.isEmpty()) {
            scanResultsText.setText("Нет данных для отображения");
            return;
        }

        // Используем HTML для цветного текста
        Spanned formattedText;
        // From API 24 the flag form of Html.fromHtml is used; older releases only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            formattedText = Html.fromHtml(formatResultsAsHtml(resultsText), Html.FROM_HTML_MODE_LEGACY);
        } else {
            formattedText = Html.fromHtml(formatResultsAsHtml(resultsText));
        }

        scanResultsText.setText(formattedText);
    }

    /**
     * Turns the saved text into HTML one line at a time. Each line goes through the first branch
     * whose label it matches, values are escaped before insertion, and any unmatched line is
     * escaped and printed plainly. Branch order matters: the separator and label checks come
     * before the numbered-list pattern, which only lines starting with a digit can match.
     */
    private String formatResultsAsHtml(String resultsText) {
        StringBuilder htmlBuilder = new StringBuilder();
        // Splits on CRLF or LF, so both line endings render the same; an empty line becomes a
        // break.
        String[] lines = resultsText.split("\r\n|\n");

        for (String line : lines) {
            // Пустые строки
            if (line.trim().isEmpty()) {
                htmlBuilder.append("<br/>");
                continue;
            }

            // Разделительная линия между файлами (50 знаков =)
            if (line.contains("=") && line.trim().matches("^=+$")) {
                // A line made only of «=» is the separator between files; the contains check skips
                // the regex for most lines.
                htmlBuilder.append("<br/><hr style='border-color: #25A935;'/><br/>");
                continue;
            }

            // Номер сканирования и дата (зеленый, жирный)
            if (line.startsWith("Номер сканирования:") ||
                    line.startsWith("Данные обновлены:")) {
                htmlBuilder.append("<b><font color='#25A935'>").append(escapeHtml(line)).append("</font></b><br/>");
                continue;
            }

            // IP адрес (значение синим)
            if (line.startsWith("Ваш внешний IP адрес:")) {
                // The label up to the first colon is bold and the rest blue; a value with colons
                // of its own stays whole, since only the first colon splits.
                int colonIndex = line.indexOf(':');
                if (colonIndex >= 0) {
                    htmlBuilder.append("<b>").append(escapeHtml(line.substring(0, colonIndex + 1))).append(" </b>");
                    htmlBuilder.append("<b><font color='#0000FF'>").append(
                            escapeHtml(line.substring(colonIndex + 1).trim())).append("</font></b><br/>");
                } else {
                    htmlBuilder.append(escapeHtml(line)).append("<br/>");
                }
                continue;
            }

            // Информация о текущей Wi-Fi сети (зеленый)
            if (line.startsWith("Имя Вашей сети WiFi (SSID):") ||
                    line.startsWith("Имя сети WiFi (SSID):")) {
                // Own-network name lines land here; numbered list lines start with a digit, fail
                // startsWith and reach the regex branch further down.
                int colonIndex = line.indexOf(':');
                if (colonIndex >= 0) {
                    htmlBuilder.append("<b>").append(escapeHtml(line.substring(0, colonIndex + 1))).append(" </b>");
                    htmlBuilder.append("<b><font color='#25A935'>").append(
                            escapeHtml(line.substring(colonIndex + 1).trim())).append("</font></b><br/>");
                } else {
                    htmlBuilder.append(escapeHtml(line)).append("<br/>");
                }
                continue;
            }

            // RSSI (цвет в зависимости от уровня)
            if (line.startsWith("Уровень сигнала Wi-Fi (RSSI):")) {
                int colonIndex = line.indexOf(':');
                if (colonIndex >= 0) {
                    htmlBuilder.append("<b>").append(escapeHtml(line.substring(0, colonIndex + 1))).append(" </b>");
                    String rssiValue = line.substring(colonIndex + 1).trim();

                    // Определяем цвет по значению RSSI
                    double rssiNum = 0;
                    try {
                        // The value is parsed only to pick a color; if it is not a number, rssiNum
                        // stays 0 and the value is colored as a strong signal.
                        rssiNum = Double.parseDouble(rssiValue.replace(" dbm", "").trim());
                    } catch (NumberFormatException e) {
                        // Игнорируем ошибку
                    }

                    String color = getRssiColor(rssiNum);
                    htmlBuilder.append("<b><font color='").append(color).append("'>").append(
                            escapeHtml(rssiValue)).append("</font></b><br/>");
                } else {
                    htmlBuilder.append(escapeHtml(line)).append("<br/>");
                }
                continue;
            }

            // Качество связи (цвет в зависимости от качества)
            if (line.contains("Высокое качество связи") ||
                    line.contains("Среднее качество связи") ||
                    line.contains("Плохое качество связи") ||
                    line.contains("Очень плохое качество связи")) {
                // Matched by contains on the four texts from getSignalQualityText, so the colors
                // follow the same thresholds as the RSSI colors.
                String color = getQualityColor(line);
                htmlBuilder.append("<b><font color='").append(color).append("'>").append(
                        escapeHtml(line)).append("</font></b><br/>");
                continue;
            }

            // Частота (серый)
            if (line.startsWith("Частота:")) {
                int colonIndex = line.indexOf(':');
                if (colonIndex >= 0) {
                    htmlBuilder.append("<b>").append(escapeHtml(line.substring(0, colonIndex + 1))).append(" </b>");
                    String freqValue = line.substring(colonIndex + 1).trim();

                    // Разделяем МГц и диапазон
                    if (freqValue.contains("МГц (") && freqValue.contains(" ГГц)")) {
                        // Example: for «2437 МГц (2.4 ГГц)» mhzIndex is 5, the first substring
                        // takes «2437 МГц » through index 8, startGhz is 10, endGhz is 13, and
                        // «2.4» is shown green in brackets.
                        int mhzIndex = freqValue.indexOf("МГц (");
                        if (mhzIndex >= 0) {
                            htmlBuilder.append("<font color='#666666'>").append(
                                    escapeHtml(freqValue.substring(0, mhzIndex + 4))).append(" </font>");
                            int startGhz = mhzIndex + 5;
                            int endGhz = freqValue.indexOf(" ГГц)");
                            // When nothing lies between the bracket and « ГГц)», endGhz is not
                            // past startGhz and the rest is printed grey unchanged.
                            if (endGhz > startGhz) {
                                String ghzValue = freqValue.substring(startGhz, endGhz);
                                htmlBuilder.append("<b><font color='#25A935'>(").append(
                                        escapeHtml(ghzValue)).append(" ГГц)</font></b><br/>");
                            } else {
                                htmlBuilder.append("<font color='#666666'>").append(
                                        escapeHtml(freqValue.substring(mhzIndex + 4))).append("</font><br/>");
                            }
                        } else {
                            htmlBuilder.append("<font color='#666666'>").append(
                                    escapeHtml(freqValue)).append("</font><br/>");
                        }
                    } else {
                        htmlBuilder.append("<font color='#666666'>").append(
                                escapeHtml(freqValue)).append("</font><br/>");
                    }
                } else {
                    htmlBuilder.append(escapeHtml(line)).append("<br/>");
                }
                continue;
            }

            // Канал (серый)
            if (line.startsWith("Канал:")) {
                int colonIndex = line.indexOf(':');
                if (colonIndex >= 0) {
                    htmlBuilder.append("<b>").append(escapeHtml(line.substring(0, colonIndex + 1))).append(" </b>");
                    htmlBuilder.append("<font color='#666666'>").append(
                            escapeHtml(line.substring(colonIndex + 1).trim())).append("</font><br/>");
                } else {
                    htmlBuilder.append(escapeHtml(line)).append("<br/>");
                }
                continue;
            }

            // MAC-адрес (серый)
            if (line.startsWith("MAC-адрес роутера:")) {
                int colonIndex = line.indexOf(':');
                if (colonIndex >= 0) {
                    htmlBuilder.append("<b>").append(escapeHtml(line.substring(0, colonIndex + 1))).append(" </b>");
                    htmlBuilder.append("<font color='#666666'>").append(
                            escapeHtml(line.substring(colonIndex + 1).trim())).append("</font><br/>");
                } else {
                    htmlBuilder.append(escapeHtml(line)).append("<br/>");
                }
                continue;
            }

            // Строка "Найдено Wi-Fi сетей:" (темно-синий, жирный)
            if (line.startsWith("Найдено Wi-Fi сетей:")) {
                htmlBuilder.append("<b><font color='#00008B'>").append(
                        escapeHtml(line)).append("</font></b><br/><br/>");
                continue;
            }

            // Нумерованный список (изменяем номер и имя сети)
            // Ищем паттерн: цифра + точка + пробел + "Имя сети WiFi (SSID):"
            if (line.matches("^\\d+\\. Имя сети WiFi \\(SSID\\):.*")) {
                // Example: «3. Имя сети WiFi (SSID): Home» gives «3.» in dark blue, « Имя сети
                // WiFi (SSID)» with a colon in bold, and «Home» in green; the first colon belongs
                // to the label, so colons inside the name stay in it.
                int dotIndex = line.indexOf('.');
                if (dotIndex >= 0) {
                    // Номер (темно-синий, жирный)
                    htmlBuilder.append("<b><font color='#00008B'>").append(
                            escapeHtml(line.substring(0, dotIndex + 1))).append(" </font></b>");

                    // Текст до двоеточия (черный)
                    int colonIndex = line.indexOf(':');
                    if (colonIndex >= 0) {
                        htmlBuilder.append("<b>").append(escapeHtml(
                                line.substring(dotIndex + 1, colonIndex))).append(": </b>");

                        // Имя сети (зеленый, жирный)
                        String networkName = line.substring(colonIndex + 1).trim();
                        htmlBuilder.append("<b><font color='#25A935'>").append(
                                escapeHtml(networkName)).append("</font></b><br/>");
                    } else {
                        htmlBuilder.append(escapeHtml(line.substring(dotIndex + 1))).append("<br/>");
                    }
                } else {
                    htmlBuilder.append(escapeHtml(line)).append("<br/>");
                }
                continue;
            }

            // Остальные строки
            htmlBuilder.append(escapeHtml(line)).append("<br/>");
        }

        return htmlBuilder.toString();
    }

    /**
     * The ampersand is replaced first; doing it later would turn the entities made by the other
     * replacements into «&amp;lt;» and the like.
     */
    private String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Same bounds as getSignalQualityText: -55 and above is green, down to -75 light green, down
     * to -85 orange, below that red. Example: -80 is orange.
     */
    private String getRssiColor(double rssi) {
        if (rssi >= -55) return "#008000"; // Зеленый
        else if (rssi >= -75) return "#90EE90"; // Светло-зеленый
        else if (rssi >= -85) return "#FFA500"; // Оранжевый
        else return "#FF0000"; // Красный
    }

    /**
     * The checks are case-sensitive: «Очень плохое» holds a lowercase «плохое», so it fails the
     * «Плохое» check and reaches the red branch.
     */
    private String getQualityColor(String qualityText) {
        if (qualityText.contains("Высокое")) return "#008000"; // Зеленый
        else if (qualityText.contains("Среднее")) return "#90EE90"; // Светло-зеленый
        else if (qualityText.contains("Плохое")) return "#FFA500"; // Оранжевый
        else if (qualityText.contains("Очень плохое")) return "#FF0000"; // Красный
        else return "#000000";
    }

    // Вспомогательные методы для преобразования частоты в канал и определение диапазона
    private static int convertFrequencyToChannel(int freq) {
        // 2.4 ГГц диапазон
        if (freq >= 2412 && freq <= 2484) {
            // Channels are 5 MHz apart. For example, 2437 MHz gives (2437 - 2412) / 5 + 1 = 6.
            // Channel 14 sits 12 MHz past channel 13, at 2484 MHz.
            return freq == 2484 ? 14 : (freq - 2412) / 5 + 1;
        }
        // 5 ГГц диапазон
        else if (freq >= 5170 && freq <= 5825) {
            // Example: 5180 MHz gives (5180 - 5170) / 5 + 34 = 36, and 5825 MHz gives 165.
            return (freq - 5170) / 5 + 34;
        }
        // 6 ГГц диапазон (Wi-Fi 6E)
        else if (freq >= 5950 && freq <= 7125) {
            // For example, 5955 MHz gives channel 1 and 6115 MHz gives 33.
            return (freq - 5950) / 5;
        }
        // -1 marks a frequency outside all three ranges; analyzeScans ignores channels that are
        // not positive.
        return -1; // Неизвестная частота
    }

    /**
     * Band label for display only. Example: 2437 MHz gives «2.4», 5180 gives «5», and 8000 gives
     * «Другое».
     */
    private String getWiFiBand(int frequencyMHz) {
        if (frequencyMHz >= 2400 && frequencyMHz < 2500) {
            return "2.4";
        } else if (frequencyMHz >= 5000 && frequencyMHz < 6000) {
            return "5";
        } else if (frequencyMHz >= 6000 && frequencyMHz < 7000) {
            return "6";
        } else if (frequencyMHz >= 7000 && frequencyMHz < 8000) {
            return "7";
        } else {
            return "Другое";
        }
    }

    /**
     * Example: -55 gives high quality, -60 medium, -80 poor and -90 very poor; the lower bound of
     * each band is inclusive.
     */
    private String getSignalQualityText(double rssi) {
        if (rssi >= -55) {
            return "Высокое качество связи";
        } else if (rssi < -55 && rssi >= -75) {
            return "Среднее качество связи";
        } else if (rssi < -75 && rssi >= -85) {
            return "Плохое качество связи";
        } else {
            // rssi < -85
            return "Очень плохое качество связи";
        }
    }

    /**
     * Reads one saved file back into a ScanData using the labels written by saveScanResultsToFile.
     * inMyNetwork is on from the own-network name line until its channel line, so the RSSI and
     * frequency lines in between fill the own-network fields; after the count line, each numbered
     * SSID line closes the previous entry and opens a new one. Returns null only if something
     * throws.
     */
    private ScanData parseScanData(String content, int scanNumber) {
        try {
            ScanData scanData = new ScanData();
            scanData.scanNumber = scanNumber;

            String[] lines = content.split("\r\n|\n");
            boolean inMyNetwork = false;
            boolean inNetworksList = false;
            WiFiNetworkInfo currentNetwork = null;

            for (String line : lines) {
                // Parsed with the same pattern and default locale used when writing; on failure
                // scanTime stays null.
                if (line.contains("Данные обновлены:")) {
                    int colonIndex = line.indexOf(':');
                    if (colonIndex >= 0) {
                        String dateStr = line.substring(colonIndex + 1).trim();
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            scanData.scanTime = sdf.parse(dateStr);
                        } catch (Exception e) {
                            // Если не удалось распарсить дату, время остается незаполненным
                        }
                    }
                } else if (line.contains("Имя Вашей сети WiFi (SSID):")) {
                    inMyNetwork = true;
                    int colonIndex = line.indexOf(':');
                    if (colonIndex >= 0) {
                        scanData.myNetworkSSID = line.substring(colonIndex + 1).trim();
                    }
                } else if (inMyNetwork && line.contains("Уровень сигнала Wi-Fi (RSSI):")) {
                    int colonIndex = line.indexOf(':');
                    if (colonIndex >= 0) {
                        // Removes « dbm», so «-67.0 dbm» parses to -67.0.
                        String rssiStr = line.substring(colonIndex + 1).trim().replace(" dbm", "");
                        try {
                            scanData.myNetworkRSSI = Double.parseDouble(rssiStr);
                        } catch (NumberFormatException e) {
                            // Игнорируем ошибку парсинга
                        }
                    }
                } else if (inMyNetwork && line.contains("Частота:")) {
                    int colonIndex = line.indexOf(':');
                    if (colonIndex >= 0) {
                        String freqStr = line.substring(colonIndex + 1).trim();
                        int mhzIndex = freqStr.indexOf("МГц");
                        // The number before «МГц» is the frequency; the channel derived from it is
                        // later replaced by the file's own channel line if that parses.
                        if (mhzIndex > 0) {
                            freqStr = freqStr.substring(0, mhzIndex).trim();
                            try {
                                scanData.myNetworkFrequency = Integer.parseInt(freqStr);
                                // Вычисляем канал на основе частоты
                                scanData.myNetworkChannel = convertFrequencyToChannel(scanData.myNetworkFrequency);
                            } catch (NumberFormatException e) {
                                // Игнорируем ошибку парсинга
                            }
                        }
                    }
                } else if (inMyNetwork && line.contains("Канал:")) {
                    int colonIndex = line.indexOf(':');
                    if (colonIndex >= 0) {
                        String channelStr = line.substring(colonIndex + 1).trim();
                        try {
                            scanData.myNetworkChannel = Integer.parseInt(channelStr);
                        } catch (NumberFormatException e) {
                            // Игнорируем ошибку парсинга
                        }
                    }
                    // The channel line closes the own-network block, so later RSSI and frequency
                    // lines belong to list entries.
                    inMyNetwork = false;
                } else if (line.contains("Найдено Wi-Fi сетей:")) {
                    // Numbered lines are read as list entries only after this marker has been
                    // seen.
                    inNetworksList = true;
                } else if (inNetworksList && line.matches("^\\d+\\. Имя сети WiFi \\(SSID\\):.*")) {
                    // The previous entry is stored only when the next one starts; the last entry
                    // is added after the loop.
                    if (currentNetwork != null) {
                        scanData.networks.add(currentNetwork);
                    }
                    currentNetwork = new WiFiNetworkInfo();
                    int colonIndex = line.indexOf(':');
                    if (colonIndex >= 0) {
                        currentNetwork.SSID = line.substring(colonIndex + 1).trim();
                    }
                } else if (currentNetwork != null && line.contains("Уровень сигнала Wi-Fi (RSSI):")) {
                    // These branches need a current entry, so lines between the own-network block
                    // and the first numbered line are ignored.
                    int colonIndex = line.indexOf(':');
                    if (colonIndex >= 0) {
                        String rssiStr = line.substring(colonIndex + 1).trim().replace(" dbm", "");
                        try {
                            currentNetwork.RSSI = Double.parseDouble(rssiStr);
                        } catch (NumberFormatException e) {
                            // Игнорируем ошибку парсинга
                        }
                    }
                } else if (currentNetwork != null && line.contains("Частота:")) {
                    int colonIndex = line.indexOf(':');
                    if (colonIndex >= 0) {
                        String freqStr = line.substring(colonIndex + 1).trim();
                        int mhzIndex = freqStr.indexOf("МГц");
                        if (mhzIndex > 0) {
                            freqStr = freqStr.substring(0, mhzIndex).trim();
                            try {
                                currentNetwork.Frequency = Integer.parseInt(freqStr);
                                // Вычисляем канал на основе частоты
                                currentNetwork.Channel = convertFrequencyToChannel(currentNetwork.Frequency);
                            } catch (NumberFormatException e) {
                                // Игнорируем ошибку парсинга
                            }
                        }
                    }
                } else if (currentNetwork != null && line.contains("Канал:")) {
                    int colonIndex = line.indexOf(':');
                    if (colonIndex >= 0) {
                        String channelStr = line.substring(colonIndex + 1).trim();
                        try {
                            currentNetwork.Channel = Integer.parseInt(channelStr);
                        } catch (NumberFormatException e) {
                            // Игнорируем ошибку парсинга
                        }
                    }
                } else if (currentNetwork != null && line.contains("MAC-адрес роутера:")) {
                    int colonIndex = line.indexOf(':');
                    if (colonIndex >= 0) {
                        currentNetwork.BSSID = line.substring(colonIndex + 1).trim();
                    }
                }
            }

            if (currentNetwork != null) {
                scanData.networks.add(currentNetwork);
            }

            return scanData;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing scan data", e);
            return null;
        }
    }

    /**
     * Builds the recommendation lines from three scans in the order wifi1 to wifi3. It looks at
     * own-network RSSI steps between neighbouring scans, at neighbour networks within two channel
     * numbers of the own channel, at changes of the own channel, and at the average own RSSI.
     * Lines starting with ⚠️, ✓ and • are styled by displayRecommendations.
     */
    private List<String> analyzeScans(List<ScanData> scans) {
        List<String> recommendations = new ArrayList<>();

        // Any other count gives an empty list.
        if (scans.size() != 3) {
            return recommendations;
        }

        // Анализ изменения уровня сигнала
        List<Double> rssiChanges = new ArrayList<>();
        for (int i = 1; i < scans.size(); i++) {
            // Takes the change between neighbouring scans. For example, RSSI -50, -62, -58 gives
            // -12 and +4. A scan with no own-network block has RSSI 0, and its steps are skipped.
            if (scans.get(i).myNetworkRSSI == 0 || scans.get(i-1).myNetworkRSSI == 0) continue;
            double change = scans.get(i).myNetworkRSSI - scans.get(i-1).myNetworkRSSI;
            rssiChanges.add(change);
        }

        // Проверяем ухудшение сигнала при изменении положения
        boolean signalDegrading = false;
        boolean signalImproving = false;

        // Example: RSSI -70, -60, -65 gives +10 and -5; +10 counts as improving, while -5 is not
        // below the -5.0 limit.
        for (double change : rssiChanges) {
            if (change < -5.0) {
                signalDegrading = true;
            }
            if (change > 5.0) {
                signalImproving = true;
            }
        }

        // Degrading wins over improving, so a run with one drop and one rise gets only the
        // degrading advice.
        if (signalDegrading) {
            recommendations.add("⚠️ Обнаружено ухудшение уровня сигнала между сканированиями. Рекомендуется:");
            recommendations.add("• Проверить расположение роутера - возможно, требуется переместить его в более центральное место");
            recommendations.add("• Убедиться, что между устройством и роутером нет препятствий (стены, мебель)");
        } else if (signalImproving) {
            recommendations.add("✓ Уровень сигнала улучшается при перемещении устройства");
        }

        // Анализ соседних сетей с близким каналом
        List<WiFiNetworkInfo> interferingNetworks = new ArrayList<>();
        // Neighbours from each of the three scans are checked against the own channel of that same
        // scan.
        for (ScanData scan : scans) {
            for (WiFiNetworkInfo network : scan.networks) {
                // Пропускаем свою сеть
                if (network.SSID.equals(scan.myNetworkSSID)) continue;

                // Проверяем близость канала
                if (network.Channel > 0 && scan.myNetworkChannel > 0) {
                    // Example: own channel 6 with neighbours on 4, 8 and 9 gives differences 2, 2
                    // and 3, so the first two count if their RSSI is above -85.
                    int channelDiff = Math.abs(network.Channel - scan.myNetworkChannel);
                    if (channelDiff <= 2 && network.RSSI > -85.0) {
                        // Проверяем, не добавили ли мы уже эту сеть
                        boolean alreadyAdded = false;
                        for (WiFiNetworkInfo existing : interferingNetworks) {
                            // Networks already listed are matched by BSSID, so an access point
                            // seen in several scans is listed once; entries without a BSSID are
                            // not matched.
                            if (existing.BSSID != null && existing.BSSID.equals(network.BSSID)) {
                                alreadyAdded = true;
                                break;
                            }
                        }
                        if (!alreadyAdded) {
                            interferingNetworks.add(network);
                        }
                    }
                }
            }
        }

        if (!interferingNetworks.isEmpty()) {
            recommendations.add("⚠️ Обнаружены соседние сети, которые могут мешать вашему сигналу:");

            // Сортируем по уровню сигнала (сильнейшие помехи)
            Collections.sort(interferingNetworks, (a, b) -> Double.compare(b.RSSI, a.RSSI));

            // Показываем до 5 самых мешающих сетей
            int maxToShow = Math.min(interferingNetworks.size(), 5);
            // After sorting by RSSI, strongest first, at most five networks are named.
            for (int i = 0; i < maxToShow; i++) {
                WiFiNetworkInfo network = interferingNetworks.get(i);
                // %.0f prints the RSSI without decimals, so -67.0 appears as -67.
                recommendations.add("• Сеть '" + network.SSID + "' на канале " + network.Channel +
                        " (RSSI: " + String.format(Locale.getDefault(), "%.0f", network.RSSI) + " dBm)");
            }

            recommendations.add("Рекомендации:");
            recommendations.add("• Измените канал Wi-Fi роутера на менее загруженный (например, 1, 6, 11 для 2.4 ГГц)");
            recommendations.add("• Используйте диапазон 5 ГГц, если ваш роутер его поддерживает");
            recommendations.add("• Настройте роутер на автоматический выбор канала");
        }

        // Проверяем, используются ли разные каналы
        List<Integer> channels = new ArrayList<>();
        // Own channels that are not positive are left out. Example: 6, -1, 11 gives [6, 11], which
        // differ, so the channel advice is added.
        for (ScanData scan : scans) {
            if (scan.myNetworkChannel > 0) {
                channels.add(scan.myNetworkChannel);
            }
        }

        if (channels.size() > 1) {
            boolean allSame = true;
            int firstChannel = channels.get(0);
            for (int ch : channels) {
                if (ch != firstChannel) {
                    allSame = false;
                    break;
                }
            }

            if (!allSame) {
                recommendations.add("⚠️ Обнаружено переключение между каналами. Рекомендуется:");
                recommendations.add("• Закрепить канал Wi-Fi в настройках роутера для стабильности");
            }
        }

        // Средний уровень сигнала своей сети (нулевые значения не учитываются)
        double averageRSSI = 0;
        int validScans = 0;
        for (ScanData scan : scans) {
            if (scan.myNetworkRSSI != 0) {
                averageRSSI += scan.myNetworkRSSI;
                validScans++;
            }
        }

        // Example: RSSI -80, 0 and -72 skips the 0 and gives (-80 - 72) / 2 = -76, below -75 but
        // not below -85, so the weak-signal advice is added.
        if (validScans > 0) {
            averageRSSI /= validScans;
            if (averageRSSI < -85.0) {
                recommendations.add("⚠️ Очень слабый сигнал Wi-Fi. Рекомендуется:");
                recommendations.add("• Переместить роутер ближе к месту использования");
                recommendations.add("• Использовать Wi-Fi репитер или mesh-систему");
                recommendations.add("• Проверить антенны роутера");
            } else if (averageRSSI < -75.0) {
                recommendations.add("⚠️ Слабый сигнал Wi-Fi. Рекомендуется:");
                recommendations.add("• Улучшить расположение роутера");
                recommendations.add("• Убрать препятствия между устройством и роутером");
            }
        }

        // The all-clear line appears only when no earlier check added anything.
        if (recommendations.isEmpty()) {
            recommendations.add("✓ Качество сигнала Wi-Fi в норме. Специальных рекомендаций не требуется.");
        }

        return recommendations;
    }

    /**
     * Colors each line by its leading mark and shows the area; the text is escaped first, so SSIDs
     * with markup characters print as written.
     */
    private void displayRecommendations(List<String> recommendations) {
        StringBuilder htmlBuilder = new StringBuilder();

        for (String rec : recommendations) {
            if (rec.startsWith("⚠️")) {
                htmlBuilder.append("<b><font color='#FFA500'>").append(escapeHtml(rec)).append("</font></b><br/>");
            } else if (rec.startsWith("✓")) {
                htmlBuilder.append("<b><font color='#008000'>").append(escapeHtml(rec)).append("</font></b><br/>");
            } else if (rec.startsWith("•")) {
                // Bullet lines are grey; lines with none of the three marks, such as
                // «Рекомендации:», are printed plain.
                htmlBuilder.append("<font color='#666666'>  ").append(escapeHtml(rec)).append("</font><br/>");
            } else {
                htmlBuilder.append(escapeHtml(rec)).append("<br/>");
            }
        }

        Spanned formattedRecommendations;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            formattedRecommendations = Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            formattedRecommendations = Html.fromHtml(htmlBuilder.toString());
        }

        recommendationsText.setText(formattedRecommendations);
        recommendationsBorder.setVisibility(View.VISIBLE);
    }

    /**
     * Gathers the three scan files, writes them together into wifi_<contract>.txt as an
     * attachment, puts the same text with separators into an email body, and offers a chooser. The
     * IP lookup runs on a new thread; everything that touches the fragment runs after posting back
     * to the main thread.
     */
    private void sendResults() {
        String contractNumber = SharedPrefSingleton.getInstance().getString("current_contract", "default");
        // The attachment name has no scan number, so it never collides with wifi1 to wifi3 and the
        // scan-file loops never read it.
        File file = new File(requireContext().getFilesDir(), "wifi_" + contractNumber + ".txt");
        StringBuilder allResultsText = new StringBuilder();
        List<String> attachmentParts = new ArrayList<>();

        // Собираем все 3 файла с результатами
        for (int i = 1; i < 4; i++) {
            String fileName = "wifi" + i + "_" + contractNumber + ".txt";
            File sourceFile = new File(requireContext().getFilesDir(), fileName);
            try {
                if (sourceFile.exists()) {
                    Scanner scanner = new Scanner(sourceFile, "UTF-8");
                    StringBuilder content = new StringBuilder();
                    while (scanner.hasNextLine()) {
                        content.append(scanner.nextLine()).append("\r\n");
                    }
                    scanner.close();
                    String fileContent = content.toString();

                    if (!fileContent.isEmpty()) {
                        attachmentParts.add(fileContent);

                        // Добавляем разделитель между файлами
                        if (allResultsText.length() > 0) {
                            allResultsText.append("\r\n").append(new String(new char[50]).replace("\0", "="))
                                    .append("\r\n\r\n");
                        }
                        allResultsText.append(fileContent);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reading file: " + fileName, e);
                // A file that fails to read is replaced by an error line in both the attachment
                // and the body, so the recipient sees which scan is missing.
                String errorMsg = "Ошибка при чтении данных сканирования №" + i;
                attachmentParts.add(errorMsg);
                if (allResultsText.length() > 0) {
                    allResultsText.append("\r\n").append(new String(new char[50]).replace("\0", "="))
                            .append("\r\n\r\n");
                }
                allResultsText.append(errorMsg);
            }
        }

        // Записываем все 3 сканирования в файл для вложения
        try {
            // Parts are written one after another, each followed by CRLF and without separators;
            // the file is created even when no scan file exists, and is then empty.
            FileOutputStream fos = new FileOutputStream(file);
            for (String s : attachmentParts) {
                fos.write(s.getBytes("UTF-8"));
                fos.write("\r\n".getBytes("UTF-8"));
            }
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing sample file", e);
        }

        // Получаем информацию об IP адресе для email
        String urlIpInfo = SharedPrefSingleton.getInstance().getString("urlIpInfo", null);
        // The platform refuses network calls on the main thread, so the request runs on a worker
        // thread; the email is then built and the chooser started back on the main thread.
        new Thread(() -> {
            // Stays empty when no lookup URL is stored, and the email then has no IP section.
            String ipInfo = "";

            if (urlIpInfo != null && !urlIpInfo.isEmpty()) {
                try {
                    Request request = new Request.Builder()
                            .url(urlIpInfo)
                            .build();

                    // execute blocks this worker thread until the reply or an error.
                    Response response = httpClient.newCall(request).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        // Unlike getExternalIPAsync, the whole body is kept untrimmed and is not
                        // cached.
                        ipInfo = response.body().string();
                    }
                    response.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error getting IP information", e);
                    ipInfo = "Не удалось получить информацию об IP адресе.";
                }
            }
            // Lambdas need an effectively final variable, so the result is copied once all
            // branches are done.
            String receivedIpInfo = ipInfo;

            mainHandler.post(() -> {
                // A user who left the screen meanwhile has dropped the send.
                if (!isAdded()) return;
                // Формируем email
                StringBuilder emailBody = new StringBuilder();
                emailBody.append("Здравствуйте!\r\n");
                emailBody.append("Мой договор: ").append(contractNumber).append("\r\n\r\n");

                // The failure text is compared literally to keep it out of the email.
                if (!receivedIpInfo.isEmpty() && !receivedIpInfo.equals("Не удалось получить информацию об IP адресе.")) {
                    emailBody.append("Информация об IP адресе:\r\n");
                    emailBody.append(receivedIpInfo).append("\r\n\r\n");
                }

                emailBody.append("Данные сканирования Wi-Fi:\r\n");
                emailBody.append(new String(new char[50]).replace("\0", "=")).append("\r\n\r\n");
                emailBody.append(allResultsText.toString());

                // ACTION_SEND with the type message/rfc822 asks for apps that send email; the
                // subject and body carry the contract number.
                Intent testEmail = new Intent(Intent.ACTION_SEND);
                String[] strSendSupport = {"support@isp.example"};
                String strSubjectEmail = "Данные о тестировании Wi-Fi по договору: " + contractNumber;

                testEmail.setType("message/rfc822");
                testEmail.putExtra(Intent.EXTRA_EMAIL, strSendSupport);
                testEmail.putExtra(Intent.EXTRA_SUBJECT, strSubjectEmail);
                testEmail.putExtra(Intent.EXTRA_TEXT, emailBody.toString());

                // The attachment is added only if the write above created the file; a FileProvider
                // failure is logged and the email goes without it.
                if (file.exists()) {
                    try {
                        // The authority is the package name plus «.fileprovider», which must match
                        // a provider declared with that authority for the URI to be built.
                        Uri fileUri = FileProvider.getUriForFile(
                                requireContext(),
                                requireContext().getApplicationContext().getPackageName() + ".fileprovider",
                                file
                        );
                        testEmail.putExtra(Intent.EXTRA_STREAM, fileUri);
                        // The read grant lets the receiving app open the content URI.
                        testEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        Log.e(TAG, "Error creating file URI", e);
                    }
                }

                try {
                    // The scan files, the results shown and the attachment all stay: the chosen
                    // app reads the attachment later, and a chooser or mail the user cancels must
                    // not lose the results. Starting a new scan (resetHelpTabState) deletes the
                    // scan files; the next send overwrites the attachment.
                    startActivity(Intent.createChooser(testEmail, "Отправить email"));
                } catch (Exception e) {
                    Toast.makeText(requireContext(),
                            "Ошибка отправки: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    private void restartScanButton_Click() {
        resetHelpTabState();
    }

    /**
     * Deleting the three files sends the scan counter in btnScan_Click back to 1.
     */
    private void resetHelpTabState() {
        String contractNumber = SharedPrefSingleton.getInstance().getString("current_contract", "default");

        // Удаляем все файлы с результатами этого договора
        for (int i = 1; i < 4; i++) {
            String fileName = "wifi" + i + "_" + contractNumber + ".txt";
            File sourceFile = new File(requireContext().getFilesDir(), fileName);
            if (sourceFile.exists()) {
                sourceFile.delete();
            }
        }

        // The layout returns to the no-data state that checkExistingData uses; the attachment file
        // and the cached IP are left as they are.
        btnScan.setVisibility(View.VISIBLE);
        btnScan.setText("Сканировать данные о беспроводных сетях (Wi-Fi)");
        btnScan.setEnabled(true);
        restartScanButton.setVisibility(View.GONE);
        infoScanWiFi.setText("Необходимо закончить тестирование Wi-Fi за 100 секунд");
        textTestQualityWiFi.setText("");
        progressBarTestQualityWiFi.setProgress(0);
        progressBarTestQualityText.setText("0");
        scanResultsBorder.setVisibility(View.GONE);
        recommendationsBorder.setVisibility(View.GONE);
        resultsButtonsPanel.setVisibility(View.GONE);

        // Останавливаем таймер
        stopTimer();
    }

    /**
     * Joins the three files as loadAndDisplayAllResults does and puts the text on the clipboard.
     * The status line changes color for success or for no data, and that color stays for later
     * texts set on it.
     */
    private void copyResultsButton_Click() {
        String contractNumber = SharedPrefSingleton.getInstance().getString("current_contract", "default");
        StringBuilder allResults = new StringBuilder();
        boolean hasResults = false;

        // Собираем все результаты из 3 файлов
        for (int i = 1; i < 4; i++) {
            String fileName = "wifi" + i + "_" + contractNumber + ".txt";
            File sourceFile = new File(requireContext().getFilesDir(), fileName);

            try {
                if (sourceFile.exists()) {
                    Scanner scanner = new Scanner(sourceFile, "UTF-8");
                    StringBuilder content = new StringBuilder();
                    while (scanner.hasNextLine()) {
                        content.append(scanner.nextLine()).append("\r\n");
                    }
                    scanner.close();

                    String fileContent = content.toString();
                    if (!fileContent.isEmpty()) {
                        if (hasResults) {
                            allResults.append("\r\n").append(new String(new char[50]).replace("\0", "="))
                                    .append("\r\n\r\n");
                        }
                        allResults.append(fileContent);
                        hasResults = true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reading file for copy: " + fileName, e);
            }
        }

        if (hasResults) {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(
                    Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("WiFi Scan Results", allResults.toString());
            clipboard.setPrimaryClip(clip);
            textTestQualityWiFi.setText("Данные скопированы в буфер обмена");
            textTestQualityWiFi.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        } else {
            textTestQualityWiFi.setText("Нет данных для копирования");
            textTestQualityWiFi.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark));
        }
    }

    /**
     * Any running timer is cancelled first, so repeated starts never leave two countdowns updating
     * the same views.
     */
    private void setTimer() {
        stopTimer();
        // 100 seconds with a tick each second; the timer only updates the display and does not end
        // the scan.
        counter = new MyCount(100000, 1000);
        counter.start();
    }

    private void stopTimer() {
        if (counter != null) {
            counter.cancel();
            counter = null;
        }
    }

    private class MyCount extends CountDownTimer {
        MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long seconds = millisUntilFinished / 1000;
            timerScan.setText("Осталось времени: " + seconds + " сек");
            // Progress is the elapsed whole seconds. Example: 73400 ms left shows 73 s and gives
            // progress (100000 - 73400) / 1000 = 26.
            int progress = (int)((100000 - millisUntilFinished) / 1000);
            progressBarTestQualityWiFi.setProgress(progress);
            progressBarTestQualityText.setText(String.valueOf(progress));
        }

        @Override
        public void onFinish() {
            // Runs only when stopTimer did not cancel the countdown within the 100 seconds.
            timerScan.setText("Время сканирования закончилось!");
            progressBarTestQualityWiFi.setProgress(100);
            progressBarTestQualityText.setText("100");
        }
    }

    /**
     * Registered for scan-result broadcasts but has an empty body; the delayed callback in
     * performScanStep reads the results instead.
     */
    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Не используется, результаты обрабатываются в mainHandler
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement WiFiInform_FragToActiv; otherwise attaching fails with a
            // ClassCastException that names the context.
            mCallback = (WiFiInform_FragToActiv) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement WiFiInform_FragToActiv");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also stopped here; stopTimer does nothing when the timer is already null.
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registering on each resume pairs with unregistering on each pause; a registration
            // error is only logged.
            requireContext().registerReceiver(wifiReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } catch (Exception e) {
            Log.e(TAG, "Error registering receiver", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws for a receiver that is not registered, for example after a
            // failed registration, and that is ignored.
            requireContext().unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
            // Receiver not registered
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer's ticks write to this fragment's views, so it is stopped when the view goes
        // away.
        stopTimer();
    }
}
