/*
 * Supplies the three pages of the Wi-Fi screen to a ViewPager2 and creates a new fragment for a
 * position each time the pager asks for one.
 */
package com.talvelor.newhnt.ui.wifi;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class WiFiInform_PagerAdapter extends FragmentStateAdapter {

    private static final int TAB_COUNT = 3;

    public WiFiInform_PagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Positions 0 to 2 match the tab labels set in WiFiMainActivity.setupTabs. getItemCount is
        // 3, so the pager never asks for the default case.
        switch (position) {
            case 0:
                return new WiFiMainFragment();
            case 1:
                return new WiFiInform_2();
            case 2:
                return new WiFiInform_3();
            default:
                return new WiFiMainFragment();
        }
    }

    @Override
    public int getItemCount() {
        return TAB_COUNT;
    }
}
