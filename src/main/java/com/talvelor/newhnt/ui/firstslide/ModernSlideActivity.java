/*
 * Runs a three-page intro carousel and then sends the user to the next screen. The activity fills
 * a ViewPager2 with the layout ids in pageLayouts through ModernSlidePagerAdapter and applies
 * DepthPageTransformer to every page. A page-change callback keeps three indicator dots in step
 * with the current page, and tapping a dot's container jumps to that page. The close button and
 * the back key both run handleFinishAction. That method stores the first-run flag, opens
 * LoginActivity when no "password" string is saved or MainActivity otherwise, and finishes.
 * SharedPrefSingleton.getInstance(this) runs in onCreate before the no-argument getInstance()
 * calls made later.
 */
package com.talvelor.newhnt.ui.firstslide;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.talvelor.newhnt.MainActivity;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.login.LoginActivity;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

public class ModernSlideActivity extends AppCompatActivity {

    private String TAG = "АВ - ModernSlideActivity";
    private ViewPager2 viewPager;
    private ModernSlidePagerAdapter adapter;
    private ImageButton btnClose;
    /**
     * Each dot only has its background swapped. The containers are the tap targets, and
     * updateIndicators needs all six views to be non-null.
     */
    private View indicator1, indicator2, indicator3;
    private LinearLayout indicatorContainer1, indicatorContainer2, indicatorContainer3;
    
    /**
     * Array order sets the page positions 0 to 2, which match indicator1 to indicator3 and the
     * indices used by setCurrentItem. The dots and click handlers are wired by hand for exactly
     * three pages.
     */
    private int[] pageLayouts = {
        R.layout.fragment_slide_page1,
        R.layout.fragment_slide_page2,
        R.layout.fragment_slide_page3
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initializeUI looks up its views.
        setContentView(R.layout.activity_modern_slide);
        
        Log.d(TAG, "onCreate: Activity создается");
        
        // Инициализировать SharedPreferences
        SharedPrefSingleton.getInstance(this);
        
        // Проверить был ли отказ в разрешениях
        checkPermissionDeniedIntent();
        
        // Инициализировать UI
        initializeUI();
    }

    private void checkPermissionDeniedIntent() {
        // The extra defaults to false, so a launch without it shows no toast.
        if (getIntent() != null && getIntent().getBooleanExtra("permissions_denied", false)) {
            Toast.makeText(this, "Для полноценной работы приложения необходимы все разрешения", Toast.LENGTH_LONG).show();
        }
    }

    private void initializeUI() {
        try {
            viewPager = findViewById(R.id.viewPager);
            btnClose = findViewById(R.id.btnClose);
            indicator1 = findViewById(R.id.indicator1);
            indicator2 = findViewById(R.id.indicator2);
            indicator3 = findViewById(R.id.indicator3);
            indicatorContainer1 = findViewById(R.id.indicatorContainer1);
            indicatorContainer2 = findViewById(R.id.indicatorContainer2);
            indicatorContainer3 = findViewById(R.id.indicatorContainer3);
            
            Log.d(TAG, "viewPager: " + (viewPager != null ? "найден" : "НЕ НАЙДЕН"));
            Log.d(TAG, "btnClose: " + (btnClose != null ? "найден" : "НЕ НАЙДЕН"));
            Log.d(TAG, "indicatorContainer1: " + (indicatorContainer1 != null ? "найден" : "НЕ НАЙДЕН"));
            
            // Without the pager, nothing else is wired: no close button listener, no dot clicks
            // and no initial dot state.
            if (viewPager == null) {
                Log.e(TAG, "ViewPager не найден! Проверьте layout файл");
                return;
            }
            
            setupViewPager();
            setupCloseButton();
            setupIndicatorClicks();
            // Position 0 is the page shown after setAdapter, so the first dot is marked active
            // from the start.
            updateIndicators(0);
        } catch (Exception e) {
            // Any runtime exception during setup is logged, and the screen is left partly wired
            // instead of crashing the activity.
            Log.e(TAG, "Ошибка инициализации UI", e);
        }
    }

