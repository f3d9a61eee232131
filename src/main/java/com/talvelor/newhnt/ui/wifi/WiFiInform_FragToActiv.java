package com.talvelor.newhnt.ui.wifi;

/**
 * Calls a fragment can make into its host activity, implemented by WiFiMainActivity.
 */
public interface WiFiInform_FragToActiv {
    // 1. show Toast
    void showToast(String msg);
    // 2. send request to Fragment_2
    void communicateToFragment2();

}
