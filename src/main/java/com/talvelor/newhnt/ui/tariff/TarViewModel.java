/*
 * Holds one LiveData string, set to a fixed heading in the constructor; observers read it through
 * getText, and nothing here changes it afterwards.
 */
package com.talvelor.newhnt.ui.tariff;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TarViewModel extends ViewModel {

    private final MutableLiveData<String> mText;

    public TarViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("Информация о тарифных планах");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
