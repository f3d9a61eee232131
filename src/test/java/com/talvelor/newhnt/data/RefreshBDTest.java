/*
 * Tests of RefreshBD, which logs in, parses billing XML and stores one report hntbN and one
 * payment table hntpN per month, for N from 0 to 6, plus summary keys such as ITOGO and
 * currentTar. AppHost.refresh runs one refresh and returns its status string: login_ok, error or
 * login_fault. The tests cover the first full load of seven months, later loads of only the
 * current month, a month that fails and is loaded again, XML without line breaks, a traffic-quota
 * tariff, and refused or missing credentials that must leave the stored reports alone.
 */
package com.talvelor.newhnt.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.YearMonth;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The billing XML into the stored month reports. 10512 runs under its own appid Andr05557000006. */
@RunWith(RobolectricTestRunner.class)
public class RefreshBDTest {
    private SharedPrefSingleton prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        prefs = SharedPrefSingleton.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstLoadStoresSevenMonthReportsThenOnlyTheCurrentOne() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        assertEquals("login_ok", AppHost.refresh());
        // After the first load all seven months, hntb0 to hntb6, carry the tariff row.
        for (int i = 0; i < 7; i++) assertTrue(prefs.getString("hntb" + i).contains("<th>Тарифный план:</th><td>Домашний 100</td>"));
        String month0 = prefs.getString("hntb0");
        assertTrue(month0, month0.contains("<span class=\"green\">активен</span>") && month0.contains("входящий:</th><td>35.0 Гб")
                && month0.contains("скорость входящая:</th><td>100 Мбит/сек.") && month0.contains("скорость исходящая:</th><td>100 Мбит/сек.")
                && month0.contains("баланс на начало месяца:</th><td>635.25 руб.") && month0.contains("абонентская плата:</th><td>650.00 руб."));
        // The values are joined with | so that one assertion shows every summary value. DOM_ID 7
        // is the house id that AllertActivityTest also stores to get a network state.
        assertEquals("675.25|690.00|0.00|Домашний 100|35.00 Гб|4.00 Гб|Скорость входящая: 100 Мбит/сек.|Иванов Иван Иванович|7",
                String.join("|", prefs.getString("ITOGO"), prefs.getString("PLATEZHI"), prefs.getString("BONUS"),
                        prefs.getString("currentTar"), prefs.getString("INTRAFF"), prefs.getString("OUTTRAFF"),
                        prefs.getString("PREDP_INFO"), prefs.getString("person"), prefs.getString("DOM_ID")));
        // Payment dates are relative to now, so the expected table is built for two months back:
        // days 2 and 20, with a total of 520.00 + 200.00 = 720.00.
        YearMonth two = YearMonth.now().minusMonths(2);
        assertEquals("<table><thead><tr><th colspan=\"4\">Данные о поступлении платежей:</th></tr><tr><th>№</th><th>Дата, время</th>"
                + "<th>Описание</th><th>Сумма(руб.)</th></tr></thead>"
                + "<tr><td>1</td><td>" + two.atDay(2) + " 18:40:05</td><td>Оплата картой через приложение</td><td>520.00</td></tr>"
                + "<tr><td>2</td><td>" + two.atDay(20) + " 12:00:00</td><td>Оплата в терминале</td><td>200.00</td></tr>"
                + "<tfoot><tr><td colspan=\"3\" class=\"black\">Итого:</td><td class=\"black\">720.00</td></tr></tfoot></table>",
                prefs.getString("hntp2"));
        // Month 5 has no payments and gets the one-row placeholder table.
        assertEquals("<table><tr><th colspan=\"4\">Платежей за данный месяц не поступало</th></tr></table>", prefs.getString("hntp5"));

