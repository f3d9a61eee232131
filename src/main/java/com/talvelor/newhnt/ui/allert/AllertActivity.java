/*
 * Shows a network status screen: it wires three buttons that open the messages, Wi-Fi and trace
 * screens, reports how the device is connected, prints three IP addresses kept in shared
 * preferences, and asks a server whether an outage is active at the user's address. The connection
 * check runs on its own thread and the outage request is enqueued with OkHttp. Their results
 * arrive on worker threads and reach the views through runOnUiThread. The request URL is built
 * from the stored check URL, appid and DOM_ID, and nothing is sent when any of them is missing.
 * The first entry of the JSON reply decides the alert text and its color; the RefreshBD made in
 * onCreate is shut down in onDestroy.
 */
package com.talvelor.newhnt.ui.allert;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.data.RefreshBD;
import com.talvelor.newhnt.ui.messages.MessageActivity;
import com.talvelor.newhnt.ui.trace.TraceActivity;
import com.talvelor.newhnt.ui.wifi.WiFiMainActivity;
import com.talvelor.newhnt.utils.ConnectManager;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Активность оповещений
 */

@SuppressLint("StaticFieldLeak")
public class AllertActivity extends AppCompatActivity {

    /**
     * Log tag shared by every log call in this activity, including those made from the OkHttp
     * callback threads.
     */
    private String TAG = "АВ - AllertActivity";
    /**
     * Created in onCreate and kept only so onDestroy can call shutdown on the same instance.
     */
    private RefreshBD refreshBD;

