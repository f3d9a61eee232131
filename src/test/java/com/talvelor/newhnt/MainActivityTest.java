/*
 * Robolectric tests that start MainActivity and check what its start-up leaves behind in
 * preferences, dialogs, alarms and WorkManager work. They cover the month refresh and the
 * bottom-navigation tabs, cached and fetched version checks, a remote reset, remote contract
 * commands, the legacy phone migration and the rate prompt. setUp runs AppHost.prepare and takes
 * the preference store for each test. Each test then seeds a login with AppHost.signedIn, and
 * often more preferences, before the activity starts, so start-up reads that seeded state. Tests
 * wait by polling a condition with waitFor or by letting time pass with AppHost.run, never by
 * asserting right after the start. startMain and clickTab are public static steps shared with
 * other tests.
 */
package com.talvelor.newhnt;

import static com.talvelor.newhnt.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;
import com.talvelor.newhnt.ui.balance.BalanceFragment;
import com.talvelor.newhnt.ui.firstslide.ModernSlideActivity;
import com.talvelor.newhnt.ui.home.HomeFragment;
import com.talvelor.newhnt.ui.other.OtherFragment;
import com.talvelor.newhnt.ui.pay.PayFragment;
import com.talvelor.newhnt.ui.tariff.TarFragment;
import com.talvelor.newhnt.ui.update.UpdateActivity;
import com.talvelor.newhnt.utils.SharedPrefSingleton;
import com.talvelor.newhnt.utils.TimeReceiver;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Milliseconds in one hour. Cache ages below are multiples of it: 23 * HOUR is 82,800,000 ms
     * and 25 * HOUR is 90,000,000 ms.
     */
    private static final long HOUR = 3600_000L;
    private Application app;
    /**
     * The preference store that every test seeds and reads. It is fetched in setUp for the
     * application of the current test.
     */
    private SharedPrefSingleton prefs;

    @Before
    public void setUp() throws Exception {
        // Runs before the application and the store are looked up, so both belong to the state
        // that prepare has just set up.
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPrefSingleton.getInstance(app);
    }

    /** Starts the main screen and lets it run until its start-up has armed the refresh alarm. */
    public static Activity startMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = AppHost.start(new Intent(app, MainActivity.class));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Returns as soon as any alarm is scheduled. A scheduled alarm marks that start-up has got
        // far enough, so the helper needs no fixed delay.
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        return main;
    }

    /** Clicks a bottom-navigation item and returns the tab's fragment, checked to be on screen. */
    public static Fragment clickTab(Activity main, int item) throws Exception {
        // The item id is looked up under nav_view, and the click goes through the navigation's
        // normal listener.
        main.findViewById(R.id.nav_view).findViewById(item).performClick();
        // Lets the navigation swap fragments for 300 ms before the host is inspected.
        AppHost.run(300);
        NavHostFragment host = (NavHostFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        // The host's primary navigation fragment is the destination now shown. isShown fails the
        // check if that fragment's view or any of its ancestors is not visible.
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(shown.getView().isShown());
        return shown;
    }

    /**
     * Searches the cached JSON text for a literal update_type field. A missing preference reads as
     * "" and gives false. The match is textual, so the stored spacing must match this pattern
     * exactly.
     */
    private boolean versionCheckSaid(String type) {
        return prefs.getString("last_version_check_response", "").contains("\"update_type\":\"" + type + "\"");
    }

    /**
     * The cast fails if the id names a view that is not a TextView, and an id missing from the
     * dialog gives a NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void startRefreshesTheCurrentMonthAndTheBottomNavigationShowsEachTab() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        Activity main = AppHost.start(new Intent(app, MainActivity.class));
        waitFor(() -> "Домашний 100".equals(prefs.getString("currentTar", null)));   // stored after the figures
        // These are the current month's total and payments for the seeded account, the same
        // figures that RefreshBDTest expects.
        assertEquals("675.25", prefs.getString("ITOGO", ""));
        assertEquals("690.00", prefs.getString("PLATEZHI", ""));
        // After another 100 ms main is still on top, so the refresh opened no other screen.
        assertTrue(AppHost.run(100) == main);

        // Each click is followed by a type check of the fragment on screen. All five tabs are
        // visited in the order pay, balance, tariff, home, other.
        assertTrue(clickTab(main, R.id.navigation_pay) instanceof PayFragment);
        assertTrue(clickTab(main, R.id.navigation_balance) instanceof BalanceFragment);
        Fragment tariff = clickTab(main, R.id.navigation_tariff);
        assertTrue(tariff instanceof TarFragment);
        // The tariff fragment has its own TabLayout with two pages, checked here by their titles.
        TabLayout tabs = tariff.getView().findViewById(R.id.tab_layout);
        assertEquals("Мой тариф", tabs.getTabAt(0).getText());
        assertEquals("Все тарифы", tabs.getTabAt(1).getText());
        assertTrue(clickTab(main, R.id.navigation_home) instanceof HomeFragment);
        assertTrue(clickTab(main, R.id.navigation_other) instanceof OtherFragment);
    }

    @Test
    public void cachedOptionalUpdateShowsOneDialogWhoseButtonOpensTheStore() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // The installed 2.4.1 lies between min 2.0.0 and latest 2.5.0, so the cached answer calls
        // for an optional update rather than a mandatory one.
        prefs.put("hntappver", "2.4.1");
        // A cache one hour old is inside the 24 h window, so start-up answers from it without a
        // request.
        long cachedAt = System.currentTimeMillis() - HOUR;
        prefs.put("last_version_check_time", cachedAt);
        prefs.put("last_version_check_response", "{\"data\":[{\"latest_version\":\"2.5.0\",\"min_version\":\"2.0.0\","
                + "\"store_url\":\"https://store.example/newhnt\",\"release_notes\":{\"ru\":\"Новый раздел\"}}]}");
        Activity main = startMain();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The extra 500 ms lets a second check finish, so a duplicate dialog would be counted
        // below.
        AppHost.run(500);
        assertEquals(1, ShadowDialog.getShownDialogs().size());   // two checks ran, one dialog per session
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the Russian release note, a blank line, then the installed version read
        // from hntappver.
        assertEquals("Новый раздел\n\nУстановленная версия: 2.4.1", text(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the click, so the started intent is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/newhnt", store.getDataString());
        assertEquals(cachedAt, prefs.getLong("last_version_check_time"));   // no request within 24 h
        // An optional update leaves the main screen running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void mandatoryUpdateFromAFreshCacheBlocksAndAStaleCacheAsksTheServer() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // A min_version of 3.0.0 is above the installed 2.4.1, so this answer is mandatory.
        String mandatory = "{\"data\":[{\"latest_version\":\"3.1.0\",\"min_version\":\"3.0.0\","
                + "\"store_url\":\"https://store.example/newhnt\"}]}";
        prefs.put("hntappver", "2.4.1");
        // A cache 23 hours old is still within 24 hours, so no request goes out.
        long cachedAt = System.currentTimeMillis() - 23 * HOUR;
        prefs.put("last_version_check_time", cachedAt);
        prefs.put("last_version_check_response", mandatory);
        Activity main = AppHost.start(new Intent(app, MainActivity.class));
        // Main finishes itself in favour of the update screen.
        waitFor(main::isFinishing);
        // After 300 ms UpdateActivity is on top, and its title names the latest version, 3.1.0.
        Activity top = AppHost.run(300);
        assertTrue(top instanceof UpdateActivity);
        assertEquals("Требуется обновление до версии 3.1.0",
                ((TextView) top.findViewById(R.id.update_title)).getText().toString());
        // The unchanged check time shows that the decision came from the cache.
        assertEquals(cachedAt, prefs.getLong("last_version_check_time"));

        // First start after updating from 2.3.0 to 2.4.1 under a cached minimum of 2.4.0: no update screen.
        prefs.put("hntappver", "2.3.0");
        prefs.put("last_version_check_response", "{\"data\":[{\"latest_version\":\"2.4.1\",\"min_version\":\"2.4.0\"}]}");
        main = AppHost.start(new Intent(app, MainActivity.class));
        // hntappver becoming 2.4.1 shows that start-up records the running version. Main not
        // finishing shows that the stale 2.3.0 did not trigger the 2.4.0 minimum.
        waitFor(() -> "2.4.1".equals(prefs.getString("hntappver", null)));
        AppHost.run(500);
        assertFalse(main.isFinishing());

        // Older than 24 h: the stand-in is asked with the installed 2.4.1 and finds it up to date.
        prefs.put("last_version_check_time", System.currentTimeMillis() - 25 * HOUR);
        main = AppHost.start(new Intent(app, MainActivity.class));
        waitFor(() -> versionCheckSaid("none"));
        AppHost.run(500);
        // cachedAt + 2 h is still 21 h in the past, so a check time later than that can only come
        // from a fresh request.
        assertTrue(prefs.getLong("last_version_check_time") > cachedAt + 2 * HOUR);
        assertFalse(main.isFinishing());
        // An answer of none gives neither a dialog nor the update screen.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void remoteAppResetClearsEverythingAndRestartsIntoTheIntro() throws Exception {
        // appid Andr05559876543 has the stand-in's app_reset command (delivered once).
        AppHost.signedIn("10245", "lesnaya42", "(555) 987-65-43", "ivanov@mail.example");
        // The app's own alarms are scheduled, plus one more for TimeReceiver an hour ahead, so the
        // reset has alarms to cancel.
        TimeReceiver.scheduleAlarms(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HOUR, PendingIntent.getBroadcast(app, 0,
                new Intent(app, TimeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Activity main = AppHost.start(new Intent(app, MainActivity.class));
        // The reset dialog is the sign that the remote command has run.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Настройки приложения сброшены по запросу службы поддержки. Войдите заново.",
                text(dialog, android.R.id.message));
        // The credentials and appid are removed and firstrun reads false, while urlRegisterM is
        // still set, so the reset does not empty every key.
        assertNull(prefs.getString("password", null));
        assertNull(prefs.getString("appid", null));
        assertFalse(prefs.getBoolean("firstrun", false));
        assertTrue(prefs.getString("urlRegisterM", null) != null);
        // The unique work is cancelled, not removed: its info still exists with the state
        // CANCELLED.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("MessageCheckWork").get();
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
        // Every alarm is gone, both the app's own and the one set above.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Only the button press restarts the app: afterwards main is finishing and
        // ModernSlideActivity is on top.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity top = AppHost.run(300);
        assertTrue(main.isFinishing());
        assertTrue(top instanceof ModernSlideActivity);
    }

    @Test
    public void remoteContractCommandsUpdateRenameAndDeleteStoredContracts() throws Exception {
        // appid Andr05553456789 has the stand-in's update_password command for 10512 (delivered once).
        AppHost.signedIn("10512", "old-pass", "(555) 345-67-89", "sidorov@mail.example");
        // Two contracts, a name for slot 1 and a current name are seeded, so the commands have
        // entries to change, rename and delete.
        prefs.put("contract_count", 2);
        prefs.put("contract_0_number", "10512");
        prefs.put("contract_0_password", "old-pass");
        prefs.put("contract_1_number", "0010388");
        prefs.put("contract_1_password", "x");
        prefs.put("contract_name_1_name", "Дача");
        prefs.put("current_contract_name", "Офис");
        AppHost.start(new Intent(app, MainActivity.class));
        waitFor(() -> "15.00".equals(prefs.getString("ITOGO", null)));   // the refresh logs in with the new password
        // The new password goes into both the contract slot and the active password, and the slot
        // is marked as authenticated.
        assertEquals("Kedr2024", prefs.getString("contract_0_password", null));
        assertEquals("Kedr2024", prefs.getString("password", null));
        assertTrue(prefs.getBoolean("contract_0_auth_status", false));

        // appid Andr05554567890 has a credentials change for 10388 and the deletion of 10512, the current one.
        // Home's own refresh of 10512 races the commands and would write current_contract back: refused here.
        AppHost.settle();
        prefs.put("password", "refused");
        // The new appid selects the second set of commands.
        prefs.put("appid", "Andr05554567890");
        AppHost.start(new Intent(app, MainActivity.class));
        AppHost.settle();
        // Deleting 10512 leaves one contract. The former slot 1 moves to slot 0 with the new
        // number 10399 and password pw99, and slot 1 is emptied.
        assertEquals(1, prefs.getInt("contract_count", 0));
        assertEquals("10399", prefs.getString("contract_0_number", null));
        assertEquals("pw99", prefs.getString("contract_0_password", null));
        assertNull(prefs.getString("contract_1_number", null));
        // The current contract was deleted, so the remaining one becomes current. Its password and
        // its stored name, Дача, replace the active ones, so Офис is gone.
        assertEquals("10399", prefs.getString("current_contract", null));
        assertEquals("pw99", prefs.getString("password", null));
        assertEquals("Дача", prefs.getString("current_contract_name", null));
    }

    @Test
    public void legacyVersionTakesThePhoneFromTheAppidAndStartSchedulesTheBackgroundWork() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // With the stored phone number removed, the appid is the only place left to get it from.
        prefs.remove("phonenumber");
        prefs.put("hntappver", "1.9.9");   // a 1.x version before this start: migrated
        Activity main = startMain();
        waitFor(() -> versionCheckSaid("none"));
        AppHost.run(500);
        // The restored number equals the one given to signedIn, taken from the appid.
        assertEquals("(555) 123-45-67", prefs.getString("phonenumber", null));
        assertFalse(main.isFinishing());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The next alarm fires TimeReceiver, and its trigger time is more than two hours ahead.
        assertEquals(TimeReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 2 * HOUR);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("MessageCheckWork").get();
        // There is exactly one MessageCheckWork entry, and it is enqueued.
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void rateDialogAppearsOnTheTenthStartAfterAWeek() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // An install date eight days back passes the one-week mark, and 9 earlier launches make
        // this start the tenth.
        prefs.put("rta_install_date", System.currentTimeMillis() - 8 * 24 * HOUR);
        prefs.put("rta_launch_times", 9);
        AppHost.start(new Intent(app, MainActivity.class));
        AppHost.run(2500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The title is read from appcompat's alertTitle view in the dialog.
        assertEquals("Оцените приложение", text(dialog, androidx.appcompat.R.id.alertTitle));
    }
}
