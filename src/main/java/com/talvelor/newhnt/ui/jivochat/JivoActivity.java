/*
 * Runs a support chat screen. On creation it blocks on a connectivity check, then asks the chat
 * webhook whether an operator is online. If the status body is "1", it posts a greeting as JSON
 * and starts polling; otherwise it shows an offline notice and a call button. Each non-empty send
 * goes through JivoConnection.sendData and adds another polling task to the single Timer. Polling
 * runs loadAllMessages on the UI thread, which fetches history through JivoConnection.getMessage
 * and may rebuild the adapter in reverse order. onDestroy cancels the Timer, and later scheduling
 * attempts then throw IllegalStateException, which the callers catch.
 */
package com.talvelor.newhnt.ui.jivochat;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.ConnectManager;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JivoActivity extends AppCompatActivity {

    private String TAG = "Петров - JivoActivity";
    public OkHttpClient httpClient = new OkHttpClient();

    public String content = "";
    /**
     * These profile values are read from SharedPrefSingleton once, when the activity instance is
     * constructed, so preference changes made while the screen is open are not seen here.
     */
    public String appid = SharedPrefSingleton.getInstance().getString("appid", null);
    public String person = SharedPrefSingleton.getInstance().getString("person", "");
    public String phone = "+7" + SharedPrefSingleton.getInstance().getString("phonenumber", null);
    public String email = SharedPrefSingleton.getInstance().getString("email", null);
    public String dogovor = SharedPrefSingleton.getInstance().getString("current_contract", null);
    /**
     * Built at field initialisation from dogovor, this text is both the first message posted to
     * the webhook and the first user bubble added to the list.
     */
    public String textmessage = "Здравствуйте, мой номер договора: " + dogovor;
    /**
     * There is one Timer per activity, cancelled only in onDestroy. Any later schedule call on it
     * throws IllegalStateException.
     */
    Timer timer = new Timer();

    private ListView jivoMessagesView;
    private JivoMessageAdapter jivoMessageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jivo);

        jivoMessageAdapter = new JivoMessageAdapter(this);

        jivoMessagesView = (ListView) findViewById(R.id.jivomessages_view);
        jivoMessagesView.setAdapter(jivoMessageAdapter);
        // With ALWAYS_SCROLL the list follows new rows as the adapter grows;
        // scrolljivoMessagesViewToBottom also selects the last row explicitly after each batch.
        jivoMessagesView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        ConnectManager internetchecker = new ConnectManager(getBaseContext());
        String intconn = null;


        try {
            // get() blocks the UI thread until the ConnectManager task finishes. If the task is
            // interrupted or fails, intconn stays null and the code below treats the device as
            // online.
            intconn = internetchecker.execute().get();
        } catch (InterruptedException e) {
            System.out.println("Interrupted exception:");
            e.printStackTrace();
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up the thread can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException err) {
            System.out.println("Exeuction exception:");
            err.printStackTrace();
        }

