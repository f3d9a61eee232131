/*
 * Robolectric tests of the home-screen widget provider HNTAppWidget. Each test stores values
 * through SharedPrefSingleton, binds widget ids with size options, and sends the system's update
 * or options-changed broadcast. It then reads the views the shadow AppWidgetManager built from the
 * provider's RemoteViews. The bound size picks the layout, with thresholds probed at 110 and 400
 * dp, and the assertions fix the exact text each layout shows. setUp calls AppHost.prepare first,
 * and after each broadcast AppHost.run drains the main looper so the provider's work is finished
 * before anything is read.
 */
package com.talvelor.newhnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Only the first test switches to native graphics, which assertShownWhole needs for real text
 * measurement.
 */
@RunWith(RobolectricTestRunner.class)
public class HNTAppWidgetTest {
    /**
     * All three are set fresh in setUp for each test.
     */
    private Application app;
    private AppWidgetManager widgets;
    private SharedPrefSingleton prefs;

    @Before
    public void setUp() throws Exception {
        // Must come before any widget call: it starts the back end that the refresh test talks to
        // and installs the startup provider.
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        // Values put here are what the update broadcasts below are expected to render.
        prefs = SharedPrefSingleton.getInstance(app);
        widgets = AppWidgetManager.getInstance(app);
        // Without this the shadow manager refuses bindAppWidgetIdIfAllowed, and place would bind
        // nothing.
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
    }

    /** The launcher binds a widget of this size (min width and height in dp). */
    private void place(int id, int width, int height) {
        // The options bundle carries the size from which the provider is expected to choose its
        // layout.
        widgets.bindAppWidgetIdIfAllowed(id, new ComponentName(app, HNTAppWidget.class), size(width, height));
    }

