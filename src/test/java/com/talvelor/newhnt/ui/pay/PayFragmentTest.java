/*
 * Tests the Pay tab for a signed-in account on Wi-Fi: online and QR payment, ordering a promised
 * payment with its calendar reminder and removing that reminder, the offline view, and the
 * refusals for a missing sum, name or agreement or an outdated password. setUp signs in, opens
 * Main through the Screens helpers and selects the Pay tab, so every test starts there. Results
 * are read from started intents, WebView loads, toasts, view visibility, stored prefs and the
 * balance page fetched over HTTP.
 */
package com.talvelor.newhnt.ui.pay;

import static com.talvelor.newhnt.AppHost.waitFor;
import static com.talvelor.newhnt.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.payproccess.PayproccessActivity;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Account 10512 under its own appid Andr05557000006; the stand-in keeps the promised payment. */
@RunWith(RobolectricTestRunner.class)
public class PayFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPrefSingleton prefs;
    /**
     * The main screen set up in setUp and used by every check in a test.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Wi-Fi, so the payment views are offered until a test takes the network away.
        AppHost.useNetwork("WIFI");
        AppHost.signedIn("10512", "Kedr2024", "(555) 700-00-06", "sidorov@mail.example");
        prefs = SharedPrefSingleton.getInstance(app);
        main = mainScreen("15.00");
        // Each test starts on the Pay tab.
        tab(main, R.id.navigation_pay);
    }

    @Test
    public void payTabPaysOnlineByQrAndPromisedAndShowsTheOfflineView() throws Exception {
        // The tab shows the signed-in contract and the account holder's name.
        assertEquals("Договор 10512", text(main, R.id.text_pay_dog));
        assertEquals("Сидоров Пётр Николаевич", text(main, R.id.qrcodefio));
        assertEquals(View.VISIBLE, main.findViewById(R.id.creditgroup).getVisibility());

        // A 500 sum opens the payment screen with a URL carrying the contract and the sum.
        type(R.id.paysum, "500");
        main.findViewById(R.id.paybutton).performClick();
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(PayproccessActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("https://provider.example/app/pay/pay.php?paydog=10512&paysum=500", pay.getStringExtra("PAY_URL_DATA"));

        // The QR request carries the payer name URI-encoded, the contract and the sum, and is
        // loaded into the shown WebView.
        type(R.id.qrcodefio, "Сидорова Анна");
        type(R.id.qrcodesum, "350");
        main.findViewById(R.id.qrcodebutton).performClick();
        WebView qr = main.findViewById(R.id.qrcodewebview);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertEquals("https://provider.example/app/pay/qrcode.php?fio=" + Uri.encode("Сидорова Анна") + "&dogovor=10512&summa_rub=350",
                shadowOf(qr).getLastLoadedUrl());

        // Promised payment: conditions, agreement, sum, the stand-in's answer, stored, calendar reminder.
        main.findViewById(R.id.infocredit).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.condcredit).getVisibility());
        // Calendar write access is granted first so the order can add its reminder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        ((CheckBox) main.findViewById(R.id.creditcheckBox)).setChecked(true);
        type(R.id.summa, "300");
        main.findViewById(R.id.creditButton).performClick();
        // The order is confirmed once the no-credit view appears; its text quotes the stored
        // datecredit and the sum formatted to two decimals.
        waitFor(() -> main.findViewById(R.id.nocredit).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.creditgroup).getVisibility());
        assertTrue(text(main, R.id.nocredit).contains(prefs.getString("datecredit") + "\nна сумму 300.00 рублей"));
        assertEquals("Услуга обещанный платеж заказана! Напоминание записано в календарь.", ShadowToast.getTextOfLatestToast());
        // The account's balance page must list the promised payment.
        try (Response page = new OkHttpClient().newCall(new Request.Builder()
                .url("https://provider.example/app/pages/balance.php?dogovor=10512").build()).execute()) {
            assertTrue(page.body().string().contains("Обещанный платёж 300.00 руб."));
        }

        // Leaving and re-entering the tab must rebuild the state with the reminder's remove
        // button.
        tab(main, R.id.navigation_home);
        tab(main, R.id.navigation_pay);
        waitFor(() -> main.findViewById(R.id.nocredit).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.deleventButton).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.deleventButton).performClick();
        assertEquals("Напоминание о взятом обещанном платеже удалено!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.deleventButton).getVisibility());

        // The site button opens the payment site through a view intent.
        main.findViewById(R.id.gopayButton).performClick();
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://provider.example/pay/", site.getAction() + " " + site.getDataString());

        // Offline, re-entering the tab shows only the no-connection text; every payment group is
        // hidden.
        AppHost.useNetwork("NONE");
        tab(main, R.id.navigation_home);
        tab(main, R.id.navigation_pay);
        waitFor(() -> text(main, R.id.textViewPay).equals("Нет подключения к Интернету. Оплата сейчас недоступна, попробуйте позже."));
        for (int id : new int[]{R.id.paygroup, R.id.qrcodegroup, R.id.creditgroup, R.id.nocredit, R.id.gopayButton}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void paymentsWithoutTheSumNameOrAgreementAreRefused() throws Exception {
        // With no sum typed the online payment is refused and nothing starts.
        refused(R.id.paybutton, "Нет данных для оплаты! Проверьте заполнение поля сумма оплаты или настройки приложения!");
        assertNull(shadowOf(app).getNextStartedActivity());
        String qr = "Нет данных для оплаты! Проверьте заполнение поля сумма оплаты и авторизацию в приложении!";
        // The QR payment needs both the name and the sum; each missing one gives the same toast.
        type(R.id.qrcodefio, "");
        type(R.id.qrcodesum, "350");
        refused(R.id.qrcodebutton, qr);
        type(R.id.qrcodefio, "Сидоров");
        type(R.id.qrcodesum, "");
        refused(R.id.qrcodebutton, qr);
        assertEquals(View.GONE, main.findViewById(R.id.qrcodewebview).getVisibility());

        // A sum without the agreement ticked is refused and the conditions are shown.
        type(R.id.summa, "300");
        refused(R.id.creditButton, "Вы не согласились с условиями предоставления услуги обещанный платеж!");
        assertEquals(View.VISIBLE, main.findViewById(R.id.condcredit).getVisibility());
        ((CheckBox) main.findViewById(R.id.creditcheckBox)).setChecked(true);
        // Agreed but without a sum, it is refused with another message.
        type(R.id.summa, "");
        refused(R.id.creditButton, "Нет данных для оформления платежа! Проверьте указана ли сумма обещанного платежа или настройки приложения!");

        // The password was changed on the server since: the stand-in refuses the promised payment.
        prefs.put("password", "old-pass");
        // The calendar is granted so the refusal comes from the server's answer, not from a
        // missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        type(R.id.summa, "300");
        // Cleared so the wait below sees only this order's toast.
        ShadowToast.reset();
        main.findViewById(R.id.creditButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка при оформлении обещанного платежа!", ShadowToast.getTextOfLatestToast());
        // A refused order leaves no reminder, keeps the order group open and stores an empty
        // datecredit.
        assertNull(prefs.getString("creditEventID", null));
        AppHost.run(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.creditgroup).getVisibility());
        assertEquals("", prefs.getString("datecredit"));
    }

    /**
     * Resets toasts and expects the refusal toast straight from the click, without waiting.
     */
    private void refused(int button, String toast) {
        ShadowToast.reset();
        main.findViewById(button).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Replaces the whole text with setText, unlike typing key by key; an empty value clears the
     * field.
     */
    private void type(int id, String value) {
        ((TextView) main.findViewById(id)).setText(value);
    }
}
