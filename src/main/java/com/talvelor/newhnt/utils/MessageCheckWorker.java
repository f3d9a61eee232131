package com.talvelor.newhnt.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCheckWorker extends Worker {

    private String TAG = "АВ - MessageCheckWorker";

    public MessageCheckWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Запуск WorkManager для проверки сообщений");
        
        // Выполняем проверку сообщений; a failed request is retried by WorkManager
        return checkForNewMessages() ? Result.success() : Result.retry();
    }

    /**
     * Waits for the request, so the work ends with it. False when the request failed (network or
     * HTTP error); true when it was answered or there is nothing to check.
     */
    private boolean checkForNewMessages() {
        OkHttpClient httpClient = new OkHttpClient();
        String action = "check";
        Request request;
        
        String appid = SharedPrefSingleton.getInstance(getApplicationContext()).getString("appid", null);
        String dogovor = SharedPrefSingleton.getInstance().getString("current_contract", null);
        String checkdata = SharedPrefSingleton.getInstance().getString("lastReadMes", null);
        String ver = SharedPrefSingleton.getInstance().getString("hntappver", null);
        String urlChatM = SharedPrefSingleton.getInstance().getString("urlChatM", "");
        
        if (appid == null || dogovor == null || urlChatM.isEmpty()) {
            Log.e(TAG, "Недостаточно данных для проверки сообщений");
            return true;
        }
        
        request = new Request.Builder()
                .url(urlChatM + "?action=" + action + "&client=" + appid + "&data_check=" + checkdata + "&ver=" + ver + "&dogovor=" + dogovor)
                .build();
        
        Log.d(TAG, "Отправка запроса для проверки сообщений: " + request.url());

        final boolean[] answered = {false};
        final CountDownLatch done = new CountDownLatch(1);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Ошибка сети при проверке сообщений", e);
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        answered[0] = true;
                        String jsondata = URLDecoder.decode(Objects.requireNonNull(response.body()).string(), "UTF-8");
                        Log.d(TAG, "Получены данные: " + jsondata);
                        
                        // Обрабатываем полученные данные
                        processMessageData(jsondata);
                    } else {
                        Log.e(TAG, "HTTP ошибка: " + response.code());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Ошибка обработки ответа", e);
                } finally {
                    response.close();
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return answered[0];
    }
    
    private void processMessageData(String jsondata) {
        try {
            Log.d(TAG, "📨 Получены данные для обработки: " + jsondata);
            
            JSONObject jRoot = new JSONObject(jsondata);
            JSONArray jArray = jRoot.getJSONArray("data");
            String entryCount;
            int countNewMessages = 0;
            
            StringBuilder messageLog = new StringBuilder();
            for (int i = jArray.length() - 1; i >= 0; i--) {
                JSONObject jo = jArray.getJSONObject(i);
                entryCount = jo.getString("COUNT( _id )");
                countNewMessages = countNewMessages + Integer.parseInt(entryCount);
                messageLog.append("Сообщение ").append(i).append(": ").append(entryCount).append("; ");
            }
            
            Log.d(TAG, "📊 Результат проверки: " + messageLog);
            Log.d(TAG, "📈 Всего новых сообщений: " + countNewMessages);
            
            // Сохраняем количество новых сообщений
            SharedPrefSingleton.getInstance().put("newMsg", String.valueOf(countNewMessages));
            
            // Показываем уведомление если есть новые сообщения
            if (countNewMessages > 0) {
                Log.d(TAG, "🔔 Есть новые сообщения: " + countNewMessages);
                
                // Проверяем, включены ли уведомления
                NotificationManager notificationManager = 
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                boolean notificationsEnabled = true;
                
                if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationsEnabled = notificationManager.areNotificationsEnabled();
                }
                
                if (!notificationsEnabled) {
                    Log.w(TAG, "⚠️ УВЕДОМЛЕНИЯ ОТКЛЮЧЕНЫ!");
                    // Сохраняем флаг отложенного уведомления
                    SharedPrefSingleton.getInstance().put("pending_notification", "true");
                } else {
                    Log.d(TAG, "✅ Уведомления включены, показываем уведомление");
                    NotificationUtils.showMessageNotification(getApplicationContext(), String.valueOf(countNewMessages));
                }
            } else {
                Log.d(TAG, "📭 Новых сообщений нет");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Ошибка парсинга JSON данных", e);
        }
    }
}
