/*
 * Runs a login screen where the user enters a phone number, an email and one or more contract
 * number and password rows, and authorizes those rows one at a time through LoginViewModel. Text
 * watchers send every edit to validateForm. The view model answers through two LiveData observers,
 * and a successful login checkmarks the row, asks for a contract name, checks notification
 * permission and then opens MainActivity. Rows are mirrored into SharedPrefSingleton under indexed
 * keys such as contract_0_number plus contract_count; saveContracts writes them in on-screen order
 * and restoreContracts reads them back. The isActivityActive flag, set by the lifecycle callbacks,
 * gates most handlers and lets navigation wait until the screen is resumed.
 */
package com.talvelor.newhnt.ui.login;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talvelor.newhnt.HNTAppWidget;
import com.talvelor.newhnt.MainActivity;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.messages.MessageActivity;
import com.talvelor.newhnt.utils.ConnectManager;
import com.talvelor.newhnt.utils.MaskTextWatcher;
import com.talvelor.newhnt.utils.NotificationUtils;
import com.talvelor.newhnt.utils.RuntimePermissionHelper;
import com.talvelor.newhnt.utils.SharedPrefSingleton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps no contract list of its own. The child views of contractsContainer are the working copy,
 * and a row's checkmark visibility is what every method here treats as "authorized".
 */
public class LoginActivity extends AppCompatActivity {

    private String TAG = "АВ - LoginActivity";

    /**
     * Created in onCreate through LoginViewModelFactory. validateForm and the login calls push
     * input into it, and the two observers read its LiveData back.
     */
    private LoginViewModel loginViewModel;
    private RuntimePermissionHelper permissionHelper;
    /**
     * These layouts, not the edit texts, carry the phone and email error messages taken from
     * LoginFormState.
     */
    private TextInputLayout phonenumberLayout, useremailLayout;
    private TextInputEditText phonenumberEditText, useremailEditText;

    private ProgressBar loadingProgressBar;

    private Button loginButton, restpassButton;

    /**
     * Parent of one inflated contract_item_layout per contract. Each child is searched by the ids
     * dogovornumber, password, checkmark, remove_contract and the name views, so a child without
     * these ids is skipped by the null checks.
     */
    private LinearLayout contractsContainer;
    private Button addContractButton;

    /**
     * Incremented for each inflated row in addContractFieldWithData and decremented in
     * removeContractField.
     */
    private int contractCount = 0;


    /**
     * Set true in onStart and onResume and false in onStop and onDestroy. Handlers return early
     * while it is false, and navigateToMainActivity uses it to choose between starting
     * MainActivity now and deferring.
     */
    private boolean isActivityActive = true;
    /**
     * Set by navigateToMainActivity when it is called while the activity is stopped; onResume
     * checks it and retries the navigation.
     */
    private boolean pendingMainActivity = false;

    /**
     * Snapshot of one row built by getContractPairs. Both strings are trimmed, and an empty string
     * stands for an empty or missing field, never null.
     */
    public static class ContractPair {
        public final String contractNumber;
        public final String password;

        public ContractPair(String contractNumber, String password) {
            this.contractNumber = contractNumber;
            this.password = password;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityActive = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityActive = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityActive = true;
        // Completes a navigation that was deferred while the activity was stopped. One example is
        // the delayed call posted after opening notification settings, which can fire while the
        // system settings screen covers this one.
        if (pendingMainActivity) {
            navigateToMainActivity();
        }
        // Refreshed on every return because the restpassword flag and the permission states may
        // have changed elsewhere, for example after permissions are granted in system settings.
        updateRestorePasswordButtonVisibility();
        updatePermissionsStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the current rows to storage so that edits survive when the screen is left; onStop
        // saves again after marking the activity inactive.
        saveContracts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        permissionHelper = RuntimePermissionHelper.getInstance(this);

        // Runs before restoreContracts, so stored rows that have a number but an empty password
        // are removed from storage before they could be inflated as rows.
        cleanupInconsistentData();

        phonenumberLayout = findViewById(R.id.phonenumber_layout);
        useremailLayout = findViewById(R.id.useremail_layout);
        phonenumberEditText = findViewById(R.id.phonenumber);
        useremailEditText = findViewById(R.id.useremail);

        loadingProgressBar = findViewById(R.id.loading);
        Button btnMsg = findViewById(R.id.buttonMesActivity);
        loginButton = findViewById(R.id.loginButton);
        restpassButton = findViewById(R.id.restpassButton);
        // Stays hidden until updateRestorePasswordButtonVisibility reads the restpassword flag a
        // few steps later.
        restpassButton.setVisibility(View.GONE);

        contractsContainer = findViewById(R.id.contracts_container);
        addContractButton = findViewById(R.id.add_contract_button);

        LoginViewModelFactory factory = new LoginViewModelFactory(this);
        loginViewModel = new ViewModelProvider(this, factory).get(LoginViewModel.class);

        // The null check lets the layout omit the add button; updateAddContractButtonVisibility
        // makes the same check.
        if (addContractButton != null) {
            addContractButton.setOnClickListener(v -> addContractField());
        }

        // Rebuilds the rows from storage. Each row gets its text set before its watcher is
        // attached inside addContractFieldWithData, so restoring does not trigger validation or
        // saving once per row.
        restoreContracts();

        final TextView personTextView = (TextView) findViewById(R.id.textViewPerson);

        // Restores the stored phone before the mask watcher is added below, so the already
        // formatted text saved by the message button is not passed through MaskTextWatcher again.
        if(SharedPrefSingleton.getInstance(getApplicationContext()).getString("phonenumber", null) != null){
            phonenumberEditText.setText(SharedPrefSingleton.getInstance().getString("phonenumber"));
        }

        // The mask is 15 characters long. The message button's length check and the substrings it
        // takes for the app id rely on this layout.
        String mask = "(!##) ###-##-##";
        MaskTextWatcher phoneWatcher = new MaskTextWatcher(mask);
        phonenumberEditText.addTextChangedListener(phoneWatcher);

        if(SharedPrefSingleton.getInstance().getString("email", null) != null){
            useremailEditText.setText(SharedPrefSingleton.getInstance().getString("email"));
        }

        final TextView textInt = findViewById(R.id.textIntConn);

        updateRestorePasswordButtonVisibility();

        // The restpassword flag chooses between a red warning about a different password stored on
        // the server and the black default instructions.
        if (SharedPrefSingleton.getInstance().getBoolean("restpassword", false)) {
            personTextView.setTextColor(ContextCompat.getColor(this, R.color.red_color));
            personTextView.setText("На сервере имеется пароль, отличный от введенного Вами, и для его использования нажмите кнопку Восстановить пароль, либо введите свой пароль и нажмите кнопку Авторизоваться.");
        } else {
            personTextView.setTextColor(ContextCompat.getColor(this, R.color.black_color));
            personTextView.setText("Для авторизации в приложении необходимо ввести номер договора, пароль, номер телефона, email и нажать кнопку Авторизоваться.");
        }

        final Button butdel = findViewById(R.id.deldataButton);

        // Maps each LoginFormState onto the screen: it enables or disables login, then sets or
        // clears the phone, email and contract-row errors.
        loginViewModel.getLoginFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(@Nullable LoginFormState loginFormState) {
                if (!isActivityActive || loginFormState == null) return;

                // LiveData calls observers on the main thread, so runOnUiThread here runs the
                // block at once instead of posting it.
                runOnUiThread(() -> {
                    try {
                        loginButton.setEnabled(loginFormState.isDataValid());
                        Log.d(TAG, "Login form state changed - isValid: " + loginFormState.isDataValid());

                        if (loginFormState.getPhonenumberError() != null) {
                            phonenumberLayout.setError(getString(loginFormState.getPhonenumberError()));
                            Log.d(TAG, "Ошибка телефона: " + getString(loginFormState.getPhonenumberError()));
                        } else {
                            phonenumberLayout.setError(null);
                        }

                        if (loginFormState.getUsernameError() != null) {
                            useremailLayout.setError(getString(loginFormState.getUsernameError()));
                            Log.d(TAG, "Ошибка email: " + getString(loginFormState.getUsernameError()));
                        } else {
                            useremailLayout.setError(null);
                        }

                        // With no password-slot error, both the password and the number errors are
                        // cleared on every row.
                        if (loginFormState.getPasswordError() == null) {
                            clearPasswordErrors();
                            clearContractErrors();
                        } else {
                            int passwordError = loginFormState.getPasswordError();

                            // invalid_contract is the one error in the password slot that belongs
                            // to the number field. showContractError puts it on the first row
                            // whose number is empty, and any other error goes to the first row
                            // whose password is empty, after clearing all old password errors.
                            if (passwordError == R.string.invalid_contract) {
                                showContractError(getString(R.string.invalid_contract));
                            } else {
                                clearPasswordErrors();
                                showPasswordError(getString(loginFormState.getPasswordError()));
                            }
                            Log.d(TAG, "Ошибка пароля/договора: " + getString(loginFormState.getPasswordError()));
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Error updating UI from form state observer: " + e.getMessage());
                    }
                });
            }
        });

