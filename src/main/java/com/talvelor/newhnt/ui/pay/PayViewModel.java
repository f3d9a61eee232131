/*
 * Builds the payment screen header once, from the current contract number and name in shared
 * preferences, and exposes it as read-only LiveData.
 */
package com.talvelor.newhnt.ui.pay;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talvelor.newhnt.utils.SharedPrefSingleton;

public class PayViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public PayViewModel() {
        mText = new MutableLiveData<>();
        String contractNumber = SharedPrefSingleton.getInstance().getString("current_contract", "");
        String contractName = SharedPrefSingleton.getInstance().getString("current_contract_name", "");

        // Shows the name on its own line only when it is present and differs from the number. Name
        // "Дом" with number "123" gives "Дом\nДоговор: 123"; an empty name, or a name equal to
        // "123", gives "Договор: 123".
        if (contractName != null && !contractName.isEmpty() && !contractName.equals(contractNumber)) {
            mText.setValue(contractName + "\nДоговор: " + contractNumber);
        } else {
            mText.setValue(String.format("Договор: %s", contractNumber));
        }
    }

    public LiveData<String> getText() {
        return mText;
    }
}
