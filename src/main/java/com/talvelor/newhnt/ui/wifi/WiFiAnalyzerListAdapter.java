/*
 * Binds Wi-Fi scan results to rows of the wifi_analyzer_item layout, one row per result. Each row
 * shows the SSID, a Wi-Fi generation label guessed from frequency and capability tags, a details
 * line of channel, band and encryption, and the signal level as text, a progress bar and a color.
 * updateData replaces the whole list reference and asks the list view to redraw, and getView reads
 * whichever list is current. Inflated rows are recycled, with their child views cached in a
 * ViewHolder kept in the view's tag.
 */
package com.talvelor.newhnt.ui.wifi;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.wifi.ScanResult;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvelor.newhnt.R;

import java.util.ArrayList;
import java.util.List;

public class WiFiAnalyzerListAdapter extends BaseAdapter {
    private static final String TAG = "АВ - WiFiAnalyzerAdapter";

    private final Context context;
    /**
     * Not final because updateData replaces it. It is null only if null was passed to the
     * constructor, and getCount, getItem and getView all check for that.
     */
    private List<ScanResult> wifiList;
    private final LayoutInflater inflater;

    public WiFiAnalyzerListAdapter(Context context, List<ScanResult> wifiList) {
        this.context = context;
        this.wifiList = wifiList;
        this.inflater = LayoutInflater.from(context);

        Log.d(TAG, "Analyzer adapter created");
    }

    public void updateData(List<ScanResult> newWifiList) {
        // A null argument becomes an empty list, so after any update the adapter reports zero rows
        // instead of relying on the null checks.
        this.wifiList = newWifiList != null ? newWifiList : new ArrayList<>();
        notifyDataSetChanged();
        Log.d(TAG, "Adapter data updated: " + getCount() + " networks");
    }