        // Handles the outcome of loginViewModel.login. A failure restores the buttons, and a
        // success marks the row and leads into the naming dialog and navigation.
        loginViewModel.getLoginResult().observe(this, new Observer<LoginResult>() {
            @Override
            public void onChanged(@Nullable LoginResult loginResult) {
                if (!isActivityActive || loginResult == null) return;

                runOnUiThread(() -> {
                    try {
                        // The error and success branches are checked independently, so a result
                        // carrying both would run both.
                        if (loginResult.getError() != null) {
                            showLoginFailed(loginResult.getError());
                            loadingProgressBar.setVisibility(View.GONE);
                            loginButton.setEnabled(true);
                        }

                        if (loginResult.getSuccess() != null) {
                            updateUiWithUser(loginResult.getSuccess());

                            // When the result names a contract, its row is checkmarked and locked
                            // first. Navigation then waits until the naming dialog is saved or
                            // cancelled, because both paths run the callback.
                            if (loginResult.getContractNumber() != null) {
                                updateContractAuthStatus(loginResult.getContractNumber(), true);
                                showContractNameDialog(loginResult.getContractNumber(), () -> proceedToMainActivity());
                            } else {
                                proceedToMainActivity();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while handling the result only resets the spinner and the
                        // login button, so the user can try again.
                        Log.d(TAG, "Error processing login result");
                        loadingProgressBar.setVisibility(View.GONE);
                        loginButton.setEnabled(true);
                    }
                });
            }
        });

        // Shared by the phone and email fields. Every edit revalidates the form and rechecks
        // whether the add-contract button may be shown.
        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (isActivityActive) {
                    validateForm();
                    updateAddContractButtonVisibility();
                }
            }
        };

        phonenumberEditText.addTextChangedListener(afterTextChangedListener);
        useremailEditText.addTextChangedListener(afterTextChangedListener);

        // Attaches contract watchers to every child present at this point.
        setupContractTextWatchers();

        // An initial validation makes the login button's enabled state match the restored data
        // before the user types anything.
        validateForm();

