/*
 * Drives the login screen under Robolectric along its user paths: arriving from the intro slides,
 * the phone mask and field errors, login through the contract-name and notification dialogs while
 * the screen is paused or stopped, stored contract rows, data deletion, the chat button and the
 * permission panel. Each test begins with AppHost.prepare and a mobile network, then reads
 * outcomes from SharedPrefSingleton, views, toasts, dialogs, started intents and the log. The
 * helpers at the end type one character at a time so field watchers fire as on a keyboard, and
 * poll the clock in 100 ms steps for dialogs, toasts and log lines instead of fixed waits.
 */
package com.talvelor.newhnt.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.MainActivity;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.data.LoginDataSource;
import com.talvelor.newhnt.data.Result;
import com.talvelor.newhnt.ui.firstslide.ModernSlideActivity;
import com.talvelor.newhnt.ui.messages.MessageActivity;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The Robolectric application, used as the context for intents, permission grants and the
     * prefs store.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Obtained in setUp after AppHost.prepare; the asserts read from it what the screens stored.
     */
    private SharedPrefSingleton prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // A mobile connection, which the form test later sees as the mobile-Internet line in the
        // connection text.
        AppHost.useNetwork("MOBILE");
        prefs = SharedPrefSingleton.getInstance(app);
    }

    @Test
    public void aNewUserLogsInNamesTheContractAndReachesMainWithItsData() throws Exception {
        // A new user's path: closing the intro slides must leave the login screen in front once
        // 300 ms have run.
        Activity intro = AppHost.start(new Intent(app, ModernSlideActivity.class));
        intro.findViewById(R.id.btnClose).performClick();
        Activity login = AppHost.run(300);
        assertTrue(login instanceof LoginActivity);
        fill(login, "5551234567", "ivanov@mail.example", "10245", "lesnaya42");
        // The ten typed digits come back masked, 5551234567 becoming (555) 123-45-67.
        assertEquals("(555) 123-45-67", text(login, R.id.phonenumber));

        login.findViewById(R.id.loginButton).performClick();
        // Login first asks for a name for the contract, its field prefilled with the contract
        // number.
        AlertDialog name = awaitDialog(null);
        EditText input = name.findViewById(R.id.contract_name_input);
        assertEquals("10245", input.getText().toString());
        input.setText("Дом");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passing the name dialog keeps it from being returned again while it closes, so the
        // dialog found next is the notification prompt.
        AlertDialog notifications = awaitDialog(name);
        // Declining the notification prompt still ends in Main.
        notifications.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertTrue(AppHost.run(300) instanceof MainActivity);
        assertTrue(login.isFinishing());
        // The confirmed contract, the typed name and the account data are stored; the appid is
        // Andr0 followed by the ten phone digits.
        assertEquals("10245", prefs.getString("current_contract"));
        assertEquals("Дом", prefs.getString("current_contract_name"));
        assertEquals("Иванов Иван Иванович", prefs.getString("person"));
        assertEquals("Andr05551234567", prefs.getString("appid"));
        assertEquals("675.25", prefs.getString("ITOGO"));
    }

    @Test
    public void aLoginEndingInTheBackgroundGoesOnPastACancelledNameAndTheSettings() throws Exception {
        prefs.put("firstrun", true);
        prefs.put("current_contract_name", "Гараж");   // an earlier contract's
        // Built through a controller rather than AppHost so the test can pause, stop and resume
        // the screen at chosen moments.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        fill(login, "5551234567", "ivanov@mail.example", "10245", "lesnaya00");
        // ViewModelProvider on the activity returns the screen's own LoginViewModel, so its login
        // result can be watched.
        LoginViewModel model = new ViewModelProvider(login).get(LoginViewModel.class);
        // the refusal comes while a permission request covers the screen
        login.findViewById(R.id.loginButton).performClick();
        // Paused before the refused result arrives; after resume the loading indicator must
        // already be hidden.
        screen.pause();
        AppHost.waitFor(() -> model.getLoginResult().getValue() != null);
        screen.resume();
        assertEquals(View.GONE, login.findViewById(R.id.loading).getVisibility());
        // the right password's result comes while the user is in another app
        ((EditText) login.findViewById(R.id.password)).setText("lesnaya42");
        AppHost.run(600);
        login.findViewById(R.id.loginButton).performClick();
        // This time the successful result lands while the screen is stopped; the name dialog is
        // expected once it is restarted and resumed.
        screen.pause().stop();
        AppHost.waitFor(() -> model.getLoginResult().getValue().getSuccess() != null);
        screen.restart().resume();

        AlertDialog name = awaitDialog(null);
        // Cancelling the name dialog, then accepting the notification prompt, which opens the
        // settings over the screen.
        name.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitDialog(name).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the notification settings cover the screen while its delayed move to Main comes due
        screen.pause().stop();
        // 1100 ms pass while stopped and the screen must not have finished; Main comes only after
        // it is resumed.
        AppHost.run(1100);
        assertFalse(login.isFinishing());
        screen.restart().resume();
        assertTrue(AppHost.run(300) instanceof MainActivity);
        assertEquals("10245", prefs.getString("current_contract"));
        // The cancelled name is stored as an empty string, replacing the earlier contract's name
        // set above.
        assertEquals("", prefs.getString("current_contract_name"));
    }

    @Test
    public void thePasswordTheRegistrationCheckReturnsStaysOutOfTheLog() throws Exception {
        // The data source is driven directly, without a screen, so only its own logging is
        // checked.
        LoginDataSource source = new LoginDataSource(app);
        // the first login registers the app; the second one's check returns the stored password
        for (int i = 0; i < 2; i++) {
            // Each login must succeed; AppHost.settle runs between passes and before the log is
            // searched.
            assertTrue(source.login("(555) 123-45-67", "ivanov@mail.example", "10245", "lesnaya42") instanceof Result.Success);
            AppHost.settle();
        }
        // Every captured log line is searched for either password string.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("24ayansel") || l.msg.contains("lesnaya42")));
    }

    @Test
    public void anUnreachableServerThenARefusedPasswordEachShowTheirOwnError() throws Exception {
        Activity login = AppHost.start(new Intent(app, LoginActivity.class));
        fill(login, "5552345678", "petrova@mail.example", "10388", "sosnovaya00");

        // Port 1 of the host makes the registration call fail to connect, which must give the
        // generic authorization error.
        prefs.put("urlRegisterM", "https://api.example:1/app/register_m.php");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Ошибка авторизации", awaitToast());
        // With the override removed the default URL applies again, and the wrong password gives
        // its own message.
        prefs.remove("urlRegisterM");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Вы не авторизованы: введен неправильный пароль!", awaitToast());

        // After both failures the screen stays, the button can be tapped again, no checkmark shows
        // and no password was saved.
        assertTrue(AppHost.run(100) == login);
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.checkmark).getVisibility());
        assertNull(prefs.getString("password", null));
    }

    @Test
    public void theFormMasksThePhoneAndReportsTheFirstMissingField() throws Exception {
        Activity login = AppHost.start(new Intent(app, LoginActivity.class));
        AppHost.run(300);
        // The MOBILE network set in setUp gives this connection line.
        assertEquals("Сейчас Вы подключены через мобильный Интернет.", text(login, R.id.textIntConn));
        EditText phone = login.findViewById(R.id.phonenumber);
        // Typed keystroke by keystroke, the letter x is dropped and the nine digits are masked as
        // far as they go.
        type(phone, "555123x456");
        assertEquals("(555) 123-45-6", phone.getText().toString());
        assertEquals("Введите номер телефона полностью", error(login, R.id.phonenumber_layout));
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        // Deleting the last digit also drops the dash the mask had put before it.
        phone.getText().delete(phone.length() - 1, phone.length());
        assertEquals("(555) 123-45", phone.getText().toString());
        // Three more digits reach ten; the 8 would be an eleventh and is not taken.
        type(phone, "678");
        assertEquals("(555) 123-45-67", phone.getText().toString());
        assertNull(error(login, R.id.phonenumber_layout));

        // The address is refused until the second typing completes its domain part.
        type(login.findViewById(R.id.useremail), "ivanov@mail");
        assertEquals("Введите корректный email", error(login, R.id.useremail_layout));
        type(login.findViewById(R.id.useremail), ".example");
        assertNull(error(login, R.id.useremail_layout));

        // Typing a password while the contract field is empty marks that field, on the EditText
        // itself rather than a TextInputLayout.
        type(login.findViewById(R.id.password), "12345");
        EditText contract = login.findViewById(R.id.dogovornumber);
        assertEquals("Введите номер договора", String.valueOf(contract.getError()));
        type(contract, "10245");
        assertNull(contract.getError());
        // With a five-character password the button stays off; the sixth character turns it on.
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        type(login.findViewById(R.id.password), "6");
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void storedContractRowsCanBeAddedRemovedAndNamed() throws Exception {
        // A signed-in state with one authorised stored contract row.
        signedInWithContractRow();
        Activity login = AppHost.start(new Intent(app, LoginActivity.class));
        AppHost.run(300);
        assertTrue(text(login, R.id.textIntConn).startsWith("Вы авторизованы в приложении"));
        ViewGroup rows = login.findViewById(R.id.contracts_container);
        View row = rows.getChildAt(0);
        // A lone authorised row shows its checkmark, locks its number and hides its remove button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkmark).getVisibility());
        assertFalse(row.findViewById(R.id.dogovornumber).isEnabled());
        assertEquals(View.GONE, row.findViewById(R.id.remove_contract).getVisibility());

        // Adding a second row makes the first one removable; removing the second hides that button
        // again.
        login.findViewById(R.id.add_contract_button).performClick();
        AppHost.run(100);
        assertEquals(2, rows.getChildCount());
        assertEquals(View.VISIBLE, row.findViewById(R.id.remove_contract).getVisibility());
        rows.getChildAt(1).findViewById(R.id.remove_contract).performClick();
        AppHost.run(100);
        assertEquals(1, rows.getChildCount());
        assertEquals(View.GONE, row.findViewById(R.id.remove_contract).getVisibility());

        // Renaming a row through its dialog updates the row's label and the contract_name_0_name
        // key.
        row.findViewById(R.id.edit_contract_name_button).performClick();
        AlertDialog name = awaitDialog(null);
        ((EditText) name.findViewById(R.id.contract_name_input)).setText("Дача");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertEquals("Дача", ((TextView) row.findViewById(R.id.contract_name_text)).getText().toString());
        assertEquals("Дача", prefs.getString("contract_name_0_name"));
    }

    @Test
    public void deleteDataClearsTheStoredLoginAndReopensAnEmptyForm() throws Exception {
        signedInWithContractRow();
        Activity login = AppHost.start(new Intent(app, LoginActivity.class));
        // The toast must already be shown when the tap returns.
        login.findViewById(R.id.deldataButton).performClick();
        assertEquals("Данные удалены", ShadowToast.getTextOfLatestToast());
        // A fresh LoginActivity replaces the finished one, with empty fields.
        Activity again = AppHost.run(300);

        assertTrue(login.isFinishing());
        assertTrue(again instanceof LoginActivity && again != login);
        assertEquals("", text(again, R.id.phonenumber));
        assertEquals("", text(again, R.id.dogovornumber));
        // Login data is removed, while the registration URL key is reset to its default rather
        // than removed.
        assertNull(prefs.getString("password", null));
        assertNull(prefs.getString("current_contract", null));
        assertEquals("https://api.example/app/register_m.php", prefs.getString("urlRegisterM"));
        // A widget update broadcast goes out as well.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));
    }

    @Test
    public void theChatNeedsTheWholePhoneNumber() throws Exception {
        Activity login = AppHost.start(new Intent(app, LoginActivity.class));
        // Nine digits only: the chat button turns the info text red and starts nothing.
        type(login.findViewById(R.id.phonenumber), "555123456");
        login.findViewById(R.id.buttonMesActivity).performClick();
        assertEquals(app.getColor(R.color.red_color), ((TextView) login.findViewById(R.id.textInfoChat)).getCurrentTextColor());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The tenth digit completes the number; the chat opens and the appid built from it is
        // stored.
        type(login.findViewById(R.id.phonenumber), "7");
        login.findViewById(R.id.buttonMesActivity).performClick();
        assertEquals(MessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Andr05551234567", prefs.getString("appid"));
    }

    @Test
    public void permissionStatusesFollowTheGrantsAndTheirMaskGoesToTheBackEnd() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        Activity login = AppHost.start(new Intent(app, LoginActivity.class));
        // Before any grant the calendar status reads as denied and the test-notification button is
        // hidden.
        assertEquals("Календарь: ✗ Доступ запрещен", text(login, R.id.calendar_status));
        assertEquals(View.GONE, login.findViewById(R.id.test_notifications_button).getVisibility());
        // One request, with code 1, asks for six permissions.
        login.findViewById(R.id.request_permissions_button).performClick();
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
        assertEquals(6, shadowOf(login).getLastRequestedPermission().requestedPermissions.length);

        // The result is delivered with empty arrays, so the statuses must come from the grants the
        // screen reads itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.CAMERA);
        login.onRequestPermissionsResult(1, new String[0], new int[0]);
        // Each change is sent to the back end as a mask in the registration URL; the test waits
        // for the logged line with the expected value.
        awaitMaskSent(18);
        assertEquals("Календарь: ✓ Доступ разрешен", text(login, R.id.calendar_status));
        assertEquals("Уведомления: ✗ Отключены", text(login, R.id.notification_status));
        // While notifications are off, the settings button opens this app's details page.
        login.findViewById(R.id.open_app_settings_button).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.talvelor.newhnt", settings.getDataString());

        // With the rest granted the mask changes, the settings button hides and the test button
        // works.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        login.onRequestPermissionsResult(1, new String[0], new int[0]);
        awaitMaskSent(23);
        assertEquals("Местоположение (WiFi): ✓ Доступ разрешен", text(login, R.id.location_status));
        assertEquals(View.GONE, login.findViewById(R.id.open_app_settings_button).getVisibility());
        login.findViewById(R.id.test_notifications_button).performClick();
        assertEquals("Тестовые уведомления отправлены", ShadowToast.getTextOfLatestToast());
        // The test notifications come after a delay; 10.1 s lets both post, under ids 1 and 2.
        AppHost.run(10100);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Тестовое уведомление: У Вас есть новые сообщения: 1",
                shadowOf(nm).getNotification(1).extras.getString("android.text"));
        assertEquals("Тестовое уведомление: Обнаружены проблемы с сетью",
                shadowOf(nm).getNotification(2).extras.getString("android.text"));
    }

    /**
     * The signed-in state plus the keys that make up one stored, authorised contract row at index
     * 0.
     */
    private void signedInWithContractRow() {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        prefs.put("person", "Иванов Иван Иванович");
        prefs.put("contract_count", 1);
        prefs.put("contract_0_number", "10245");
        prefs.put("contract_0_password", "lesnaya42");
        prefs.put("contract_0_auth_status", true);
    }

    /** Fills the form and lets the screen's delayed saving of the rows run, as before a user's tap. */
    private static void fill(Activity login, String phone, String email, String contract, String password) throws Exception {
        type(login.findViewById(R.id.phonenumber), phone);
        type(login.findViewById(R.id.useremail), email);
        type(login.findViewById(R.id.dogovornumber), contract);
        type(login.findViewById(R.id.password), password);
        AppHost.run(600);
    }

    /** Types the characters one by one at the end of the field, as the keyboard does. */
    private static void type(View field, String chars) {
        // Each append runs the field's text watchers, so the phone mask sees every keystroke;
        // setText would replace the text at once.
        for (char c : chars.toCharArray()) ((EditText) field).getText().append(c);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Null when the layout shows no error.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Polls up to 300 times, 100 ms apart, for a showing dialog other than previous; callers pass
     * the dialog they just answered so it is not returned while it closes. The cast expects an
     * AlertDialog.
     */
    private static AlertDialog awaitDialog(Dialog previous) throws Exception {
        for (int i = 0; i < 300; i++) {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != previous && latest.isShowing()) return (AlertDialog) latest;
            AppHost.run(100);
        }
        throw new AssertionError("no dialog");
    }

    private static String awaitToast() throws Exception {
        // Cleared first so a toast from an earlier step cannot count; returns null if none shows
        // within 300 polls of 100 ms.
        ShadowToast.reset();
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) AppHost.run(100);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void awaitMaskSent(int mask) throws Exception {
        // The exact line the screen logs, built with the appid of the default test phone; checked
        // over 50 polls of 100 ms.
        String sent = "Отправка маски разрешений: https://api.example/app/register_m.php?appid=Andr05551234567&qr=3&permissions=" + mask;
        for (int i = 0; i < 50; i++) {
            if (ShadowLog.getLogsForTag("АВ - LoginActivity").stream().anyMatch(l -> l.msg.equals(sent))) return;
            AppHost.run(100);
        }
        throw new AssertionError("mask " + mask + " not sent");
    }
}
