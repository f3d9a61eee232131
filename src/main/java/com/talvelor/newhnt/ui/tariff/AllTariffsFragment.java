/*
 * Shows the active tariffs of the user's current tariff type and sends a change-tariff request
 * when a card is tapped. Each resume fetches the list with a GET request on an OkHttp worker
 * thread. The JSON is parsed into sections, which are flattened into header and tariff items; the
 * tariff whose name matches the stored current one is left out. The items then go to the adapter
 * on the UI thread. A tap opens a confirmation dialog, and confirming posts a JSON request to the
 * same base URL, with the outcome shown as a toast.
 */
package com.talvelor.newhnt.ui.tariff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Вкладка "Все тарифы":
 * - Берём текущий тип тарифа
 * - Выводим все тарифы этого типа, активные, без фильтра popular/block
 */
public class AllTariffsFragment extends Fragment implements TariffAdapter.OnTariffClickListener {

    /**
     * Log tag for request URLs, full response bodies and errors of both requests.
     */
    private static final String TAG = "HNT-AllTariffs";

    /**
     * One client per fragment instance, shared by the list request and the change request.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * The views are assigned in onCreateView and read by showLoading and showError, so neither may
     * run before the view is created.
     */
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView textError;
    private TariffAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        View v = inflater.inflate(R.layout.fragment_all_tariffs, container, false);

        recyclerView = v.findViewById(R.id.recyclerTariffs);
        progressBar = v.findViewById(R.id.progressBar);
        textError = v.findViewById(R.id.textError);