        // Both months are marked old to show what the next load rewrites: month 0 is reloaded and
        // month 3 stays old.
        prefs.put("hntb0", "old");
        prefs.put("hntb3", "old");
        assertEquals("login_ok", AppHost.refresh());
        assertTrue(prefs.getString("hntb0").contains("675.25 руб."));
        assertEquals("old", prefs.getString("hntb3"));
        // Last loaded before the 1st of this month, 05:00: all seven again.
        prefs.put("hntbdupdlong", YearMonth.now().atDay(1).atTime(4, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        assertEquals("login_ok", AppHost.refresh());
        // Month 3 shows 515.25 again, so all seven months were reloaded.
        assertTrue(prefs.getString("hntb3").contains("515.25 руб."));
    }

    @Test
    public void aLaterMonthThatFailsIsLoadedAgainNextTime() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // the current month's tariff call makes the billing unreachable for the earlier months
        ServerSocket tariff = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        prefs.put("urlGetTariffInfo", "https://127.0.0.1:" + tariff.getLocalPort() + "/app/tariff_info.php");
        // Accepting that single connection points urlGetDataBill at an unreachable port.
        // Try-with-resources then closes both sockets without sending a reply.
        new Thread(() -> {
            try (ServerSocket server = tariff; Socket call = server.accept()) {
                prefs.put("urlGetDataBill", "https://api.example:1/app/bill.php");
            } catch (IOException ignored) {
            }
        }).start();
        // The refresh reports error, yet month 0 was stored before the failure.
        assertEquals("error", AppHost.refresh());
        assertTrue(prefs.getString("hntb0").contains("675.25 руб."));
        // Once both overrides are removed, the next refresh reaches the billing again and fills
        // month 3.
        prefs.remove("urlGetDataBill");
        prefs.remove("urlGetTariffInfo");
        assertEquals("login_ok", AppHost.refresh());
        assertTrue(prefs.getString("hntb3").contains("515.25 руб."));
    }

    @Test
    public void billingXmlWithoutLineBreaksLosesNoElement() throws Exception {
        // parseAndSaveData is private, so it is reached by reflection with an XML string and a
        // month index.
        Method parse = RefreshBD.class.getDeclaredMethod("parseAndSaveData", String.class, int.class);
        parse.setAccessible(true);
        // The whole document is on one line, with an empty SALDO and a self-closing payment row.
        String xml = "<data><id>10245</id><SALDO></SALDO><TARIF>Домашний 100</TARIF>"
                + "<payments><row date=\"2024-01-05 12:00:00\" descr=\"Оплата\" summa=\"500.00\"/></payments></data>";
        // Index 3 sends the output to hntb3 and hntp3. The method returns true.
        assertEquals(true, parse.invoke(new RefreshBD(RuntimeEnvironment.getApplication()), xml, 3));
        // current_contract is taken from the id element.
        assertEquals("10245", prefs.getString("current_contract"));
        assertTrue(prefs.getString("hntb3").contains("<th>Тарифный план:</th><td>Домашний 100</td>"));
        assertTrue(prefs.getString("hntp3").contains("<tr><td>1</td><td>2024-01-05 12:00:00</td><td>Оплата</td><td>500.00</td></tr>"));
    }

    @Test
    public void trafficQuotaTariffShowsGigabytesInsteadOfSpeeds() throws Exception {
        AppHost.signedIn("10512", "Kedr2024", "(555) 700-00-06", "sidorov@mail.example");
        assertEquals("login_ok", AppHost.refresh());
        // A quota tariff stores prepaid and excess traffic in place of speeds.
        assertEquals("Трафик предоплаченный: 50.00 Гб|Трафик превышение: 0.00 Гб",
                prefs.getString("PREDP_INFO") + "|" + prefs.getString("PREV_INFO"));
        assertTrue(prefs.getString("hntb0").contains("предоплаченный:</th><td>50.00 Гб</td>"));
        // Archive 1: 53 GB in against the 50 GB quota.
        assertTrue(prefs.getString("hntb1").contains("превышение:</th><td>3.00 Гб</td>"));
    }

    @Test
    public void refusedOrMissingCredentialsKeepTheStoredReports() throws Exception {
        AppHost.signedIn("10245", "wrong", "(555) 123-45-67", "ivanov@mail.example");
        prefs.put("hntb0", "kept");
        // A refused password gives error and leaves hntb0 untouched. hntbdupdlong stays at the
        // default 0, so no load time was recorded.
        assertEquals("error", AppHost.refresh());
        assertEquals("kept", prefs.getString("hntb0"));
        assertEquals(0L, prefs.getLong("hntbdupdlong", 0));
        // the password goes out whole: "lesnaya42&1" is not read as "lesnaya42"
        prefs.put("password", "lesnaya42&1");
        assertEquals("error", AppHost.refresh());
        assertEquals("kept", prefs.getString("hntb0"));
        prefs.put("password", null);
        // A null password gives login_fault, a different status from a refused one, and the
        // reports are still kept.
        assertEquals("login_fault", AppHost.refresh());
        assertEquals("kept", prefs.getString("hntb0"));
    }
}