    /**
     * Sets only the minimum width and height; the maximum options stay absent.
     */
    private static Bundle size(int width, int height) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        return options;
    }

    /** The system's update broadcast to the provider for these widgets. */
    private void update(int... ids) throws Exception {
        // The explicit component means only HNTAppWidget receives the broadcast, with the given
        // ids.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, HNTAppWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // run(0) skips the timed loop and only idles the main looper, so the provider's update has
        // been applied before the asserts run.
        AppHost.run(0);
    }

    private View view(int id, int viewId) {
        // getViewFor gives the view the shadow built from the last RemoteViews for that id.
        // findViewById returns null when the chosen layout lacks the view, which
        // sizeThresholdsAndAResizePickTheLayout relies on.
        return shadowOf(widgets).getViewFor(id).findViewById(viewId);
    }

    private String text(int id, int viewId) {
        return ((TextView) view(id, viewId)).getText().toString();
    }

    /** Lays the widget out at its size in dp, as the launcher does, and checks that these texts show whole. */
    private void assertShownWhole(int id, int width, int height, int... textIds) {
        ViewGroup root = (ViewGroup) shadowOf(widgets).getViewFor(id);
        // Density turns dp into pixels; for example, at density 2.0 a 110 dp widget is measured at
        // 220 px.
        float dp = app.getResources().getDisplayMetrics().density;
        root.measure(View.MeasureSpec.makeMeasureSpec(Math.round(width * dp), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(height * dp), View.MeasureSpec.EXACTLY));
        // Without measure and layout, getLayout would be null and the widths would be 0.
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        for (int textId : textIds) {
            TextView text = root.findViewById(textId);
            Layout layout = text.getLayout();
            Rect box = new Rect(0, 0, text.getWidth(), text.getHeight());
            root.offsetDescendantRectToMyCoords(text, box);
            // Each text must stay within its maxLines, have no ellipsis on its first line, fit
            // inside its padded height, and end inside the root's bounds.
            assertTrue(text.getText() + " at " + width + "x" + height + ": " + layout.getLineCount() + " lines in " + box,
                    layout.getLineCount() <= text.getMaxLines() && layout.getEllipsisCount(0) == 0
                    && layout.getHeight() <= text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom()
                    && box.right <= root.getWidth() && box.bottom <= root.getHeight());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void updateFillsEachSizeFromStoredDataAndTheButtonOpensMain() throws Exception {
        // The shown time is formatted from this stored millisecond value, so the expected HH:mm is
        // built from the same moment in the default time zone.
        long updated = System.currentTimeMillis();
        prefs.put("current_contract", "10245");
        prefs.put("currentTar", "Домашний 100");
        prefs.put("ITOGO", "675.25");
        prefs.put("newMsg", "3");
        prefs.put("newAllert", "1");
        prefs.put("hntbdupdlong", updated);
        prefs.put("PLATEZHI", "690.00");
        prefs.put("INTRAFF", "35.00 Гб");
        prefs.put("OUTTRAFF", "4.00 Гб");
        prefs.put("traffic", "39 Гб");
        prefs.put("PREDP_INFO", "Трафик предоплаченный: 50.00 Гб");
        prefs.put("PREV_INFO", "Трафик превышение: 1.50 Гб");
        prefs.put("datecreditw", "05.06.2025");
        prefs.put("sumcredit", "300");
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(updated));
        // One widget per size (110x110, 250x180 and 400x400 dp), matching the three layouts the
        // assertions below expect.
        place(1, 110, 110);
        place(2, 250, 180);
        place(3, 400, 400);
        update(1, 2, 3);

        // The smallest layout shows the bare time and balance with its unit, and the counters
        // without words.
        assertEquals("Договор: 10245", text(1, R.id.dogovor_text));
        assertEquals(time, text(1, R.id.appwidget_text));
        assertEquals("675.25 руб.", text(1, R.id.balance_text));
        assertEquals("3", text(1, R.id.newMsg_text));
        assertEquals("1", text(1, R.id.newAllert_text));
        assertShownWhole(1, 110, 110, R.id.dogovor_text, R.id.appwidget_text, R.id.balance_text, R.id.newAllert_text);

        // The middle layout prefixes tariff and balance and joins payments, both traffic
        // directions and the two info lines into extraData_text, one per line.
        assertEquals("Договор: 10245", text(2, R.id.dogovor_text));
        assertEquals(time, text(2, R.id.appwidget_text));
        assertEquals("Тариф: Домашний 100", text(2, R.id.tariff_text));
        assertEquals("Баланс: 675.25 руб.", text(2, R.id.balance_text));
        assertEquals("3", text(2, R.id.newMsg_text));
        assertEquals("1", text(2, R.id.newAllert_text));
        assertShownWhole(2, 250, 180, R.id.balance_text);
        assertEquals("Платежи: 690.00 ₽\nВходящий трафик: 35.00 Гб\nИсходящий трафик: 4.00 Гб\n"
                + "Трафик предоплаченный: 50.00 Гб\nТрафик превышение: 1.50 Гб", text(2, R.id.extraData_text));
        assertEquals(View.VISIBLE, view(2, R.id.pay).getVisibility());
        // The promised payment's date and sum, on two lines, while both keys are set.
        assertEquals("05.06.2025\n300 руб.", text(2, R.id.payData_text));

        // The largest layout prefixes the time and adds words to the counters. Its traffic line
        // uses the "traffic" key, and the two info lines go to speed_text.
        assertEquals("Обновлено: " + time, text(3, R.id.appwidget_text));
        assertEquals("Договор: 10245", text(3, R.id.dogovor_text));
        assertEquals("Тариф: Домашний 100", text(3, R.id.tariff_text));
        assertEquals("Баланс: 675.25 руб.", text(3, R.id.balance_text));
        assertEquals("3 сообщ.", text(3, R.id.newMsg_text));
        assertEquals("1 уведом.", text(3, R.id.newAllert_text));
        assertEquals("Обещанный платеж до: 05.06.2025\nСумма: 300 руб.", text(3, R.id.payData_text));
        assertEquals(View.VISIBLE, view(3, R.id.payData_text).getVisibility());
        assertEquals("Трафик: 39 Гб", text(3, R.id.traffic_text));
        assertEquals("Трафик предоплаченный: 50.00 Гб\nТрафик превышение: 1.50 Гб", text(3, R.id.speed_text));

        // The click's intent is taken from the shadow application, since no activity is started in
        // this test.
        view(1, R.id.goAppButton).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void tappingTheTimeRefreshesFromTheBackEndAndRedraws() throws Exception {
        // Stores a finished login for account 10245, so the refresh has an account to send to the
        // back end.
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // A host that inflates each update anew, as after a launcher restart: the widget shows only
        // what the last RemoteViews holds, click handlers included.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        place(7, 250, 180);
        update(7);
        // Nothing is stored yet, so the balance has an empty amount between its two spaces and the
        // time field shows a placeholder.
        assertEquals("Баланс:  руб.", text(7, R.id.balance_text));
        assertEquals("Обновление", text(7, R.id.appwidget_text));

        // The click fires the pending intent from the last RemoteViews; with views recreated on
        // every update, it works only if each update sets it again.
        view(7, R.id.appwidget_text).performClick();
        AppHost.run(0);
        // run(0) delivers the click, and the widget shows a loading text before the network answer
        // arrives.
        assertEquals("Загрузка...", text(7, R.id.appwidget_text));
        // Polls for up to 30 s of real time, 100 ms of app time per step, until the loading text
        // is replaced; on a timeout the asserts below fail.
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end
                && text(7, R.id.appwidget_text).equals("Загрузка..."); ) AppHost.run(100);

        // After the refresh the time field holds HH:mm, and the values are the ones the back end
        // returns for account 10245.
        assertTrue(text(7, R.id.appwidget_text), text(7, R.id.appwidget_text).matches("\\d\\d:\\d\\d"));
        assertEquals("Баланс: 675.25 руб.", text(7, R.id.balance_text));
        assertEquals("Тариф: Домашний 100", text(7, R.id.tariff_text));
        assertTrue(text(7, R.id.extraData_text), text(7, R.id.extraData_text).startsWith("Платежи: 690.00 ₽\n"));
    }

    @Test
    public void sizeThresholdsAndAResizePickTheLayout() throws Exception {
        // An empty bundle with no size at all is expected to pick the smallest layout.
        widgets.bindAppWidgetIdIfAllowed(1, new ComponentName(app, HNTAppWidget.class), new Bundle());
        // 111 dp high is enough for the middle layout; 399x400 still gives the middle one, and
        // only 400x400 gives the largest.
        place(2, 110, 111);
        place(3, 399, 400);
        place(4, 400, 400);
        update(1, 2, 3, 4);
        // 4x2 has no tariff line, 4x6 has the extra block, 7x8 the traffic line.
        assertNull(view(1, R.id.tariff_text));
        assertNotNull(view(2, R.id.extraData_text));
        assertNotNull(view(3, R.id.extraData_text));
        assertNotNull(view(4, R.id.traffic_text));

        // The manager's stored options change first, then the broadcast tells the provider that
        // widget 1 is now 400x400 dp.
        widgets.updateAppWidgetOptions(1, size(400, 400));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(app, HNTAppWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size(400, 400)));
        AppHost.run(0);
        assertNotNull(view(1, R.id.traffic_text));
        // No update time is stored, so the largest layout's prefix is followed by the placeholder.
        assertEquals("Обновлено: Обновление", text(1, R.id.appwidget_text));
    }

    @Test
    public void optionalLinesFollowTheStoredValues() throws Exception {
        prefs.put("PLATEZHI", "690.00");
        // PREV_INFO is set but PREDP_INFO is not, so exactly one info line appears.
        prefs.put("PREV_INFO", "Скорость исходящая: 100 Мбит/сек.");
        prefs.put("datecreditw", "05.06.2025");
        prefs.put("sumcredit", "300");
        place(2, 250, 180);
        place(3, 400, 400);
        update(2, 3);
        assertEquals(View.VISIBLE, view(2, R.id.payData_text).getVisibility());
        assertEquals(View.VISIBLE, view(3, R.id.pay).getVisibility());

        // The promised payment is deleted (PayFragment stores null): the next redraw hides it.
        prefs.put("datecreditw", null);
        // Both sizes redraw from the changed values.
        update(2, 3);
        assertEquals(View.GONE, view(2, R.id.pay).getVisibility());
        assertEquals(View.GONE, view(2, R.id.payData_text).getVisibility());
        assertEquals(View.GONE, view(3, R.id.pay).getVisibility());
        assertEquals(View.GONE, view(3, R.id.payData_text).getVisibility());
        // Payments and traffic lines stay even when empty; one warning joins without a blank line.
        assertEquals("Платежи: 690.00 ₽\nВходящий трафик: \nИсходящий трафик: \nСкорость исходящая: 100 Мбит/сек.",
                text(2, R.id.extraData_text));
        // The single info line fills speed_text on its own, with no empty line before it.
        assertEquals("Скорость исходящая: 100 Мбит/сек.", text(3, R.id.speed_text));
        // The traffic key was never stored, so the largest layout's traffic line is fully empty,
        // with no prefix either.
        assertEquals("", text(3, R.id.traffic_text));
        assertEquals("Обновление", text(2, R.id.appwidget_text));
        // With newMsg unset, the counter reads 0 and keeps its word.
        assertEquals("0 сообщ.", text(3, R.id.newMsg_text));
    }
}
