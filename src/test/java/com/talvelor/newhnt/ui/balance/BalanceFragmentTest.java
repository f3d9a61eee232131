/*
 * Drives the balance tab of the main screen for contract 10245. After sign-in it checks the header
 * and the promo page, then blanks the seven stored monthly reports and the update time and presses
 * refresh. It waits for the success toast, then selects each spinner entry in turn and checks the
 * HTML given to the report WebView. ITOGO, PLATEZHI and PAYMENT_ROWS are indexed by month offset,
 * so entry i of each must describe the same archive, and each must stay seven long to match the
 * loops.
 */
package com.talvelor.newhnt.ui.balance;

import static com.talvelor.newhnt.AppHost.waitFor;
import static com.talvelor.newhnt.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Spinner;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BalanceFragmentTest {
    /**
     * Indexed by month number minus one, so LocalDate's 1..12 maps straight in: March gives
     * getMonthValue() 3 and MONTHS[2], "март".
     */
    private static final String[] MONTHS = {"январь", "февраль", "март", "апрель", "май", "июнь", "июль",
            "август", "сентябрь", "октябрь", "ноябрь", "декабрь"};
    // Account 10245's seven archives in data.json (0 = this month): closing balance, paid in, payment rows.
    private static final String[] ITOGO = {"675.25", "635.25", "585.25", "515.25", "485.25", "120.25", "770.25"};
    /**
     * Sums paid in as printed in each month's report, matched to ITOGO by index.
     */
    private static final String[] PLATEZHI = {"690.00", "650.00", "720.00", "680.00", "990.00", "0.00", "1290.00"};
    /**
     * Expected count of payment table rows per month; a zero means the report must carry the
     * no-payments sentence instead.
     */
    private static final int[] PAYMENT_ROWS = {1, 1, 2, 1, 1, 0, 1};

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.useNetwork("WIFI");
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
    }

    @Test
    public void refreshThenEachOfTheSevenMonthsShowsItsReport() throws Exception {
        // 675.25 is the same closing balance as ITOGO[0], the current month.
        Activity main = mainScreen("675.25");
        tab(main, R.id.navigation_balance);
        assertEquals("Договор 10245", text(main, R.id.text_balance_dog));
        // The appid parameter ends in the signed-in phone's digits, 5551234567, and the dogovor
        // parameter is the contract number.
        assertEquals("https://provider.example/app/pages/balance.php?appid=Andr05551234567&dogovor=10245",
                shadowOf((WebView) main.findViewById(R.id.webViewBalancePromo)).getLastLoadedUrl());

        // With nothing stored, the refresh button loads all seven months from the stand-in.
        SharedPrefSingleton prefs = SharedPrefSingleton.getInstance();
        // Keys are numbered by month offset 0..6, the same index as the arrays; hntbdupdlong gets
        // a zero last-update time.
        for (int i = 0; i < 7; i++) {
            prefs.put("hntb" + i, "");
            prefs.put("hntp" + i, "");
        }
        prefs.put("hntbdupdlong", 0L);
        main.findViewById(R.id.btnRefresh).performClick();
        // Waiting on the toast text rather than a fixed delay lets the seven fetches finish
        // however long they take.
        waitFor(() -> "Данные успешно обновлены".equals(ShadowToast.getTextOfLatestToast()));

        Spinner months = main.findViewById(R.id.spinner);
        assertEquals(7, months.getCount());
        for (int i = 0; i < 7; i++) {
            // Position i is i months before today; in a January run, i = 1 gives December of the
            // previous year, so the year in the label changes too.
            LocalDate month = LocalDate.now().minusMonths(i);
            assertEquals(MONTHS[month.getMonthValue() - 1] + " " + month.getYear(), months.getItemAtPosition(i));
            months.setSelection(i);
            // Gives the selection time to load the chosen month's report before the WebView is
            // read.
            AppHost.run(100);
            // The report is loaded as data with a base URL, so its HTML is in
            // getLastLoadDataWithBaseURL, not getLastLoadedUrl.
            String page = shadowOf((WebView) main.findViewById(R.id.webViewBalance)).getLastLoadDataWithBaseURL().data;
            // The page must show the update time the refresh stored under hntbdupd; the message
            // carries the index and page to show which month failed.
            assertTrue(i + ": " + page, page.contains("Данные обновлены: " + prefs.getString("hntbdupd"))
                    && page.contains("<th>Тарифный план:</th><td>Домашний 100</td>")
                    && page.contains("зачислено средств:</th><td>" + PLATEZHI[i] + " руб.")
                    && page.contains("ИТОГО(текущий баланс):</th><td class=\"black\">" + ITOGO[i] + " руб."));
            // Each payment row opens with "<tr><td>"; the -1 limit keeps trailing empty parts, so
            // parts minus one is the count, e.g. two rows give three parts.
            assertEquals(PAYMENT_ROWS[i], page.split("<tr><td>", -1).length - 1);
            // The no-payments sentence must appear exactly when a month has no rows, here only at
            // offset 5.
            assertEquals(PAYMENT_ROWS[i] == 0, page.contains("Платежей за данный месяц не поступало"));
        }
    }
}
