/*
 * Creates one ModernSlideFragment per layout id in the given array, so the page count and page
 * order follow the array exactly.
 */
package com.talvelor.newhnt.ui.firstslide;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class ModernSlidePagerAdapter extends FragmentStateAdapter {

    private final int[] pageLayouts;

    public ModernSlidePagerAdapter(@NonNull FragmentActivity fragmentActivity, int[] pageLayouts) {
        super(fragmentActivity);
        this.pageLayouts = pageLayouts;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // ViewPager2 only asks for positions below getItemCount, so the array index stays in
        // range.
        return ModernSlideFragment.newInstance(pageLayouts[position]);
    }

    @Override
    public int getItemCount() {
        return pageLayouts.length;
    }
}
