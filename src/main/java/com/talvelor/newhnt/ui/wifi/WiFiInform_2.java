/*
 * Scans nearby Wi-Fi networks on demand, counts them by frequency band and lists them from
 * strongest to weakest signal, with a filter button for each band that has results. A tap on the
 * scan button first checks the four location and Wi-Fi permissions. It then copies the manager's
 * current scan results into allNetworks, rebuilds the filter buttons from the band counts, and
 * filters, sorts and hands the list to the adapter. currentFilter is shared state: the filter
 * buttons set it, and each rebuild of the list or of the button styling reads it. The views,
 * manager and adapter are assigned in onCreateView, and the scan and filter paths use the adapter
 * and filter container directly.
 */
package com.talvelor.newhnt.ui.wifi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talvelor.newhnt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiInform_2 extends Fragment {

    private static final String TAG = "АВ - WiFiInform_2";
    /**
     * Sent with the permission request and matched in onRequestPermissionsResult; results that
     * carry any other code are ignored there.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1001;

    // Константы для диапазонов частот
    private static final int RANGE_ALL = 0;
    /**
     * Filter identifiers 0 to 3 are stored in currentFilter and used as keys of filterButtons.
     * RANGE_ALL (0) means no band filter and is the starting value.
     */
    private static final int RANGE_24GHZ = 1;
    private static final int RANGE_5GHZ = 2;
    private static final int RANGE_6GHZ = 3;

    // UI компоненты
    private Button scanButton;
    private LinearLayout filterContainer;
    private TextView networksCount;
    private ListView listViewWifiNetworks;

    // Компоненты для работы с Wi-Fi
    private WifiManager wifiManager;
    /**
     * Holds what the list shows. applyFilterAndSort replaces its data with a new filtered and
     * sorted copy, so allNetworks itself is never handed to it.
     */
    private WiFiAnalyzerListAdapter wifiAdapter;

    // Данные
    private List<ScanResult> allNetworks = new ArrayList<>();
    /**
     * Maps each button label to its filter identifier. The labels are also the keys of the count
     * map built by analyzeNetworksByRange, so both places must use the same strings.
     */
    private Map<String, Integer> frequencyRanges = new HashMap<>();

    // Для отображения счетчика на фильтрах
    private Map<Integer, Button> filterButtons = new HashMap<>();

    // Текущий фильтр
    private int currentFilter = RANGE_ALL;

        @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_wifi_page_2, container, false);

        // Инициализация UI компонентов
        scanButton = view.findViewById(R.id.scan_button);
        filterContainer = view.findViewById(R.id.filter_container);
        networksCount = view.findViewById(R.id.networks_count);
        listViewWifiNetworks = view.findViewById(R.id.list_view_wifi_networks);

        // Инициализация Wi-Fi
        wifiManager = (WifiManager) requireContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // Инициализация адаптера
        wifiAdapter = new WiFiAnalyzerListAdapter(requireContext(), new ArrayList<>());
        // The adapter starts with an empty list and stays empty until the first successful scan.
        listViewWifiNetworks.setAdapter(wifiAdapter);

        // Инициализация диапазонов частот
        initFrequencyRanges();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scanning happens only on an explicit tap; opening the page does not start a scan.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanning();

            }
        });

        // Проверяем разрешения при запуске
        if (!checkPermissions()) {
            // Asking on open shows the dialog before the first tap; if it is refused,
            // startScanning asks again on each tap.
            requestPermissions();
        }
    }

    /** 2. ИНИЦИАЛИЗАЦИЯ **/
    private void initFrequencyRanges() {
        // A HashMap does not keep this insertion order, so the order of the band buttons comes
        // from its iteration order.
        frequencyRanges.put("Все", RANGE_ALL);
        frequencyRanges.put("2.4 ГГц", RANGE_24GHZ);
        frequencyRanges.put("5 ГГц", RANGE_5GHZ);
        frequencyRanges.put("6 ГГц", RANGE_6GHZ);
    }

    /**
     * Rebuilds the buttons from scratch after each scan. Old views and map entries are cleared
     * first so that stale counts do not stay on screen. "Все" is always added first, even with
     * zero networks, and band buttons are added only for bands with at least one network. Example:
     * counts {Все 5, 2.4 ГГц 3, 5 ГГц 2, 6 ГГц 0} give "Все (5)" and two band buttons, with no 6
     * GHz button.
     */
    private void createFilterButtons(Map<String, Integer> networksByRange) {
        filterContainer.removeAllViews();
        filterButtons.clear();

        // Добавляем кнопку "Все"
        int allCount = networksByRange.getOrDefault("Все", 0);
        addFilterButton("Все", RANGE_ALL, allCount);

        // Добавляем кнопки для каждого диапазона
        for (Map.Entry<String, Integer> entry : frequencyRanges.entrySet()) {
            String rangeName = entry.getKey();
            int rangeValue = entry.getValue();

            // "Все" is also a key of frequencyRanges; it is skipped here so that it is not added a
            // second time.
            if (rangeName.equals("Все")) continue;

            int count = networksByRange.getOrDefault(rangeName, 0);
            // If currentFilter is a band whose count is now zero, no button is made for it. In
            // that case no button appears selected, while the list stays filtered to that band.
            if (count > 0) {
                addFilterButton(rangeName, rangeValue, count);
            }
        }
    }

    private void addFilterButton(String text, int filterType, int count) {
        Button button = new Button(requireContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, // ширина будет определена весом
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f // одинаковый вес для всех кнопок
        );
        // setMargins takes pixels, so this is an 8 px right gap between buttons.
        layoutParams.setMargins(0, 0, 8, 0);
        button.setLayoutParams(layoutParams);

        // Устанавливаем текст с счетчиком
        String buttonText = String.format("%s (%d)", text, count);
        button.setText(buttonText);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // Keeps mixed-case labels such as "ГГц" exactly as written.
        button.setAllCaps(false);

        // Устанавливаем стиль в зависимости от активности
        if (filterType == currentFilter) {
            button.setBackgroundResource(R.drawable.filter_button_with_count_selected);
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_color));
        } else {
            button.setBackgroundResource(R.drawable.filter_button_with_count);
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_color));
        }

        // Обработчик нажатия
        button.setOnClickListener(v -> {
            setActiveFilter(filterType);
        });

        filterContainer.addView(button);
        // Keyed by filter id. Because the rebuild clears the map first, each id holds a single
        // button.
        filterButtons.put(filterType, button);
    }

    /**
     * Restyles the buttons, then rebuilds the list from allNetworks of the last scan; no new scan
     * is started.
     */
    private void setActiveFilter(int filterType) {
        currentFilter = filterType;

        updateFilterButtonsAppearance();
        applyFilterAndSort();


    }

    private void updateFilterButtonsAppearance() {
        for (Map.Entry<Integer, Button> entry : filterButtons.entrySet()) {
            int filterType = entry.getKey();
            Button button = entry.getValue();

            if (filterType == currentFilter) {
                button.setBackgroundResource(R.drawable.filter_button_with_count_selected);
                button.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_color));
            } else {
                button.setBackgroundResource(R.drawable.filter_button_with_count);
                button.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_color));
            }
        }
    }

    /** 4. РАБОТА С РАЗРЕШЕНИЯМИ **/
    private boolean checkPermissions() {
        // The && chain short-circuits and returns true only when all four permissions are granted.
        return ContextCompat.checkSelfPermission(requireContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireContext(),
                        android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireContext(),
                        android.Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This no-argument helper calls Fragment's requestPermissions(String[], int). The answer
     * arrives in onRequestPermissionsResult with REQUEST_CODE_PERMISSIONS.
     */
    private void requestPermissions() {
        String[] permissions = {
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.CHANGE_WIFI_STATE
        };
        requestPermissions(permissions, REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // An empty grantResults means the request was cancelled, which counts as a refusal.
            // Only a toast is shown, and no scan starts until Scan is tapped again.
            boolean allGranted = grantResults.length > 0;
            // The first refused permission ends the loop.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                Toast.makeText(requireContext(), "Разрешения предоставлены",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireContext(), "Для сканирования Wi-Fi необходимы все разрешения",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /** 5. СКАНИРОВАНИЕ Wi-Fi СЕТЕЙ **/
    private void startScanning() {
        // Without permissions it shows a message, requests them and returns without scanning, so
        // the user must tap again after granting.
        if (!checkPermissions()) {
            Toast.makeText(requireContext(), "Требуются разрешения для сканирования",
                    Toast.LENGTH_SHORT).show();
            requestPermissions();
            return;
        }

        if (wifiManager != null) {
            // getScanResults is read right after startScan returns true, without waiting for the
            // scan to finish, so the list holds whatever results the manager has at that moment.
            boolean scanStarted = wifiManager.startScan();

            if (scanStarted) {
                List<ScanResult> results = wifiManager.getScanResults();

                // Сохраняем все результаты
                allNetworks.clear();
                if (results != null) {
                    allNetworks.addAll(results);
                }

                // Анализируем сети по диапазонам
                Map<String, Integer> networksByRange = analyzeNetworksByRange(allNetworks);

                // Создаем кнопки с счетчиками
                createFilterButtons(networksByRange);

                // Применяем текущий фильтр и сортировку
                applyFilterAndSort();

                // Обновляем счетчик
                int totalCount = results != null ? results.size() : 0;
                // Under a band filter applyFilterAndSort has just written that band's count.
                if (currentFilter == RANGE_ALL) {
                    // Replaces the "(Все диапазоны)" text that applyFilterAndSort just wrote with
                    // the plain total.
                    networksCount.setText(String.format("Найдено сетей: %d", totalCount));
                }

                Toast.makeText(requireContext(), "Найдено сетей: " + totalCount,
                        Toast.LENGTH_SHORT).show();
            } else {
                // When startScan returns false, the previous list, buttons and counter are left as
                // they were.
                Toast.makeText(requireContext(), "Ошибка запуска сканирования Wi-Fi",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(requireContext(), "Ошибка инициализации менеджера Wi-Fi",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** 6. АНАЛИЗ СЕТЕЙ ПО ДИАПАЗОНАМ **/
    private Map<String, Integer> analyzeNetworksByRange(List<ScanResult> networks) {
        // All four keys are seeded so that the get calls in the loop never unbox null. "Все" is
        // the size of the whole list, so it includes networks outside the three ranges. Example:
        // 2412, 5180, 5955 and 60480 MHz give one each for 2.4, 5 and 6 GHz, and "Все" = 4.
        Map<String, Integer> networksByRange = new HashMap<>();
        networksByRange.put("Все", networks.size());
        networksByRange.put("2.4 ГГц", 0);
        networksByRange.put("5 ГГц", 0);
        networksByRange.put("6 ГГц", 0);

        for (ScanResult result : networks) {
            int frequency = result.frequency;

            // 2.4 ГГц диапазон
            if (frequency >= 2400 && frequency <= 2500) {
                networksByRange.put("2.4 ГГц", networksByRange.get("2.4 ГГц") + 1);
            }
            // 5 ГГц диапазон
            else if (frequency >= 4900 && frequency <= 5900) {
                // In the else-if chain each network counts toward at most one band, so exactly
                // 5900 MHz counts as 5 GHz here, not 6 GHz.
                networksByRange.put("5 ГГц", networksByRange.get("5 ГГц") + 1);
            }
            // 6 ГГц диапазон
            else if (frequency >= 5900 && frequency <= 7125) {
                networksByRange.put("6 ГГц", networksByRange.get("6 ГГц") + 1);
            }
        }

        return networksByRange;
    }

    /**
     * Reads currentFilter and allNetworks and writes a counter such as "Найдено сетей: 3 (2.4
     * ГГц)" for three 2.4 GHz networks.
     */
    private void applyFilterAndSort() {
        // Фильтруем сети
        List<ScanResult> filteredNetworks = filterNetworks(allNetworks);

        // Сортируем по уровню сигнала
        List<ScanResult> sortedNetworks = sortNetworksBySignal(filteredNetworks);

        // Обновляем адаптер
        wifiAdapter.updateData(sortedNetworks);

        // Обновляем счетчик найденных сетей (опционально)
        if (networksCount != null) {
            String rangeName = getRangeName(currentFilter);
            networksCount.setText(String.format("Найдено сетей: %d (%s)",
                    sortedNetworks.size(), rangeName));
        }
    }

    /**
     * Any id other than 1, 2 or 3 falls through to "Все диапазоны".
     */
    private String getRangeName(int filterType) {
        switch (filterType) {
            case RANGE_24GHZ: return "2.4 ГГц";
            case RANGE_5GHZ: return "5 ГГц";
            case RANGE_6GHZ: return "6 ГГц";
            case RANGE_ALL:
            default: return "Все диапазоны";
        }
    }

    /**
     * Returns a new list even for RANGE_ALL, so later sorting never reorders allNetworks.
     */
    private List<ScanResult> filterNetworks(List<ScanResult> networks) {
        if (currentFilter == RANGE_ALL) {
            return new ArrayList<>(networks);
        }

        List<ScanResult> filtered = new ArrayList<>();
        for (ScanResult result : networks) {
            int frequency = result.frequency;
            boolean matches = false;

            // RANGE_ALL was handled above; an unknown id leaves matches false and gives an empty
            // list.
            switch (currentFilter) {
                case RANGE_24GHZ:
                    matches = frequency >= 2400 && frequency <= 2500;
                    break;
                case RANGE_5GHZ:
                    matches = frequency >= 4900 && frequency <= 5900;
                    break;
                case RANGE_6GHZ:
                    matches = frequency >= 5900 && frequency <= 7125;
                    break;
            }

            if (matches) {
                filtered.add(result);
            }
        }
        return filtered;
    }

    /**
     * Sorts a copy, so the input is left unchanged. Collections.sort is stable, so networks with
     * equal levels keep their scan order. Example: levels -70, -45 and -60 dBm become -45, -60,
     * -70.
     */
    private List<ScanResult> sortNetworksBySignal(List<ScanResult> networks) {
        List<ScanResult> sorted = new ArrayList<>(networks);
        Collections.sort(sorted, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult r1, ScanResult r2) {
                // Сортировка по убыванию: от самого сильного к самому слабому
                return Integer.compare(r2.level, r1.level);
            }
        });
        return sorted;
    }

}
