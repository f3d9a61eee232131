package com.talvelor.newhnt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.HNTAppWidget;
import com.talvelor.newhnt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TimeReceiverTest {
    @Test
    public void alarmRefreshesRedrawsTheWidgetAndRearms() throws Exception {
        AppHost.prepare();
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        Bundle big = new Bundle();
        big.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
        big.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 400);
        ComponentName provider = new ComponentName(app, HNTAppWidget.class);
        widgets.bindAppWidgetIdIfAllowed(5, provider, big);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{5}));
        AppHost.run(0);
        TextView balance = shadowOf(widgets).getViewFor(5).findViewById(R.id.balance_text);
        assertEquals("Баланс:  руб.", balance.getText().toString());

        // The alarm MainActivity arms, delivered the way AlarmManager delivers it.
        long fired = System.currentTimeMillis();
        PendingIntent.getBroadcast(app, 0, new Intent(app, TimeReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).send();
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end
                && shadowOf(widgets).getViewFor(5).findViewById(R.id.balance_text) == balance
                && balance.getText().toString().equals("Баланс:  руб."); ) AppHost.run(100);

        TextView shown = shadowOf(widgets).getViewFor(5).findViewById(R.id.balance_text);
        assertEquals("Баланс: 675.25 руб.", shown.getText().toString());
        assertEquals("Тариф: Домашний 100",
                ((TextView) shadowOf(widgets).getViewFor(5).findViewById(R.id.tariff_text)).getText().toString());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.getType());
        assertEquals(900000, next.getIntervalMs());
        assertTrue(next.getTriggerAtMs() >= fired + 900000 && next.getTriggerAtMs() <= System.currentTimeMillis() + 900000);
        assertEquals(TimeReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }
}