        updateAddContractButtonVisibility();
        updateRestorePasswordButtonVisibility();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginSingleContract();
            }
        });

        // Logs in with the first row as it stands. Only the list being empty is checked, so a
        // first row with empty fields is still sent.
        restpassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isActivityActive) return;

                Log.d(TAG, "restpassButton - loadingProgressBar - VISIBLE");
                loadingProgressBar.setVisibility(View.VISIBLE);
                restpassButton.setEnabled(false);

                // restpassword=true is stored before calling login; loginSingleContract is the
                // path that clears it again.
                SharedPrefSingleton.getInstance().put("restpassword", true);
                saveContracts();

                List<ContractPair> contractPairs = getContractPairs();
                if (!contractPairs.isEmpty()) {
                    ContractPair firstPair = contractPairs.get(0);
                    loginViewModel.login(phonenumberEditText.getText().toString(),
                            useremailEditText.getText().toString(),
                            firstPair.contractNumber,
                            firstPair.password);
                } else {
                    // Reached only when there are no row views at all. The spinner and button are
                    // restored, and a toast asks for a contract and password.
                    runOnUiThread(() -> {
                        loadingProgressBar.setVisibility(View.GONE);
                        restpassButton.setEnabled(true);
                        Toast.makeText(getApplicationContext(),
                                "Заполните хотя бы один договор и пароль",
                                Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });

        // Wipes stored data and the contract rows, restarts this screen and asks the home-screen
        // widget to redraw.
        butdel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isActivityActive) return;

                Log.d(TAG, "deldataButton");
                SharedPrefSingleton.getInstance().showAllKey();
                // Runs before clearContracts, which then removes the indexed contract keys, resets
                // contract_count to 0 and leaves one empty row.
                SharedPrefSingleton.getInstance().clear();

                personTextView.setText("Введите пароль, номер телефона и нажмите кнопку Авторизоваться");

                clearContracts();

                if (isActivityActive) {
                    // finish followed by startActivity with the same intent rebuilds the screen
                    // through onCreate from the emptied storage.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }

                // Uses the application context because the activity is already finishing at this
                // point.
                Toast.makeText(getApplicationContext(), "Данные удалены", Toast.LENGTH_SHORT).show();

                try {
                    // Sends ACTION_APPWIDGET_UPDATE with every id of HNTAppWidget, so each placed
                    // widget instance redraws. Any failure here is only logged.
                    Intent intentw = new Intent(getApplicationContext(), HNTAppWidget.class);
                    intentw.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
                    int[] ids = widgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), HNTAppWidget.class));

                    intentw.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    sendBroadcast(intentw);
                } catch (Exception e) {
                    Log.d(TAG, "Error updating widget");
                }
            }
        });

        // Opens MessageActivity once a full phone number is present, after storing the email, the
        // phone and an app id derived from the phone.
        btnMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isActivityActive) return;

                int phonelenChat = phonenumberEditText.getText().length();
                // Fewer than 15 characters means the mask is not filled. Instead of a toast, the
                // chat hint text turns red.
                if (phonelenChat < 15) {
                    TextView messages = findViewById(R.id.textInfoChat);
                    messages.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red_color));
                } else {
                    String sEmail = useremailEditText.getText().toString();
                    SharedPrefSingleton.getInstance().put("email", sEmail);

                    String sPhone = phonenumberEditText.getText().toString();
                    SharedPrefSingleton.getInstance().put("phonenumber", sPhone);

                    // For text shaped like "(912) 345-67-89", the substrings pick 912, 345, 67 and
                    // 89, giving "Andr09123456789". The length check above keeps substring(13, 15)
                    // within bounds.
                    String appID = "Andr0" + sPhone.substring(1, 4) + sPhone.substring(6, 9) + sPhone.substring(10, 12) + sPhone.substring(13, 15);
                    SharedPrefSingleton.getInstance().put("appid", appID);

                    // A missing MessageActivity raises ActivityNotFoundException, which is caught
                    // and shown as a toast.
                    Intent messageIntent = new Intent(getApplicationContext(), MessageActivity.class);
                    try {
                        startActivity(messageIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "Ошибка! Активность не найдена!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Both permission buttons delegate to RuntimePermissionHelper. The result comes back
        // through onRequestPermissionsResult, and onResume handles the return from the settings
        // screen.
        Button requestPermissionsButton = findViewById(R.id.request_permissions_button);
        requestPermissionsButton.setOnClickListener(v -> {
            permissionHelper.requestAllPermissions();
        });

        Button openAppSettingsButton = findViewById(R.id.open_app_settings_button);
        openAppSettingsButton.setOnClickListener(v -> {
            permissionHelper.openAppSettings();
        });

        Button testNotificationsButton = findViewById(R.id.test_notifications_button);
        // sendTestNotifications shows one test notification now and a second one 10 seconds later.
        testNotificationsButton.setOnClickListener(v -> sendTestNotifications());

        // Fills in the permission status rows and also starts the background upload of the
        // permission mask.
        updatePermissionsStatus();
        // The connection message is filled in later from a background thread.
        checkInternetConnection(personTextView, textInt);
    }

    /**
     * Shows and enables the restore button only while the stored restpassword flag is true. The
     * early null check covers calls from onResume before onCreate has bound the view.
     */
    private void updateRestorePasswordButtonVisibility() {
        if (restpassButton == null) return;

        runOnUiThread(() -> {
            boolean shouldShow = SharedPrefSingleton.getInstance().getBoolean("restpassword", false);
            restpassButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            restpassButton.setEnabled(shouldShow);
        });
    }

    /**
     * Hides the add button while any row has a number but either no password or no checkmark, so
     * only one row can wait for authorization at a time. For example, a checked row plus an empty
     * row keeps the button visible, but typing a number into the empty row hides it.
     */
    private void updateAddContractButtonVisibility() {
        if (addContractButton == null || contractsContainer == null) return;

        runOnUiThread(() -> {
            boolean hasUnauthorizedContract = false;

            for (int i = 0; i < contractsContainer.getChildCount(); i++) {
                View contractView = contractsContainer.getChildAt(i);
                if (contractView != null) {
                    EditText dogovorNumber = contractView.findViewById(R.id.dogovornumber);
                    EditText password = contractView.findViewById(R.id.password);
                    ImageView checkmark = contractView.findViewById(R.id.checkmark);

                    String contractNum = dogovorNumber != null ? dogovorNumber.getText().toString().trim() : "";
                    String contractPass = password != null ? password.getText().toString().trim() : "";
                    boolean isAuthorized = checkmark != null && checkmark.getVisibility() == View.VISIBLE;

                    // A row with an empty number never blocks adding, even if its password is
                    // filled.
                    if (!contractNum.isEmpty() && (contractPass.isEmpty() || !isAuthorized)) {
                        hasUnauthorizedContract = true;
                        break;
                    }
                }
            }

            addContractButton.setVisibility(hasUnauthorizedContract ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Asks for a display name for contractNumber, stores it with saveContractWithName and then
     * runs onSuccess. Cancelling also stores the contract and runs onSuccess, so the caller always
     * continues.
     */
    private void showContractNameDialog(String contractNumber, Runnable onSuccess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Название договора");

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_contract_name, null);
        builder.setView(dialogView);

        TextInputEditText input = dialogView.findViewById(R.id.contract_name_input);

        // getContractName returns null for an unknown number and "" for a stored number without a
        // name; both, like a name equal to the number, prefill the field with the number itself.
        String currentName = getContractName(contractNumber);
        if (currentName != null && !currentName.isEmpty() && !currentName.equals(contractNumber)) {
            input.setText(currentName);
        } else {
            input.setText(contractNumber);
        }

        builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A blank entry falls back to the contract number, so the stored name is never
                // empty on this path.
                String contractName = input.getText().toString().trim();
                if (contractName.isEmpty()) {
                    contractName = contractNumber;
                }

                // Stores the contract first, then updates the visible row, and only then continues
                // to the caller's next step.
                saveContractWithName(contractNumber, contractName);

                updateContractNameDisplay(contractNumber, contractName);

                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
        });

        // cancel() rather than dismiss() is what fires the OnCancelListener registered next, so
        // the Cancel button shares that path.
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Отмена (и кнопка «Назад») сохраняет договор с прежним названием и продолжает, как после сохранения
        builder.setOnCancelListener(dialog -> {
            saveContractWithName(contractNumber, currentName != null && !currentName.isEmpty() ? currentName : contractNumber);
            if (onSuccess != null) {
                onSuccess.run();
            }
        });

        builder.show();
    }

    /**
     * Scans the stored indices 0 to contract_count-1 and returns the name at the first index whose
     * number matches. It returns "" when that index has no name and null when no index matches.
     */
    private String getContractName(String contractNumber) {
        int count = SharedPrefSingleton.getInstance().getInt("contract_count", 0);
        for (int i = 0; i < count; i++) {
            String number = SharedPrefSingleton.getInstance().getString("contract_" + i + "_number", "");
            if (number.equals(contractNumber)) {
                // Names use the separate prefix contract_name_<i>_name, so every code path that
                // moves or deletes index i must handle this key as well.
                return SharedPrefSingleton.getInstance().getString("contract_name_" + i + "_name", "");
            }
        }
        return null;
    }

    /**
     * Finds the first row whose trimmed number equals contractNumber and shows its header. The
     * name text appears only when the name is non-empty and differs from the number; otherwise it
     * is hidden.
     */
    private void updateContractNameDisplay(String contractNumber, String contractName) {
        if (contractsContainer == null) return;

        for (int i = 0; i < contractsContainer.getChildCount(); i++) {
            View contractView = contractsContainer.getChildAt(i);
            EditText dogovorNumber = contractView.findViewById(R.id.dogovornumber);
            if (dogovorNumber != null) {
                String number = dogovorNumber.getText().toString().trim();
                if (number.equals(contractNumber)) {
                    TextView nameText = contractView.findViewById(R.id.contract_name_text);
                    LinearLayout nameHeader = contractView.findViewById(R.id.contract_name_header);

                    if (nameHeader != null) {
                        nameHeader.setVisibility(View.VISIBLE);
                    }

                    if (nameText != null) {
                        if (!contractName.isEmpty() && !contractName.equals(contractNumber)) {
                            nameText.setText(contractName);
                            nameText.setVisibility(View.VISIBLE);
                        } else {
                            nameText.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Adds or updates the stored entry for contractNumber. For example, with contract_count 2 and
     * no match, the entry goes to index 2 and the count becomes 3. It also marks the entry
     * authorized and makes it the current contract.
     */
    private void saveContractWithName(String contractNumber, String contractName) {
        int count = SharedPrefSingleton.getInstance().getInt("contract_count", 0);

        int saveIndex = -1;
        for (int i = 0; i < count; i++) {
            String number = SharedPrefSingleton.getInstance().getString("contract_" + i + "_number", "");
            if (number.equals(contractNumber)) {
                saveIndex = i;
                break;
            }
        }

        if (saveIndex == -1) {
            saveIndex = count;
            SharedPrefSingleton.getInstance().put("contract_count", count + 1);
        }

        SharedPrefSingleton.getInstance().put("contract_" + saveIndex + "_number", contractNumber);
        SharedPrefSingleton.getInstance().put("contract_name_" + saveIndex + "_name", contractName);

        // The authorized flag is stored even on the cancel path of the naming dialog, since both
        // dialog paths reach this method.
        SharedPrefSingleton.getInstance().put("contract_" + saveIndex + "_auth_status", true);

        SharedPrefSingleton.getInstance().put("current_contract", contractNumber);

        // current_contract_name is left empty when the name is just the number, so an empty value
        // means "no custom name".
        if (!contractName.isEmpty() && !contractName.equals(contractNumber)) {
            SharedPrefSingleton.getInstance().put("current_contract_name", contractName);
        } else {
            SharedPrefSingleton.getInstance().put("current_contract_name", "");
        }

        Log.d(TAG, "Установлен текущий договор после авторизации: " + contractNumber + " -> " + contractName);
    }

    /**
     * Logs in with the first row that has both fields filled and is not yet checkmarked. When no
     * such row exists, it continues straight on if some row is already authorized.
     */
    private void loginSingleContract() {
        if (!isActivityActive) return;

        Log.d(TAG, "loginSingleContract - loadingProgressBar - VISIBLE");
        loadingProgressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);

        // A normal login clears the restore-password flag and hides the restore button, so the
        // server-side password choice is no longer offered.
        boolean isRestorePassword = SharedPrefSingleton.getInstance().getBoolean("restpassword", false);
        if (isRestorePassword) {
            SharedPrefSingleton.getInstance().put("restpassword", false);
            updateRestorePasswordButtonVisibility();
        }

        List<ContractPair> contractPairs = getContractPairs();
        ContractPair contractToLogin = null;

        // For example, with row A checkmarked and rows B and C filled in, this picks B; after B
        // succeeds, the next press picks C.
        for (ContractPair pair : contractPairs) {
            if (!pair.contractNumber.trim().isEmpty() && !pair.password.trim().isEmpty()) {
                boolean isAlreadyAuthorized = isContractAuthorized(pair.contractNumber);
                if (!isAlreadyAuthorized) {
                    contractToLogin = pair;
                    break;
                }
            }
        }

        if (contractToLogin != null) {
            Log.d(TAG, "Авторизация договора: " + contractToLogin.contractNumber);
            loginViewModel.login(phonenumberEditText.getText().toString(),
                    useremailEditText.getText().toString(),
                    contractToLogin.contractNumber,
                    contractToLogin.password);
        } else {
            // No unauthorized complete row is left. Any checkmarked row allows going on to
            // MainActivity; otherwise the user is asked to fill in a contract.
            runOnUiThread(() -> {
                loadingProgressBar.setVisibility(View.GONE);
                loginButton.setEnabled(true);

                boolean hasAnyAuthorized = hasAnyAuthorizedContract();
                if (hasAnyAuthorized) {
                    proceedToMainActivity();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Заполните договор и пароль",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Authorized means that some row with this trimmed number currently shows its checkmark.
     * Stored auth_status is not consulted.
     */
    private boolean isContractAuthorized(String contractNumber) {
        if (contractsContainer == null) return false;

        for (int i = 0; i < contractsContainer.getChildCount(); i++) {
            View contractView = contractsContainer.getChildAt(i);
            if (contractView != null) {
                EditText dogovorNumber = contractView.findViewById(R.id.dogovornumber);
                ImageView checkmark = contractView.findViewById(R.id.checkmark);

                if (dogovorNumber != null && checkmark != null) {
                    String currentNumber = dogovorNumber.getText().toString().trim();
                    if (currentNumber.equals(contractNumber) && checkmark.getVisibility() == View.VISIBLE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any row shows its checkmark, whatever its number.
     */
    private boolean hasAnyAuthorizedContract() {
        if (contractsContainer == null) return false;

        for (int i = 0; i < contractsContainer.getChildCount(); i++) {
            View contractView = contractsContainer.getChildAt(i);
            if (contractView != null) {
                ImageView checkmark = contractView.findViewById(R.id.checkmark);
                if (checkmark != null && checkmark.getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the spinner, sets RESULT_OK and stores "1" under newMsg and newAllert.
     * checkNotificationPermissions then decides whether a dialog appears before navigation.
     */
    private void proceedToMainActivity() {
        runOnUiThread(() -> {
            loadingProgressBar.setVisibility(View.GONE);
            loginButton.setEnabled(true);
            setResult(Activity.RESULT_OK);
            SharedPrefSingleton.getInstance().put("newMsg", "1");
            SharedPrefSingleton.getInstance().put("newAllert", "1");

            checkNotificationPermissions();
        });
    }

    /**
     * The notification dialog is shown at most once per calendar day. The last day it was shown is
     * kept as a yyyy-MM-dd string under notification_dialog_shown.
     */
    private void checkNotificationPermissions() {
        RuntimePermissionHelper permissionHelper = RuntimePermissionHelper.getInstance(this);

        boolean notificationsEnabled = permissionHelper.areNotificationsEnabled();
        if (!notificationsEnabled) {
            Log.w(TAG, "⚠️ Уведомления отключены для приложения");
            SharedPrefSingleton prefs = SharedPrefSingleton.getInstance(this);
            String lastShown = prefs.getString("notification_dialog_shown", "");
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

            // An empty or older stored day differs from today's string, so the dialog is shown; on
            // the same day the code navigates at once.
            if (!today.equals(lastShown)) {
                showNotificationPermissionDialog(permissionHelper, today);
            } else {
                navigateToMainActivity();
            }
        } else {
            navigateToMainActivity();
        }
    }

    /**
     * Every way out of the dialog (Open settings, Skip or cancelling) records today's date and
     * then navigates, so the user is never left on this screen.
     */
    private void showNotificationPermissionDialog(RuntimePermissionHelper permissionHelper, String today) {
        new AlertDialog.Builder(this)
                .setTitle("Уведомления отключены")
                .setMessage("Для получения уведомлений о новых сообщениях необходимо включить уведомления для этого приложения в настройках системы.")
                .setPositiveButton("Открыть настройки", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionHelper.openNotificationSettings();
                        SharedPrefSingleton.getInstance(LoginActivity.this).put("notification_dialog_shown", today);
                        // new Handler() binds to the main looper, since this click runs on the
                        // main thread. If the activity has stopped when the second passes,
                        // navigateToMainActivity only records pendingMainActivity, and onResume
                        // finishes the job.
                        new Handler().postDelayed(() -> navigateToMainActivity(), 1000);
                    }
                })
                .setNegativeButton("Пропустить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPrefSingleton.getInstance(LoginActivity.this).put("notification_dialog_shown", today);
                        navigateToMainActivity();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SharedPrefSingleton.getInstance(LoginActivity.this).put("notification_dialog_shown", today);
                        navigateToMainActivity();
                    }
                })
                .show();
    }

    /**
     * Starts MainActivity and finishes this activity only while it is active. Otherwise it leaves
     * pendingMainActivity set, and a later call clears the flag.
     */
    private void navigateToMainActivity() {
        pendingMainActivity = !isActivityActive;
        if (isActivityActive) {
            Intent intentSide = new Intent(getApplication(), MainActivity.class);
            startActivity(intentSide);
            // Finishing removes this screen from the back stack, so Back from MainActivity does
            // not return here.
            finish();
        }
    }

    /**
     * Updates the row's checkmark first and then the add button, because the button's rule reads
     * the checkmark visibility.
     */
    private void updateContractAuthStatus(String contractNumber, boolean isSuccess) {
        runOnUiThread(() -> {
            updateContractCheckmark(contractNumber, isSuccess);
            updateAddContractButtonVisibility();
        });
    }

    /**
     * Finds the first row whose trimmed number matches. On success it shows the checkmark, tints
     * the hint green and locks both fields; on failure it undoes all three.
     */
    private void updateContractCheckmark(String contractNumber, boolean isSuccess) {
        if (contractsContainer == null) return;

        runOnUiThread(() -> {
            for (int i = 0; i < contractsContainer.getChildCount(); i++) {
                View contractView = contractsContainer.getChildAt(i);
                if (contractView != null) {
                    EditText dogovorNumberEdit = contractView.findViewById(R.id.dogovornumber);
                    ImageView checkmark = contractView.findViewById(R.id.checkmark);

                    if (dogovorNumberEdit != null && checkmark != null) {
                        String currentNumber = dogovorNumberEdit.getText().toString().trim();
                        if (currentNumber.equals(contractNumber)) {
                            if (isSuccess) {
                                checkmark.setVisibility(View.VISIBLE);

                                TextInputLayout dogovorLayout = contractView.findViewById(R.id.dogovornumber_layout);
                                if (dogovorLayout != null) {
                                    dogovorLayout.setHintTextColor(ColorStateList.valueOf(Color.GREEN));
                                }

                                // Locking keeps the authorized row's number unchanged, so later
                                // lookups by number, such as isContractAuthorized and
                                // saveContracts, keep matching it.
                                dogovorNumberEdit.setEnabled(false);
                                EditText passwordField = contractView.findViewById(R.id.password);
                                if (passwordField != null) {
                                    passwordField.setEnabled(false);
                                }
                            } else {
                                checkmark.setVisibility(View.GONE);

                                TextInputLayout dogovorLayout = contractView.findViewById(R.id.dogovornumber_layout);
                                if (dogovorLayout != null) {
                                    dogovorLayout.setHintTextColor(null);
                                }

                                dogovorNumberEdit.setEnabled(true);
                                EditText passwordField = contractView.findViewById(R.id.password);
                                if (passwordField != null) {
                                    passwordField.setEnabled(true);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns every row to the unauthorized look: checkmark hidden, fields enabled and default
     * hint color.
     */
    private void resetAllCheckmarks() {
        if (contractsContainer == null) return;

        runOnUiThread(() -> {
            for (int i = 0; i < contractsContainer.getChildCount(); i++) {
                View contractView = contractsContainer.getChildAt(i);
                if (contractView != null) {
                    ImageView checkmark = contractView.findViewById(R.id.checkmark);
                    EditText dogovorNumberEdit = contractView.findViewById(R.id.dogovornumber);
                    TextInputLayout dogovorLayout = contractView.findViewById(R.id.dogovornumber_layout);
                    EditText passwordField = contractView.findViewById(R.id.password);

                    if (checkmark != null) checkmark.setVisibility(View.GONE);
                    if (dogovorNumberEdit != null) dogovorNumberEdit.setEnabled(true);
                    if (dogovorLayout != null) dogovorLayout.setHintTextColor(null);
                    if (passwordField != null) passwordField.setEnabled(true);
                }
            }
        });
    }

    /**
     * Sets the error on the first row with an empty number only. If every number is filled, no
     * field shows the error.
     */
    private void showContractError(String errorMessage) {
        if (contractsContainer == null) return;

        for (int i = 0; i < contractsContainer.getChildCount(); i++) {
            View contractView = contractsContainer.getChildAt(i);
            if (contractView != null) {
                EditText dogovorNumber = contractView.findViewById(R.id.dogovornumber);

                if (dogovorNumber != null && dogovorNumber.getText().toString().trim().isEmpty()) {
                    dogovorNumber.setError(errorMessage);
                    break;
                }
            }
        }
    }

    /**
     * Like showContractError, but for the first row with an empty password.
     */
    private void showPasswordError(String errorMessage) {
        if (contractsContainer == null) return;

        for (int i = 0; i < contractsContainer.getChildCount(); i++) {
            View contractView = contractsContainer.getChildAt(i);
            if (contractView != null) {
                EditText password = contractView.findViewById(R.id.password);

                if (password != null && password.getText().toString().trim().isEmpty()) {
                    password.setError(errorMessage);
                    break;
                }
            }
        }
    }

    private void clearContractErrors() {
        if (contractsContainer == null) return;

        for (int i = 0; i < contractsContainer.getChildCount(); i++) {
            View contractView = contractsContainer.getChildAt(i);
            if (contractView != null) {
                EditText dogovorNumber = contractView.findViewById(R.id.dogovornumber);

                if (dogovorNumber != null) {
                    dogovorNumber.setError(null);
                }
            }
        }
    }

    /**
     * The connection type is checked on a new thread, so the wait in get() never blocks the main
     * thread; the text is then set back on the UI thread.
     */
    private void checkInternetConnection(TextView personTextView, TextView textInt) {
        new Thread(() -> {
            try {
                ConnectManager internetchecker = new ConnectManager(getBaseContext());
                String intconn = internetchecker.execute().get();

                runOnUiThread(() -> {
                    // The activity may have stopped during the wait, in which case nothing is
                    // updated.
                    if (!isActivityActive) return;

                    // An empty person value and no current_contract count as "not yet authorized",
                    // and only then is the connection type described; otherwise a fixed authorized
                    // message is shown.
                    if (Objects.equals(SharedPrefSingleton.getInstance().getString("person", ""), "") &&
                            SharedPrefSingleton.getInstance().getString("current_contract", null) == null) {

                        // A null result or a value matching none of the four cases leaves textInt
                        // unchanged.
                        if (intconn != null) {
                            switch (intconn) {
                                case "WIFI":
                                    textInt.setText("Вы подключены к Wi-Fi другого провайдера.");
                                    textInt.setTextColor(ContextCompat.getColor(this, R.color.blue_color));
                                    break;
                                case "MOBILE":
                                    textInt.setText("Сейчас Вы подключены через мобильный Интернет.");
                                    textInt.setTextColor(ContextCompat.getColor(this, R.color.blue_color));
                                    break;
                                case "HNT":
                                    textInt.setText("Сейчас Вы подключены к Интернет от провайдера Acme Broadband");
                                    textInt.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                                    break;
                                case "NOINTERNET":
                                    textInt.setText("В настоящее время у Вас нет подключения к Интернет на Вашем мобильном устройстве.");
                                    textInt.setTextColor(ContextCompat.getColor(this, R.color.red_color));
                                    break;
                            }
                        }
                    } else {
                        String s = "Вы авторизованы в приложении и больше никаких действий не требуется." +
                                " Вы можете добавить авторизацию по другому договору, указав его номер, пароль и нажать кнопку Авторизоваться.";
                        textInt.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                        textInt.setText(s);
                    }
                });
            } catch (Exception e) {
                // Any failure of the check or of the get() call is only logged, and textInt keeps
                // its layout text.
                Log.d(TAG, "Error checking internet connection");
            }
        }).start();
    }

    private void clearPasswordErrors() {
        if (contractsContainer == null) return;

        for (int i = 0; i < contractsContainer.getChildCount(); i++) {
            View contractView = contractsContainer.getChildAt(i);
            if (contractView != null) {
                EditText password = contractView.findViewById(R.id.password);

                if (password != null) {
                    password.setError(null);
                }
            }
        }
    }

    /**
     * Reports to the view model whether some row has both fields filled, along with the phone,
     * email and that row's password. The resulting errors come back through the LoginFormState
     * observer.
     */
    private void validateForm() {
        if (!isActivityActive) return;

        boolean hasValidContract = false;
        String firstPassword = "";
        List<ContractPair> contractPairs = getContractPairs();

        // Only the first complete row counts. Its password is the only one validated, and with no
        // complete row the password sent is empty.
        for (ContractPair pair : contractPairs) {
            if (!pair.contractNumber.trim().isEmpty() && !pair.password.trim().isEmpty()) {
                hasValidContract = true;
                firstPassword = pair.password;
                Log.d(TAG, "Найден валидный договор: " + pair.contractNumber);
                break;
            }
        }

        // The flag is handed over before loginDataChanged is called, in this order, on every
        // validation.
        loginViewModel.setHasValidContract(hasValidContract);

        loginViewModel.loginDataChanged(
                phonenumberEditText.getText().toString(),
                useremailEditText.getText().toString(),
                firstPassword
        );

        Log.d(TAG, "Результат валидации: hasValidContract=" + hasValidContract +
                ", phone=" + phonenumberEditText.getText().toString() +
                ", email=" + useremailEditText.getText().toString());
    }

    /**
     * Appends an empty row, then recomputes remove-button visibility (a second row makes removal
     * possible), the add button and form validity.
     */
    private void addContractField() {
        if (!isActivityActive) return;

        addContractFieldWithData("", "");
        updateRemoveButtonsVisibility();
        updateAddContractButtonVisibility();
        validateForm();
    }

    /**
     * Inflates and wires one row, filling it with number and password before any watcher is
     * attached.
     */
    private void addContractFieldWithData(String number, String password) {
        Log.d(TAG, "Добавление поля договора: номер=" + number);
        contractCount++;
        // Inflating with attachToRoot false uses the container only for layout params. The row is
        // added at the end of this method, after all listeners are set.
        View contractView = getLayoutInflater().inflate(R.layout.contract_item_layout, contractsContainer, false);

        EditText dogovorNumber = contractView.findViewById(R.id.dogovornumber);
        ImageView checkmark = contractView.findViewById(R.id.checkmark);
        EditText passwordField = contractView.findViewById(R.id.password);
        ImageButton removeButton = contractView.findViewById(R.id.remove_contract);

        TextView contractNameText = contractView.findViewById(R.id.contract_name_text);
        LinearLayout contractNameHeader = contractView.findViewById(R.id.contract_name_header);
        ImageButton editNameButton = contractView.findViewById(R.id.edit_contract_name_button);

        if (checkmark != null) {
            checkmark.setVisibility(View.GONE);
        }

        if (dogovorNumber != null && number != null) {
            dogovorNumber.setText(number);
            Log.d(TAG, "Установлен номер договора: " + number);
        }

        if (passwordField != null && password != null) {
            passwordField.setText(password);
            Log.d(TAG, "Установлен пароль");
        }

        // The name header is always visible, but its text appears only for a custom name.
        if (contractNameHeader != null) {
            contractNameHeader.setVisibility(View.VISIBLE);
        }

        // For a restored number, a stored name is shown only when it is non-empty and differs from
        // the number itself.
        if (number != null && !number.isEmpty()) {
            String contractName = getContractName(number);
            if (contractName != null && !contractName.isEmpty() && !contractName.equals(number)) {
                if (contractNameText != null) {
                    contractNameText.setText(contractName);
                    contractNameText.setVisibility(View.VISIBLE);
                }
            } else {
                if (contractNameText != null) {
                    contractNameText.setVisibility(View.GONE);
                }
            }
        } else {
            if (contractNameText != null) {
                contractNameText.setVisibility(View.GONE);
            }
        }

        // The number is read when the button is clicked, not when the row is created, so it
        // follows later edits; an empty number gets a toast instead of the dialog.
        if (editNameButton != null) {
            editNameButton.setOnClickListener(v -> {
                String contractNumber = "";
                if (dogovorNumber != null) {
                    contractNumber = dogovorNumber.getText().toString().trim();
                }
                if (contractNumber.isEmpty()) {
                    Toast.makeText(this, "Сначала введите номер договора", Toast.LENGTH_SHORT).show();
                    return;
                }
                String finalContractNumber = contractNumber;
                // The callback reads the name back from storage. It runs after both Save and
                // Cancel, so the row shows whatever ended up stored.
                showContractNameDialog(finalContractNumber, () -> {
                    String updatedName = getContractName(finalContractNumber);
                    if (updatedName != null && !updatedName.isEmpty() && !updatedName.equals(finalContractNumber)) {
                        if (contractNameText != null) {
                            contractNameText.setText(updatedName);
                            contractNameText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (contractNameText != null) {
                            contractNameText.setVisibility(View.GONE);
                        }
                    }
                });
            });
        }

        if (removeButton != null) {
            // Each remove button captures its own row view, so removal does not depend on the
            // row's position.
            removeButton.setOnClickListener(v -> removeContractField(contractView));
        }

        setupTextWatcherForContract(contractView);

        contractsContainer.addView(contractView);
    }

    /**
     * Removes the row view, deletes its stored entry and then saves again. The save rewrites
     * indices 0 to n-1 from the remaining rows in their new order.
     */
    private void removeContractField(View contractView) {
        if (contractView == null || contractsContainer == null || !isActivityActive) return;

        EditText dogovorNumber = contractView.findViewById(R.id.dogovornumber);
        String contractNumber = dogovorNumber != null ? dogovorNumber.getText().toString().trim() : "";

        Log.d(TAG, "Удаление договора: " + contractNumber);

        contractsContainer.removeView(contractView);
        contractCount--;

        // Storage is searched by the row's trimmed number. A row with an unsaved or empty number
        // may match nothing, in which case only the log line is written.
        removeContractFromStorage(contractNumber);

        saveContracts();

        updateRemoveButtonsVisibility();
        updateAddContractButtonVisibility();
        validateForm();
    }

    /**
     * Deletes the stored entry for contractNumber and shifts every later index down by one, so the
     * indices stay contiguous. For example, with count 3, removing index 0 moves 1 to 0 and 2 to
     * 1, deletes the old index-2 keys and stores count 2.
     */
    private void removeContractFromStorage(String contractNumber) {
        int count = SharedPrefSingleton.getInstance().getInt("contract_count", 0);

        int removeIndex = -1;
        for (int i = 0; i < count; i++) {
            String number = SharedPrefSingleton.getInstance().getString("contract_" + i + "_number", "");
            if (number.equals(contractNumber)) {
                removeIndex = i;
                break;
            }
        }

        if (removeIndex == -1) {
            Log.d(TAG, "Договор не найден для удаления: " + contractNumber);
            return;
        }

        Log.d(TAG, "Удаление договора с индексом: " + removeIndex + ", номер: " + contractNumber);

        SharedPrefSingleton.getInstance().remove("contract_" + removeIndex + "_number");
        SharedPrefSingleton.getInstance().remove("contract_" + removeIndex + "_password");
        SharedPrefSingleton.getInstance().remove("contract_name_" + removeIndex + "_name");
        SharedPrefSingleton.getInstance().remove("contract_" + removeIndex + "_auth_status");

        // Each later entry's four keys are copied one slot down, and then its old keys are
        // removed.
        for (int i = removeIndex + 1; i < count; i++) {
            String number = SharedPrefSingleton.getInstance().getString("contract_" + i + "_number", "");
            String password = SharedPrefSingleton.getInstance().getString("contract_" + i + "_password", "");
            String name = SharedPrefSingleton.getInstance().getString("contract_name_" + i + "_name", "");
            boolean authStatus = SharedPrefSingleton.getInstance().getBoolean("contract_" + i + "_auth_status", false);

            SharedPrefSingleton.getInstance().put("contract_" + (i - 1) + "_number", number);
            SharedPrefSingleton.getInstance().put("contract_" + (i - 1) + "_password", password);
            SharedPrefSingleton.getInstance().put("contract_name_" + (i - 1) + "_name", name);
            SharedPrefSingleton.getInstance().put("contract_" + (i - 1) + "_auth_status", authStatus);

            SharedPrefSingleton.getInstance().remove("contract_" + i + "_number");
            SharedPrefSingleton.getInstance().remove("contract_" + i + "_password");
            SharedPrefSingleton.getInstance().remove("contract_name_" + i + "_name");
            SharedPrefSingleton.getInstance().remove("contract_" + i + "_auth_status");
        }

        SharedPrefSingleton.getInstance().put("contract_count", count - 1);

        // When the removed contract was current, the entry now at index 0 becomes current; with no
        // entries left, current_contract becomes "".
        String currentContract = SharedPrefSingleton.getInstance().getString("current_contract", "");
        if (currentContract.equals(contractNumber)) {
            if (count > 1) {
                String newCurrent = SharedPrefSingleton.getInstance().getString("contract_0_number", "");
                SharedPrefSingleton.getInstance().put("current_contract", newCurrent);
            } else {
                SharedPrefSingleton.getInstance().put("current_contract", "");
            }
        }
    }

    /**
     * Remove buttons are shown only while there is more than one row, so the last row cannot be
     * removed. For example, with 2 rows both buttons show, and with 1 row it is hidden.
     */
    private void updateRemoveButtonsVisibility() {
        if (contractsContainer == null || !isActivityActive) return;

        runOnUiThread(() -> {
            for (int i = 0; i < contractsContainer.getChildCount(); i++) {
                View contractView = contractsContainer.getChildAt(i);
                if (contractView != null) {
                    ImageButton removeButton = contractView.findViewById(R.id.remove_contract);
                    if (removeButton != null) {
                        if (contractsContainer.getChildCount() > 1) {
                            removeButton.setVisibility(View.VISIBLE);
                        } else {
                            removeButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns one pair per child row in on-screen order, with trimmed text. Empty rows are
     * included, so the list size equals the number of row views.
     */
    public List<ContractPair> getContractPairs() {
        List<ContractPair> pairs = new ArrayList<>();
        if (contractsContainer == null) return pairs;

        for (int i = 0; i < contractsContainer.getChildCount(); i++) {
            View contractView = contractsContainer.getChildAt(i);
            if (contractView != null) {
                EditText dogovorNumber = contractView.findViewById(R.id.dogovornumber);
                EditText password = contractView.findViewById(R.id.password);

                String number = "";
                String pass = "";

                if (dogovorNumber != null) {
                    number = dogovorNumber.getText().toString().trim();
                }

                if (password != null) {
                    pass = password.getText().toString().trim();
                    Log.d(TAG, "getContractPairs: получен пароль из поля");
                }

                Log.d(TAG, "getContractPairs: договор " + i + ": номер=" + number);
                pairs.add(new ContractPair(number, pass));
            }
        }
        return pairs;
    }

    /**
     * Attaches contract watchers to every row already present in the container.
     */
    private void setupContractTextWatchers() {
        if (contractsContainer == null) return;

        for (int i = 0; i < contractsContainer.getChildCount(); i++) {
            View contractView = contractsContainer.getChildAt(i);
            setupTextWatcherForContract(contractView);
        }
    }

    /**
     * One watcher is shared by the number and password fields of a row. Each edit revalidates,
     * rechecks the add button and schedules a save.
     */
    private void setupTextWatcherForContract(View contractView) {
        if (contractView == null) return;

        EditText dogovorNumber = contractView.findViewById(R.id.dogovornumber);
        EditText password = contractView.findViewById(R.id.password);

        TextWatcher contractTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (isActivityActive) {
                    validateForm();
                    updateAddContractButtonVisibility();

                    // new Handler() binds to the main looper, since watchers run on the main
                    // thread. Every edit posts its own save 500 ms later, and none is cancelled,
                    // so a burst of typing produces one save per change.
                    new Handler().postDelayed(() -> {
                        if (isActivityActive) {
                            saveContracts();
                        }
                    }, 500);
                }
            }
        };

        if (dogovorNumber != null) {
            dogovorNumber.addTextChangedListener(contractTextWatcher);
        }

        if (password != null) {
            password.addTextChangedListener(contractTextWatcher);
        }
    }

    /**
     * Rewrites the stored entries from the rows currently on screen: number, password and auth
     * status taken from the checkmark. It adds a default name and the current contract where these
     * are missing.
     */
    private void saveContracts() {
        if (contractsContainer == null) return;

        List<ContractPair> contractPairs = getContractPairs();
        Log.d(TAG, "Сохранение договоров, количество: " + contractPairs.size());

        // The count includes empty rows, so restoreContracts recreates them as well.
        SharedPrefSingleton.getInstance().put("contract_count", contractPairs.size());

        for (int i = 0; i < contractPairs.size(); i++) {
            ContractPair pair = contractPairs.get(i);
            SharedPrefSingleton.getInstance().put("contract_" + i + "_number", pair.contractNumber);
            SharedPrefSingleton.getInstance().put("contract_" + i + "_password", pair.password);

            Log.d(TAG, "Сохранение договора " + i + ": номер=" + pair.contractNumber);

            boolean isAuthorized = isContractAuthorized(pair.contractNumber);
            SharedPrefSingleton.getInstance().put("contract_" + i + "_auth_status", isAuthorized);

            // An authorized entry with no stored name gets its number as its name, which the
            // display code treats as "no custom name".
            String existingName = SharedPrefSingleton.getInstance().getString("contract_name_" + i + "_name", "");
            if (existingName.isEmpty() && isAuthorized) {
                SharedPrefSingleton.getInstance().put("contract_name_" + i + "_name", pair.contractNumber);
            }

            // current_contract is filled only when it is empty, and only from row 0 with a
            // non-empty number. At that moment the row's password is also stored under the plain
            // password key.
            String existingCurrentContract = SharedPrefSingleton.getInstance().getString("current_contract", "");
            if (existingCurrentContract.isEmpty() && i == 0 && !pair.contractNumber.isEmpty()) {
                SharedPrefSingleton.getInstance().put("current_contract", pair.contractNumber);
                SharedPrefSingleton.getInstance().put("password", pair.password);
                Log.d(TAG, "Установлен текущий договор: " + pair.contractNumber);
            }
        }
    }

    /**
     * Clears the container and inflates one row per stored index, checkmarking those stored as
     * authorized. With contract_count 0, a single empty row is created so the form is never
     * without a row.
     */
    private void restoreContracts() {
        if (contractsContainer == null) return;

        contractsContainer.removeAllViews();
        int count = SharedPrefSingleton.getInstance().getInt("contract_count", 0);
        Log.d(TAG, "Восстановление договоров, количество: " + count);

        if (count == 0) {
            addContractFieldWithData("", "");
        } else {
            for (int i = 0; i < count; i++) {
                String number = SharedPrefSingleton.getInstance().getString("contract_" + i + "_number", "");
                String password = SharedPrefSingleton.getInstance().getString("contract_" + i + "_password", "");
                boolean isAuthorized = SharedPrefSingleton.getInstance().getBoolean("contract_" + i + "_auth_status", false);

                Log.d(TAG, "Договор " + i + ": номер=" + number + ", авторизован=" + isAuthorized);

                addContractFieldWithData(number, password);

                // updateContractCheckmark finds the row by number, so it must run after
                // addContractFieldWithData has added the row. On the main thread its runOnUiThread
                // block runs at once.
                if (!number.isEmpty() && isAuthorized) {
                    updateContractCheckmark(number, true);
                }
            }
        }

        // The visibility and validation steps run once, after all rows exist.
        updateRemoveButtonsVisibility();
        updateAddContractButtonVisibility();
        validateForm();
    }

    /**
     * Removes all row views and the indexed keys for the stored count, sets the count to 0 and
     * leaves one empty row so the form stays usable.
     */
    private void clearContracts() {
        if (contractsContainer == null) return;

        contractsContainer.removeAllViews();
        int count = SharedPrefSingleton.getInstance().getInt("contract_count", 0);

        for (int i = 0; i < count; i++) {
            SharedPrefSingleton.getInstance().remove("contract_" + i + "_number");
            SharedPrefSingleton.getInstance().remove("contract_" + i + "_password");
            SharedPrefSingleton.getInstance().remove("contract_name_" + i + "_name");
            SharedPrefSingleton.getInstance().remove("contract_" + i + "_auth_status");
        }

        SharedPrefSingleton.getInstance().put("contract_count", 0);

        resetAllCheckmarks();

        addContractFieldWithData("", "");
        updateRemoveButtonsVisibility();
        updateAddContractButtonVisibility();
        updateRestorePasswordButtonVisibility();

        validateForm();
    }

    /**
     * Only shows a "you are authorized" toast; the row and navigation updates are done by the
     * result observer.
     */
    private void updateUiWithUser(LoggedInUserView model) {
        if (!isActivityActive) return;

        runOnUiThread(() -> {
            try {
                Toast.makeText(this, "Вы авторизованы", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.d(TAG, "Error showing welcome message");
            }
        });
    }

    /**
     * The toast text comes from the stored erroransw value, with a default message when nothing is
     * stored. Both login and restore buttons are enabled again for a retry.
     */
    private void showLoginFailed(@StringRes Integer errorString) {
        if (!isActivityActive) return;

        runOnUiThread(() -> {
            try {
                String errorMessage = SharedPrefSingleton.getInstance().getString("erroransw", "Ошибка авторизации");

                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();

                loginButton.setEnabled(true);
                if (restpassButton != null) {
                    restpassButton.setEnabled(true);
                }
            } catch (Exception e) {
                Log.d(TAG, "Error showing login failed message");
            }
        });
    }

    /**
     * Scans the stored entries and removes each one that has a number but an empty password, using
     * removeContractFromStorage so that the later entries shift down.
     */
    private void cleanupInconsistentData() {
        Log.d(TAG, "Очистка неконсистентных данных договоров");
        int count = SharedPrefSingleton.getInstance().getInt("contract_count", 0);

        for (int i = 0; i < count; i++) {
            String number = SharedPrefSingleton.getInstance().getString("contract_" + i + "_number", "");
            String password = SharedPrefSingleton.getInstance().getString("contract_" + i + "_password", "");

            if (!number.isEmpty() && password.isEmpty()) {
                Log.d(TAG, "Найден неконсистентный договор " + i + ": номер=" + number + ", пароль пустой - удаляем");
                removeContractFromStorage(number);
                // After a removal, the next entry has moved into index i and the total has dropped
                // by one. Stepping both back re-checks the same index; for example, removing index
                // 1 of 3 re-checks index 1 with count 2.
                count--;
                i--;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is cleared before saving, so watchers and delayed saves that fire later skip
        // their work.
        isActivityActive = false;
        saveContracts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the helper's own request code refreshes the status rows.
        if (requestCode == RuntimePermissionHelper.PERMISSION_REQUEST_CODE) {
            updatePermissionsStatus();
        }
    }

    /**
     * Fills the three permission status rows with text and color, shows the settings button while
     * anything is missing and shows the test-notification button only when notifications are on.
     * It then reports the permission mask to the server.
     */
    private void updatePermissionsStatus() {
        if (!isActivityActive) return;

        runOnUiThread(() -> {
            try {
                TextView notificationStatus = findViewById(R.id.notification_status);
                TextView calendarStatus = findViewById(R.id.calendar_status);
                TextView locationStatus = findViewById(R.id.location_status);
                Button openAppSettingsButton = findViewById(R.id.open_app_settings_button);

                if (notificationStatus != null) {
                    boolean notificationsEnabled = permissionHelper.areNotificationsEnabled();
                    String statusText = "Уведомления: " + (notificationsEnabled ? "✓ Включены" : "✗ Отключены");
                    notificationStatus.setText(statusText);

                    if (notificationsEnabled) {
                        notificationStatus.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    } else {
                        notificationStatus.setTextColor(ContextCompat.getColor(this, R.color.red_color));
                    }
                }

                if (calendarStatus != null) {
                    boolean calendarGranted = permissionHelper.isCalendarPermissionGranted();
                    String statusText = "Календарь: " + (calendarGranted ? "✓ Доступ разрешен" : "✗ Доступ запрещен");
                    calendarStatus.setText(statusText);

                    if (calendarGranted) {
                        calendarStatus.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    } else {
                        calendarStatus.setTextColor(ContextCompat.getColor(this, R.color.red_color));
                    }
                }

                if (locationStatus != null) {
                    boolean locationGranted = permissionHelper.isLocationPermissionGranted();
                    String statusText = "Местоположение (WiFi): " + (locationGranted ? "✓ Доступ разрешен" : "✗ Доступ запрещен");
                    locationStatus.setText(statusText);

                    if (locationGranted) {
                        locationStatus.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    } else {
                        locationStatus.setTextColor(ContextCompat.getColor(this, R.color.red_color));
                    }
                }

                // The settings button stays visible unless the helper reports all permissions
                // available and notifications enabled.
                if (openAppSettingsButton != null) {
                    boolean allPermissionsGranted = permissionHelper.isAllPermissionAvailable() &&
                            permissionHelper.areNotificationsEnabled();
                    if (allPermissionsGranted) {
                        openAppSettingsButton.setVisibility(View.GONE);
                    } else {
                        openAppSettingsButton.setVisibility(View.VISIBLE);
                    }
                }

                Button testNotificationsButton = findViewById(R.id.test_notifications_button);
                if (testNotificationsButton != null) {
                    boolean notificationsEnabled = permissionHelper.areNotificationsEnabled();
                    testNotificationsButton.setVisibility(notificationsEnabled ? View.VISIBLE : View.GONE);
                }

            } catch (Exception e) {
                Log.e(TAG, "Ошибка обновления статуса разрешений", e);
            }
        });

        // Because onResume also calls this method, the mask is sent again each time the screen
        // returns, as long as the activity is active.
        sendPermissionsMaskAsync();
    }

    /**
     * Builds a bit mask of granted permissions and sends it in a GET request on a new thread. Any
     * exception is logged and dropped.
     */
    private void sendPermissionsMaskAsync() {
        new Thread(() -> {
            try {
                boolean notificationsGranted = permissionHelper.areNotificationsEnabled();
                boolean calendarGranted = permissionHelper.isCalendarPermissionGranted();
                boolean locationGranted = permissionHelper.isLocationPermissionGranted();
                boolean cameraGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                // For example, notifications and camera granted with calendar and location denied
                // gives 1 | 16 = 17.
                int mask = (notificationsGranted ? 1 : 0)     // 1 - уведомления
                        | (calendarGranted ? 2 : 0)        // 2 - календарь
                        | (locationGranted ? 4 : 0)        // 4 - местоположение/геолокация
                         | (cameraGranted ? 0x10 : 0);       // 16 - камера

                SharedPrefSingleton prefs = SharedPrefSingleton.getInstance();
                // The appid key is written by the message button, so until that button has been
                // used with a full phone number the upload is skipped.
                String appId = prefs.getString("appid", "");
                String baseUrl = prefs.getString("urlRegisterM", "https://provider.example/app/register_m.php");

                if (appId == null || appId.isEmpty() || baseUrl == null || baseUrl.isEmpty()) {
                    Log.d(TAG, "Пропуск отправки маски разрешений: appid или urlRegisterM не заданы");
                    return;
                }

                // Locale.US keeps the %d digits in ASCII whatever the device locale.
                String url = String.format(Locale.US, "%s?appid=%s&qr=3&permissions=%d", baseUrl, appId, mask);
                Log.d(TAG, "Отправка маски разрешений: " + url);

                // A new client is created for each upload. The response body is closed without
                // being read, which releases the connection.
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(url).build();
                Response response = client.newCall(request).execute();
                if (response.body() != null) {
                    response.body().close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Ошибка отправки маски разрешений", e);
            }
        }).start();
    }

    /**
     * Shows one test notification at once and a second one 10 seconds later.
     */
    private void sendTestNotifications() {
        try {
            NotificationUtils.showTestMessageNotification(this);
            Context appContext = getApplicationContext();
            // The delayed call uses the main looper and the application context, so it does not
            // hold the activity and still runs if the activity has finished by then.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                NotificationUtils.showTestNetworkProblemNotification(appContext);
            }, 10000);
            Toast.makeText(this, "Тестовые уведомления отправлены", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Ошибка отправки тестовых уведомлений", e);
            Toast.makeText(this, "Ошибка отправки тестовых уведомлений", Toast.LENGTH_SHORT).show();
        }
    }
}
