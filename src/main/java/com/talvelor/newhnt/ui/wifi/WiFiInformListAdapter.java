package com.talvelor.newhnt.ui.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvelor.newhnt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Адаптер для отображения списка Wi-Fi сетей
 * Файл ресурса: R.layout.wifi_dataset
 */
public class WiFiInformListAdapter extends BaseAdapter {
    private static final String TAG = "АВ - WiFiListAdapter";

    private final Context context;
    private List<ScanResult> wifiList;
    private final LayoutInflater inflater;

    /**
     * Accepts a null list. getCount then reports 0 until updateData supplies one.
     */
    public WiFiInformListAdapter(Context context, List<ScanResult> wifiList) {
        this.context = context;
        this.wifiList = wifiList;
        this.inflater = LayoutInflater.from(context);

        Log.d(TAG, "Adapter created with " + (wifiList != null ? wifiList.size() : "null") + " networks");
    }

    /**
     * Обновляет данные в адаптере
     * @param newWifiList новый список Wi-Fi сетей
     */
    public void updateData(List<ScanResult> newWifiList) {
        Log.d(TAG, "Updating adapter data: " + (newWifiList != null ? newWifiList.size() : "null") + " networks");
        // Null becomes an empty list. The caller's list is kept by reference, so changes to it
        // show only after the next notifyDataSetChanged.
        this.wifiList = newWifiList != null ? newWifiList : new ArrayList<>();
        notifyDataSetChanged();
        Log.d(TAG, "Adapter data updated, getCount(): " + getCount());
    }

    @Override
    public int getCount() {
        return wifiList != null ? wifiList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return wifiList != null && position < wifiList.size() ? wifiList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Logs on every row bind, including each bind during scrolling.
        Log.d(TAG, "getView called for position: " + position);

        ViewHolder holder;

        if (convertView == null) {
            // Используем ViewHolder для лучшей производительности
            convertView = inflater.inflate(R.layout.wifi_dataset, parent, false);
            holder = new ViewHolder();
            holder.tvDetails = convertView.findViewById(R.id.tvDetails);
            convertView.setTag(holder);
            Log.d(TAG, "Created new view for position: " + position);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Проверяем валидность данных
        if (wifiList == null || wifiList.isEmpty() || position >= wifiList.size()) {
            // Reached for a null or empty list or a position past the end.
            holder.tvDetails.setText("Нет данных");
            Log.w(TAG, "No data for position: " + position);
            return convertView;
        }

        final ScanResult result = wifiList.get(position);

        if (result == null) {
            holder.tvDetails.setText("Ошибка данных");
            Log.w(TAG, "Null result at position: " + position);
            return convertView;
        }

        // Exceptions here, such as one from a null SSID or null capabilities, are logged and the
        // row shows the error text.
        try {
            // Определяем текстовое описание силы сигнала
            String signalStrength = getSignalStrength(result.level);

            // Получаем тип шифрования
            String encryption = getEncryptionType(result.capabilities);

            // Определяем диапазон частоты
            String frequencyBand = getFrequencyBand(result.frequency);

            // Формируем единый текст с детальной информацией
            String details = String.format(
                    "%d. %s\n" +
                            "Сигнал: %s (%d dBm) • %s\n" +
                            "Шифрование: %s",
                    position + 1,
                    result.SSID.isEmpty() ? "[Скрытая сеть]" : result.SSID,
                    signalStrength,
                    result.level,
                    frequencyBand,
                    encryption
            );

            // Example: position 0, SSID "Home", -55 dBm at 2437 MHz with WPA2 gives "1. Home",
            // then a signal line with Хороший (-55 dBm) • 2.4 ГГц, then "Шифрование: WPA2".
            holder.tvDetails.setText(details);

            Log.d(TAG, "Set text for network: " + result.SSID);

        } catch (Exception e) {
            Log.e(TAG, "Error in getView for position: " + position, e);
            holder.tvDetails.setText("Ошибка отображения");
        }

        return convertView;
    }

    /**
     * Возвращает текстовое описание силы сигнала
     */
    private String getSignalStrength(int level) {
        // Inclusive lower bounds, the same as the analyzer's colour bands: -50 is Отличный, -51 is
        // Хороший, and below -80 is Очень слабый.
        if (level >= -50) return "\uD83D\uDCF6 Отличный";      // 0xD83D 0xDCF6
        if (level >= -60) return "\uD83D\uDCF6 Хороший";      // 0xD83D 0xDCF6
        if (level >= -70) return "\uD83D\uDCF6 Средний";      // 0xD83D 0xDCF6
        if (level >= -80) return "\uD83D\uDCF6 Слабый";       // 0xD83D 0xDCF6
        return "\uD83D\uDCF6 Очень слабый";                   // 0xD83D 0xDCF6
    }

    /**
     * Определяет тип шифрования из capabilities
     */
    private String getEncryptionType(String capabilities) {
        // Checks the most specific tag first, because "WPA" also matches "WPA2" and "WPA3". A
        // WPA3-only network may carry just an RSN tag with SAE, e.g. "[RSN-SAE-CCMP]". "ESS" is
        // reached only when no WPA, SAE or WEP tag is present.
        if (capabilities.contains("WPA3")) return "WPA3";
        if (capabilities.contains("WPA2")) return "WPA2";
        if (capabilities.contains("WPA")) return "WPA";
        if (capabilities.contains("SAE")) return "WPA3";
        if (capabilities.contains("WEP")) return "WEP";
        if (capabilities.contains("ESS")) return "Открытая";
        return "Неизвестно";
    }

    /**
     * Определяет диапазон частоты
     */
    private String getFrequencyBand(int frequency) {
        // The 5 GHz and 6 GHz ranges share 5900. The 5 GHz check comes first, so 5900 reads as 5
        // ГГц. 6 GHz runs up to 7125, past channel 233 at 7115. Values outside every range print
        // as raw MHz.
        if (frequency >= 2400 && frequency <= 2500) return "2.4 ГГц";
        if (frequency >= 4900 && frequency <= 5900) return "5 ГГц";
        if (frequency >= 5900 && frequency <= 7125) return "6 ГГц";
        return frequency + " МГц";
    }

    /**
     * ViewHolder для оптимизации работы со списком
     */
    private static class ViewHolder {
        TextView tvDetails;
    }
}
