/*
 * Validates the login form and runs the login against the repository, exposing both as LiveData.
 * Each form change calls loginDataChanged, which checks fields in a fixed order and publishes only
 * the first failure. The contract check reads a flag set from outside through setHasValidContract,
 * so that flag must be updated before validation. login runs the repository call on a new
 * background thread and posts a LoginResult carrying the contract number.
 */
package com.talvelor.newhnt.ui.login;

import android.util.Log;
import android.util.Patterns;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.data.LoginRepository;
import com.talvelor.newhnt.data.Result;
import com.talvelor.newhnt.data.model.LoggedInUser;

public class LoginViewModel extends ViewModel {

    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
    private LoginRepository loginRepository;
    /**
     * Starts false, so the form stays invalid with the contract error until a caller reports a
     * valid contract.
     */
    private boolean hasValidContract = false;
    private String TAG = "АВ - LoginViewModel";

    LoginViewModel(LoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    public void setHasValidContract(boolean hasValidContract) {
        this.hasValidContract = hasValidContract;
    }

    /**
     * Returns at once, and the outcome arrives later through getLoginResult. Each call starts its
     * own thread, so repeated calls can run at the same time.
     */
    public void login(String phonenumber, String username, String dogovor, String password) {
        Log.d(TAG,"начинаем авторизацию с договором: "+dogovor);
        Thread loginAsyncTask = new Thread(new LoginAsyncTask(phonenumber, username, dogovor, password));
        loginAsyncTask.start();
    }

    /**
     * Calls setValue, so it must run on the main thread. Example: a 15-character phone, a plain
     * name and a six-character password with no valid contract yield the contract error.
     */
    public void loginDataChanged(String phonenumber, String username, String password) {
        Log.d(TAG,"Валидация формы: phone="+phonenumber+", username="+username+", hasContract="+hasValidContract);

        if (!isPhoneNumberValid(phonenumber)) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_phonenumber, null, null));
            Log.d(TAG, "Неверный номер телефона");
        } else if (!isUserNameValid(username)) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_username, null));
            Log.d(TAG, "Неверный email");
        } else if (!hasValidContract) {
            // The contract failure goes into the password error slot, because the form state has
            // no contract field.
            loginFormState.setValue(new LoginFormState(null, null, R.string.invalid_contract));
            Log.d(TAG, "Нет валидного договора");
        } else if (!isPasswordValid(password)) {
            loginFormState.setValue(new LoginFormState(null, null, R.string.invalid_password));
            Log.d(TAG, "Неверный пароль");
        } else {
            loginFormState.setValue(new LoginFormState(true));
            Log.d(TAG, "Форма валидна");
        }
    }

    class LoginAsyncTask implements Runnable {
        private String phonenumber;
        private String username;
        private String dogovor;
        private String password;

        public LoginAsyncTask (String phonenumber, String username, String dogovor, String password) {
            this.phonenumber = phonenumber;
            this.username = username;
            this.dogovor = dogovor;
            this.password = password;
        }

        @Override
        public void run() {
            // Runs on the worker thread, so the repository call may block without freezing the UI.
            Result<LoggedInUser> result = loginRepository.login(phonenumber, username, dogovor, password);

            if (result instanceof Result.Success) {
                LoggedInUser data = ((Result.Success<LoggedInUser>) result).getData();
                // postValue is used because setValue throws when called off the main thread.
                loginResult.postValue(new LoginResult(new LoggedInUserView(data.getDisplayName()),dogovor));
            } else {
                // A failure publishes login_failed together with the same contract number.
                loginResult.postValue(new LoginResult(R.string.login_failed,dogovor));
            }
        }
    }

    // Phone number must be exactly 15 characters after trimming
    private boolean isPhoneNumberValid(String phonenumber) {
        return phonenumber != null && phonenumber.trim().length() == 15;
    }

    private boolean isUserNameValid(String username) {
        if (username == null) {
            return false;
        }
        if (username.contains("@")) {
            return Patterns.EMAIL_ADDRESS.matcher(username).matches();
        } else {
            return !username.trim().isEmpty();
        }
    }

    // A placeholder password validation check
    private boolean isPasswordValid(String password) {
        int minPasswordLength = 5;
        // Length must exceed 5 after trimming: six characters pass, five fail, and padding spaces
        // do not count.
        return password != null && password.trim().length() > minPasswordLength;
    }
}