    @Override
    public int getCount() {
        return wifiList != null ? wifiList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end yields null instead of throwing.
        return wifiList != null && position < wifiList.size() ? wifiList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they identify rows rather than networks and change meaning
        // whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A view is inflated only when none can be recycled. Otherwise the holder from the tag
        // supplies the same five children without repeating the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wifi_analyzer_item, parent, false);
            holder = new ViewHolder();
            holder.tvSsid = convertView.findViewById(R.id.tvSsid);
            holder.tvWifiVersion = convertView.findViewById(R.id.tvWifiVersion);
            holder.tvDetails = convertView.findViewById(R.id.tvDetails);
            holder.tvSignal = convertView.findViewById(R.id.tvSignal);
            holder.signalBar = convertView.findViewById(R.id.signalBar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reached when a position outside the current list is requested. Only the SSID text is
        // overwritten here.
        if (wifiList == null || wifiList.isEmpty() || position >= wifiList.size()) {
            holder.tvSsid.setText("Нет данных");
            return convertView;
        }

        final ScanResult result = wifiList.get(position);

        if (result == null) {
            holder.tvSsid.setText("Ошибка данных");
            return convertView;
        }

        // Any exception while binding, such as from a null SSID or capabilities string, is logged
        // and shown as a row error instead of crashing the list.
        try {
            // Настройка индикатора силы сигнала
            setupSignalDisplay(holder, result.level);

            // Название сети
            String ssid = result.SSID.isEmpty() ? "[Скрытая сеть]" : result.SSID;
            holder.tvSsid.setText(ssid);

            // Версия Wi-Fi
            String wifiVersion = getWifiVersion(result);
            holder.tvWifiVersion.setText(wifiVersion);

            // Детали сети
            int channel = getChannelFromFrequency(result.frequency);
            String band = getFrequencyBand(result.frequency);
            String encryption = getEncryptionType(result.capabilities);
            String details = String.format("Канал %d • %s • %s", channel, band, encryption);
            holder.tvDetails.setText(details);

            // Уровень сигнала
            holder.tvSignal.setText(result.level + " dBm");

        } catch (Exception e) {
            Log.e(TAG, "Error in getView", e);
            holder.tvSsid.setText("Ошибка отображения");
        }

        return convertView;
    }

    private String getWifiVersion(ScanResult result) {
        int frequency = result.frequency;
        String capabilities = result.capabilities;

        // The label is inferred only from frequency and capability tags. Anything outside
        // 4900–7125 MHz is treated as 2.4 GHz.
        if (frequency >= 5900 && frequency <= 7125) {
            return capabilities.contains("WPA3") ? "Wi-Fi 6E" : "Wi-Fi 6E (6 ГГц)";
        } else if (frequency >= 4900 && frequency <= 5900) {
            // In the 5 GHz range, a WPA3 tag or an RSN tag together with MFPR counts as Wi-Fi 6,
            // and anything else counts as Wi-Fi 5.
            if (capabilities.contains("WPA3")) return "Wi-Fi 6 (WPA3)";
            else if (capabilities.contains("RSN") && capabilities.contains("MFPR")) return "Wi-Fi 6";
            else return "Wi-Fi 5 (802.11ac)";
        } else {
            if (capabilities.contains("WPA3")) return "Wi-Fi 4 (WPA3)";
            else if (capabilities.contains("WPA2")) return "Wi-Fi 4 (802.11n)";
            else return "Wi-Fi 4 (2.4 ГГц)";
        }
    }

    private String getFrequencyBand(int frequency) {
        // Ranges are tested in order, and 5900 lies in both the 5 and 6 GHz ranges, so it reads as
        // 5 GHz. A frequency such as 3600 falls through to the raw form "3600 МГц".
        if (frequency >= 2400 && frequency <= 2500) {
            return "2.4 ГГц";
        } else if (frequency >= 4900 && frequency <= 5900) {
            return "5 ГГц";
        } else if (frequency >= 5900 && frequency <= 7125) {
            return "6 ГГц";
        } else {
            return frequency + " МГц";
        }
    }

    private void setupSignalDisplay(ViewHolder holder, int signalLevel) {
        // Конвертируем dBm в проценты (от -100 до 0 = 0% до 100%)
        int signalPercent = Math.min(Math.max(signalLevel + 100, 0), 100);
        holder.signalBar.setProgress(signalPercent);

        // Цвет в зависимости от силы сигнала
        int color;
        // Each threshold is an inclusive lower bound, tested from strongest down: -50 is
        // excellent, -55 is good, -80 is weak and -81 is poor.
        if (signalLevel >= -50) color = context.getColor(R.color.signal_excellent); // Отлично
        else if (signalLevel >= -60) color = context.getColor(R.color.signal_good); // Хорошо
        else if (signalLevel >= -70) color = context.getColor(R.color.signal_fair); // Средне
        else if (signalLevel >= -80) color = context.getColor(R.color.signal_weak); // Слабо
        else color = context.getColor(R.color.signal_poor); // Очень слабо

        // The same color tints both the bar and the dBm text. getView sets that text later, but
        // its color comes from here.
        holder.signalBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        holder.tvSignal.setTextColor(color);
    }

    private int getChannelFromFrequency(int frequency) {
        // Упрощенная версия
        if (frequency >= 2412 && frequency <= 2484) {
            // Channels are 5 MHz apart, so 2437 gives 25/5 + 1 = 6. Channel 14 sits 12 MHz past
            // channel 13, at 2484.
            return frequency == 2484 ? 14 : (frequency - 2412) / 5 + 1;
        } else if (frequency >= 5170 && frequency <= 5825) {
            // 5 GHz channels also step by 5 MHz, counting from channel 34 at 5170. So 5180 gives
            // 10/5 + 34 = 36, and 5825 gives 165.
            return (frequency - 5170) / 5 + 34;
        }
        // -1 covers every other frequency, including 6 GHz and 2400–2411 MHz, and shows in the
        // details as "Канал -1".
        return -1;
    }

    private String getEncryptionType(String capabilities) {
        // Order matters because "WPA" is also a substring of "WPA2" and "WPA3". A WPA3-only
        // network may carry just an RSN tag with SAE, e.g. "[RSN-SAE-CCMP]". "ESS" is reached
        // only when no WPA, SAE or WEP tag is present.
        if (capabilities.contains("WPA3")) return "WPA3";
        if (capabilities.contains("WPA2")) return "WPA2";
        if (capabilities.contains("WPA")) return "WPA";
        if (capabilities.contains("SAE")) return "WPA3";
        if (capabilities.contains("WEP")) return "WEP";
        if (capabilities.contains("ESS")) return "Открытая";
        return "Неизвестно";
    }

    /**
     * Holds the five child views of one inflated row. It is created once per inflation and reused
     * each time that view is recycled.
     */
    private static class ViewHolder {
        TextView tvSsid;
        TextView tvWifiVersion;
        TextView tvDetails;
        TextView tvSignal;
        ProgressBar signalBar;
    }
}