        // The fragment is the click listener, so a tapped card reaches onTariffClick.
        adapter = new TariffAdapter(this);
        recyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh request is issued on every resume, so returning to this screen reloads the list.
        loadTariffs();
    }

    private void loadTariffs() {
        // Checked before the spinner is shown, so offline only adds the error text and leaves the
        // current list and visibility as they were.
        if (!isNetworkConnected()) {
            showError("Нет подключения к Интернету. Подключитесь к сети и попробуйте ещё раз.");
            return;
        }

        showLoading(true);

        // Текущий тип тарифа из SharedPrefs
        int typeId = SharedPrefSingleton.getInstance().getInt("currentTarTypeId", 0);
        // A missing, zero or negative stored id falls back to type 1; a stored 0, for example,
        // produces "&type=1".
        if (typeId <= 0) {
            typeId = 1; // fallback
        }

        String baseTariffUrl = SharedPrefSingleton.getInstance().getTariffApiUrl();
        // The query is appended straight after the base URL; for type 3 it reads
        // ?action=get_tariffs&type=3&active=true&grouped=true.
        String url = baseTariffUrl
                + "?action=get_tariffs"
                + "&type=" + typeId
                + "&active=true"
                + "&grouped=true";

        Log.d(TAG, "Запрос списка тарифов (Все тарифы). URL: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue returns at once and the callbacks run on an OkHttp worker thread, so every view
        // change below goes through runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // When the fragment is no longer added, the failure is only dropped, because
                // requireActivity() would throw here.
                if (!isAdded()) return;
                Log.e(TAG, "Ошибка запроса списка тарифов (Все тарифы): " + e.getMessage(), e);
                requireActivity().runOnUiThread(() -> {
                    showLoading(false);
                    showError("Ошибка загрузки тарифов. Пожалуйста, попробуйте позже.");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!isAdded()) {
                    // Closing the unread response frees its connection for the client's pool.
                    response.close();
                    return;
                }
                // Taken while added: the fragment may be detached while the body is read or
                // parsed, and requireActivity() would then throw on this thread.
                final Activity activity = requireActivity();

                // The body can be read only once, so it is kept as a string before the response is
                // closed. Parsing then works on this copy. A connection lost while reading is a
                // failed request.
                String bodyStr;
                try {
                    // A response with no body is treated as an empty string. new JSONObject("")
                    // throws, so that case ends in the processing-error message below.
                    bodyStr = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    response.close();
                    // The response is closed before the shared failure handler posts the
                    // load-error message.
                    onFailure(call, e);
                    return;
                }
                Log.d(TAG, "Ответ сервера (Все тарифы), code=" + response.code() + ", body=" + bodyStr);
                response.close();

                try {
                    JSONObject json = new JSONObject(bodyStr);
                    // The outcome comes from the "success" field and not the HTTP code. A missing
                    // field counts as failure, so even a 200 without success:true shows an error.
                    boolean success = json.optBoolean("success", false);
                    if (!success) {
                        // The server's message is shown when present; otherwise a default text is
                        // used.
                        String message = json.optString("message", "Ошибка сервера при загрузке тарифов.");
                        activity.runOnUiThread(() -> {
                            showLoading(false);
                            showError(message);
                        });
                        return;
                    }

                    // optJSONArray gives null when "data" is missing or is not an array, and
                    // parseSections turns null into an empty list.
                    JSONArray dataArr = json.optJSONArray("data");
                    // Parsing and building the items happen on the worker thread, so only the
                    // finished list is passed to the UI thread.
                    List<TariffModels.TariffSection> sections = parseSections(dataArr);

                    // Строим список item'ов: заголовок + тарифы БЕЗ фильтра popular/block
                    List<TariffModels.TariffListItem> listItems = buildTariffListItems(sections);

                    // Each section gives one header item, so a list of headers alone (no "data",
                    // an empty array, or sections without tariffs) shows the not-found message.
                    activity.runOnUiThread(() -> {
                        showLoading(false);
                        if (listItems.size() == sections.size()) {
                            showError("Тарифы не найдены для данного типа.");
                        } else {
                            // Hides an error text left over from an earlier failed or empty load.
                            textError.setVisibility(View.GONE);
                        }
                        // Items are set even in the not-found case. The headers stay visible under
                        // the message, and an empty list clears items from a previous load.
                        adapter.setItems(listItems);
                    });

                } catch (JSONException e) {
                    // A malformed element also ends here, for example a non-object inside a
                    // tariffs array that getJSONObject rejects. The whole list then fails and the
                    // adapter keeps its previous items.
                    activity.runOnUiThread(() -> {
                        showLoading(false);
                        showError("Ошибка обработки данных тарифов.");
                    });
                }
            }
        });
    }

    /**
     * Accepts two shapes of "data": an array of section objects (title, description, tariffs) or a
     * flat array of tariff objects. The shape is chosen by the first element alone. Null gives an
     * empty list. An empty array takes the flat branch and yields one section with no tariffs,
     * which later shows the not-found message.
     */
    private List<TariffModels.TariffSection> parseSections(JSONArray dataArr) throws JSONException {
        List<TariffModels.TariffSection> result = new ArrayList<>();
        if (dataArr == null) return result;

        boolean hasSections = false;
        if (dataArr.length() > 0) {
            JSONObject first = dataArr.getJSONObject(0);
            // Only the first element is inspected, so every later element is read in the same
            // shape as the first.
            hasSections = first.has("tariffs");
        }

        if (hasSections) {
            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject o = dataArr.getJSONObject(i);
                TariffModels.TariffSection s = new TariffModels.TariffSection();
                // A section without a title gets the same default title as the single section of
                // the flat shape.
                s.setTitle(o.optString("title", "Тарифы"));
                s.setDescription(o.optString("description", ""));
                JSONArray tArr = o.optJSONArray("tariffs");
                List<TariffModels.Tariff> tariffs = new ArrayList<>();
                // A section without a "tariffs" array gets an empty list, so buildTariffListItems
                // can iterate it without a null check.
                if (tArr != null) {
                    for (int j = 0; j < tArr.length(); j++) {
                        JSONObject tObj = tArr.getJSONObject(j);
                        tariffs.add(parseTariffObject(tObj));
                    }
                }
                s.setTariffs(tariffs);
                result.add(s);
            }
        } else {
            TariffModels.TariffSection section = new TariffModels.TariffSection();
            section.setTitle("Тарифы");
            section.setDescription("");
            List<TariffModels.Tariff> tariffs = new ArrayList<>();
            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject tObj = dataArr.getJSONObject(i);
                tariffs.add(parseTariffObject(tObj));
            }
            section.setTariffs(tariffs);
            result.add(section);
        }

        return result;
    }

    /**
     * Fields are read with opt getters, so missing keys take defaults: 0 for id, type and price,
     * false for the flags and empty strings for the texts. Currency defaults to "₽/мес".
     */
    private TariffModels.Tariff parseTariffObject(JSONObject tObj) throws JSONException {
        TariffModels.Tariff t = new TariffModels.Tariff();
        t.setId(tObj.optInt("id"));
        t.setTypeId(tObj.optInt("type_id"));

        String name = tObj.optString("name", "");
        String nameWeb = tObj.optString("name_web", "");
        String speed = tObj.optString("speed", "");
        // optDouble also converts a numeric string, so "price":"500" becomes 500.0.
        double price = tObj.optDouble("price", 0);
        String currency = tObj.optString("currency", "₽/мес");

        t.setName(name);
        t.setNameWeb(nameWeb);
        t.setSpeed(speed);
        t.setPrice(price);
        t.setCurrency(currency);

        t.setDescription(tObj.optString("description", ""));
        t.setShortDescription(tObj.optString("short_description", ""));
        t.setPopular(tObj.optBoolean("is_popular", false));
        t.setBadge(tObj.optString("badge", ""));
        t.setBlock(tObj.optBoolean("is_block", false));
        t.setRecommend(tObj.optString("recommend", ""));

        // Features are set only when the key holds an array; otherwise the model keeps whatever
        // its own default is. Each entry is taken as a string with optString.
        JSONArray fArr = tObj.optJSONArray("features");
        if (fArr != null) {
            List<String> features = new ArrayList<>();
            for (int k = 0; k < fArr.length(); k++) {
                features.add(fArr.optString(k));
            }
            t.setFeatures(features);
        }

        // Conditions follow the same rule as features: set only when an array is present.
        JSONArray cArr = tObj.optJSONArray("conditions");
        if (cArr != null) {
            List<String> conditions = new ArrayList<>();
            for (int k = 0; k < cArr.length(); k++) {
                conditions.add(cArr.optString(k));
            }
            t.setConditions(conditions);
        }

        return t;
    }

    private List<TariffModels.TariffListItem> buildTariffListItems(List<TariffModels.TariffSection> sections) {
        List<TariffModels.TariffListItem> items = new ArrayList<>();

        // Имя текущего тарифа, чтобы СКРЫТЬ его из списка
        String currentTarName = SharedPrefSingleton.getInstance().getString("currentTar", "");
        // The null check covers getString returning null; the trimmed value is compared below.
        String currentTarNormalized = currentTarName != null ? currentTarName.trim() : "";

        // A header is added for every section even if all its tariffs are skipped. A type whose
        // only tariff is the current one therefore yields headers alone and shows the not-found
        // message.
        for (TariffModels.TariffSection section : sections) {
            // заголовок секции
            TariffModels.TariffListItem headerItem = new TariffModels.TariffListItem(TariffModels.TariffListItem.Type.HEADER);
            headerItem.setSectionTitle(section.getTitle());
            headerItem.setSectionDescription(section.getDescription());
            items.add(headerItem);

            // тарифы
            List<TariffModels.Tariff> tList = section.getTariffs();
            for (TariffModels.Tariff t : tList) {

                // ❗ Пропускаем текущий тариф
                if (!currentTarNormalized.isEmpty()) {
                    String tName = t.getName() != null ? t.getName().trim() : "";
                    // Matching trims and ignores case, so a stored " Home 100 " hides a tariff
                    // named "home 100". Only the name is compared, and every tariff sharing that
                    // name is skipped.
                    if (tName.equalsIgnoreCase(currentTarNormalized)) {
                        continue;
                    }
                }

                TariffModels.TariffListItem tItem = new TariffModels.TariffListItem(TariffModels.TariffListItem.Type.TARIFF);
                tItem.setTariff(t);
                items.add(tItem);
            }
        }

        return items;
    }

    /**
     * The spinner and the list are never visible together; the error text is not touched here.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * The error text is shown above whatever the list currently holds and is hidden only after a
     * load with results.
     */
    private void showError(String message) {
        textError.setVisibility(View.VISIBLE);
        textError.setText(message);
    }

    /**
     * Any exception is treated as offline, including requireActivity() throwing when the fragment
     * is detached.
     */
    protected boolean isNetworkConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return false;
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            return false;
        }
    }

    // ================== Смена тарифа по клику на карточку ==================

    @Override
    public void onTariffClick(@NonNull TariffModels.Tariff tariff) {
        // The dialog needs a context, so a click arriving after detachment is ignored.
        if (!isAdded()) return;

        String currentContract = SharedPrefSingleton.getInstance().getString("current_contract", "");
        String currentTarName = SharedPrefSingleton.getInstance().getString("currentTar", "");

        // Проверяем, есть ли номер договора
        if (currentContract == null || currentContract.isEmpty()) {
            // Without a stored contract number no dialog opens; the user is only told to log in
            // again.
            Toast.makeText(requireContext(),
                    "Не найден номер договора. Войдите в приложение заново.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        String selectedName = tariff.getName();
        // An empty or null name falls back to name_web, and this value is what the dialog shows
        // and the request sends.
        if (selectedName == null || selectedName.isEmpty()) {
            selectedName = tariff.getNameWeb();
        }

        String message = "Отправить заявку на смену тарифа?\n\n"
                + "Договор: " + currentContract + "\n"
                + "Текущий тариф: " + currentTarName + "\n"
                + "Новый тариф: " + selectedName;

        // The lambda needs an effectively final copy because selectedName may be reassigned above.
        String finalSelectedName = selectedName;
        // The request is sent only from the positive button; cancelling does nothing.
        new AlertDialog.Builder(requireContext())
                .setTitle("Смена тарифного плана")
                .setMessage(message)
                .setPositiveButton("Отправить", (dialog, which) ->
                        sendChangeTariffRequest(currentContract, currentTarName, finalSelectedName))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Отправка заявки на смену тарифа на сервер.
     * POST на ту же базовую URL с JSON-телом:
     * action=change_tariff, users_login, current_tariff, new_tariff и, если есть, appid.
     */
    private void sendChangeTariffRequest(String usersLogin,
                                         String currentTariff,
                                         String newTariff) {
        // Checked before the spinner appears, so offline leaves the list visible.
        if (!isNetworkConnected()) {
            Toast.makeText(requireContext(),
                    "Нет подключения к Интернету. Попробуйте позже.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The list stays hidden until a callback hides the spinner again.
        showLoading(true);

        // appid из SharedPrefs
        String appid = SharedPrefSingleton.getInstance().getString("appid", "");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("action", "change_tariff");
            // The contract number is sent as the "users_login" field.
            jsonBody.put("users_login", usersLogin);
            jsonBody.put("current_tariff", currentTariff);
            jsonBody.put("new_tariff", newTariff);
            // appid is left out of the body when it is missing or empty.
            if (appid != null && !appid.isEmpty()) {
                jsonBody.put("appid", appid);
            }
        } catch (JSONException e) {
            showLoading(false);
            Toast.makeText(requireContext(),
                    "Ошибка формирования запроса.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The UTF-8 charset keeps Cyrillic tariff names intact in the body.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(jsonBody.toString(), JSON);

        String baseTariffUrl = SharedPrefSingleton.getInstance().getTariffApiUrl();

        Log.d(TAG, "Запрос смены тарифа. URL: " + baseTariffUrl + ", body=" + jsonBody.toString());

        // The POST goes to the bare base URL; the action travels inside the JSON body, not in a
        // query string.
        Request request = new Request.Builder()
                .url(baseTariffUrl)
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // After detachment the failure is dropped silently, since requireActivity() would
                // throw.
                if (!isAdded()) return;
                Log.e(TAG, "Ошибка запроса смены тарифа: " + e.getMessage(), e);
                requireActivity().runOnUiThread(() -> {
                    showLoading(false);
                    Toast.makeText(requireContext(),
                            "Не удалось отправить заявку. Попробуйте позже.",
                            Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!isAdded()) {
                    // Closing the unread response frees its connection.
                    response.close();
                    return;
                }

                String bodyStr = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Ответ сервера (смена тарифа), code=" + response.code() + ", body=" + bodyStr);
                response.close();

                // Результат определяется полем "success", а не HTTP-кодом
                requireActivity().runOnUiThread(() -> {
                    // The spinner is hidden before parsing, so the list comes back whatever the
                    // outcome.
                    showLoading(false);
                    try {
                        JSONObject json = new JSONObject(bodyStr);
                        boolean success = json.optBoolean("success", false);
                        String message = json.optString("message", "");

                        // On success the server's message is shown as given, with no default text.
                        if (success) {
                            Toast.makeText(requireContext(),
                                    message,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // A default text is used only for a failed result with no message.
                            if (message == null || message.isEmpty()) {
                                message = "Ошибка при отправке заявки на смену тарифа.";
                            }
                            Toast.makeText(requireContext(),
                                    message,
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON, such as an HTML error page, ends here.
                        Toast.makeText(requireContext(),
                                "Ошибка обработки ответа сервера.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