    private void setupViewPager() {
        // Создать адаптер
        adapter = new ModernSlidePagerAdapter(this, pageLayouts);
        viewPager.setAdapter(adapter);
        
        // Установить анимацию перехода
        viewPager.setPageTransformer(new DepthPageTransformer());
        
        // Отслеживать смену страниц
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "Страница изменена: " + position);
                // This fires for swipes and also for the setCurrentItem calls made by dot taps, so
                // the dots follow both.
                updateIndicators(position);
            }
        });
    }

    private void setupCloseButton() {
        if (btnClose != null) {
            // Убедимся, что кнопка видна и кликабельна
            btnClose.setBackgroundResource(R.drawable.bg_close_button);
            // Elevation and bringToFront keep the button drawn above the pager pages.
            btnClose.setElevation(10f); // Дополнительная высота
            
            btnClose.setOnClickListener(v -> {
                Log.d(TAG, "Кнопка закрытия нажата");
                handleFinishAction();
            });
            
            // Убеждаемся что кнопка видна
            btnClose.setVisibility(View.VISIBLE);
            btnClose.bringToFront();
        } else {
            Log.e(TAG, "Кнопка закрытия не найдена!");
        }
    }
    
    private void setupIndicatorClicks() {
        // Сделать индикаторы кликабельными
        if (indicatorContainer1 != null) {
            indicatorContainer1.setOnClickListener(v -> {
                Log.d(TAG, "Клик по индикатору 1");
                // Index 0 is the first entry of pageLayouts. With smoothScroll set to true, the
                // jump animates through DepthPageTransformer.
                viewPager.setCurrentItem(0, true);
            });
            indicatorContainer1.setClickable(true);
        }
        
        if (indicatorContainer2 != null) {
            indicatorContainer2.setOnClickListener(v -> {
                Log.d(TAG, "Клик по индикатору 2");
                viewPager.setCurrentItem(1, true);
            });
            indicatorContainer2.setClickable(true);
        }
        
        if (indicatorContainer3 != null) {
            indicatorContainer3.setOnClickListener(v -> {
                Log.d(TAG, "Клик по индикатору 3");
                viewPager.setCurrentItem(2, true);
            });
            indicatorContainer3.setClickable(true);
        }
    }

    /**
     * Every dot is reset to inactive before one is set active, so at most one dot is lit. For
     * example, position 1 makes all three inactive and then sets indicator2 active. A position
     * outside 0 to 2 leaves all three inactive.
     */
    private void updateIndicators(int position) {
        if (indicator1 != null && indicator2 != null && indicator3 != null && 
            indicatorContainer1 != null && indicatorContainer2 != null && indicatorContainer3 != null) {
            Log.d(TAG, "Обновление индикаторов для позиции: " + position);
            
            // Сбросить все индикаторы до неактивного состояния
            indicator1.setBackgroundResource(R.drawable.indicator_inactive);
            indicator2.setBackgroundResource(R.drawable.indicator_inactive);
            indicator3.setBackgroundResource(R.drawable.indicator_inactive);
            
            // Активировать нужный
            switch (position) {
                case 0:
                    indicator1.setBackgroundResource(R.drawable.indicator_active);
                    break;
                case 1:
                    indicator2.setBackgroundResource(R.drawable.indicator_active);
                    break;
                case 2:
                    indicator3.setBackgroundResource(R.drawable.indicator_active);
                    break;
            }
        } else {
            Log.e(TAG, "Индикаторы или их контейнеры не найдены!");
        }
    }

    private void handleFinishAction() {
        Log.d(TAG, "Завершение слайд-активности");
        
        // Установить флаг что первый запуск завершен
        SharedPrefSingleton.getInstance().put("firstrun", true);
        
        // Only a missing value routes to login. Any stored string, even an empty one, goes to
        // MainActivity.
        if(SharedPrefSingleton.getInstance().getString("password", null) == null)
        {
            // НАДО ОТКРЫТЬ СТРАНИЦУ НАСТРОЕК - LoginActivity
            Log.d(TAG, "пароля в настройках нет - открываем страницу настроек LoginActivity");
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
        }
        else
        {
            // ОТКРЫВАЕМ ГЛАВНУЮ СТРАНИЦУ - MainActivity 
            Log.d(TAG, "пароль в настройках есть - открываем страницу настроек MainActivity");
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
        
        // Закрыть активность
        finish();
    }

    @Override
    public void onBackPressed() {
        // При нажатии кнопки "Назад" переходить к следующему экрану
        handleFinishAction();

        // Back performs the same routing as the close button before the default back handling
        // runs.
        super.onBackPressed();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // При возврате в активность поднимаем кнопку закрытия поверх остальных элементов
        if (btnClose != null) {
            // The button is raised again on each resume so that it stays above the pages.
            btnClose.bringToFront();
        }
    }

    // Кастомный трансформер для создания 3D эффекта
    private static class DepthPageTransformer implements ViewPager2.PageTransformer {
        /**
         * A page one full width to the right is drawn at 75 percent size and grows to full size as
         * it reaches the centre.
         */
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            // Pages more than one width away are made fully transparent.
            if (position < -1) { // [-Infinity,-1)
                view.setAlpha(0f);
            } else if (position <= 0) { // [-1,0]
                // The current page and the page to its left are drawn untouched. Resetting alpha,
                // translation and scale clears values left by an earlier call that placed this
                // page in (0,1].
                view.setAlpha(1f);
                view.setTranslationX(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);
            } else if (position <= 1) { // (0,1]
                view.setAlpha(1f - position);
                // The shift cancels the normal slide, so a page on the right stays in the centre
                // behind the current one and fades and shrinks instead of moving. At position 0.5
                // this gives alpha 0.5, a translation of minus half the width and a scale of 0.75
                // + 0.25 × 0.5 = 0.875.
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else { // (1,+Infinity]
                view.setAlpha(0f);
            }
        }
    }
}
