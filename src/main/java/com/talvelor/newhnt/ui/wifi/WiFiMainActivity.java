/*
 * Hosts the Wi-Fi pages in a tabbed ViewPager2 and builds the tabs only once location permission
 * is held. onCreate asks the permission helper: if location is granted, the tabs are built at
 * once. Otherwise one location permission is requested, and the tabs are built only when an answer
 * with the helper's request code grants everything; a refusal closes the activity. The activity
 * also implements the fragment callback interface with toasts and exposes the location check to
 * its fragments.
 */
package com.talvelor.newhnt.ui.wifi;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.RuntimePermissionHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class WiFiMainActivity extends AppCompatActivity implements WiFiInform_FragToActiv {

    private WiFiInform_PagerAdapter adapter;
    /**
     * Kept so that onDestroy can detach it; it stays null until setupTabs runs.
     */
    private TabLayoutMediator tabLayoutMediator;
    private RuntimePermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        // Инициализация помощника разрешений
        permissionHelper = RuntimePermissionHelper.getInstance(this);

        // Проверка разрешений при запуске Activity
        checkPermissionsAndSetup();
    }

    /**
     * At most one permission is requested per call: coarse location if the helper reports it
     * unavailable, otherwise fine location. If location is reported as not granted yet both
     * permissions count as available, nothing is requested and the tabs are not built. On the
     * request path the tabs are built later, in onRequestPermissionsResult.
     */
    private void checkPermissionsAndSetup() {
        // Проверяем базовое разрешение на местоположение
        if (!permissionHelper.isLocationPermissionGranted()) {
            Toast.makeText(this,
                    "Для работы с Wi-Fi требуется разрешение на местоположение",
                    Toast.LENGTH_LONG).show();

            // Запрашиваем разрешения для местоположения
            if (!permissionHelper.isPermissionAvailable(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissionHelper.requestPermissionsIfDenied(Manifest.permission.ACCESS_COARSE_LOCATION);
            } else if (!permissionHelper.isPermissionAvailable(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionHelper.requestPermissionsIfDenied(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            // Если разрешение уже есть, настраиваем вкладки
            setupTabs();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Обрабатываем результаты запроса разрешений
        if (requestCode == RuntimePermissionHelper.PERMISSION_REQUEST_CODE) {
            // Only request code 1 is handled here. An empty grantResults means the request was
            // cancelled, which counts as a refusal.
            boolean allPermissionsGranted = grantResults.length > 0;

            // The first refused permission ends the loop.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            // Only a full grant reaches setupTabs; any refusal or cancellation ends in finish().
            if (allPermissionsGranted) {
                // Все разрешения получены, настраиваем вкладки
                setupTabs();
                Toast.makeText(this, "Разрешения предоставлены", Toast.LENGTH_SHORT).show();
            } else {
                // Не все разрешения получены
                Toast.makeText(this,
                        "Для работы с Wi-Fi необходимы разрешения",
                        Toast.LENGTH_LONG).show();
                finish(); // Закрываем активити, так как без разрешений работа невозможна
            }
        }
    }

    private void setupTabs() {
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager2 viewPager = findViewById(R.id.pager);

        // Инициализация адаптера
        adapter = new WiFiInform_PagerAdapter(this);
        // The adapter must be set before attach, because TabLayoutMediator.attach throws if the
        // ViewPager2 has no adapter.
        viewPager.setAdapter(adapter);

        // Привязка TabLayout к ViewPager2
        tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> {
                    // Called once for each tab position. The labels must follow the page order in
                    // WiFiInform_PagerAdapter: 0 WiFiMainFragment, 1 WiFiInform_2, 2 WiFiInform_3.
                    if (position == 0) {
                        tab.setText("Мой Wi-Fi");
                        tab.setIcon(R.drawable.ic_network_check_white_24dp);
                    } else if (position == 1) {
                        tab.setText("Wi-Fi вокруг");
                        tab.setIcon(R.drawable.ic_wifi_white_24dp);
                    } else if (position == 2) {
                        tab.setText("Помощь");
                        tab.setIcon(R.drawable.ic_live_help_white_24dp);
                    }
                });
        tabLayoutMediator.attach();

        // Настройка внешнего вида TabLayout
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorAccent));
        // The first colour is for unselected tabs and the second for the selected tab.
        tabLayout.setTabTextColors(
                ContextCompat.getColor(this, R.color.white_color),   // цвет текста неактивных вкладок
                ContextCompat.getColor(this, R.color.colorAccent)    // цвет текста активной вкладки
        );
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the tabs were never built, for example after a refusal closed the activity.
        if (tabLayoutMediator != null) {
            tabLayoutMediator.detach();
        }
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void communicateToFragment2() {
        // Only shows a toast; nothing is passed to any fragment.
        showToast("Communication with Fragment 2");
    }

     // Метод для проверки разрешений из фрагментов
    public boolean hasLocationPermission() {
        // Uses the same helper check as checkPermissionsAndSetup.
        return permissionHelper.isLocationPermissionGranted();
    }

}
