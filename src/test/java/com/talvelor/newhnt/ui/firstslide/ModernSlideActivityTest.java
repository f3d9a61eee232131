/*
 * Tests the three-page intro. It covers the first-launch path from the launcher through the intro
 * to login, the buttons on pages 2 and 3 and the intents they start, and the page 3 connection
 * text with mobile data and with no network. It also covers the back key for a user with a stored
 * password. Pages are reached through showPage, which taps the page's indicator and finds the page
 * fragment by the tag FragmentStateAdapter gives it, "f" plus the item id. Started intents are
 * read from the application's shadow one at a time, in start order.
 */
package com.talvelor.newhnt.ui.firstslide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.MainActivity;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.join.JoinActivity;
import com.talvelor.newhnt.ui.login.LoginActivity;
import com.talvelor.newhnt.ui.trace.TraceActivity;
import com.talvelor.newhnt.ui.wifi.WiFiMainActivity;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModernSlideActivityTest {
    /**
     * The application under test, used to build intents and to read the activities it starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Mobile data, so page 3 reports a mobile connection in the second test.
        AppHost.useNetwork("MOBILE");
    }

    @Test
    public void firstRunGoesFromTheLauncherThroughTheIntroPagesToLogin() throws Exception {
        Activity top = AppHost.launch();
        // Polls up to 80 times at 100 ms each, about 8 s, until the intro is on top.
        for (int i = 0; i < 80 && !(top instanceof ModernSlideActivity); i++) top = AppHost.run(100);
        assertTrue(top instanceof ModernSlideActivity);
        Activity intro = top;
        assertEquals(3, ((ViewPager2) intro.findViewById(R.id.viewPager)).getAdapter().getItemCount());
        // Page 1 is the active indicator on arrival.
        assertActive(intro, 1);

        View page2 = showPage(intro, 2);
        assertActive(intro, 2);
        page2.findViewById(R.id.butWiFi).performClick();
        // nextStarted takes intents in start order, so each check reads the intent the click just
        // started.
        assertEquals(WiFiMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        page2.findViewById(R.id.butTrace).performClick();
        assertEquals(TraceActivity.class.getName(), nextStarted().getComponent().getClassName());

        View page3 = showPage(intro, 3);
        assertActive(intro, 3);
        page3.findViewById(R.id.buttonGoJoin).performClick();
        assertEquals(JoinActivity.class.getName(), nextStarted().getComponent().getClassName());
        page3.findViewById(R.id.buttonGotoSite).performClick();
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The site button starts an ACTION_VIEW with the site's address rather than one of the
        // app's activities.
        assertEquals("https://company.example", site.getDataString());

        // Closing opens login, finishes the intro and leaves firstrun stored as true.
        intro.findViewById(R.id.btnClose).performClick();
        top = AppHost.run(300);
        assertTrue(top instanceof LoginActivity);
        assertTrue(intro.isFinishing());
        assertTrue(SharedPrefSingleton.getInstance().getBoolean("firstrun", false));
    }

    @Test
    public void pageThreeShowsTheConnectionAndHidesItsLinksOffline() throws Exception {
        View page3 = showPage(AppHost.start(new Intent(app, ModernSlideActivity.class)), 3);
        TextView text = page3.findViewById(R.id.textIntConn);
        assertEquals("Сейчас Вы подключены через мобильный Интернет.", text.getText().toString());
        assertEquals(View.VISIBLE, page3.findViewById(R.id.buttonGoJoin).getVisibility());

        // A new intro is started after the switch, so page 3 is built under the offline state.
        AppHost.useNetwork("NONE");
        page3 = showPage(AppHost.start(new Intent(app, ModernSlideActivity.class)), 3);
        text = page3.findViewById(R.id.textIntConn);
        assertEquals("В настоящее время у Вас нет подключения к Интернет на Вашем мобильном устройстве.",
                text.getText().toString());
        // Offline, the text is drawn in red and the join button, the site button and the slide
        // text are all hidden.
        assertEquals(app.getColor(R.color.red_color), text.getCurrentTextColor());
        assertEquals(View.GONE, page3.findViewById(R.id.buttonGoJoin).getVisibility());
        assertEquals(View.GONE, page3.findViewById(R.id.buttonGotoSite).getVisibility());
        assertEquals(View.GONE, page3.findViewById(R.id.textViewSlide_3).getVisibility());
    }

    @Test
    public void backWithAStoredPasswordMarksTheFirstRunAndOpensMain() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // firstrun is set to false first, so the test can see the back key set it to true.
        SharedPrefSingleton.getInstance().put("firstrun", false);
        Activity intro = AppHost.start(new Intent(app, ModernSlideActivity.class));
        // With a stored password, back leads to the main screen rather than login.
        intro.onBackPressed();
        assertTrue(AppHost.run(300) instanceof MainActivity);
        assertTrue(intro.isFinishing());
        assertTrue(SharedPrefSingleton.getInstance().getBoolean("firstrun", false));
    }

    /** Taps the page's indicator and returns the page's view. */
    private static View showPage(Activity intro, int page) throws Exception {
        // Containers are listed by page number 1..3, so page n taps containers[n - 1].
        int[] containers = {R.id.indicatorContainer1, R.id.indicatorContainer2, R.id.indicatorContainer3};
        intro.findViewById(containers[page - 1]).performClick();
        // 500 ms for the page change and fragment creation to finish.
        AppHost.run(500);
        // getCurrentItem is zero-based: page 3 is item 2.
        assertEquals(page - 1, ((ViewPager2) intro.findViewById(R.id.viewPager)).getCurrentItem());
        // Page 3's fragment has tag "f2"; requireView throws if that page's view has not been
        // created.
        return ((FragmentActivity) intro).getSupportFragmentManager().findFragmentByTag("f" + (page - 1)).requireView();
    }

    private static void assertActive(Activity intro, int page) {
        int[] indicators = {R.id.indicator1, R.id.indicator2, R.id.indicator3};
        for (int i = 0; i < 3; i++) {
            // Only the given page's indicator may have the active drawable; page 2 expects
            // inactive, active, inactive.
            int expected = i == page - 1 ? R.drawable.indicator_active : R.drawable.indicator_inactive;
            assertEquals(expected, shadowOf(intro.findViewById(indicators[i]).getBackground()).getCreatedFromResId());
        }
    }

    private Intent nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Fails at once when the click started nothing, instead of a null intent throwing later.
        assertFalse(next == null);
        return next;
    }
}
