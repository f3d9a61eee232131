/*
 * Tests the home tab of the main screen for account 10245 with three saved contract slots. setUp
 * writes the slots, the current contract's name and an old last-read time. The test checks the
 * figures and tariff text, then the message and alert badges after a pull to refresh. It then
 * switches contracts through the dialog opened from the contract number, and tries each button or
 * card that opens an activity or another tab. pullToRefresh calls the layout's private listener by
 * reflection to start a refresh without a touch gesture. chooseContract checks the first two
 * dialog rows, where a check mark shows the current contract, before clicking one.
 */
package com.talvelor.newhnt.ui.home;

import static com.talvelor.newhnt.AppHost.waitFor;
import static com.talvelor.newhnt.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.allert.AllertActivity;
import com.talvelor.newhnt.ui.device.DeviceActivity;
import com.talvelor.newhnt.ui.messages.MessageActivity;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Account 10245 with a second saved contract, 10388 (its registration is put back to 10245 at the end),
 * and a third, 10400, saved without password.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the test and read by the helpers, so they can only run after mainScreen has returned.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.useNetwork("WIFI");
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        SharedPrefSingleton prefs = SharedPrefSingleton.getInstance(app);
        prefs.put("current_contract_name", "Дом");
        prefs.put("lastReadMes", "2000-01-01 00:00:00");
        // contract_count must match the three slots written below.
        prefs.put("contract_count", 3);
        // Each slot holds number, password and display name; the third password is empty for the
        // refusal case.
        String[][] slots = {{"10245", "lesnaya42", "Дом"}, {"10388", "sosnovaya17", "Дача"}, {"10400", "", "Гараж"}};
        for (int i = 0; i < 3; i++) {
            // Slots are numbered 0..2 in the order the contract dialog lists them.
            prefs.put("contract_" + i + "_number", slots[i][0]);
            prefs.put("contract_" + i + "_password", slots[i][1]);
            prefs.put("contract_name_" + i + "_name", slots[i][2]);
        }
    }

    @Test
    public void homeShowsTheChosenContractAndLeadsToEverySection() throws Exception {
        // 675.25 is contract 10245's current balance.
        main = mainScreen("675.25");
        SharedPrefSingleton prefs = SharedPrefSingleton.getInstance();
        // The payments and bonuses labels each have a newline between the label and the amount.
        assertEquals("Дом|Договор 10245|Платежи:\n690.00 ₽|Бонусы:\n0.00 ₽", String.join("|", text(main, R.id.text_home_dog_name),
                text(main, R.id.text_home_dog), text(main, R.id.textPlatezhi), text(main, R.id.uslugiText)));
        assertTrue(text(main, R.id.tariffAndTraff), text(main, R.id.tariffAndTraff).startsWith("Тариф: Домашний 100\n")
                && text(main, R.id.tariffAndTraff).endsWith("- входящая: 100 Мбит/сек.\n- исходящая: 100 Мбит/сек."));
        assertEquals("https://provider.example/app/pages/home.php?appid=Andr05551234567&dogovor=10245",
                shadowOf((WebView) main.findViewById(R.id.webViewHomePromo)).getLastLoadedUrl());
        // The badges show the counts the refresh's background checks stored by the time a refresh ends.
        waitFor(() -> prefs.getString("newMsg", "").equals("4"));
        pullToRefresh();
        // Four new messages give a visible message badge, while this contract shows no alert
        // badge.
        assertEquals("4", text(main, R.id.countTextViewMessage));
        assertEquals(View.VISIBLE, main.findViewById(R.id.redCircleMessage).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.redCircleAlert).getVisibility());

        // Switching loads 10388 (a house with an outage) with its saved password, then back to 10245.
        chooseContract(1, "Дом - 10245 ✓", "Дача - 10388");
        // Waits for both the new balance and the stored alert count, since they arrive separately.
        waitFor(() -> text(main, R.id.balanceText).equals("305.00 ₽") && prefs.getString("newAllert", "").equals("1"));
        // The stored password is now the one saved for 10388.
        assertEquals("Дача|Договор 10388|sosnovaya17", text(main, R.id.text_home_dog_name) + "|" + text(main, R.id.text_home_dog)
                + "|" + prefs.getString("password"));
        pullToRefresh();
        // One alert badge for 10388's outage.
        assertEquals("1", text(main, R.id.countTextViewAlert));
        // The mark now sits on Дача; choosing row 0 goes back to 10245.
        chooseContract(0, "Дом - 10245", "Дача - 10388 ✓");
        waitFor(() -> text(main, R.id.balanceText).equals("675.25 ₽"));
        // A contract without password is refused: the shown and the stored contract stay 10245.
        chooseContract(2, "Дом - 10245 ✓", "Дача - 10388");
        assertEquals("Ошибка: пароль не найден", ShadowToast.getTextOfLatestToast());
        // Name, number, balance and the stored contract and password all stay as they were for
        // 10245.
        assertEquals("Дом|Договор 10245|675.25 ₽|10245|lesnaya42", String.join("|", text(main, R.id.text_home_dog_name),
                text(main, R.id.text_home_dog), text(main, R.id.balanceText), prefs.getString("current_contract"), prefs.getString("password")));

        // Each assertOpens reads the next started intent, so these checks depend on no other start
        // being left unread.
        assertOpens(R.id.btnMessages, MessageActivity.class);
        assertOpens(R.id.btnAlerts, AllertActivity.class);
        assertOpens(R.id.cardDeviceRouter, DeviceActivity.class);
        // These three switch the bottom tab; finding a view from the new tab shows that tab was
        // displayed.
        assertLeadsTo(R.id.buttonGoPay, R.id.navigation_pay, R.id.paybutton);
        assertLeadsTo(R.id.cardPayments, R.id.navigation_balance, R.id.webViewBalance);
        assertLeadsTo(R.id.cardTariff, R.id.navigation_tariff, R.id.tab_layout);

        // Pull to refresh fetches the figures again.
        waitFor(() -> text(main, R.id.balanceText).equals("675.25 ₽"));
        // Overwrites the stored ITOGO with 0, so an unchanged "675.25 ₽" after the pull shows the
        // figure came from a fresh fetch, not from storage.
        prefs.put("ITOGO", "0");
        pullToRefresh();
        assertEquals("675.25 ₽", text(main, R.id.balanceText));
    }

    /** Pulls Home down and waits until the refresh has ended and the spinner stopped. */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        // mListener is a private SwipeRefreshLayout field read by reflection; the helper breaks if
        // the library renames it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Sets refreshing first, so the wait below ends only when the app clears it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
    }

    private void chooseContract(int which, String... names) throws Exception {
        main.findViewById(R.id.text_home_dog).performClick();
        // The dialog the click opened is taken as the newest dialog.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(String.join("|", names), list.getItemAtPosition(0) + "|" + list.getItemAtPosition(1));
        // Position and id are both given as which.
        list.performItemClick(null, which, which);
        AppHost.run(100);
    }

    private void assertOpens(int view, Class<?> activity) {
        main.findViewById(view).performClick();
        // The activity the click started is read from the application's queue of started intents.
        assertEquals(activity.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertLeadsTo(int view, int item, int shown) throws Exception {
        main.findViewById(view).performClick();
        AppHost.run(300);
        assertTrue(((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId() == item
                && main.findViewById(shown) != null);
        // Goes back to home so the next call finds home's views.
        tab(main, R.id.navigation_home);
    }
}
