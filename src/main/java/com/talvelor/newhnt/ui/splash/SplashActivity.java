/*
 * Shows an animated splash screen and then opens MainActivity. onCreate binds the views first,
 * then startSequentialAnimation posts every step to the main thread with a fixed delay counted
 * from that moment. The steps therefore run in order of their delay values: logo at 400 ms, glow
 * at 1200, text at 1500, loading indicator at 2000, pulse at 2200 and navigation at 4000. Every
 * step works on the views bound in initializeViews.
 */
package com.talvelor.newhnt.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talvelor.newhnt.MainActivity;
import com.talvelor.newhnt.R;

public class SplashActivity extends AppCompatActivity {

    private ImageView logoImage;
    private TextView splashText;
    private View glowEffect;
    private ProgressBar loadingIndicator;
    private LinearLayout mainContainer;

    // Time settings for sequential animation
    private static final int LOGO_SEQUENTIAL_DELAY = 400;    // Logo enters sequentially
    private static final int GLOW_EFFECT_DELAY = 1200;       // Glow effect
    private static final int TEXT_ANIMATION_DELAY = 1500;    // Text appears
    private static final int PULSE_EFFECT_DELAY = 2200;      // Pulsing effect
    /**
     * The indicator step at 2000 ms runs before the pulse step at 2200 ms, even though it is
     * listed after it below; run order follows these values, not the step numbering.
     */
    private static final int LOADING_INDICATOR_DELAY = 2000; // Loading indicator
    private static final int TOTAL_DURATION = 4000;          // 4 seconds total

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Views must be bound before any posted step runs, since every step dereferences these
        // fields.
        initializeViews();
        startSequentialAnimation();
    }

    private void initializeViews() {
        logoImage = findViewById(R.id.logo_image);
        splashText = findViewById(R.id.splash_text);
        glowEffect = findViewById(R.id.glow_effect);
        loadingIndicator = findViewById(R.id.loading_indicator);
        mainContainer = findViewById(R.id.main_container);
    }

    /**
     * Each Handler is created on the main thread, so every Runnable runs there. All delays are
     * counted from this call, not from the end of the previous step, so changing one delay does
     * not shift the others.
     */
    private void startSequentialAnimation() {
        // Fade in main container
        mainContainer.animate()
                .alpha(1f)
                .setDuration(500)
                .start();

        // 0. Start sequential swipe animation for logo
        new Handler().postDelayed(this::startLogoSequentialAnimation, LOGO_SEQUENTIAL_DELAY);

        // 1. Start glow effect
        new Handler().postDelayed(this::startGlowEffect, GLOW_EFFECT_DELAY);

        // 2. Start text animation with wave effect
        new Handler().postDelayed(this::startTextAnimation, TEXT_ANIMATION_DELAY);

        // 3. Start pulsing effect
        new Handler().postDelayed(this::startPulseEffect, PULSE_EFFECT_DELAY);

        // 4. Show loading indicator
        new Handler().postDelayed(this::showLoadingIndicator, LOADING_INDICATOR_DELAY);

        // 5. Close splash screen and go to main activity
        new Handler().postDelayed(this::navigateToMainActivity, TOTAL_DURATION);
    }

    private void startLogoSequentialAnimation() {
        // Animation is already set in XML, just start it
        Animation sequentialAnimation = AnimationUtils.loadAnimation(this, R.anim.logo_sequential);
        // A view Animation does not change the view's own properties, so alpha is set to 1 to keep
        // the logo visible after the animation ends.
        logoImage.startAnimation(sequentialAnimation);
        logoImage.setAlpha(1f);

        // Listen for animation completion
        sequentialAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Animation started
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Animation finished
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Not used
            }
        });
    }

    private void startGlowEffect() {
        // Glow effect through alpha change
        if (glowEffect != null) {
            glowEffect.setVisibility(View.VISIBLE);
            glowEffect.animate()
                    .alpha(0.9f)
                    .setDuration(600)
                    .withEndAction(() -> {
                        // Glow pulsation
                        glowEffect.animate()
                                .alpha(0.3f)
                                .setDuration(400)
                                .withEndAction(() -> {
                                    glowEffect.animate()
                                            .alpha(0.7f)
                                            .setDuration(500)
                                            .withEndAction(() -> {
                                                glowEffect.animate()
                                                        .alpha(0f)
                                                        .setDuration(800)
                                                        .start();
                                            })
                                            .start();
                                })
                                .start();
                    })
                    .start();
        }
    }

    private void startTextAnimation() {
        // Text wave effect
        Animation textAnimation = AnimationUtils.loadAnimation(this, R.anim.text_wave);
        splashText.startAnimation(textAnimation);
        // Set for the same reason as the logo: the text stays visible once the view animation
        // ends.
        splashText.setAlpha(1f);
    }

    private void startPulseEffect() {
        // Pulsing effect for active elements
        Animation pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse_effect);
        // Starting this animation replaces the wave animation on the same text view if the wave is
        // still running at 2200 ms.
        splashText.startAnimation(pulseAnimation);
    }

    private void showLoadingIndicator() {
        // Smoothly show loading indicator
        loadingIndicator.animate()
                .alpha(1f)
                .setDuration(300)
                .start();
    }

    private void navigateToMainActivity() {
        // A splash left with back or destroyed before its time opens nothing.
        if (isFinishing() || isDestroyed()) return;
        // Smooth fade out and transition to new activity
        mainContainer.animate()
                .alpha(0f)
                .setDuration(500)
                .withEndAction(() -> {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    // Called right after startActivity and finish so that the fade-in and fade-out
                    // animations apply to this transition instead of the default one.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                })
                .start();
    }
}
