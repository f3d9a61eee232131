/*
 * On each broadcast, refreshes stored data through RefreshBD when both a password and a current
 * contract are saved in preferences, then redraws every placed HNTAppWidget and re-registers a
 * repeating wake-up alarm that resends the same intent. With credentials present, the widget
 * redraw and the finish of the async broadcast both happen inside the refresh callback, on success
 * or on error; without them the widget is redrawn at once. A static entry point separately
 * enqueues a unique periodic WorkManager job for MessageCheckWorker that needs a network
 * connection. A helper reads a "newMsg" count from preferences and shows a notification when it is
 * not "0".
 */
package com.talvelor.newhnt.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.talvelor.newhnt.HNTAppWidget;
import com.talvelor.newhnt.data.RefreshBD;

import java.util.concurrent.TimeUnit;

public class TimeReceiver extends BroadcastReceiver {
    private String TAG = "АВ - TimeReceiver";
    /**
     * Value is in milliseconds: 900000 / 60000 = 15 minutes. It serves both as the offset of the
     * first trigger and as the repeat interval.
     */
    private static final int PERIOD = 900000; // 15 минут

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Запуск TimeReceiver");
        // Rescheduling comes after the refresh has been started, and scheduleNextAlarm catches its
        // own exceptions, so a scheduling failure cannot undo or block the refresh.
        refreshDataAndUpdateWidget(context);

        // Перезапланируем следующее обновление
        scheduleNextAlarm(context, intent);
    }

    /**
     * The count is stored as a string, and a missing key reads as "0", so nothing is shown.
     * Preference and notification failures are logged and swallowed rather than thrown.
     */
    private void checkAndShowNotification(Context context) {
        try {
            String newMsg = SharedPrefSingleton.getInstance(context).getString("newMsg", "0");

            Log.d(TAG, "Проверка сообщений в TimeReceiver: " + newMsg);

            if (!"0".equals(newMsg)) {
                Log.d(TAG, "Показ уведомления из TimeReceiver: " + newMsg + " сообщений");
                NotificationUtils.showMessageNotification(context, newMsg);
            } else {
                Log.d(TAG, "Новых сообщений нет, уведомление не показываем");
            }

        } catch (Exception e) {
            Log.e(TAG, "Ошибка при проверке уведомлений", e);
        }
    }

    private void refreshDataAndUpdateWidget(Context context) {
        // Only non-null matters here; an empty stored value still passes this check.
        if (SharedPrefSingleton.getInstance(context).getString("password", null) != null &&
                SharedPrefSingleton.getInstance(context).getString("current_contract", null) != null) {

            Log.d(TAG, "Обновляем данные через RefreshBD");
            // The refresh ends after onReceive returns, so the broadcast is kept alive until then.
            final PendingResult pendingResult = goAsync();

            RefreshBD.RefreshCallback callback = new RefreshBD.RefreshCallback() {
                @Override
                public void onRefreshStarted() {
                    Log.d(TAG, "Обновление данных начато");
                }

                @Override
                public void onRefreshCompleted(String result) {
                    Log.d(TAG, "Обновление данных завершено: " + result);
                    // После обновления данных обновляем виджет
                    updateWidget(context);
                    // Each callback finishes the pending result only after updateWidget, so the
                    // redraw stays inside the extended broadcast window.
                    pendingResult.finish();
                }

                @Override
                public void onRefreshError(String error) {
                    Log.e(TAG, "Ошибка обновления данных: " + error);
                    // Даже при ошибке обновляем виджет с существующими данными
                    updateWidget(context);
                    pendingResult.finish();
                }
            };

            // RefreshBD is handed the application context, while the callbacks redraw the widget
            // with the receiver's context.
            RefreshBD refreshBD = new RefreshBD(context.getApplicationContext())
                    .setCallback(callback);

            refreshBD.refreshData();

        } else {
            Log.d(TAG, "Нет данных для обновления (пароль или договор отсутствуют)");
            // Если данных нет, все равно обновляем виджет (может показать сообщение)
            updateWidget(context);
        }
    }

    /**
     * Asks AppWidgetManager for every id bound to the HNTAppWidget provider and redraws each one.
     * With zero ids it only logs. Exceptions are caught, so a failed redraw never escapes into
     * onReceive or a refresh callback.
     */
    private void updateWidget(Context context) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetComponent = new ComponentName(
                    context.getPackageName(),
                    HNTAppWidget.class.getName()
            );

            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                Log.d(TAG, "Обновление виджетов, количество: " + appWidgetIds.length);
                for (int widgetId : appWidgetIds) {
                    HNTAppWidget.updateAppWidget(context, appWidgetManager, widgetId);
                }
            } else {
                Log.d(TAG, "Виджеты для обновления не найдены");
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка обновления виджетов", e);
        }
    }

    private void scheduleNextAlarm(Context context, Intent intent) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code 0 plus the received intent identify the alarm. FLAG_CANCEL_CURRENT
            // drops any matching existing PendingIntent before creating a new one, and
            // FLAG_IMMUTABLE stops later senders from changing it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            long nextAlarmTime = System.currentTimeMillis() + PERIOD;

            if (alarmManager != null) {
                // RTC_WAKEUP wakes the device. Because the alarm is inexact, the first delivery
                // near now + 900000 ms and later ones every 15 minutes may be shifted or batched
                // by the system.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        nextAlarmTime, PERIOD, pendingIntent);

                Log.d(TAG, "Следующее обновление запланировано на: " + nextAlarmTime);
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка планирования следующего обновления", e);
        }
    }

    /**
     * Метод для запуска/перезапуска периодической проверки извне
     * через WorkManager
     */
    public static void scheduleAlarms(Context context) {
        // A static method cannot read the instance field TAG, so it logs under its own tag.
        String TAG = "АВ - scheduleAlarms";
        Log.d(TAG, "Запуск scheduleAlarms с WorkManager");

        // With KEEP, a job already enqueued under "MessageCheckWork" is left untouched, so
        // repeated calls do not reset its schedule. 15 minutes is the shortest period WorkManager
        // accepts for periodic work.
        try {
            // Создаем ограничения для работы (требуется интернет)
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Создаем периодическую задачу с интервалом 15 минут
            PeriodicWorkRequest messageCheckWork =
                    new PeriodicWorkRequest.Builder(MessageCheckWorker.class,
                            15, TimeUnit.MINUTES)
                            .setConstraints(constraints)
                            .build();

            // Запускаем уникальную задачу
            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(
                            "MessageCheckWork",
                            ExistingPeriodicWorkPolicy.KEEP, // Не перезаписывать если уже запущена
                            messageCheckWork);

            Log.d(TAG, "WorkManager задача запланирована");

        } catch (Exception e) {
            Log.e(TAG, "Ошибка установки WorkManager", e);
        }
    }
}
