/*
 * Shows the user's current tariff, its description and a recommended tariff in three text views,
 * refreshing them when the view is created and again each time the fragment resumes. When the
 * device is offline it fills the views from the values last cached in SharedPrefSingleton. When
 * online it sends the cached tariff name to the tariff API with OkHttp, caches the returned fields
 * and then shows them. The cache key "currentTar" both supplies the request parameter and receives
 * the server's name, so each successful response shapes the next request.
 */
package com.talvelor.newhnt.ui.tariff;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTariffFragment extends Fragment {

    private static final String TAG = "HNT-MyTariff";

    /**
     * Bound in onCreateView; updateTariffData writes to these, so it must not run before they are
     * assigned.
     */
    private TextView textTar;
    private TextView textTarDescr;
    private TextView textTarRecom;

    /**
     * One client per fragment instance, reused for every refresh; enqueue runs each request off
     * the main thread.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_tariff, container, false);

        textTar = root.findViewById(R.id.currentTar);
        textTarDescr = root.findViewById(R.id.currentTarDescr);
        textTarRecom = root.findViewById(R.id.tarRecom);

        updateTariffData();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every return to the foreground, in addition to the call made while the view
        // is created.
        updateTariffData();
    }

    /**
     * Обновляет данные о текущем тарифе на экране:
     * - если сеть доступна, делает запрос к серверу и получает актуальные данные
     * - если сети нет, использует последние сохранённые значения.
     */
    private void updateTariffData() {
        // The offline path shows cached values as they are; unlike the online path it does not
        // treat an empty tariff as undetermined, so the labels can appear with nothing after them.
        if (!isNetworkConnected()) {
            String currentTar = SharedPrefSingleton.getInstance().getString("currentTar", "");
            String tarDescr = SharedPrefSingleton.getInstance().getString("tarDescr", "");
            String tarRecom = SharedPrefSingleton.getInstance().getString("tarRecom", "");

            textTar.setText(String.format("Ваш текущий тарифный план: \n%s", currentTar));
            textTarDescr.setText(String.format("Описание Вашего тарифного плана:\n%s", tarDescr));
            textTarRecom.setText(String.format("Рекомендуемый тарифный план:\n%s", tarRecom));
            return;
        }

        String currentTar = SharedPrefSingleton.getInstance().getString("currentTar", "");
        // Without a cached tariff name there is nothing to send as the query parameter, so no
        // request is made and the other two views are cleared.
        if (currentTar == null || currentTar.isEmpty()) {
            textTar.setText("Текущий тариф не определён");
            textTarDescr.setText("");
            textTarRecom.setText("");
            return;
        }

        String baseTariffUrl = SharedPrefSingleton.getInstance().getTariffApiUrl();
        // Uri.encode percent-encodes the name, so a tariff called "Home 100" is sent as
        // "?tariff=Home%20100".
        final String url = baseTariffUrl + "?tariff=" + Uri.encode(currentTar);

        Log.d(TAG, "Запрос данных тарифа (Мой тариф). URL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // Both callbacks run on an OkHttp background thread, so every view or Toast change below
        // is posted through runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Stops once the fragment is detached, because requireActivity and requireContext
                // would throw then.
                if (!isAdded()) return;
                Log.e(TAG, "Ошибка запроса тарифа (Мой тариф): " + e.getMessage(), e);
                requireActivity().runOnUiThread(() ->
                        Toast.makeText(requireContext(),
                                "Не удалось загрузить данные тарифа.",
                                Toast.LENGTH_LONG).show());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!isAdded()) {
                    response.close();
                    return;
                }

                // string() reads the whole body, so it happens before close; a missing body
                // becomes an empty string, which fails JSON parsing and ends in the catch block.
                String body = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Ответ сервера (Мой тариф), code=" + response.code()
                        + ", body=" + body);

                response.close();

                try {
                    JSONObject json = new JSONObject(body);
                    // A missing "success" field counts as failure; the server's "message" is shown
                    // when present, otherwise a default text.
                    boolean success = json.optBoolean("success", false);
                    if (!success) {
                        String msg = json.optString("message", "Ошибка сервера при получении тарифа.");
                        requireActivity().runOnUiThread(() ->
                                Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show());
                        return;
                    }

                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        requireActivity().runOnUiThread(() ->
                                Toast.makeText(requireContext(),
                                        "Данные по тарифу отсутствуют.",
                                        Toast.LENGTH_LONG).show());
                        return;
                    }

                    // type_id falls back to 0 when absent, and each text field falls back to an
                    // empty string.
                    int typeId = data.optInt("type_id", 0);
                    String nameWeb = data.optString("name_web", "");
                    String name = data.optString("name", "");
                    String description = data.optString("description", "");
                    String shortDescription = data.optString("short_description", "");
                    String recommend = data.optString("recommend", "");

                    // Обновляем кэш
                    SharedPrefSingleton prefs = SharedPrefSingleton.getInstance();
                    // The cache keeps "name", falling back to the name that was sent, while the
                    // screen below prefers "name_web". For example, name_web "Home+", name "" and
                    // cached "Home" keep "Home" in the cache but display "Home+", so the offline
                    // view can differ from the online one.
                    prefs.put("currentTar", name.isEmpty() ? currentTar : name);
                    // An empty full description falls back to the short one, the same rule used
                    // for display.
                    prefs.put("tarDescr", !description.isEmpty() ? description : shortDescription);
                    prefs.put("tarRecom", recommend);
                    prefs.put("currentTarTypeId", typeId);

                    requireActivity().runOnUiThread(() -> {
                        String displayName = !nameWeb.isEmpty() ? nameWeb :
                                (!name.isEmpty() ? name : currentTar);
                        String descrText = !description.isEmpty() ? description : shortDescription;

                        textTar.setText(String.format("Ваш текущий тарифный план: \n%s", displayName));
                        textTarDescr.setText(String.format("Описание Вашего тарифного плана:\n%s", descrText));
                        textTarRecom.setText(String.format("Рекомендуемый тарифный план:\n%s", recommend));
                    });

                } catch (JSONException e) {
                    // Reached when the body is not a JSON object, including the empty-body case;
                    // the views and the cache are left as they were.
                    requireActivity().runOnUiThread(() ->
                            Toast.makeText(requireContext(),
                                    "Ошибка обработки данных тарифа.",
                                    Toast.LENGTH_LONG).show());
                }
            }
        });
    }

    /**
     * Any exception yields false, for example requireActivity throwing when the fragment is not
     * attached, so callers then take the offline path.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // True only when there is an active network and it reports itself connected; no active
            // network gives false.
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
