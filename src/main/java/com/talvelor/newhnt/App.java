package com.talvelor.newhnt;

import android.app.Application;

import com.talvelor.newhnt.utils.SharedPrefSingleton;

/**
 * Prepares SharedPrefSingleton before any component starts, so getInstance() without a context
 * works on every cold-start path (widget, notification, LoginActivity, JivoActivity).
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPrefSingleton.getInstance(this);
    }
}
