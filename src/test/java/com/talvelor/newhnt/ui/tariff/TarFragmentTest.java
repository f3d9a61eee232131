/*
 * Opens the main screen with a balance of 675.25, switches to the tariff tab and reads the two tab
 * labels. It waits for the current tariff, its description and the recommendation to load. The
 * second tab fills a RecyclerView with section headers and tariff rows. The test joins the shown
 * texts in order, checks one row's details and checks that the last row's change button is off.
 * Confirming a change for the first tariff shows a dialog whose message names the account and both
 * tariffs, and accepting it ends in a toast with a request number.
 */
package com.talvelor.newhnt.ui.tariff;

import static com.talvelor.newhnt.AppHost.waitFor;
import static com.talvelor.newhnt.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account 10245; the stand-in keeps the tariff-change order it accepts. A tall screen lays out the whole list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class TarFragmentTest {
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.useNetwork("WIFI");
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
    }

    @Test
    public void tariffTabShowsMyTariffAndSendsAConfirmedChangeRequest() throws Exception {
        Activity main = mainScreen("675.25");
        tab(main, R.id.navigation_tariff);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals("Мой тариф|Все тарифы", tabs.getTabAt(0).getText() + "|" + tabs.getTabAt(1).getText());
        // The label "Описание Вашего тарифного плана:\n" is 33 characters long, so more than 40
        // means the description text itself has arrived.
        waitFor(() -> text(main, R.id.currentTarDescr).length() > 40);
        assertEquals("Ваш текущий тарифный план: \nДомашний 100 — 100 Мбит/с", text(main, R.id.currentTar));
        assertEquals("Описание Вашего тарифного плана:\nБезлимитный домашний интернет на скорости до 100 Мбит/с. "
                + "Подходит для сёрфинга, почты и видео в HD.", text(main, R.id.currentTarDescr));
        assertEquals("Рекомендуемый тарифный план:\nДля просмотра видео в 4K на нескольких устройствах рекомендуем "
                + "тариф «Домашний 300».", text(main, R.id.tarRecom));

        // All tariffs of the contract's type, by section, without the current one.
        tabs.getTabAt(1).select();
        // Waits until the list exists and every adapter item has a laid-out child; the tall screen
        // lets all six rows be on screen at once.
        waitFor(() -> {
            RecyclerView shownList = main.findViewById(R.id.recyclerTariffs);
            return shownList != null && shownList.getChildCount() > 0 && shownList.getChildCount() == shownList.getAdapter().getItemCount();
        });
        RecyclerView list = main.findViewById(R.id.recyclerTariffs);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // Headers and tariff rows use different layouts. A child with textSectionTitle is read
            // as a header, and any other child gives its tariff name.
            shown.append(text(item, item.findViewById(R.id.textSectionTitle) != null ? R.id.textSectionTitle : R.id.textTariffName)).append('|');
        }
        // Six children: 0 header, 1 Домашний 300, 2 Гигабит 1000, 3 header, 4 Трафик 50, 5 Эконом
        // 20.
        assertEquals("Безлимитные тарифы|Домашний 300|Гигабит 1000|Тарифы с пакетом трафика|Трафик 50|Эконом 20|", shown.toString());
        View home300 = list.getChildAt(1);
        assertEquals("Скорость: 300 Мбит/с|890 ₽/мес|Хит|Абонентская плата списывается ежедневно равными долями\n"
                + "Смена тарифа — с 1-го числа следующего месяца", text(home300, R.id.textTariffSpeed) + "|"
                + text(home300, R.id.textTariffPrice) + "|" + text(home300, R.id.textTariffBadge) + "|"
                + text(home300, R.id.textTariffConditions));
        // Child 5 is Эконом 20, whose change button must be disabled.
        assertFalse(list.getChildAt(5).findViewById(R.id.buttonChangeTariff).isEnabled());

        home300.findViewById(R.id.buttonChangeTariff).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Смена тарифного плана", shadowOf(confirm).getTitle().toString());
        assertEquals("Отправить заявку на смену тарифа?\n\nДоговор: 10245\nТекущий тариф: Домашний 100\nНовый тариф: Домашний 300",
                shadowOf(confirm).getMessage().toString());
        // Clears earlier toasts, so the wait below ends only on the toast produced by this
        // confirmation.
        ShadowToast.reset();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String answer = ShadowToast.getTextOfLatestToast();
        // The request number changes between runs, so the pattern takes any digits for it and any
        // trailing text after the period.
        assertTrue(answer, answer.matches("Заявка №\\d+ на смену тарифа «Домашний 100» на «Домашний 300» принята\\..*"));
    }
}