//        проверка на наличие интернет-соединения
        TextView textViewIntConnJivo = (TextView) findViewById(R.id.textViewIntConnJivo);
        LinearLayout jivoMessageGroup = (LinearLayout) findViewById(R.id.jivoMessageGroup);
        Button buttonCallHNTjivo = (Button) findViewById(R.id.buttonCallHNTjivo);
        TextView textViewCallHNTjivo = (TextView) findViewById(R.id.textViewCallHNTjivo);
        // Only the exact value "NOINTERNET" hides the input group; null or any other value falls
        // through to the status request.
        if ("NOINTERNET".equals(intconn)) {
            textViewIntConnJivo.setText("На Вашем устройстве отсутствует доступ в Интернет и некоторые возможности приложения ограничены.\nПодключите устройство к сети Интернет.");
            textViewIntConnJivo.setVisibility(View.VISIBLE);
            jivoMessageGroup.setVisibility(View.INVISIBLE);
            textViewCallHNTjivo.setVisibility(View.VISIBLE);
            buttonCallHNTjivo.setVisibility(View.VISIBLE);
        } else {


            // enqueue runs the status call asynchronously, so both callbacks below run on an
            // OkHttp thread, not the UI thread.
            Request request_jivo = new Request.Builder().url("https://wh.jivosite.com/YOUR_PROVIDER_ID/YOUR_TOKEN" + "/status").build();
            httpClient.newCall(request_jivo).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Non-2xx responses skip the chat setup entirely and leave the input group
                    // visible with no greeting shown.
                    if (response.isSuccessful()) {

                        // Извлекаем тело ответа.
                        final String statusBody = Objects.requireNonNull(response.body()).string();

                        // Изменять элементы GUI вне UI-потока запрещено, поэтому для них используется runOnUiThread.
                        // Создаем новый поток, который блокируется, пока не получит ответ.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, statusBody);
                                // The comparison is exact, so a body such as "1" followed by a
                                // newline counts as offline and takes the else branch.
                                if (statusBody.equals("1")) {
                                    String crmlink = "https://company.example/manager/admin.php?action=editMobReg&user=" + appid;
                                    // Seconds since the epoch are appended as text to appid. For
                                    // example, appid "42" with currentTimeMillis 1000123 gives
                                    // 1000 seconds and the id "421000".
                                    String customer_message_id = appid + System.currentTimeMillis() / 1000;
                                    // escapeJson returns a value without its surrounding quotes,
                                    // so each %s lands inside the template's own quotes. A null
                                    // profile value therefore becomes the string "null", not JSON
                                    // null. Every conversion is %s, so the locale does not change
                                    // the output.
                                    String json = String.format(Locale.getDefault(), "{\n" + "   \"sender\" :\n" + "   {\n" + "      \"id\"    : \"%s\",\n" + "      \"name\"  : \"%s\",\n" + "      \"photo\" : \"\",\n" + "      \"url\"   : \"https://company.example/manager/\",\n" + "      \"phone\" : \"%s\",\n" + "      \"email\" : \"%s\",\n" + "      \"invite\" : \"Здравствуйте! Чем я могу Вам помочь?\",\n" + "      \"crm_link\" : \"%s\"\n" + "   },\n" + "   \"message\" :\n" + "   {\n" + "      \"type\" : \"text\",\n" + "      \"id\"   : \"%s\",\n" + "      \"text\" : \"%s\"\n" + "   }\n" + "}", escapeJson(appid), escapeJson(person), escapeJson(phone), escapeJson(email), escapeJson(crmlink), escapeJson(customer_message_id), escapeJson(textmessage));
                                    Log.d(TAG, json);

                                    // No media type is passed. getBytes() uses the platform
                                    // default charset, which is UTF-8 on Android, so the Cyrillic
                                    // text goes out as UTF-8.
                                    RequestBody body = RequestBody.create(json.getBytes());
                                    Request request= new Request.Builder()
                                            .url("https://wh.jivosite.com/YOUR_PROVIDER_ID/YOUR_TOKEN")
                                            .post(body)
                                            .build();

                                    // This blocking execute() is why the work runs on its own
                                    // thread. The try-with-resources closes this inner response,
                                    // which shadows the callback's parameter. The bubbles below
                                    // are added for any completed call, whatever its HTTP status;
                                    // only an IOException skips them.
                                    try (Response response = httpClient.newCall(request).execute()) {
                                        Log.d(TAG, Objects.requireNonNull(response.body()).string());
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                try {
                                                    // The greeting is shown as the user's own bubble
                                                    // (true), and the invite text is shown locally as an
                                                    // operator bubble (false) without waiting for the
                                                    // server.
                                                    jivoMessageAdapter.add(new JivoMessage(textmessage, "только что", true));
                                                    jivoMessageAdapter.add(new JivoMessage("Здравствуйте! Чем я могу Вам помочь?", "только что", false));
                                                    scrolljivoMessagesViewToBottom();
                                                } catch (
                                                        Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // Polling starts 15 s after the greeting and repeats every 5
                                    // s. A screen closed meanwhile has cancelled the timer.
                                    try {
                                        setTimerGetMessage(15000, 5000);//задержка перед запуском 15 секунд, вызов loadAllMessages после каждых 5 секунд
                                    } catch (IllegalStateException e) {
                                        // экран закрыт, таймер отключен в onDestroy
                                    }

                                } else {
                                    // This is the offline path: the input group is hidden and the
                                    // call controls are shown, the same end state as the
                                    // no-internet branch but with an added bot message.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            try {
                                                jivoMessageAdapter.add(new JivoMessage("Здравствуйте! В настоящее время мы не в онлайн, попробуйте зайти в \"Онлайн чат 24 часа\" позже.", "только что", false));
                                                LinearLayout jivoMessageGroup = (LinearLayout) findViewById(R.id.jivoMessageGroup);
                                                jivoMessageGroup.setVisibility(View.INVISIBLE);
                                                TextView textViewCallHNTjivo = (TextView) findViewById(R.id.textViewCallHNTjivo);
                                                textViewCallHNTjivo.setVisibility(View.VISIBLE);
                                                Button buttonCallHNTjivo = (Button) findViewById(R.id.buttonCallHNTjivo);
                                                buttonCallHNTjivo.setVisibility(View.VISIBLE);
                                            } catch (
                                                    Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }).

                                start();

                    } else {
                        Log.d(TAG, "Error");
                        // Closing the unsuccessful response returns its connection to the pool;
                        // the success path has already consumed the body with string().
                        response.close();
                    }
                }
            });
        }

        // The listener is attached in every branch, but the button is only made visible in the
        // no-internet and offline paths. Without the CALL_PHONE permission a click does nothing,
        // and no permission request is made.
        buttonCallHNTjivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    callIntent.setData(Uri.parse("tel:+75550000000"));
                    try {
                        startActivity(callIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "Ошибка! Активность не найдена!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });
    }

    // Экранирует значение для вставки внутрь строкового литерала JSON.
    private static String escapeJson(String value) {
        // A null value is turned into the four letters null, which the JSON template then wraps in
        // quotes as a string.
        if (value == null) {
            return "null";
        }
        // JSONObject.quote escapes quotes, backslashes and control characters and wraps the result
        // in double quotes. The substring then drops the first and last characters, so a"b becomes
        // "a\"b" and then a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }


    // Обрабатываем нажатие кнопки "send message".
    public void sendMessage(View view) {

        // Сохраняем сообщение, которое пользователь ввел.
        content = ((EditText) findViewById(R.id.editTextMessage)).getText().toString();

        // Если сообщение не пустое, то,
        if (!content.isEmpty()) {

            // Очищаем поле ввода.
            ((EditText) findViewById(R.id.editTextMessage)).setText("");

            // The message goes to JivoConnection.sendData together with a listener that only logs
            // the returned value; the bubble added below does not depend on that result.
            JivoConnection connection = new JivoConnection();
            JivoConnection.SendDataListener listener = new JivoConnection.SendDataListener()
            {
                @Override
                public void onResult(String value)
                {
                    // можно использовать возвращаемое значение value

                    Log.d(TAG, "сообщение отправлено на сервер example и jivosite - "+value);
                }
            };
            connection.sendData(content, listener);

            // Изменять элементы GUI вне UI-потока запрещено, поэтому используем runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        // content is an activity field that the Runnable reads when it runs.
                        // sendMessage is called from the UI thread, so runOnUiThread runs this
                        // block immediately, before any later send can overwrite content.
                        jivoMessageAdapter.add(new JivoMessage(content, "только что", true));
                        scrolljivoMessagesViewToBottom();
                        // Each send adds another polling task to the same timer while earlier
                        // tasks keep running, so polls overlap. The catch below absorbs the
                        // exception thrown when the timer is already cancelled by onDestroy.
                        setTimerGetMessage(7000, 5000); //задержка перед запуском 7 секунд, вызов loadAllMessages после каждых 5 секунд
                    } catch (
                            Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } else {
            Toast.makeText(getApplicationContext(), "Вы не ввели текст сообщения!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The adapter is replaced only when the server list passes the size check below; otherwise the
     * rows already shown, including the local greeting bubbles, are kept.
     */
    public void loadAllMessages() {
        Log.d(TAG, "Количество сообщений в jivoMessageAdapter до очистки: - " + jivoMessageAdapter.getCount());

        JivoConnection connection = new JivoConnection();
        JivoConnection.GetDataListener listener = new JivoConnection.GetDataListener()
        {
            @Override
            public void onResult(String value) throws UnsupportedEncodingException
            {
                Log.d(TAG, "сообщения с сервера - "+value);

                // Декодируем URL-кодированные значения (в том числе кириллицу).
                final String jsondata = URLDecoder.decode(Objects.requireNonNull(value), "UTF-8");
                // An exact "[]" means there is no history, so the adapter is left untouched and
                // only a log line is written.
                if (!jsondata.equals("[]")) {
                    Log.d(TAG, "jsondata - " + jsondata);

                    // В messageList заносим сообщения, которые выведем в jivoMessageAdapter
                    final List<JivoMessage> messageList = new ArrayList<>();

                    // Получаем jsondata как массив jsonarray
                    try {
                        // A JSONException at any entry ends the loop, but the messages already
                        // collected in messageList are kept and still go through the replacement
                        // check.
                        JSONArray rootJSON = new JSONArray(new JSONTokener(jsondata));
                        // цикл перебора массива - jsonarray
                        for (int i = 0; i < rootJSON.length(); i++) {
                            // получаем jsonobject в массиве и печатаем его.
                            JSONObject o = rootJSON.getJSONObject(i);

                            Log.d(TAG, "отправитель сообщения: " + o.getString("to_recepient") + ", " + o.getString("received_on") + ", " + o.getString("sender_name") + ", " + o.getString("message_text"));
                            // если 0 – то сообщение пришло от клиента;
                            // 1 – то сообщение пришло от оператора.
                            if (o.getString("to_recepient").equals("0")) {
                                messageList.add(new JivoMessage("(" + o.getString("sender_name") + "):\n" + o.getString("message_text"), o.getString("received_on"), true));
                            }
                            if (o.getString("to_recepient").equals("1")) {
                                messageList.add(new JivoMessage("(" + o.getString("sender_name") + "):\n" + o.getString("message_text"), o.getString("received_on"), false));
                            }

                        }
                    } catch (
                            JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Количество сообщений в messageList до очистки: - " + messageList.size());

                    int adapterCount = jivoMessageAdapter.getCount();
                    // Example: an adapter of 2 with 5 from the server replaces the list because 2
                    // < 5. An adapter of 6 with 5 from the server keeps it, since 6 ≥ 2, 6 ≥ 5 and
                    // 5 ≥ 2. A server list of 0 or 1, including one cut short by a parse error,
                    // always replaces the list.
                    if (adapterCount < 2 || adapterCount < messageList.size() || messageList.size() < 2) {
                        // очищаем jivoMessageAdapter от исходных сообщений
                        jivoMessageAdapter.messages.clear();

                        // Изменять элементы GUI вне UI-потока запрещено, поэтому используем runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //цикл заносит сообщения из messageList в jivoMessageAdapter, но в обратном порядке messageList
                                    for (int i = 0; i < messageList.size(); i++) {
                                        // The index counts down from the end. For a size of 3 it
                                        // adds entries 2, 1 and 0, so the server's last entry is
                                        // shown first and its first entry sits at the bottom.
                                        jivoMessageAdapter.add(messageList.get(messageList.size() - (i + 1)));
                                    }
                                    scrolljivoMessagesViewToBottom();
                                    Log.d(TAG, "Количество сообщений в jivoMessageAdapter после загрузки: - " + jivoMessageAdapter.getCount());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    Log.d(TAG, "jsondata - " + jsondata);
                }

            }
        };

        connection.getMessage(listener);


    }

    private void setTimerGetMessage(Integer delay, Integer period) {
        // Each call to setTimerGetMessage gets its own counter, so overlapping tasks count their
        // runs separately.
        final int[] counter = {0};  // массив, чтобы счётчик можно было изменять из анонимного класса

        // All tasks on a Timer share one background thread, so the adapter work is handed to the
        // UI thread. At a fixed rate, late runs are run back to back to catch up.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadAllMessages();
                    }
                });

                // The counter belongs to this task only: 60 runs at a 5000 ms period is about 300
                // s after the delay. cancel() then stops this task alone; the shared timer and the
                // tasks started by later sends go on until onDestroy.
                if (++counter[0] == 60) { // после 60 проверок завершаем задачу
                    Log.d(TAG, "Задача остановлена после 60 раз проверки");
                    cancel();
                }
            }
        }, delay, period);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel discards every task still scheduled and does not interrupt a run in progress.
        // From then on, scheduleAtFixedRate on this timer throws IllegalStateException.
        timer.cancel(); // отключили таймер
        Log.d(TAG, "выключили таймер");
    }

    private void scrolljivoMessagesViewToBottom() {
        // post defers the selection until after pending layout, so getCount includes rows added
        // just before. With an empty adapter the index is -1.
        jivoMessagesView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                jivoMessagesView.setSelection(jivoMessageAdapter.getCount() - 1);
            }
        });
    }

}