    /**
     * The order matters only in that setContentView must run before the helpers below, because
     * each of them looks up its views with findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allert);

        refreshBD = new RefreshBD(this);

        initViews();
        setupClickListeners();
        displayNetworkInfo();
        displayIPAddresses();

        getAllert();    // Получение информации о состоянии сети
    }

    private void initViews() {
    }

    /**
     * Each button starts one screen by its class. If the system can't resolve it,
     * ActivityNotFoundException is caught and a short toast is shown instead of crashing.
     */
    private void setupClickListeners() {
        Button btn_MesActivity = findViewById(R.id.buttonMesActivity);
        Button wifiInfoBtn = findViewById(R.id.butWiFi);
        Button butTraceAllert = findViewById(R.id.butTraceAllert);

        btn_MesActivity.setOnClickListener(v -> {
            try {
                startActivity(new Intent(getApplicationContext(), MessageActivity.class));
            } catch (ActivityNotFoundException e) {
                Toast toast = Toast.makeText(getApplicationContext()
                        , "Ошибка! Активность не найдена!", Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        wifiInfoBtn.setOnClickListener(v -> {
            try {
                startActivity(new Intent(getApplicationContext(), WiFiMainActivity.class));
            } catch (ActivityNotFoundException e) {
                Toast toast = Toast.makeText(getApplicationContext()
                        , "Ошибка! Активность не найдена!", Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        butTraceAllert.setOnClickListener(v -> {
            try {
                startActivity(new Intent(getApplicationContext(), TraceActivity.class));
            } catch (ActivityNotFoundException e) {
                Toast toast = Toast.makeText(getApplicationContext()
                        , "Ошибка! Активность не найдена!", Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * The view is looked up on the UI thread before the worker starts, so the worker never calls
     * findViewById itself.
     */
    private void displayNetworkInfo() {
        @SuppressLint("CutPasteId") TextView internetConn = findViewById(R.id.textViewInternetConn);

        new Thread(() -> {
            try {
                ConnectManager internetChecker = new ConnectManager(getBaseContext());
                // get() waits for the connection check's result, which is why the call sits in a
                // new Thread rather than on the UI thread.
                String intconn = internetChecker.execute().get();

                runOnUiThread(() -> {
                    // The check returns one of four known tokens. Any other string falls to the
                    // default branch and shows an unknown status in gray.
                    switch (intconn) {
                        case "MOBILE":
                            internetConn.setText("Сейчас Вы подключены через мобильный Интернет.");
                            internetConn.setTextColor(ContextCompat.getColor(this,R.color.blue_color));
                            break;
                        case "HNT":
                            internetConn.setText("Сейчас Вы подключены к Интернет от провайдера Sample Link Provider - SLP и можете протестировать работу Вашего домашнего Wi-Fi");
                            internetConn.setTextColor(ContextCompat.getColor(this,R.color.colorPrimary));
                            break;
                        case "WIFI":
                            internetConn.setText("Вы подключены к Wi-Fi другого провайдера, но Вы можете протестировать работу Вашего домашнего Wi-Fi");
                            internetConn.setTextColor(ContextCompat.getColor(this,R.color.blue_color));
                            break;
                        case "NOINTERNET":
                            internetConn.setText("В настоящее время у Вас нет подключения к Интернет на Вашем мобильном устройстве. Вы не сможете получить необходимые технические данные!");
                            internetConn.setTextColor(ContextCompat.getColor(this,R.color.red_color));
                            break;
                        default:
                            internetConn.setText("Статус подключения неизвестен");
                            internetConn.setTextColor(ContextCompat.getColor(this,R.color.gray_color));
                            break;
                    }
                });
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible to the thread; the
                // text view is left as the layout set it.
                Log.d(TAG, "Проверка подключения прервана");
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Log.d(TAG, "Ошибка выполнения проверки подключения");
                runOnUiThread(() -> {
                    internetConn.setText("Ошибка проверки подключения");
                    internetConn.setTextColor(ContextCompat.getColor(this,R.color.red_color));
                });
            }
        }).start();
    }

    /**
     * The values are read once, when the screen is created. A key that was never stored shows the
     * default word "неопределён".
     */
    private void displayIPAddresses() {
        @SuppressLint("CutPasteId") TextView textViewlocalIP = findViewById(R.id.textViewlocalIP);
        @SuppressLint("CutPasteId") TextView textViewextIP = findViewById(R.id.textViewextIP);
        @SuppressLint("CutPasteId") TextView textViewinternetIP = findViewById(R.id.textViewinternetIP);

        String iplocal = SharedPrefSingleton.getInstance().getString("IP_local", "неопределён");
        String ipext = SharedPrefSingleton.getInstance().getString("IP_ext", "неопределён");
        String ipint = SharedPrefSingleton.getInstance().getString("internet_ip", "неопределён");

        textViewlocalIP.setText(String.format("Локальный IP у провайдера: \n%s", iplocal));
        textViewextIP.setText(String.format("Внешний IP у провадера: \n%s", ipext));
        textViewinternetIP.setText(String.format("Текущий IP в сети Интернет: \n%s", ipint));
    }

    /**
     * Runs on the UI thread and returns right after enqueuing the request. Each early exit before
     * that writes a gray message straight into the alert view, and the reply is handled later in
     * the callbacks below.
     */
    public void getAllert() {
        TextView allertText = findViewById(R.id.textViewAllertText);

        String appId = SharedPrefSingleton.getInstance().getString("appid", "");
        String domId = SharedPrefSingleton.getInstance().getString("DOM_ID", "");

        // Базовый URL проверки, к которому добавляются параметры запроса
        String urlCheckAttBase = SharedPrefSingleton.getInstance().getString("urlCheckAtt", "");

        // Checked first, so a missing check URL is reported even when appid and DOM_ID are also
        // absent.
        if (urlCheckAttBase == null || urlCheckAttBase.isEmpty()) {
            allertText.setText("Ошибка: URL для проверки не настроен");
            allertText.setTextColor(ContextCompat.getColor(this, R.color.gray_color));
            Log.e(TAG, "urlCheckAtt пустой или не установлен");
            return;
        }

        if (appId == null || appId.isEmpty() || domId == null || domId.isEmpty()) {
            allertText.setText("Недостаточно данных для получения информации о состоянии сети");
            allertText.setTextColor(ContextCompat.getColor(this, R.color.gray_color));
            Log.e(TAG, "appId или domId пустые. appId: " + appId + ", domId: " + domId);
            return;
        }

        String urlCheckAtt = urlCheckAttBase + "?action=checkat&appid=%s&id=%s";
        Log.d(TAG, "Ссылка на проверку (шаблон):" + urlCheckAtt); // Лог для отладки шаблона

        String preparedUrlForRequest;
        try {
            // Locale.US keeps the formatting independent of the device language. A '%' inside the
            // stored base URL would be read as a format specifier and can throw, which the catch
            // turns into a gray message.
            preparedUrlForRequest = String.format(Locale.US, urlCheckAtt, appId, domId);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка форматирования URL: " + e.getMessage(), e);
            allertText.setText("Ошибка формирования URL запроса");
            allertText.setTextColor(ContextCompat.getColor(this, R.color.gray_color));
            return;
        }

        if (preparedUrlForRequest == null || preparedUrlForRequest.isEmpty()) {
            Log.e(TAG, "URL пустой после форматирования");
            allertText.setText("Ошибка: некорректный URL запроса");
            allertText.setTextColor(ContextCompat.getColor(this, R.color.gray_color));
            return;
        }

        // Request.Builder.url throws IllegalArgumentException for a string it can't parse as a
        // URL. This scheme test reports the common case before that; the catch below covers the
        // rest.
        if (!preparedUrlForRequest.startsWith("http://") && !preparedUrlForRequest.startsWith("https://")) {
            Log.e(TAG, "Некорректный URL (не начинается с http:// или https://): " + preparedUrlForRequest);
            allertText.setText("Ошибка: некорректный URL запроса");
            allertText.setTextColor(ContextCompat.getColor(this, R.color.gray_color));
            return;
        }

        Log.d(TAG, "Итоговый URL: " + preparedUrlForRequest);

        Request request;
        try {
            request = new Request.Builder()
                    .url(preparedUrlForRequest)
                    .build();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Ошибка создания Request с URL: " + preparedUrlForRequest, e);
            allertText.setText("Ошибка: некорректный URL запроса");
            allertText.setTextColor(ContextCompat.getColor(this, R.color.gray_color));
            return;
        }


        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(
                        ConnectionSpec.MODERN_TLS,
                        ConnectionSpec.COMPATIBLE_TLS
                ))
                .build();

        // enqueue runs the callbacks on an OkHttp worker thread, so every view change inside them
        // is posted with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Covers network-level failures such as no route, a timeout or a failed TLS
                // handshake. Any HTTP status is handled in onResponse instead.
                Log.d(TAG, "Ошибка получения данных о состоянии сети: " + e.getMessage());
                runOnUiThread(() -> {
                    allertText.setText("Ошибка получения данных о состоянии сети");
                    allertText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red_color));
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // isSuccessful is true only for status codes 200 to 299.
                if (response.isSuccessful()) {
                    try {
                        // string() reads the whole body and closes it, so the success branch needs
                        // no separate close.
                        String responseBody = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // A JSONException from a body that is not a JSON object, or one thrown
                        // inside processAlertResponse, lands in the catch below and shows the
                        // processing error in red.
                        processAlertResponse(jsonObject, allertText);
                    } catch (JSONException e) {
                        Log.d(TAG, "Ошибка парсинга JSON");
                        runOnUiThread(() -> {
                            allertText.setText("Ошибка обработки данных");
                            allertText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red_color));
                        });
                    }
                } else {
                    Log.d(TAG, "Сервер вернул ошибку: " + response.code());
                    // Only the body is released here. The status code is kept on the Response
                    // object, so the lambda below can still read it after close.
                    response.close();
                    runOnUiThread(() -> {
                        allertText.setText("Ошибка сервера: " + response.code());
                        allertText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red_color));
                    });
                }
            }
        });
    }

    /**
     * This runs on the OkHttp callback thread, so every view change here goes through
     * runOnUiThread. A JSON error (an empty "data" or a missing field) is logged and passed on to
     * the caller, which shows the processing error.
     */
    private void processAlertResponse(JSONObject jsonObject, TextView allertText) throws JSONException {
        try {
            // Логируем полученный ответ
            Log.d(TAG, "Ответ сервера: " + jsonObject);

            // The pattern must match the server's date_end text exactly, for example "yyyy-MM-dd
            // HH:mm:ss" with a space between date and time. A different layout fails to parse.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Serves as the fallback end time. If date_end can't be parsed, date keeps this
            // moment, and the later comparison with a fresh Date almost always treats the alert as
            // ended.
            Date date = new Date(); // Текущая дата

            // Проверяем, есть ли данные о тревогах
            if (!jsonObject.isNull("data")) {
                // Only the first entry of "data" is used. An empty array throws JSONException
                // here, which the caller shows as a processing error.
                JSONObject data = jsonObject.getJSONArray("data").getJSONObject(0);

                // Only ParseException is caught here. A missing date_end key throws JSONException,
                // which skips the rest of this branch and is passed on to the caller.
                try {
                    // Парсим дату окончания тревоги
                    String dateEndString = data.getString("date_end");
                    date = simpleDateFormat.parse(dateEndString);
                } catch (ParseException e) {
                    Log.d(TAG, "Ошибка парсинга даты");
                }

                String alertMessage;

                // Проверяем, не истекла ли тревога
                if (new Date().after(date)) {
                    alertMessage = "Оператор связи не зафиксировал проблем в работе оборудования связи, по адресу оказания услуг! Если Вы по прежнему испытываете проблемы в получении услуг связи - обязательно свяжитесь с круглосуточной технической поддержкой любым удобным Вам способом!";
                    SharedPrefSingleton.getInstance().put("newAllert", "0");
                } else {
                    // All three fields must be present; a missing one throws JSONException before
                    // any view is changed.
                    String allertLevel = data.getString("current_at");
                    String comment = data.getString("comment");
                    String dateEnd = data.getString("date_end");

                    // The comment and the raw date_end string are joined on two lines, for example
                    // "Работы на линии" followed by the planned restore line ending in the
                    // server's date_end text.
                    alertMessage = String.format("%s\nПланируемое время восстановления связи: %s", comment, dateEnd);

                    // Устанавливаем цвет в зависимости от уровня тревоги
                    runOnUiThread(() -> {
                        // The level is compared as a string: "1" uses the primary color, "2" uses
                        // red, and any other value, including an empty one, uses black.
                        if ("1".equals(allertLevel)) {
                            allertText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                        } else if ("2".equals(allertLevel)) {
                            allertText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red_color));
                        } else {
                            allertText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_color));
                        }
                    });
                }

                // Обновляем UI на главном потоке
                runOnUiThread(() -> allertText.setText(alertMessage));
            } else {
                // Если данных о тревогах нет
                runOnUiThread(() -> {
                    // isNull is true both when "data" is absent and when it is JSON null, so both
                    // cases show the gray no-data message.
                    allertText.setText("Нет данных о состоянии сети");
                    allertText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_color));
                });
            }
        } catch (JSONException e) {
            // Логируем ошибку
            Log.d(TAG, "Ошибка обработки JSON данных");
            // Rethrown so that onResponse shows its processing error. Any other exception is only
            // logged, and the alert text keeps whatever it showed before.
            throw e;
        } catch (Exception e) {
            // Логируем неожиданные ошибки
            Log.d(TAG, "Неожиданная ошибка обработки уведомлений");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that comes before onCreate has assigned refreshBD.
        if (refreshBD != null) {
            refreshBD.shutdown();
        }
    }

}
