/*
 * Exercises the equipment shop, reached both through the home card and directly. It checks the
 * list of four devices, narrowing it by search, ordering through a dialog, and the detail screen
 * with its photo, view counter and its own order button. The helpers share one pattern: click, let
 * the looper run, then read the newest dialog or toast the click produced. The second test blanks
 * the stored contacts to see an order refused, then sends a rejected quantity and checks that the
 * dialog stays open and the send button is disabled only while the request is pending. views()
 * reads the counter with its own OkHttp client, outside the app.
 */
package com.talvelor.newhnt.ui.device;

import static com.talvelor.newhnt.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.MainActivity;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the equipment shop against the stand-in (orders and views of device 2 "Mesh-система"). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DeviceActivityTest {
    /**
     * Full name of device 2: the "mesh" search must narrow the list to it, and both order toasts
     * quote it.
     */
    private static final String MESH = "Mesh-система Wi-Fi 6 (2 модуля)";
    /**
     * Set in setUp and used to build the intents that start activities.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        AppHost.useNetwork("WIFI");
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void homeEquipmentCardListsSearchesOrdersAndOpensTheDetail() throws Exception {
        // Starts from the main activity so the shop is reached through the home card, as a user
        // would reach it.
        Activity main = AppHost.start(new Intent(app, MainActivity.class));
        // One second lets the home screen load before its card is tapped.
        AppHost.run(1000);
        main.findViewById(R.id.cardDeviceRouter).performClick();
        // The activity returned after the run is taken as the shop the card opened.
        Activity shop = AppHost.run(100);
        RecyclerView list = shop.findViewById(R.id.deviceRecyclerView);
        // The 1600dp-high screen from the Config qualifiers lets RecyclerView lay out all four
        // rows, since it only creates children for rows it shows.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals(Arrays.asList("Wi-Fi роутер TP-Link Archer AX23", MESH, "ТВ-приставка Android TV 4K", "Оптический терминал ONT GPON"),
                column(list, R.id.deviceName));
        // The unit text differs per device ("за шт." or "за компл."), and the fourth device has no
        // price, so its row says the price is to be confirmed.
        assertEquals(Arrays.asList("4990 ₽ за шт.", "8990 ₽ за компл.", "3990 ₽ за шт.", "Цена уточняется"), column(list, R.id.devicePrice));
        // Only the third row, the TV box, is checked for the made-to-order label.
        assertEquals("Под заказ", column(list, R.id.deviceStock).get(2));

        ((TextView) shop.findViewById(R.id.searchEditText)).setText("mesh");
        // The query is lower case yet matches "Mesh", so the search must ignore case; the wait
        // ends once one row is left.
        shop.findViewById(R.id.searchButton).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(MESH, column(list, R.id.deviceName).get(0));

        // The dialog opens prefilled with the device's price and a comment naming the signed-in
        // contract.
        AlertDialog order = open(list.getChildAt(0).findViewById(R.id.deviceOrderButton));
        assertEquals("8990 ₽ за компл.", text(order, R.id.orderDevicePrice));
        assertEquals("Договор: 10245", text(order, R.id.orderCommentEditText));
        ((TextView) order.findViewById(R.id.orderQuantityEditText)).setText("2");
        // The order number is matched with \d+ because the server assigns it; the typed quantity,
        // 2, must come back in the toast.
        assertTrue(toast(), send(order).matches("Заявка №\\d+ принята: «Mesh-система.*», количество: 2; менеджер свяжется с вами."));
        // A successful order closes the dialog, unlike the refusals in the second test.
        assertFalse(order.isShowing());

        // Reads the server's counter before the detail opens, so the check below can require
        // exactly one more view.
        long viewsBefore = views();
        list.getChildAt(0).findViewById(R.id.deviceDetailsButton).performClick();
        Activity detail = AppHost.run(100);
        TextView name = detail.findViewById(R.id.deviceDetailName);
        waitFor(() -> name.getText().toString().equals(MESH));
        // A single thumbnail means this device has one photo.
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.deviceDetailThumbnails)).getAdapter().getItemCount());
        waitFor(() -> detail.findViewById(R.id.deviceDetailImageProgress).getVisibility() == View.GONE);
        // cross-faded in: the photo came from the stand-in (the error drawable is set without a transition)
        assertTrue(((ImageView) detail.findViewById(R.id.deviceDetailMainImage)).getDrawable() instanceof TransitionDrawable);
        // Opening the detail screen adds one view on the server; the wait lets that request land.
        waitFor(() -> views() == viewsBefore + 1);
        // The detail screen's order button sends quantity 1 when nothing is typed.
        assertTrue(toast(), send(open(detail.findViewById(R.id.deviceDetailOrderButton))).contains("«" + MESH + "», количество: 1;"));
    }

    @Test
    public void orderNeedsAContactAndStaysOpenWhenTheServerRefuses() throws Exception {
        // Opens the shop directly, since no home screen is needed for the refusal cases.
        RecyclerView list = AppHost.start(new Intent(app, DeviceActivity.class)).findViewById(R.id.deviceRecyclerView);
        waitFor(() -> list.getChildCount() == 4);
        SharedPrefSingleton prefs = SharedPrefSingleton.getInstance();
        // With contract, phone and email all blank, the order has no contact to send.
        for (String key : new String[]{"current_contract", "phonenumber", "email"}) prefs.put(key, "");
        // Row 1 is the mesh kit.
        AlertDialog order = open(list.getChildAt(1).findViewById(R.id.deviceOrderButton));
        assertEquals("В приложении не найдены контактные данные. Выполните вход в аккаунт.", send(order));
        assertTrue(order.isShowing());
        order.dismiss();

        // A phone alone gets past the contact check, so the next refusal is about the quantity.
        prefs.put("phonenumber", "(555) 123-45-67");
        order = open(list.getChildAt(1).findViewById(R.id.deviceOrderButton));
        ((TextView) order.findViewById(R.id.orderQuantityEditText)).setText("100");
        assertEquals("Некорректное количество", send(order));
        assertTrue(order.isShowing());
        // A pending order cannot be sent again; the refusal gives the button back.
        View sendButton = order.getButton(AlertDialog.BUTTON_POSITIVE);
        // Presses send without send(), so the button state can be read while the request is
        // pending.
        sendButton.performClick();
        assertFalse(sendButton.isEnabled());
        // The button comes back enabled once the refusal has arrived.
        waitFor(sendButton::isEnabled);
    }

    /** Opens an order dialog; its show listener then sets the send button. */
    private static AlertDialog open(View button) throws Exception {
        // The newest dialog is the one this click made, as long as no other dialog opens during
        // the 100 ms run.
        button.performClick();
        AppHost.run(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses "Отправить" and returns the toast that answers it. */
    private static String send(AlertDialog order) throws Exception {
        // Counting toasts before the click, rather than reading the latest text, tells a fresh
        // answer from one left over from an earlier step.
        int shown = ShadowToast.shownToastCount();
        order.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return toast();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The view count the stand-in keeps. */
    private static long views() {
        // id_device=2 is the mesh kit, the device whose detail the first test opens.
        Request request = new Request.Builder().url("https://shop.example/app/device_api.php?action=get_item&id_device=2").build();
        // try-with-resources closes the response; any failure, network or JSON, becomes an
        // AssertionError that keeps its cause.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("data").getLong("views");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Reads view id from each laid-out row in child order, which is the list's order from the
        // top while it is not scrolled.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

}
