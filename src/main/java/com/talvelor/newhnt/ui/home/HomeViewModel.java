/*
 * Holds the home screen's header text as LiveData, filled at construction and on demand from the
 * saved current contract, and falls back to a fixed account-information label when none is stored.
 */
package com.talvelor.newhnt.ui.home;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.talvelor.newhnt.utils.SharedPrefSingleton;

public class HomeViewModel extends AndroidViewModel {

    private MutableLiveData<String> mText;

    public HomeViewModel(Application application) {
        super(application);
        mText = new MutableLiveData<>();
        updateContractText();
    }

    public void updateContractText() {
        String dogovor = SharedPrefSingleton.getInstance().getString("current_contract", "");
        // An empty string, which is also the default when the key is missing, selects the fallback
        // label; setValue means this must run on the main thread.
        if (!dogovor.isEmpty())
            mText.setValue(dogovor);
        else
            mText.setValue("Информация о лицевом счете");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
