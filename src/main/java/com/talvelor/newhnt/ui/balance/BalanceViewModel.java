/*
 * Holds the balance screen's header text as LiveData, set once to a fixed string when the
 * ViewModel is created.
 */
package com.talvelor.newhnt.ui.balance;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BalanceViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public BalanceViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("Состояние лицевого счета за последние 6 месяцев");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
