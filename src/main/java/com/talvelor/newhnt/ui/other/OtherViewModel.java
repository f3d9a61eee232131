/*
 * Holds a fixed header string in LiveData, set once in the constructor and exposed read-only for
 * OtherFragment to observe.
 */
package com.talvelor.newhnt.ui.other;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class OtherViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public OtherViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("Настройки и другие сервисы");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
