/*
 * Wraps LoginDataSource as one shared repository that forwards login requests and keeps, in
 * memory, the user from the last successful login.
 */
package com.talvelor.newhnt.data;

import android.util.Log;

import com.talvelor.newhnt.data.model.LoggedInUser;

/**
 * Class that requests authentication and user information from the data source and
 * keeps the logged-in user.
 */
public class LoginRepository {
    private String TAG = "АВ - LoginRepository";
    private static volatile LoginRepository instance;

    private LoginDataSource dataSource;

    private LoggedInUser user = null;

    // private constructor : singleton access
    private LoginRepository(LoginDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The first call creates the instance with its data source; later calls return that instance
     * and ignore their argument.
     */
    public static LoginRepository getInstance(LoginDataSource dataSource) {
        if (instance == null) {
            instance = new LoginRepository(dataSource);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public void logout() {
        user = null;
        dataSource.logout();
    }

    private void setLoggedInUser(LoggedInUser user) {
        this.user = user;
    }

    public Result<LoggedInUser> login(String phonenumber, String username, String dogovor, String password) {
        // handle login
        Log.d(TAG, "начинаем авторизацию с договором: " + dogovor);
        Result<LoggedInUser> result = dataSource.login(phonenumber, username, dogovor, password);

        // A failed login leaves the previously stored user untouched, so isLoggedIn keeps its
        // earlier answer.
        if (result instanceof Result.Success) {
            setLoggedInUser(((Result.Success<LoggedInUser>) result).getData());

            // Same slicing as in LoginDataSource; reaching Success means the data source already
            // sliced this number, so it has at least 15 characters.
            String fmtphonenumber = phonenumber.substring(1,4) + phonenumber.substring(6,9) + phonenumber.substring(10,12) + phonenumber.substring(13,15);
            String appID = "Andr0" + fmtphonenumber;
            Log.d(TAG, appID);
            Log.d(TAG, phonenumber);
            Log.d(TAG, username);
            Log.d(TAG, "Договор: " + dogovor);
        }
        return result;
    }
}
