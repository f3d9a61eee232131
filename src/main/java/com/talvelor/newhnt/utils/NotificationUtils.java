/*
 * Builds and posts the app's status-bar notifications: a new-messages alert with a count passed in
 * by the caller, plus two fixed-text test alerts, one for messages and one for network problems.
 * Each show method runs the same steps in order: get the NotificationManager, stop with a log if
 * it is missing or the user has turned notifications off, make sure the shared channel exists,
 * build a PendingIntent to the target activity, read the current contract number through
 * SharedPrefSingleton, then build and post. All three use one channel id, so on Android 8+ the
 * channel settings made once in createNotificationChannel apply to every alert. The show methods
 * catch and log their failures instead of throwing them to the caller.
 */
package com.talvelor.newhnt.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.allert.AllertActivity;
import com.talvelor.newhnt.ui.messages.MessageActivity;

public class NotificationUtils {
    private static final String TAG = "АВ - NotificationUtils";
    /**
     * Both message methods post under this id, so a new post replaces the one already shown rather
     * than stacking. A real alert and a test alert also replace each other.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Every builder and the channel use this id. On Android 8+ a notification whose channel does
     * not exist is not shown, which is why each show method creates the channel first.
     */
    private static final String CHANNEL_ID = "HNT_CHANNEL";
    private static final String CHANNEL_NAME = "HNT Уведомления";
    
    /**
     * newMessagesCount is concatenated into the text as given, so a null argument shows the word
     * "null". All exceptions are logged here and never reach the caller.
     */
    public static void showMessageNotification(Context context, String newMessagesCount) {
        Log.d(TAG, "Показ уведомления с " + newMessagesCount + " сообщениями");
        
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e(TAG, "NotificationManager недоступен");
                return;
            }
            
            // Проверяем разрешение на показ уведомлений
            if (!notificationManager.areNotificationsEnabled()) {
                Log.e(TAG, "Уведомления отключены для приложения");
                return;
            }
            
            // Создаем канал уведомлений, если его еще нет
            createNotificationChannel(notificationManager);
            
            Intent intent = new Intent(context, MessageActivity.class);
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
            // empties that task first, so MessageActivity opens as its only screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with UPDATE_CURRENT reuses one PendingIntent for this intent and
            // refreshes its extras. FLAG_IMMUTABLE sets the mutability flag that Android 12+
            // requires.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            SharedPrefSingleton sharedPrefSingleton = SharedPrefSingleton.getInstance(context);
            // The contract number goes into both the short and the expanded text. A placeholder is
            // passed as the default value for the "current_contract" key.
            String numberContract = sharedPrefSingleton.getString("current_contract", "неизвестен");
            
            // On Android 8+ the channel's importance, sound and vibration decide how the alert
            // behaves, and setPriority/setDefaults only take effect on older versions.
            // setGroupSummary marks this post as the summary of the "HNT" group.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_action_name)
                .setTicker("Home Net Telecom - HNT")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup("HNT")
                .setGroupSummary(true)
                .setContentTitle("Home Net Telecom - HNT")
                .setContentText("У Вас есть новые сообщения: " + newMessagesCount)
                .setContentInfo("Договор HNT №: " + numberContract)
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText("У Вас есть новые сообщения: " + newMessagesCount + "\nДоговор HNT №: " + numberContract));
            
            notificationManager.notify(NOTIFICATION_ID, builder.build());
            Log.d(TAG, "Уведомление успешно показано");
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при показе уведомления", e);
        }
    }
    
    /**
     * Creates the channel only when none exists with CHANNEL_ID. After a channel exists, Android
     * keeps the user's settings, so changing the importance, lights or vibration here has no
     * effect on installs that already have the channel.
     */
    private static void createNotificationChannel(NotificationManager notificationManager) {
        try {
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Уведомления о новых сообщениях в приложении HNT");
                channel.enableLights(true);
                channel.enableVibration(true);
                // Public visibility shows the full content on the lock screen, including the
                // contract number.
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "Канал уведомлений создан");
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка создания канала уведомлений", e);
        }
    }
    
    /**
     * Lets the channel be set up before any alert is posted. The version check matters because
     * NotificationChannel is only available from Android 8. When the manager is null, nothing
     * happens.
     */
    public static void createAppNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                createNotificationChannel(notificationManager);
            }
        }
    }
    
    // Метод для тестирования уведомлений
    public static void showTestMessageNotification(Context context) {
        Log.d(TAG, "Показ тестового уведомления о новом сообщении");
        
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e(TAG, "NotificationManager недоступен");
                return;
            }
            
            // Проверяем разрешение на показ уведомлений
            if (!notificationManager.areNotificationsEnabled()) {
                Log.e(TAG, "Уведомления отключены для приложения");
                return;
            }
            
            // Создаем канал уведомлений, если его еще нет
            createNotificationChannel(notificationManager);
            
            Intent intent = new Intent(context, MessageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            SharedPrefSingleton sharedPrefSingleton = SharedPrefSingleton.getInstance(context);
            String numberContract = sharedPrefSingleton.getString("current_contract", "неизвестен");
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_action_name)
                .setTicker("Home Net Telecom - HNT")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup("HNT")
                .setGroupSummary(true)
                .setContentTitle("Home Net Telecom - HNT")
                .setContentText("Тестовое уведомление: У Вас есть новые сообщения: 1")
                .setContentInfo("Договор HNT №: " + numberContract)
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText("Тестовое уведомление: У Вас есть новые сообщения: 1\nДоговор HNT №: " + numberContract));
            
            notificationManager.notify(NOTIFICATION_ID, builder.build());
            Log.d(TAG, "Тестовое уведомление о сообщении успешно показано");
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при показе тестового уведомления о сообщении", e);
        }
    }
    
    // Метод для тестирования уведомлений о проблемах с сетью
    public static void showTestNetworkProblemNotification(Context context) {
        // Unlike the message methods, this one opens AllertActivity and uses request code 1. That
        // keeps its PendingIntent separate from the request-code-0 message intent.
        Log.d(TAG, "Показ тестового уведомления о проблемах сети");
        
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e(TAG, "NotificationManager недоступен");
                return;
            }
            
            // Проверяем разрешение на показ уведомлений
            if (!notificationManager.areNotificationsEnabled()) {
                Log.e(TAG, "Уведомления отключены для приложения");
                return;
            }
            
            // Создаем канал уведомлений, если его еще нет
            createNotificationChannel(notificationManager);
            
            Intent intent = new Intent(context, AllertActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            SharedPrefSingleton sharedPrefSingleton = SharedPrefSingleton.getInstance(context);
            String numberContract = sharedPrefSingleton.getString("current_contract", "неизвестен");
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_action_name)
                .setTicker("Home Net Telecom - HNT")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup("HNT")
                .setContentTitle("Home Net Telecom - HNT")
                .setContentText("Тестовое уведомление: Обнаружены проблемы с сетью")
                .setContentInfo("Договор HNT №: " + numberContract)
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText("Тестовое уведомление: Обнаружены проблемы с сетью\nДоговор HNT №: " + numberContract + "\nПроверьте подключение к интернету"));
            
            // Id 2 differs from NOTIFICATION_ID, so this alert appears next to a message alert
            // instead of replacing it. Another network alert would still replace this one.
            notificationManager.notify(2, builder.build()); // Используем другой ID для уведомлений о сети
            Log.d(TAG, "Тестовое уведомление о проблемах сети успешно показано");
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при показе тестового уведомления о проблемах сети", e);
        }
    }
}
