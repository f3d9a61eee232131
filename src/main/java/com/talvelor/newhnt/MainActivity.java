/*
 * Entry screen of the app. A user without a stored first-run flag or with no password goes to the
 * onboarding slides; everyone else gets the bottom-navigation UI, and background work starts on
 * one single-thread executor. That background task migrates data saved under a "1." version,
 * installs the security provider and asks the server for remote commands. Those commands can edit,
 * rename or remove the stored contracts kept under indexed preference keys, or wipe all data and
 * restart onboarding. Unless a reset was ordered, control goes back to the main thread. There the
 * code records the version, runs an update check whose server answer is cached for 24 hours,
 * schedules the refresh alarm and the periodic message worker, and loads data when online.
 * Background results reach the UI through mainHandler posts, which onStop and onDestroy discard.
 */
package com.talvelor.newhnt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.talvelor.newhnt.data.RefreshBD;
import com.talvelor.newhnt.ui.firstslide.ModernSlideActivity;
import com.talvelor.newhnt.ui.update.UpdateActivity;
import com.talvelor.newhnt.utils.ConnectManager;
import com.talvelor.newhnt.utils.MessageCheckWorker;
import com.talvelor.newhnt.utils.NotificationUtils;
import com.talvelor.newhnt.utils.RateThisApp;
import com.talvelor.newhnt.utils.SharedPrefSingleton;
import com.talvelor.newhnt.utils.TimeReceiver;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "АВ - MainActivity";

    // Время обновления данных (3 часа)
    private static final long UPDATE_INTERVAL_MS = 3 * 60 * 60 * 1000;

    // Кэш ответа сервера по версии (1 день)
    private static final long VERSION_CHECK_CACHE_MS = 24 * 60 * 60 * 1000;

    // Современные компоненты
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so work finished on the executor thread can touch views, dialogs
     * and activities; all pending posts are dropped in onStop and onDestroy.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One client is shared by the remote-command request and the version-check request; both calls
     * run synchronously on the executor thread.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder().build();
    /**
     * Assigned in setupModernNavigation; it stays null if that setup throws.
     */
    private NavController navController;
    /**
     * Created lazily by loadInitialData and reused on later loads; shut down in onDestroy.
     */
    private RefreshBD refreshBD;

    // Флаг, чтобы диалог опционального обновления показывался только
    // один раз за сессию
    private boolean optionalUpdateShown = false;

    /**
     * Window setup (bar colours, cutout mode, hidden action bar) runs before the first-run check,
     * so it applies even when the activity redirects at once. The layout is inflated only for
     * users who stay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupSystemBars();

        // Современная настройка для Display Cutout (вырезы экрана)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the layout extend into a display cutout on the short screen edges; the
            // attribute exists only from API 28, hence the version guard.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Hidden only when the theme supplies an action bar; themes without one return null here.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Проверка на первый запуск
        if (shouldRedirectToFirstSlide()) {
            // redirectToFirstSlide calls finish(). Finishing inside onCreate makes the platform
            // skip onStart and onResume and go to onDestroy, which still shuts the executor down.
            redirectToFirstSlide();
            return;
        }

        setContentView(R.layout.activity_main);

        // Инициализация SharedPreferences
        SharedPrefSingleton.getInstance(this);

        // Создание уведомлений
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, so older devices skip this call.
            NotificationUtils.createAppNotificationChannel(this);
        }

        // Настройка навигации с Material Design 3
        setupModernNavigation();

        // Современная поддержка Edge-to-Edge
        setupEdgeToEdge();

        // Асинхронная инициализация фоновых задач/уведомлений
        initializeAppAsync();
    }

    /**
     * Современная настройка системных панелей с поддержкой dark/light theme
     */
    private void setupSystemBars() {
        // The whole body is wrapped in one try, so any failure is only logged and the window keeps
        // its theme defaults.
        try {
            Window window = getWindow();

            // setStatusBarColor and setNavigationBarColor take effect only when the window draws
            // the system bar backgrounds itself and the translucent-status flag is off, so both
            // flags are set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // Material Design 3 colors
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

            // Автоматическое определение цвета текста системных панелей
            final int flags = window.getDecorView().getSystemUiVisibility();
            // Night mode is read from the uiMode bits; for example a configuration of
            // UI_MODE_NIGHT_YES | UI_MODE_TYPE_NORMAL masks down to UI_MODE_NIGHT_YES and counts
            // as dark.
            final boolean isDarkTheme = (getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

            int newFlags;
            // Dark theme clears both "light bar" bits so the icons are drawn light. Light theme
            // sets them so the icons are drawn dark on the coloured bars.
            if (isDarkTheme) {
                // Светлые иконки для тёмной темы
                newFlags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR &
                        ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                // Тёмные иконки для светлой темы
                newFlags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR was added in API 26, so below that only the
                // status bar gets dark icons.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    newFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
            // The result is written back over the existing visibility bits; any other bits read
            // into flags are kept unchanged.
            window.getDecorView().setSystemUiVisibility(newFlags);

        } catch (Exception e) {
            Log.e(TAG, "Ошибка настройки системных панелей", e);
        }
    }

    /**
     * Настройка Edge-to-Edge отображения
     */
    private void setupEdgeToEdge() {
        // From API 30 the decor view stops fitting system windows, so content draws behind the
        // bars. On API 28 and 29 an insets listener is installed. Below API 28 nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Современный Edge-to-Edge для Android 11+
            getWindow().setDecorFitsSystemWindows(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Старый подход для Android 9-10
            View decorView = getWindow().getDecorView();
            // Runs the view's default inset handling first, then returns insets carrying the same
            // left, top, right and bottom system-window values.
            decorView.setOnApplyWindowInsetsListener((v, insets) -> {
                WindowInsets defaultInsets = v.onApplyWindowInsets(insets);
                return defaultInsets.replaceSystemWindowInsets(
                        defaultInsets.getSystemWindowInsetLeft(),
                        defaultInsets.getSystemWindowInsetTop(),
                        defaultInsets.getSystemWindowInsetRight(),
                        defaultInsets.getSystemWindowInsetBottom());
            });
        }
    }

    /**
     * Проверка необходимости переадресации на первый слайд
     */
    private boolean shouldRedirectToFirstSlide() {
        // Redirects when "firstrun" is false or absent, or when no password is stored at all. Only
        // a null password counts: an empty string, like the one deleteContract writes when the
        // last contract is removed, does not trigger a redirect on its own. The context-taking
        // getInstance(this) runs here before any no-argument getInstance() call in this class.
        return !SharedPrefSingleton.getInstance(this).getBoolean("firstrun", false) ||
                SharedPrefSingleton.getInstance(this).getString("password", null) == null;
    }

    /**
     * Переадресация на первый слайд
     */
    private void redirectToFirstSlide() {
        Log.d(TAG, "Перенаправление в ModernSlideActivity");
        Intent intent = new Intent(this, ModernSlideActivity.class);
        startActivity(intent);
        // Finishing removes this activity from the back stack, so Back from the slides does not
        // return to an empty main screen.
        finish();
    }

    /**
     * Современная настройка навигации с Material Design 3
     */
    private void setupModernNavigation() {
        // If the nav host or the bottom bar view cannot be found, the exception is only logged and
        // navigation stays unlinked.
        try {
            BottomNavigationView navView = findViewById(R.id.nav_view);

            // Настройка NavController
            navController = Navigation.findNavController(this, R.id.nav_host_fragment);

            // Конфигурация AppBar
            AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                    R.id.navigation_home,
                    R.id.navigation_pay,
                    R.id.navigation_balance,
                    R.id.navigation_tariff,
                    R.id.navigation_other)
                    .build();

            // Связываем с навигацией
            NavigationUI.setupWithNavController(navView, navController);

        } catch (Exception e) {
            Log.e(TAG, "Ошибка настройки навигации", e);
        }
    }

    /**
     * Асинхронная инициализация приложения
     */
    private void initializeAppAsync() {
        // The steps run in a fixed order on the executor thread, because the provider install and
        // the HTTP call block. Migration reads the stored version before handleAppLogic overwrites
        // it, and the remote commands are read before anything is scheduled, so a reset can stop
        // that scheduling.
        executor.execute(() -> {
            try {
                // Проверка версии и миграция
                checkVersionAndMigrate();

                // Настройка SSL провайдера
                setupSecurityProvider();

                // Проверка удалённых команд — если требуется полный сброс, выходим
                boolean resetRequested = checkRemoteCommands();
                // After a reset no version is recorded and no update check, alarm or worker is
                // scheduled. performFullAppReset has already been posted and cancels the worker
                // and the alarm itself.
                if (resetRequested) {
                    // Сброс запланирован в главном потоке
                    return;
                }

                // Основная логика — в главный поток
                mainHandler.post(this::handleAppLogic);

            } catch (Exception e) {
                // An exception in any step ends the task here, so handleAppLogic is not posted for
                // that launch.
                Log.e(TAG, "Ошибка инициализации", e);
            }
        });
    }

    /**
     * Проверка версии и выполнение миграции данных
     */
    private void checkVersionAndMigrate() {
        // Reads the version recorded on the previous launch; setCurrentVersion replaces it later
        // in handleAppLogic.
        String previousVersion = SharedPrefSingleton.getInstance().getString("hntappver", null);

        // Migration needs both a legacy previous version and complete stored credentials;
        // otherwise the version is left for handleAppLogic to record.
        if (isLegacyVersion(previousVersion) && hasValidCredentials()) {
            migrateUserData();
        }
    }

    /**
     * True only for a stored version starting with "1." that differs from the running version. For
     * example, previous "1.4.2" with current "2.0" is true; "1.4.2" with "1.4.2" is false; null,
     * meaning nothing was recorded, is false.
     */
    private boolean isLegacyVersion(String previousVersion) {
        String currentVersion = getAppVersionName();
        return previousVersion != null &&
                previousVersion.startsWith("1.") &&
                !previousVersion.equals(currentVersion);
    }

    /**
     * All three conditions must hold: a password, a current contract, and an appid starting with
     * "Andr0". The "" default for appid keeps startsWith from seeing null when the key is absent.
     */
    private boolean hasValidCredentials() {
        String password = SharedPrefSingleton.getInstance().getString("password", null);
        String dogovor = SharedPrefSingleton.getInstance().getString("current_contract", null);
        String appid = SharedPrefSingleton.getInstance().getString("appid", "");

        return password != null && dogovor != null && appid.startsWith("Andr0");
    }

    /**
     * The phone number is derived only when appid has at least 15 characters, because
     * formatPhoneNumber reads up to index 15. Shorter ids skip that step but still record the
     * version.
     */
    private void migrateUserData() {
        String appid = SharedPrefSingleton.getInstance().getString("appid", "");

        if (appid.length() >= 15) {
            String phoneNumber = formatPhoneNumber(appid);
            SharedPrefSingleton.getInstance().put("phonenumber", phoneNumber);
            Log.d(TAG, "Номер телефона из appid: " + phoneNumber);
        }

        // Recording the current version makes isLegacyVersion false on the next launch, so this
        // migration runs once per upgrade.
        setCurrentVersion();
    }

    /**
     * Groups characters 5 to 14 of appid as 3-3-2-2. For example "Andr01234567890" becomes "(123)
     * 456-78-90". If the substrings are out of range, the raw appid is returned unchanged.
     */
    private String formatPhoneNumber(String appid) {
        try {
            return "(" + appid.substring(5, 8) + ") " +
                    appid.substring(8, 11) + "-" +
                    appid.substring(11, 13) + "-" +
                    appid.substring(13, 15);
        } catch (StringIndexOutOfBoundsException e) {
            Log.d(TAG, "Ошибка форматирования номера телефона");
            return appid;
        }
    }

    /**
     * installIfNeeded blocks while it updates the security provider, which is why it runs on the
     * executor. Each failure type is only logged and startup carries on.
     */
    private void setupSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
            Log.d(TAG, "Security provider успешно инициализирован");
        } catch (GooglePlayServicesRepairableException e) {
            Log.d(TAG, "Google Play Services требуют обновления");
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.d(TAG, "Google Play Services недоступны");
        } catch (Exception e) {
            Log.d(TAG, "Ошибка инициализации SSL провайдера");
        }
    }

    /**
     * Основная логика приложения
     */
    private void handleAppLogic() {
        // Runs on the main thread. The version is written first, then the update check is queued
        // on the executor, then the alarms, worker and data load are set up.
        setCurrentVersion();
        checkForAppUpdates();
        initializeForExistingUser();
    }

    /**
     * Проверка удалённых команд на сервере.
     * Возвращает true, если запрошен полный сброс приложения.
     */
    private boolean checkRemoteCommands() {
        // Sends GET baseUrl?appid=…&qr=1 and returns true only when an "app_reset" command is
        // present. A missing appid or URL, an HTTP error, a parse error or an empty "data" array
        // all return false, so startup continues.
        try {
            SharedPrefSingleton prefs = SharedPrefSingleton.getInstance();
            String appId = prefs.getString("appid", "");
            String baseUrl = prefs.getString("urlRegisterM", "https://api.example/app/register_m.php");

            // appid defaults to "" and baseUrl falls back to the built-in default, so this skip is
            // taken when appid is absent or empty, or when an empty URL was stored.
            if (appId == null || appId.isEmpty() || baseUrl == null || baseUrl.isEmpty()) {
                Log.d(TAG, "Пропуск проверки удаленных команд: appid или urlRegisterM не заданы");
                return false;
            }

            String url = String.format(Locale.US, "%s?appid=%s&qr=1", baseUrl, appId);
            Log.d(TAG, "Проверка удаленных команд по URL: " + url);

            // execute() is synchronous and blocks the executor thread until the response arrives
            // or the call fails; a network failure lands in the catch below.
            Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();

            if (response.isSuccessful() && response.body() != null) {
                // string() reads the whole body into memory and closes it.
                String jsonResponse = response.body().string();
                // Тело ответа может содержать пароли, поэтому в лог пишется только длина
                Log.d(TAG, "Ответ удаленных команд получен, длина: " + jsonResponse.length());

                // The expected shape is an object whose "data" array holds command objects; a
                // missing or empty array means there is nothing to do.
                JSONObject json = new JSONObject(jsonResponse);
                JSONArray data = json.optJSONArray("data");
                if (data == null || data.length() == 0) {
                    return false;
                }

                // Commands run in array order. Contract commands are applied at once. The first
                // "app_reset" stops the loop, so earlier entries stay applied and later entries
                // are ignored.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject cmd = data.getJSONObject(i);
                    String commandType = cmd.optString("command_type", "");
                    String action = cmd.optString("action", "");
                    String command = cmd.optString("command", "");
                    // With a null fallback, an absent "message" gives null, and the reset then
                    // restarts without a dialog.
                    String message = cmd.optString("message", null);

                    if ("app_reset".equalsIgnoreCase(commandType)) {
                        // Posted to the main thread because the reset may show a dialog and must
                        // start an activity.
                        mainHandler.post(() -> performFullAppReset(message));
                        return true;
                    }

                    if ("contract_command".equalsIgnoreCase(commandType)) {
                        handleContractCommand(action, command, cmd);
                    }
                }
                return false;
            } else {
                // On a non-2xx status the response is closed and startup continues as if no
                // commands were present.
                Log.w(TAG, "Ошибка HTTP при проверке удаленных команд: " + response.code());
                response.close();
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка проверки удаленных команд", e);
            return false;
        }
    }

    /**
     * A branch is chosen either by the exact action name (case-insensitive) or by a substring of
     * "command" lowercased with Locale.US. The branches are tested in the order shown and the
     * first match wins. Missing fields read as "", and a branch whose required fields are empty
     * does nothing.
     */
    private void handleContractCommand(String action, String command, JSONObject cmd) {
        try {
            String usersLogin = cmd.optString("users_login", "");
            String usersPassword = cmd.optString("users_password", "");
            String newUsersLogin = cmd.optString("new_users_login", "");
            String newUsersPassword = cmd.optString("new_users_password", "");

            // In this branch "users_password" is the new password for the contract named by
            // "users_login"; the "new_*" fields are not read here.
            if ("update_password".equalsIgnoreCase(action) || command.toLowerCase(Locale.US).contains("change_password")) {
                if (!usersLogin.isEmpty() && !usersPassword.isEmpty()) {
                    updateContractPassword(usersLogin, usersPassword);
                }
            } else if ("update_credentials".equalsIgnoreCase(action) || command.toLowerCase(Locale.US).contains("change_login_and_password")) {
                // Renaming needs the old login, the new login and the new password;
                // "users_password" is not used by this branch.
                if (!usersLogin.isEmpty() && !newUsersLogin.isEmpty() && !newUsersPassword.isEmpty()) {
                    updateContractCredentials(usersLogin, newUsersLogin, newUsersPassword);
                }
            } else if ("delete_contract".equalsIgnoreCase(action) || command.toLowerCase(Locale.US).contains("delete_registration")) {
                // Deletion needs only the login of the contract to remove.
                if (!usersLogin.isEmpty()) {
                    deleteContract(usersLogin);
                }
            } else {
                Log.d(TAG, "Неизвестное действие команды договора: action=" + action + ", command=" + command);
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка обработки команды договора", e);
        }
    }

    /**
     * Contracts live in slots i = 0 … contract_count-1 under keys contract_i_number,
     * contract_i_password and contract_i_auth_status. Numbers are compared after normalization, so
     * a stored "00123" matches "123". Only the first matching slot is changed, and its auth status
     * is set to true.
     */
    private void updateContractPassword(String contractNumber, String newPassword) {
        try {
            SharedPrefSingleton prefs = SharedPrefSingleton.getInstance();
            int savedCount = prefs.getInt("contract_count", 0);

            String normalizedTarget = normalizeContractNumber(contractNumber);

            for (int i = 0; i < savedCount; i++) {
                String numberKey = "contract_" + i + "_number";
                String passwordKey = "contract_" + i + "_password";
                String authKey = "contract_" + i + "_auth_status";

                String savedNumber = prefs.getString(numberKey, "");
                if (normalizedTarget.equals(normalizeContractNumber(savedNumber))) {
                    prefs.put(passwordKey, newPassword);
                    prefs.put(authKey, true);

                    // When the changed contract is also the active one, the top-level "password"
                    // key is updated too.
                    String currentContract = prefs.getString("current_contract", "");
                    if (normalizedTarget.equals(normalizeContractNumber(currentContract))) {
                        prefs.put("password", newPassword);
                    }

                    Log.d(TAG, "Пароль для договора " + contractNumber + " обновлен через удаленную команду");
                    return;
                }
            }
            // No matching slot means nothing is written.
            Log.d(TAG, "Договор не найден для обновления пароля: " + contractNumber);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка обновления пароля договора " + contractNumber, e);
        }
    }

    /**
     * The matching slot keeps its index; its number and password are replaced and its auth status
     * is set to true.
     */
    private void updateContractCredentials(String oldContractNumber, String newContractNumber, String newPassword) {
        try {
            SharedPrefSingleton prefs = SharedPrefSingleton.getInstance();
            int savedCount = prefs.getInt("contract_count", 0);

            String normalizedOld = normalizeContractNumber(oldContractNumber);

            for (int i = 0; i < savedCount; i++) {
                String numberKey = "contract_" + i + "_number";
                String passwordKey = "contract_" + i + "_password";
                String authKey = "contract_" + i + "_auth_status";

                String savedNumber = prefs.getString(numberKey, "");
                if (normalizedOld.equals(normalizeContractNumber(savedNumber))) {
                    prefs.put(numberKey, newContractNumber);
                    prefs.put(passwordKey, newPassword);
                    prefs.put(authKey, true);

                    // If the renamed contract is the active one, both "current_contract" and
                    // "password" move to the new values.
                    String currentContract = prefs.getString("current_contract", "");
                    if (normalizedOld.equals(normalizeContractNumber(currentContract))) {
                        prefs.put("current_contract", newContractNumber);
                        prefs.put("password", newPassword);
                    }

                    Log.d(TAG, "Договор " + oldContractNumber + " обновлен на " + newContractNumber + " через удаленную команду");
                    return;
                }
            }
            Log.d(TAG, "Договор не найден для обновления реквизитов: " + oldContractNumber);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка обновления реквизитов договора " + oldContractNumber, e);
        }
    }

    /**
     * Removes the first slot whose normalized number matches, then shifts every later slot down by
     * one, so the slots stay contiguous from 0 and contract_count stays equal to their number.
     */
    private void deleteContract(String contractNumber) {
        try {
            SharedPrefSingleton prefs = SharedPrefSingleton.getInstance();
            int savedCount = prefs.getInt("contract_count", 0);
            String normalizedTarget = normalizeContractNumber(contractNumber);

            int removeIndex = -1;
            for (int i = 0; i < savedCount; i++) {
                String numberKey = "contract_" + i + "_number";
                String savedNumber = prefs.getString(numberKey, "");
                if (normalizedTarget.equals(normalizeContractNumber(savedNumber))) {
                    removeIndex = i;
                    break;
                }
            }
            if (removeIndex == -1) {
                Log.d(TAG, "Договор не найден для удаления: " + contractNumber);
                return;
            }

            Log.d(TAG, "Удаление договора через удаленную команду: индекс=" + removeIndex + ", номер=" + contractNumber);

            prefs.remove("contract_" + removeIndex + "_number");
            prefs.remove("contract_" + removeIndex + "_password");
            // Contract names use a different key pattern, contract_name_<i>_name, so they are
            // removed and shifted separately from the other three keys.
            prefs.remove("contract_name_" + removeIndex + "_name");
            prefs.remove("contract_" + removeIndex + "_auth_status");

            // Example: with 3 slots and index 0 removed, slot 1 moves to 0 and slot 2 moves to 1,
            // then slot 2's keys are removed. Removing the last slot skips this loop.
            for (int i = removeIndex + 1; i < savedCount; i++) {
                String nextNumber = prefs.getString("contract_" + i + "_number", "");
                String nextPassword = prefs.getString("contract_" + i + "_password", "");
                String nextName = prefs.getString("contract_name_" + i + "_name", "");
                // Values missing in a shifted slot are copied as "" or false, so after the shift
                // each moved slot holds all four keys.
                boolean nextAuthStatus = prefs.getBoolean("contract_" + i + "_auth_status", false);

                prefs.put("contract_" + (i - 1) + "_number", nextNumber);
                prefs.put("contract_" + (i - 1) + "_password", nextPassword);
                prefs.put("contract_name_" + (i - 1) + "_name", nextName);
                prefs.put("contract_" + (i - 1) + "_auth_status", nextAuthStatus);

                prefs.remove("contract_" + i + "_number");
                prefs.remove("contract_" + i + "_password");
                prefs.remove("contract_name_" + i + "_name");
                prefs.remove("contract_" + i + "_auth_status");
            }

            // savedCount is at least 1 here, because a match was found among the slots, so the
            // count never goes negative.
            prefs.put("contract_count", savedCount - 1);

            String currentContract = prefs.getString("current_contract", "");
            if (normalizedTarget.equals(normalizeContractNumber(currentContract))) {
                // savedCount > 1 means at least one contract remains; after the shift it sits in
                // slot 0 and becomes active with its password and name. Otherwise the active
                // fields are set to empty strings.
                if (savedCount > 1) {
                    String newContract = prefs.getString("contract_0_number", "");
                    prefs.put("current_contract", newContract);
                    prefs.put("password", prefs.getString("contract_0_password", ""));
                    prefs.put("current_contract_name", prefs.getString("contract_name_0_name", ""));
                } else {
                    prefs.put("current_contract", "");
                    prefs.put("password", "");
                    prefs.put("current_contract_name", "");
                }
            }

            Log.d(TAG, "Договор " + contractNumber + " удален через удаленную команду");
        } catch (Exception e) {
            Log.e(TAG, "Ошибка удаления договора " + contractNumber, e);
        }
    }

    /**
     * Trims, then strips leading zeros but keeps one zero when the number has only zeros. For
     * example " 00123 " becomes "123", "000" becomes "0", and null becomes "".
     */
    private String normalizeContractNumber(String number) {
        if (number == null) {
            return "";
        }
        return number.trim().replaceFirst("^0+(?!$)", "");
    }

    /**
     * Выполнение полного сброса приложения с очисткой всех данных и перезапуском
     */
    private void performFullAppReset(@Nullable String message) {
        // Runs on the main thread. All stored data is wiped first, then the background worker and
        // the alarm are cancelled, and only then are the dialog and the restart handled. Each
        // cleanup step has its own try, so one failure does not skip the others.
        try {
            Log.d(TAG, "Выполнение полного сброса приложения по команде сервера");

            // Удаляем все ключи из SharedPreferences "com.talvelor.newhnt"
            try {
                // Also clears the preference file named after the package, in addition to the
                // singleton's own store cleared below.
                SharedPreferences sp = getApplicationContext().getSharedPreferences("com.talvelor.newhnt", MODE_PRIVATE);
                sp.edit().clear().apply();
            } catch (Exception e) {
                Log.d(TAG, "Ошибка дополнительной очистки SharedPreferences", e);
            }

            // Очищаем кастомные SharedPreferences через синглтон
            SharedPrefSingleton.getInstance().clear();
            SharedPrefSingleton.getInstance().reinitAsFirstLoad();

            // Отменяем все WorkManager задачи
            try {
                // Uses the same unique name as scheduleMessageCheckWork, so this cancels that
                // periodic message worker.
                WorkManager.getInstance(this).cancelUniqueWork("MessageCheckWork");
            } catch (Exception e) {
                Log.d(TAG, "Ошибка отмены WorkManager задач при сбросе", e);
            }

            // Отменяем будильники TimeReceiver
            try {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Same target class, request code 0 and flags as in schedulePeriodicUpdates, so
                // this matches the scheduled PendingIntent and cancel removes that alarm.
                // FLAG_IMMUTABLE is required from API 31.
                Intent intent = new Intent(this, TimeReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }
            } catch (Exception e) {
                Log.d(TAG, "Ошибка отмены будильников при сбросе", e);
            }

            // Показ сообщения (если есть) и перезапуск
            if (message != null && !message.isEmpty()) {
                try {
                    // The dialog cannot be dismissed with Back or an outside tap, so the restart
                    // happens only through OK; that is why this path returns right after show().
                    new AlertDialog.Builder(this)
                            .setTitle("Настройки приложения")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, (d, which) -> {
                                Intent intent = new Intent(MainActivity.this, ModernSlideActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the current task, so Back
                                // cannot return to this wiped activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            })
                            .setCancelable(false)
                            .show();
                    return;
                } catch (Exception e) {
                    // If the dialog cannot be shown, control falls through to the immediate
                    // restart below.
                    Log.d(TAG, "Ошибка показа диалога сброса, выполняем принудительный перезапуск", e);
                }
            }

            Intent intent = new Intent(this, ModernSlideActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

        } catch (Exception e) {
            // Any failure during cleanup still tries to restart onboarding, so the user is not
            // left on a screen whose data is partly wiped.
            Log.e(TAG, "Ошибка выполнения полного сброса приложения", e);
            try {
                Intent intent = new Intent(this, ModernSlideActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } catch (Exception ex) {
                Log.e(TAG, "Не удалось перезапустить приложение после ошибки сброса", ex);
            }
        }
    }

    /**
     * Stores the running versionName under "hntappver", the key checkVersionAndMigrate reads on
     * the next launch.
     */
    private void setCurrentVersion() {
        SharedPrefSingleton.getInstance().put("hntappver", getAppVersionName());
    }

    /**
     * Проверка обновлений с сервера (без OTA, только экран/диалог и переход в магазин).
     */
    private void checkForAppUpdates() {
        // Called from handleAppLogic and from every onResume. The executor is single-threaded, so
        // these calls run one after another, and a later call normally finds the cache written by
        // an earlier successful fetch.
        executor.execute(() -> {
            try {
                SharedPrefSingleton prefs = SharedPrefSingleton.getInstance();
                long now = System.currentTimeMillis();
                // The default of 0 makes the first ever check fall outside the 24-hour window, so
                // it goes to the network.
                long lastCheckTime = prefs.getLong("last_version_check_time", 0L);
                String currentVersion = getAppVersionName();

                String responseJson = null;

                // Если не прошло 24 часа с предыдущей проверки версии — используем кэш ответа сервера
                if (now - lastCheckTime < VERSION_CHECK_CACHE_MS) {
                    responseJson = prefs.getString("last_version_check_response", null);
                    if (responseJson != null) {
                        Log.d(TAG, "Проверка версии (из кэша, возраст " + (now - lastCheckTime) + " мс): " + responseJson);
                    } else {
                        Log.d(TAG, "Кэш проверки версии пуст, выполняем сетевой запрос");
                    }
                } else {
                    // Кэш устарел — идём в сеть
                    String baseUrl = prefs.getString("urlRegisterM", "https://api.example/app/register_m.php");
                    String lang = "ru";

                    // The version is URL-encoded as UTF-8, so for example "1.2.0 beta" is sent as
                    // "1.2.0+beta".
                    String encodedVersion = URLEncoder.encode(currentVersion,
                            StandardCharsets.UTF_8.name());

                    String url = String.format(Locale.US,
                            "%s?qr=7&os=Android&current_version=%s&lang=%s",
                            baseUrl,
                            encodedVersion,
                            lang);

                    Log.d(TAG, "Проверка версии приложения по URL: " + url);

                    Response response = httpClient
                            .newCall(new Request.Builder().url(url).build())
                            .execute();

                    // A failed HTTP call is neither cached nor timestamped, so the next check
                    // tries the network again.
                    if (!response.isSuccessful()) {
                        Log.w(TAG, "Ошибка проверки версии: HTTP " + response.code());
                        response.close();
                        return;
                    }

                    responseJson = response.body() != null ? response.body().string() : null;
                    Log.d(TAG, "Ответ проверки версии (из сети): " + responseJson);

                    // The time and the body are stored together and only when a body arrived, so
                    // the cache age is measured from the last successful fetch.
                    if (responseJson != null) {
                        // Кэшируем и ответ, и время проверки
                        prefs.put("last_version_check_time", now);
                        prefs.put("last_version_check_response", responseJson);
                    }
                }

                if (responseJson == null) {
                    return;
                }

                // null means no update is needed or the JSON could not be parsed.
                VersionCheckResult result = parseVersionCheck(responseJson, currentVersion);
                if (result == null) {
                    Log.d(TAG, "Результат проверки версии: обновление не требуется (current=" + currentVersion + ")");
                    return;
                }

                Log.d(TAG, "Результат проверки версии: current=" + currentVersion +
                        ", latest=" + result.latestVersion +
                        ", mandatory=" + result.mandatory +
                        ", optional=" + result.optional +
                        ", storeUrl=" + result.storeUrl);

                // A mandatory result is posted on each check that yields one. The optional dialog
                // is limited by a flag that is set on this thread before posting. The flag is an
                // instance field, so a new MainActivity instance can show the dialog again.
                if (result.mandatory) {
                    mainHandler.post(() -> showMandatoryUpdateScreen(result));
                } else if (result.optional && !optionalUpdateShown) {
                    // Показываем диалог опционального обновления только один раз за сессию
                    optionalUpdateShown = true;
                    mainHandler.post(() -> showOptionalUpdateDialog(result));
                }

            } catch (Exception e) {
                Log.e(TAG, "Ошибка проверки обновления приложения", e);
            }
        });
    }

    /**
     * Парсинг ответа версии с qr=7.
     */
    @Nullable
    private VersionCheckResult parseVersionCheck(String json, String currentVersion) {
        // Only the first element of "data" is read. min_version decides mandatory, latest_version
        // decides optional, and update_required with update_type can then promote or add an
        // optional result. At most one of the two flags ends up true.
        try {
            JSONObject root = new JSONObject(json);
            JSONArray dataArray = root.optJSONArray("data");
            if (dataArray == null || dataArray.length() == 0) {
                return null;
            }
            JSONObject obj = dataArray.getJSONObject(0);

            boolean updateRequiredFlag = obj.optBoolean("update_required", false);
            String updateType = obj.optString("update_type", "none");
            String latestVersion = obj.optString("latest_version", null);
            // A JSON null min_version is turned into Java null here, which skips the
            // minimum-version test.
            String minVersion = obj.isNull("min_version") ? null : obj.optString("min_version", null);
            String storeUrl = obj.optString("store_url", null);

            // Локализованные примечания к выпуску: сначала ru, затем en
            JSONObject notes = obj.optJSONObject("release_notes");
            String releaseNotes = null;
            if (notes != null) {
                releaseNotes = notes.optString("ru", null);
                if (releaseNotes == null || releaseNotes.isEmpty()) {
                    releaseNotes = notes.optString("en", null);
                }
            }

            boolean mandatory = false;
            boolean optional = false;

            // Обязательность по min_version
            if (minVersion != null && !minVersion.isEmpty()) {
                int cmpToMin = compareVersions(currentVersion, minVersion);
                if (cmpToMin < 0) {
                    mandatory = true;
                }
            }

            // Если не mandatory, смотрим latest_version для optional
            if (!mandatory && latestVersion != null && !latestVersion.isEmpty()) {
                int cmpToLatest = compareVersions(currentVersion, latestVersion);
                if (cmpToLatest < 0) {
                    optional = true;
                }
            }

            // Дополнительно учитываем update_required + update_type
            if (updateRequiredFlag) {
                if ("mandatory".equalsIgnoreCase(updateType)) {
                    mandatory = mandatory || optional; // mandatory приоритетнее optional
                    optional = false;
                } else if ("optional".equalsIgnoreCase(updateType)) {
                    if (!mandatory) {
                        optional = true;
                    }
                }
            }

            // Neither flag set means no update, reported as null rather than as an empty result.
            if (!mandatory && !optional) {
                return null;
            }

            VersionCheckResult result = new VersionCheckResult();
            result.mandatory = mandatory;
            result.optional = optional;
            result.latestVersion = latestVersion;
            result.storeUrl = storeUrl;
            result.releaseNotes = releaseNotes;
            return result;

        } catch (Exception e) {
            Log.e(TAG, "Ошибка разбора ответа проверки версии", e);
            return null;
        }
    }

    /**
     * Показывает полноэкранное окно обязательного обновления.
     */
    private void showMandatoryUpdateScreen(@NonNull VersionCheckResult result) {
        // Store link, latest version and notes go to the update screen as extras. Finishing
        // removes MainActivity, so Back from UpdateActivity does not lead back into the app.
        try {
            Intent intent = new Intent(this, UpdateActivity.class);
            intent.putExtra("extra_store_url", result.storeUrl);
            intent.putExtra("extra_latest_version", result.latestVersion);
            intent.putExtra("extra_release_notes", result.releaseNotes);
            startActivity(intent);
            finish(); // выходим из MainActivity, пока нет обновления
        } catch (Exception e) {
            Log.e(TAG, "Ошибка запуска экрана обязательного обновления", e);
        }
    }

    /**
     * Показывает диалог опционального обновления.
     * Кнопка "Позже" не навязывает обновление на этом запуске.
     */
    private void showOptionalUpdateDialog(@NonNull VersionCheckResult result) {
        // The dialog is posted from the executor, and the activity may be finishing by the time it
        // runs; showing a dialog on a finishing activity can throw, so it returns quietly.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // The title includes the latest version only when the server sent a non-empty one.
        String title;
        if (result.latestVersion != null && !result.latestVersion.isEmpty()) {
            title = getString(R.string.update_optional_title_with_version, result.latestVersion);
        } else {
            title = getString(R.string.update_optional_title);
        }

        String message = result.releaseNotes;
        if (message == null || message.isEmpty()) {
            message = getString(R.string.update_optional_default_message);
        }

        // Добавляем строку с текущей версией приложения под текстом сообщения
        String currentVersion = getAppVersionName();
        // The format string takes the running version first and the notes or default text second.
        String fullMessage = getString(R.string.update_optional_message_with_version, currentVersion, message);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(fullMessage)
                .setPositiveButton(R.string.update_button_text, (dialog, which) -> {
                    // With no store URL, openStore returns at once, so the button just closes the
                    // dialog.
                    openStore(result.storeUrl);
                })
                .setNegativeButton(R.string.update_later, null)
                .setCancelable(true)
                .show();
    }

    /**
     * Opens the link with ACTION_VIEW so whichever app handles that URI shows it. A null or empty
     * URL does nothing, and a failed start, for example when no app handles the URI, is only
     * logged.
     */
    private void openStore(@Nullable String storeUrl) {
        try {
            if (storeUrl == null || storeUrl.isEmpty()) {
                return;
            }
            Uri uri = Uri.parse(storeUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Не удалось открыть ссылку магазина", e);
        }
    }

    /**
     * On lookup failure "0.0.0" is returned, which compares lower than any release with a positive
     * part and so makes a version check report an update.
     */
    private String getAppVersionName() {
        try {
            return getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "Не удалось получить версию приложения", e);
            return "0.0.0";
        }
    }

    /**
     * Сравнение версий "a.b.c...". Возвращает:
     * > 0, если version1 > version2
     * < 0, если version1 < version2
     * 0, если равны.
     */
    private int compareVersions(String version1, String version2) {
        // A null version sorts before any non-null version, and two nulls are equal.
        if (version1 == null && version2 == null) return 0;
        if (version1 == null) return -1;
        if (version2 == null) return 1;

        try {
            // Splits once, at the first point where a digit is followed by a letter. For example
            // "2.0.1b" becomes "2.0.1" and "b", while "1.2" has no suffix.
            String[] parts1 = version1.split("(?<=\\d)(?=[a-zA-Z])", 2);
            String[] parts2 = version2.split("(?<=\\d)(?=[a-zA-Z])", 2);

            String numeric1 = parts1[0];
            String numeric2 = parts2[0];
            String suffix1 = parts1.length > 1 ? parts1[1] : "";
            String suffix2 = parts2.length > 1 ? parts2[1] : "";

            String[] nums1 = numeric1.split("\\.");
            String[] nums2 = numeric2.split("\\.");

            // Missing trailing parts count as 0. So "1.2" equals "1.2.0", and "1.10" compared with
            // "1.9" is positive because 10 > 9.
            int maxLength = Math.max(nums1.length, nums2.length);

            for (int i = 0; i < maxLength; i++) {
                int num1 = i < nums1.length ? Integer.parseInt(nums1[i]) : 0;
                int num2 = i < nums2.length ? Integer.parseInt(nums2[i]) : 0;

                if (num1 != num2) {
                    return Integer.compare(num1, num2);
                }
            }

            // Suffixes are compared as plain strings once the numbers are equal: "" < "b", so
            // "2.0.1" is older than "2.0.1b", and "rc" sorts after "beta".
            return suffix1.compareTo(suffix2);
        } catch (Exception e) {
            // Any unparsable part, such as "1.x", makes the two versions compare as equal, so such
            // a version never triggers an update.
            Log.e(TAG, "Ошибка сравнения версий: " + version1 + " и " + version2, e);
            return 0;
        }
    }

    /**
     * Инициализация для существующего пользователя
     */
    private void initializeForExistingUser() {
        // TimeReceiver schedules its own alarms first; schedulePeriodicUpdates then replaces the
        // request-code-0 alarm with one due UPDATE_INTERVAL_MS from now.
        TimeReceiver.scheduleAlarms(this);
        schedulePeriodicUpdates();
        // Планируем периодическую проверку сообщений с помощью WorkManager
        scheduleMessageCheckWork();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createAppNotificationChannel(this);
        }

        // Современная проверка сети и загрузка данных
        checkInternetAndLoadDataAsync();
    }

    /**
     * Асинхронная инициализация
     */
    private void checkInternetAndLoadDataAsync() {
        // Queued behind any update check already on the executor, so the connectivity probe and
        // the data load never run alongside it.
        executor.execute(() -> {
            try {
                boolean hasInternet = isInternetAvailable();
                if (hasInternet) {
                    loadInitialData();
                } else {
                    Log.w(TAG, "Интернет недоступен для загрузки данных");
                }
            } catch (Exception e) {
                Log.d(TAG, "Ошибка загрузки данных");
            }
        });
    }

    /**
     * Waits on the checker's result with get(), blocking the executor thread. Any status other
     * than "NOINTERNET" counts as online, and any exception counts as offline.
     */
    private boolean isInternetAvailable() {
        try {
            ConnectManager internetChecker = new ConnectManager(getApplicationContext());
            String connectionStatus = internetChecker.execute().get();
            return !("NOINTERNET".equals(connectionStatus));
        } catch (Exception e) {
            Log.d(TAG, "Ошибка проверки интернета");
            return false;
        }
    }

    /**
     * Загрузка начальных данных
     */
    private void loadInitialData() {
        // Built with the application context so the refresher does not hold this activity. The
        // callback is replaced on each load, so only the latest one receives results.
        try {
            if (refreshBD == null) {
                // Используем ApplicationContext
                refreshBD = new RefreshBD(getApplicationContext());
            }

            refreshBD.setCallback(new RefreshBD.RefreshCallback() {
                @Override
                public void onRefreshStarted() {
                    Log.d(TAG, "Начало загрузки начальных данных");
                }

                @Override
                public void onRefreshCompleted(String result) {
                    Log.d(TAG, "Начальные данные загружены: " + result);
                    // Update widget after data refresh
                    mainHandler.post(() -> {
                        // Widget refresh is posted to the main thread, and a failure only skips
                        // that refresh; the loaded data is unaffected.
                        try {
                            HNTAppWidget.forceUpdateAllWidgets(getApplicationContext());
                        } catch (Exception e) {
                            Log.d(TAG, "Ошибка обновления виджета");
                        }
                    });
                }

                @Override
                public void onRefreshError(String error) {
                    Log.d(TAG, "Ошибка загрузки начальных данных: " + error);
                }
            });

            refreshBD.refreshData();
        } catch (Exception e) {
            Log.d(TAG, "Ошибка загрузки начальных данных", e);
        }
    }

    /**
     * Планирование только обновлений + WorkManager для сообщений
     */
    private void schedulePeriodicUpdates() {
        // Cancels any pending alarm for the same PendingIntent before setting a new one, so only
        // one refresh alarm is pending. Example: it fires 10,800,000 ms (3 hours) from now;
        // RTC_WAKEUP wakes the device, and setExactAndAllowWhileIdle lets it fire during Doze.
        try {
            // Планируем WorkManager для проверки сообщений
            scheduleMessageCheckWork();

            // Планируем обновление данных через TimeReceiver
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, TimeReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
                long firstUpdateTime = System.currentTimeMillis() + UPDATE_INTERVAL_MS;
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        firstUpdateTime, pendingIntent);
                Log.d(TAG, "TimeReceiver обновления запланированы");
            }

        } catch (SecurityException e) {
            // From API 31 exact alarms need a permission; without it setExactAndAllowWhileIdle
            // throws SecurityException, and no alarm is set by this method.
            Log.d(TAG, "SecurityException: Нет разрешения на точные будильники", e);
        } catch (Exception e) {
            Log.d(TAG, "Ошибка планирования обновлений", e);
        }
    }

    /**
     * Планирование периодической задачи WorkManager
     */
    private void scheduleMessageCheckWork() {
        // 15 minutes is the shortest period WorkManager allows for periodic work, and each run
        // waits for a network connection. KEEP leaves an already-queued worker in place, so
        // repeated calls do not restart its period.
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            PeriodicWorkRequest workRequest =
                    new PeriodicWorkRequest.Builder(MessageCheckWorker.class, 15, TimeUnit.MINUTES)
                            .setConstraints(constraints)
                            .build();

            WorkManager.getInstance(this)
                    .enqueueUniquePeriodicWork(
                            "MessageCheckWork",
                            ExistingPeriodicWorkPolicy.KEEP,
                            workRequest
                    );

            Log.d(TAG, "WorkManager задача запланирована для проверки сообщений");
        } catch (Exception e) {
            Log.e(TAG, "Ошибка планирования WorkManager задачи", e);
        }
    }

    /**
     * Обработка ошибки инициализации
     */
    private void handleInitializationError() {
        Log.d(TAG, "Критическая ошибка инициализации");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // RateThisApp.onStart is called on each start, before the delayed dialog check is queued.
        RateThisApp.onStart(this);

        // Показываем диалог оценки с задержкой
        mainHandler.postDelayed(() -> {
            // The 2000 ms delay lets the screen settle first; if the activity stops sooner, onStop
            // removes this callback and no dialog appears.
            RateThisApp.showRateDialogIfNeeded(this);
        }, 2000);
    }

    // Подстрахуем повторной проверкой версии при возвращении в приложение
    @Override
    protected void onResume() {
        // Re-checks on each return to the foreground; the 24-hour cache limits real network calls
        // to one per successful fetch in that window.
        super.onResume();
        checkForAppUpdates();
    }

    @Override
    protected void onStop() {
        // Drops all pending main-thread posts, including the delayed rate dialog and any update
        // screen, dialog or reset not yet run.
        super.onStop();
        // Очищаем handlers
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running background task and discards the queued ones. The
        // worker and the alarms are left scheduled, so background refreshes continue after the
        // activity is gone.
        super.onDestroy();

        // Очищаем ресурсы (WorkManager не трогаем)
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);

        if (refreshBD != null) {
            // The refresher is released only if a data load ever created it.
            refreshBD.shutdown();
        }
    }

    /**
     * Внутренний контейнер результата проверки версии.
     */
    private static class VersionCheckResult {
        /**
         * A returned result always has exactly one of mandatory or optional set; no update is
         * reported as null. The string fields are copied as parsed, so storeUrl or releaseNotes
         * may be null.
         */
        boolean mandatory;
        boolean optional;
        @Nullable String latestVersion;
        @Nullable String storeUrl;
        @Nullable String releaseNotes;
    }
}
