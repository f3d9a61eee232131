/*
 * Builds LoginViewModel for ViewModelProvider, giving it LoginRepository.getInstance over a new
 * LoginDataSource built with the application context; any other requested class throws
 * IllegalArgumentException.
 */
package com.talvelor.newhnt.ui.login;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.talvelor.newhnt.data.LoginDataSource;
import com.talvelor.newhnt.data.LoginRepository;

/**
 * ViewModel provider factory to instantiate LoginViewModel.
 * Required given LoginViewModel has a non-empty constructor
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {

    private final Context context;

    public LoginViewModelFactory(Context context) {
        // Only the application context is kept, so neither this factory nor the data source holds
        // on to an Activity.
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts a supertype of LoginViewModel that is asked for.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(LoginRepository.getInstance(new LoginDataSource(context)));
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
