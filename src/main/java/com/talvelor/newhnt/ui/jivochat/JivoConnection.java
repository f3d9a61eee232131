/*
 * Sends the user's chat message to the Jivo webhook and fetches this client's message history,
 * both through one shared OkHttpClient with asynchronous enqueue. sendData reads the user's
 * profile from SharedPrefSingleton, wraps it with the text in a sender/message JSON object and
 * posts it. getMessage requests the messages endpoint with the stored appid as client_id. Results
 * reach the listener on OkHttp's background thread, so callers must switch to the UI thread before
 * touching views. Network failures are only logged, and the listener is then not called.
 */
package com.talvelor.newhnt.ui.jivochat;

import android.util.Log;

import androidx.annotation.NonNull;

import com.talvelor.newhnt.utils.SharedPrefSingleton;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Jivo chat calls: sendData posts the user's message in the same JSON as JivoActivity's greeting,
 * getMessage reads this client's history. Both run in the background and call the listener on
 * the OkHttp thread.
 */
public class JivoConnection {
    private static final String TAG = "Петров - JivoConnection";
    private static final String JIVO_URL = "https://wh.jivosite.com/YOUR_PROVIDER_ID/YOUR_TOKEN";

    /**
     * Both calls share this one client, so they reuse its connection pool and dispatcher.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    public interface SendDataListener {
        void onResult(String value);
    }

    public interface GetDataListener {
        /**
         * The listener may throw UnsupportedEncodingException; getMessage catches it and logs it,
         * so it never reaches OkHttp's thread.
         */
        void onResult(String value) throws UnsupportedEncodingException;
    }

    public void sendData(String content, SendDataListener listener) {
        SharedPrefSingleton prefs = SharedPrefSingleton.getInstance();
        // appid identifies this client both here, as sender and message id, and in getMessage as
        // client_id, so both calls must read the same key.
        String appid = prefs.getString("appid", null);
        String json;
        try {
            JSONObject sender = new JSONObject();
            sender.put("id", String.valueOf(appid));
            sender.put("name", prefs.getString("person", ""));
            sender.put("photo", "");
            sender.put("url", "https://company.example/manager/");
            sender.put("phone", "+7" + prefs.getString("phonenumber", null));
            sender.put("email", String.valueOf(prefs.getString("email", null)));
            sender.put("invite", "Здравствуйте! Чем я могу Вам помочь?");
            sender.put("crm_link", "https://company.example/manager/admin.php?action=editMobReg&user=" + appid);

            JSONObject message = new JSONObject();
            message.put("type", "text");
            // The message id is the appid followed by whole seconds since the epoch: appid "42" at
            // 1700000000 s gives "421700000000". Two messages sent within the same second get the
            // same id.
            message.put("id", appid + System.currentTimeMillis() / 1000);
            message.put("text", content);

            JSONObject root = new JSONObject();
            root.put("sender", sender);
            root.put("message", message);
            json = root.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Ошибка формирования сообщения", e);
            // If the JSON cannot be built, nothing is sent and the listener is never called.
            return;
        }
        Log.d(TAG, "Отправка сообщения: " + json);

        Request request = new Request.Builder()
                .url(JIVO_URL)
                .post(RequestBody.create(json.getBytes()))
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Ошибка отправки сообщения", e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read into a String before closing, because it cannot be read after
                // close. Every response that arrives is passed on, whatever its status code.
                String body = Objects.requireNonNull(response.body()).string();
                response.close();
                listener.onResult(body);
            }
        });
    }

    public void getMessage(GetDataListener listener) {
        // This call falls back to "" when no appid is stored, so the query then ends in
        // "client_id=".
        String appid = SharedPrefSingleton.getInstance().getString("appid", "");
        Request request = new Request.Builder()
                .url(JIVO_URL + "/messages?client_id=" + appid)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Ошибка получения сообщений", e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body = Objects.requireNonNull(response.body()).string();
                response.close();
                // The status is checked only after the body has been read and closed; a non-2xx
                // response is logged and the listener is not called.
                if (!response.isSuccessful()) {
                    Log.d(TAG, "Сервер вернул ошибку: " + response.code());
                    return;
                }
                try {
                    listener.onResult(body);
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    Log.e(TAG, "Ошибка декодирования сообщений", e);
                }
            }
        });
    }
}
