/*
 * Builds the tariff screen as two tabs in a ViewPager2, with titles set by a TabLayoutMediator,
 * and binds an optional text view to TarViewModel's text. The adapter's page order and the
 * mediator's tab titles both key on position 0 and 1, so they must change together. The mediator
 * is created in onCreateView and detached in onDestroyView, matching the lifetime of the
 * fragment's view.
 */
package com.talvelor.newhnt.ui.tariff;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.talvelor.newhnt.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Вкладка "Тариф": две вкладки, "Мой тариф" (MyTariffFragment) и "Все тарифы"
 * (AllTariffsFragment).
 */
public class TarFragment extends Fragment {

    private TabLayoutMediator tabLayoutMediator;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tariff, container, false);

        // The ViewModel is scoped to this fragment, while the observer uses the view lifecycle, so
        // it stops updating when the view is destroyed.
        TarViewModel tarViewModel = new ViewModelProvider(this).get(TarViewModel.class);
        TextView textView = root.findViewById(R.id.text_tariff);
        // The layout may lack text_tariff, in which case the text is not observed.
        if (textView != null) {
            tarViewModel.getText().observe(getViewLifecycleOwner(), textView::setText);
        }

        TabLayout tabLayout = root.findViewById(R.id.tab_layout);
        ViewPager2 viewPager = root.findViewById(R.id.pager);

        // Positions must match the tab titles below.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Position 0 gives MyTariffFragment; any other position gives AllTariffsFragment.
                return position == 0 ? new MyTariffFragment() : new AllTariffsFragment();
            }

            @Override
            public int getItemCount() {
                // Two pages; changing this needs matching fragments and titles.
                return 2;
            }
        });

        tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(position == 0 ? "Мой тариф" : "Все тарифы"));
        // attach must run after the pager has its adapter, because TabLayoutMediator throws
        // IllegalStateException otherwise.
        tabLayoutMediator.attach();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tabLayoutMediator != null) {
            // Detaching drops the mediator's links to the old view's TabLayout and ViewPager2; the
            // next onCreateView makes a new mediator.
            tabLayoutMediator.detach();
        }
    }
}
