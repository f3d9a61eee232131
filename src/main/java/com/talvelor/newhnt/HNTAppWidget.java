/*
 * Drives a home-screen widget that shows values kept in shared preferences through
 * SharedPrefSingleton, and it has three layouts chosen from the widget's current minimum width and
 * height. Each full update builds a fresh RemoteViews for that layout, fills it from preferences,
 * and wires two taps: one opens MainActivity and the other sends SYNC_CLICKED back to this
 * provider. On that broadcast every placed widget first shows loading text in its time slot.
 * RefreshBD.refreshData then runs, and its callback redraws the widgets on the main thread from
 * preferences, or puts error text in the time slot. onUpdate, onAppWidgetOptionsChanged and
 * forceUpdateAllWidgets redraw from the stored values without starting a refresh.
 */
package com.talvelor.newhnt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.talvelor.newhnt.data.RefreshBD;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Класс для виджета
 */
public class HNTAppWidget extends AppWidgetProvider {

    /**
     * The PendingIntents built in updateAppWidget and getPendingSelfIntent carry this action, and
     * onReceive starts a refresh only when an incoming intent's action equals it.
     */
    public static final String SYNC_CLICKED = "com.talvelor.newhnt.SYNC_CLICKED";
    /**
     * Put in the time slot of every widget while a refresh started by a tap is running.
     */
    private static final String WAITING_MESSAGE = "Загрузка...";
    private static String TAG = "АВ - HNTAppWidget";
    /**
     * Formats the last-refresh stamp as 24-hour hours and minutes in the device's default time
     * zone. A single static instance is shared by all calls.
     */
    private static final SimpleDateFormat formatd = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Tied to the main looper, so the refresh callbacks redraw widgets on the main thread
     * whichever thread RefreshBD calls them on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Обновление виджета
     * @param context
     * @param appWidgetManager
     * @param appWidgetId
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        // Null time text leaves the time slot with what updateViewsForSize wrote: the formatted
        // stamp or the placeholder.
        updateAppWidget(context, appWidgetManager, appWidgetId, null);
    }

    /**
     * A full update replaces everything the widget shows, so the loading and error states go
     * through here too: timeText, when not null, stands in for the time while the data and both
     * click actions stay.
     */
    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                        int appWidgetId, String timeText) {

        // Получаем текущие размеры виджета
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // These minimum sizes are in dp. A missing entry makes getInt return 0, and 0x0 falls into
        // the small layout.
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // Выбираем подходящий layout в зависимости от размеров виджета
        int layoutId = getLayoutForSize(width, height);

        // Создаем RemoteViews с выбранным layout'ом
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        /** Заполняем данными **/
        updateViewsForSize(context, views, width, height);

        // Both taps use request code 0 and immutable PendingIntents, so nothing can be filled into
        // them when they fire.
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pIntentMainActivity = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        // При клике на кнопку виджета открываем MainActivity
        views.setOnClickPendingIntent(R.id.goAppButton, pIntentMainActivity);
        // Tapping the time text broadcasts SYNC_CLICKED to this provider, and onReceive handles
        // it.
        views.setOnClickPendingIntent(R.id.appwidget_text, PendingIntent.getBroadcast(context, 0,
                new Intent(context, HNTAppWidget.class).setAction(SYNC_CLICKED), PendingIntent.FLAG_IMMUTABLE));
        // This comes after updateViewsForSize so that it overwrites the time written there. In the
        // large layout it replaces the whole "Обновлено: " string, leaving, for example, just
        // "Загрузка...".
        if (timeText != null) {
            views.setTextViewText(R.id.appwidget_text, timeText);
        }

        // Обновляем виджет
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Выбор подходящего XML виджета в зависимости от размер, которые мы выбрали для виджета на экране.
     * @param width
     * @param height
     * @return
     */
    private static int getLayoutForSize(int width, int height) {

        // Меньший вид (Для виджета 4*2): ширина <= 110 дп и высота <= 110 дп
        if (width <= 110 && height <= 110) {
            // Both bounds are inclusive and both must hold: 110x110 picks the small layout, but
            // 111x100 falls through to the medium one.
            Log.e(TAG, "Рзмер виджета: widget_4x2"  +  " - w" + width + ", h" + height);
            return R.layout.widget_4x2;
        }
        // Большой вид (Для виджета 7*8): ширина >= 400 дп и высота >= 400 дп
        else if (width >= 400 && height >= 400) {
            // Both sizes must reach 400: 400x400 picks the large layout, while 500x399 goes to the
            // medium one.
            Log.e(TAG, "Рзмер виджета: widget_7x8"  +  " - w" + width + ", h" + height);
            return R.layout.widget_7x8;
        }
        // Средний вид (Для виджета 4*6)
        else {
            // Every other size lands here, for example 200x300 or 100x500.
            Log.e(TAG, "Рзмер виджета: widget_4x6"  +  " - w" + width + ", h" + height);
            return R.layout.widget_4x6;
        }
    }

    /**
     * Заполнение данными для виджета.
     * @param context
     * @param views
     * @param width
     * @param height
     */
    private static void updateViewsForSize(Context context, RemoteViews views, int width, int height) {
        // Missing keys give empty strings and "0" for the two counters, so the widget still
        // renders, with blank fields, before any refresh has stored data.
        String dogovor = SharedPrefSingleton.getInstance(context).getString("current_contract", "");
        String tariff = SharedPrefSingleton.getInstance(context).getString("currentTar", "");
        String newMsg = SharedPrefSingleton.getInstance(context).getString("newMsg", "0");
        String newAllert = SharedPrefSingleton.getInstance(context).getString("newAllert", "0");
        String balance = SharedPrefSingleton.getInstance(context).getString("ITOGO", "");
        String dt;

        // Время последнего обновления
        if (SharedPrefSingleton.getInstance(context).getLong("hntbdupdlong", 0) != 0) {
            Date datehntbdupd = new Date(SharedPrefSingleton.getInstance(context).getLong("hntbdupdlong"));
            // For example, a stamp whose local time is 9:05 in the evening shows as "21:05".
            dt = formatd.format(datehntbdupd);
        } else {
            // Placeholder shown in the time slot while no stamp is stored.
            dt = "Обновление";
        }
        /*
         * Вид в зависимости от выбранного размера виджета
         */
        // Вид 4*2
        if (width <= 110 && height <= 110) {

            // Общая информация
            views.setTextViewText(R.id.dogovor_text, "Договор: " + dogovor);
            // The small layout shows the bare time with no prefix.
            views.setTextViewText(R.id.appwidget_text, dt);
            views.setTextViewText(R.id.balance_text, balance + " руб.");
            // The counters are plain numbers here, while the large layout adds unit words after
            // them.
            views.setTextViewText(R.id.newMsg_text, newMsg);
            views.setTextViewText(R.id.newAllert_text, newAllert);

        }
         // Вид 7*8
        else if (width >= 400 && height >= 400) {

            // Общая информация
            views.setTextViewText(R.id.appwidget_text, "Обновлено: " + dt);
            views.setTextViewText(R.id.dogovor_text, "Договор: " + dogovor);
            views.setTextViewText(R.id.tariff_text, "Тариф: " + tariff);
            views.setTextViewText(R.id.newMsg_text, newMsg + " сообщ.");
            views.setTextViewText(R.id.newAllert_text, newAllert + " уведом.");
            views.setTextViewText(R.id.balance_text, "Баланс: " + balance + " руб.");

            // Данные об обещанном платеже
            if (SharedPrefSingleton.getInstance(context).getString("datecreditw", null) != null) {
                views.setViewVisibility(R.id.pay, View.VISIBLE);
                views.setViewVisibility(R.id.payData_text, View.VISIBLE);
                String payData_text = "Обещанный платеж до: " + SharedPrefSingleton.getInstance(context).getString("datecreditw", "") +
                        "\nСумма: " + SharedPrefSingleton.getInstance(context).getString("sumcredit", "") + " руб.";
                views.setTextViewText(R.id.payData_text, payData_text);
            } else {
                views.setViewVisibility(R.id.pay, View.GONE);
                views.setViewVisibility(R.id.payData_text, View.GONE);
            }

            // The large layout shows traffic as one stored string, whereas the medium layout uses
            // separate incoming and outgoing values.
            String traffic = SharedPrefSingleton.getInstance(context).getString("traffic", "");
            String predpInfo = SharedPrefSingleton.getInstance(context).getString("PREDP_INFO", "");
            String prevInfo = SharedPrefSingleton.getInstance(context).getString("PREV_INFO", "");

            // Tрафик
            if (!traffic.isEmpty()) {
                views.setTextViewText(R.id.traffic_text, "Трафик: " + traffic);
            }

            // Предупреждения или огранич.
            if (!predpInfo.isEmpty() || !prevInfo.isEmpty()) {
                StringBuilder speedBuilder = new StringBuilder();
                if (!predpInfo.isEmpty()) {
                    speedBuilder.append(predpInfo);
                }

                if (!prevInfo.isEmpty()) {
                    if (speedBuilder.length() > 0) {
                        speedBuilder.append("\n");
                    }
                    speedBuilder.append(prevInfo);
                }
                views.setTextViewText(R.id.speed_text, speedBuilder.toString());
            }

        }
        // Вид 4*6
        else {

            // Общая информация
            views.setTextViewText(R.id.dogovor_text, "Договор: " + dogovor);
            // Like the small layout, the medium one shows the bare time.
            views.setTextViewText(R.id.appwidget_text, dt);
            views.setTextViewText(R.id.tariff_text, "Тариф: " + tariff);
            views.setTextViewText(R.id.newMsg_text, newMsg);
            views.setTextViewText(R.id.newAllert_text, newAllert);
            views.setTextViewText(R.id.balance_text, "Баланс: " + balance + " руб.");

            /* Дополнительная информация */
            String payments = SharedPrefSingleton.getInstance().getString("PLATEZHI", "");
            SharedPrefSingleton.getInstance().getString("BONUS", "");
            SharedPrefSingleton.getInstance().getString("currentTar", "");
            String inTraffic = SharedPrefSingleton.getInstance().getString("INTRAFF", "");
            String outTraffic = SharedPrefSingleton.getInstance().getString("OUTTRAFF", "");
            String predpInfo = SharedPrefSingleton.getInstance().getString("PREDP_INFO", "");
            String prevInfo = SharedPrefSingleton.getInstance().getString("PREV_INFO", "");
            StringBuilder extraBuilder = new StringBuilder();
            // These three lines are always written, even when their values are empty; for example,
            // empty payments give "Платежи:  ₽".
            extraBuilder.append("Платежи: ").append(payments).append(" ₽").append("\n")
                    .append("Входящий трафик: ").append(inTraffic).append("\n")
                    .append("Исходящий трафик: ").append(outTraffic);

            // Добавляем перенос строки, если есть последующий текст
            if (!predpInfo.isEmpty() || !prevInfo.isEmpty()) {
                extraBuilder.append("\n");
            }

            if (!predpInfo.isEmpty()) {
                extraBuilder.append(predpInfo);
            }

            if (!prevInfo.isEmpty()) {
                // Добавляем перенос строки, если предыдущий блок не оканчивается на перенос
                if (extraBuilder.charAt(extraBuilder.length() - 1) != '\n') {
                    extraBuilder.append("\n");
                }
                extraBuilder.append(prevInfo);
            }

            String extraText = extraBuilder.toString();
            views.setTextViewText(R.id.extraData_text, extraText);

            /* Данные об обещанном платеже */
            if (SharedPrefSingleton.getInstance(context).getString("datecreditw", null) != null) {
                views.setViewVisibility(R.id.pay, View.VISIBLE);
                views.setViewVisibility(R.id.payData_text, View.VISIBLE);
                // The medium layout shows the date and the sum on two unlabeled lines, unlike the
                // large layout.
                String payData_text = SharedPrefSingleton.getInstance(context).getString("datecreditw", "") + "\n" +
                        SharedPrefSingleton.getInstance(context).getString("sumcredit", "") + " руб.";
                views.setTextViewText(R.id.payData_text, payData_text);
            } else {
                views.setViewVisibility(R.id.pay, View.GONE);
                views.setViewVisibility(R.id.payData_text, View.GONE);
            }

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget first receives its size-matched layout with only the sync tap attached. The
        // loop below then sends a full update that replaces it, with data and both taps.
        for (int appWidgetId : appWidgetIds) {
            // Устанавливаем обработчик на время
            RemoteViews remoteViews = new RemoteViews(
                    context.getPackageName(),
                    getLayoutForCurrentWidget(context, appWidgetId)
            );
            remoteViews.setOnClickPendingIntent(R.id.appwidget_text,
                    getPendingSelfIntent(context, SYNC_CLICKED));
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        // Просто обновляем отображение
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * This does the same size lookup as updateAppWidget, so both passes in onUpdate inflate the
     * same layout.
     */
    private int getLayoutForCurrentWidget(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        return getLayoutForSize(width, height);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // A resize changes the minimum sizes and can switch layouts; for example, growing from
        // 100x100 to 420x420 moves a widget from the small layout to the large one.
        updateAppWidget(context, appWidgetManager, appWidgetId);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class runs first so that standard widget broadcasts still reach onUpdate,
        // onDeleted and the other callbacks. The sync action is handled in addition to them.
        super.onReceive(context, intent);
        if (SYNC_CLICKED.equals(intent.getAction())) {
            Log.d(TAG, "Обновление - SYNC_CLICKED");
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The ids are collected once here and the callbacks redraw only these, so a widget
            // added during the refresh waits for a later update.
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, HNTAppWidget.class)
            );
            // Показываем состояние загрузки
            final Context appContext = context.getApplicationContext();

            for (int appWidgetId : appWidgetIds) {

                // The stored data stays with the loading text in place of the time. The fresh
                // data is written by updateAppWidget once the refresh completes.
                // При клике на виджет показываем сообщение "Загрузка"
                updateAppWidget(context, appWidgetManager, appWidgetId, WAITING_MESSAGE);
            }

            // Обновляем данные
            RefreshBD refreshBD = new RefreshBD(context);
            // The callback is registered before refreshData is called, so it is in place whenever
            // RefreshBD reports back.
            refreshBD.setCallback(new RefreshBD.RefreshCallback() {
                @Override
                public void onRefreshStarted() {
                    // Обновление началось - можно обновить UI
                    Log.d(TAG, "Обновление данных начато");
                }

                @Override
                public void onRefreshCompleted(String result) {
                    // Обновление завершено - обновляем виджеты на главном потоке
                    Log.d(TAG, "Обновление данных завершено: " + result);
                    // Passing null time text restores the stored stamp in the time slot. The
                    // result string is only logged.
                    mainHandler.post(() -> {
                        for (int appWidgetId : appWidgetIds) {
                            updateAppWidget(appContext, appWidgetManager, appWidgetId);
                        }
                    });
                }

                @Override
                public void onRefreshError(String error) {
                    // Ошибка обновления - показываем сообщение на главном потоке
                    Log.e(TAG, "Ошибка обновления данных: " + error);
                    // Each widget shows the error text in its time slot, while the other fields
                    // keep the values already stored. Each update has its own try, so a failure on
                    // one widget does not skip the rest.
                    mainHandler.post(() -> {
                        for (int appWidgetId : appWidgetIds) {
                            try {
                                updateAppWidget(appContext, appWidgetManager, appWidgetId, "Ошибка");
                            } catch (Exception e) {
                                Log.e(TAG, "Ошибка обновления виджета после ошибки", e);
                            }
                        }
                    });
                }
            });
            // When and on which thread the callbacks run is up to RefreshBD, which is why they
            // post their work to mainHandler.
            refreshBD.refreshData();
        }
    }

    /**
     * Вызывается при создании виджета
     * @param context
     */
    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "Виджет создан");
    }

    /**
     * Создание PendingIntent, отправляющего действие самому виджету
     * @param context
     * @param action
     * @return
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Log.d(TAG, "Создание интента - PendingIntent");
        // getClass() targets the runtime class. For HNTAppWidget itself this gives the same
        // component, action and request code as the intent built in updateAppWidget, so the system
        // treats both as one PendingIntent.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "Все виджеты удалены");
    }

    /**
     * Принудительное обновление всех виджетов
     */
    public static void forceUpdateAllWidgets(Context context) {
        // Redraws every placed widget of this provider from stored values without starting a
        // refresh. When none are placed, the id array is empty and nothing is updated.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, HNTAppWidget.class));

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        Log.d(TAG, "Принудительное обновление всех виджетов");
    }

}
