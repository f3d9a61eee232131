/*
 * Fetches billing data for the stored contract from a server and caches it in SharedPrefSingleton,
 * mostly as ready-made HTML strings and display texts. refreshData queues performDataRefresh on a
 * pool of three threads. That method requests one or seven monthly archives in index order;
 * parseAndSaveData reads each one from XML and saveBalanceData writes it under keys numbered by
 * archive. Archive 0 also stores summary values, runs a blocking tariff lookup and queues message
 * and alert counts. When every archive succeeds a registration request is queued; on any failure
 * the previous update timestamp is put back.
 */
package com.talvelor.newhnt.data;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RefreshBD {
    private static final String TAG = "АВ - RefreshBD";

    private Context context;
    private final ExecutorService executor;
    /**
     * Formats the logged start time and the readable hntbdupd value; month names follow the device
     * locale.
     */
    private final SimpleDateFormat formatd;
    private RefreshCallback callback;

    // Таймауты для HTTP запросов (в секундах)
    private static final int CONNECTION_TIMEOUT = 30;
    private static final int READ_TIMEOUT = 30;

    public interface RefreshCallback {
        void onRefreshStarted();
        /**
         * Gets "login_fault" when credentials are missing, "login_ok" when every requested archive
         * was saved, and "error" otherwise; onRefreshError only sees exceptions that escape
         * performDataRefresh.
         */
        void onRefreshCompleted(String parseRequestResult);
        void onRefreshError(String errorMessage);
    }

    public RefreshBD(Context context) {
        // Keeps the application context rather than the one passed in, so the instance holds no
        // reference to a shorter-lived Context such as an Activity.
        this.context = context.getApplicationContext();
        this.formatd = new SimpleDateFormat("d MMMM yyyy HH:mm:ss", Locale.getDefault());
        // Runs the refresh and the follow-up tasks it queues (tariff, messages, alerts,
        // registration); at most three run at once and the rest wait in the queue.
        this.executor = Executors.newFixedThreadPool(3);
    }

    /**
     * Returns this so it can be chained after the constructor; the field is read again each time a
     * callback fires, so replacing it during a refresh changes who gets the result.
     */
    public RefreshBD setCallback(RefreshCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * onRefreshStarted runs synchronously on the caller's thread, while onRefreshCompleted or
     * onRefreshError run later on a pool thread, so a UI caller must switch threads itself. After
     * shutdown, execute throws RejectedExecutionException here, after onRefreshStarted has already
     * fired.
     */
    public void refreshData() {
        if (callback != null) {
            callback.onRefreshStarted();
        }

        executor.execute(() -> {
            try {
                String result = performDataRefresh();
                if (callback != null) {
                    callback.onRefreshCompleted(result);
                }
            } catch (Exception e) {
                Log.e(TAG, "Ошибка обновления данных", e);
                if (callback != null) {
                    callback.onRefreshError(e.getMessage());
                }
            }
        });
    }

    /**
     * Returns "login_fault" with no network call when either credential is missing. Otherwise it
     * walks archives from 0 upward and stops at the first failure, so with seven requested and
     * archive 3 failing, archives 0 to 2 are saved and 3 to 6 keep their older content.
     */
    private String performDataRefresh() {
        Log.d(TAG, "Начало обновления в " + formatd.format(new Date()));

        // Проверяем учетные данные
        String password = SharedPrefSingleton.getInstance().getString("password", null);
        String dogovor = SharedPrefSingleton.getInstance().getString("current_contract", null);

        if (password == null || dogovor == null) {
            return "login_fault";
        }

        // Read before the loop because every saved archive overwrites hntbdupdlong with the
        // current time; this copy is what gets restored on failure.
        long lastUpdateTime = SharedPrefSingleton.getInstance().getLong("hntbdupdlong", 0);
        int archiv = calculateArchiveCount();
        Log.d(TAG, "Количество архивов для обновления: " + archiv);

        OkHttpClient httpClient = createHttpClient();
        // Stays "login_ok" unless an archive fails; the loop always runs at least once because
        // calculateArchiveCount returns 1 or 7.
        String finalResult = "login_ok";

        // Index 0 is the archive that saveBalanceData treats as the current month.
        for (int i = 0; i < archiv; i++) {
            try {
                boolean success = processArchiveData(httpClient, dogovor, password, i);
                if (!success) {
                    finalResult = "error";
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Ошибка обработки архива " + i, e);
                finalResult = "error";
                break;
            }
        }

        // Регистрируем приложение только при успехе
        if ("login_ok".equals(finalResult)) {
            registerAppAsync();
        } else {
            // Не все архивы загружены: следующее обновление запросит их снова
            SharedPrefSingleton.getInstance().put("hntbdupdlong", lastUpdateTime);
        }

        return finalResult;
    }

    /**
     * Returns 7 (archives 0 to 6) when no update is recorded or the last one was before 05:00 on
     * the first of the current month, and 1 otherwise. With today the 10th, an update on the 28th
     * of the previous month gives 7 and one on the 2nd gives 1. On the 1st before 05:00 the
     * boundary is later today, so even an update an hour ago gives 7.
     */
    private int calculateArchiveCount() {
        long lastUpdateTime = SharedPrefSingleton.getInstance().getLong("hntbdupdlong", 0);

        if (lastUpdateTime == 0) {
            Log.d(TAG, "Нет даты последнего обновления, обновляем все архивы");
            return 7; // Все архивы при первом запуске
        }

        Date lastUpdate = new Date(lastUpdateTime);
        Calendar calendar = Calendar.getInstance();
        // Only day, hour, minute and second are reset; year, month and milliseconds stay those of
        // the current time.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date firstDayOfMonth5am = calendar.getTime();

        if (lastUpdate.before(firstDayOfMonth5am)) {
            Log.d(TAG, "Обновляем все месяцы");
            return 7;
        } else {
            Log.d(TAG, "Обновляем только текущий месяц");
            return 1;
        }
    }

    /**
     * Builds a new client for every call, with 30-second connect and read timeouts. Only TLS
     * connection specs are listed, so OkHttp refuses plain http URLs with an IOException, which
     * processArchiveData turns into false.
     */
    private OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .connectionSpecs(Arrays.asList(
                        ConnectionSpec.MODERN_TLS,
                        ConnectionSpec.COMPATIBLE_TLS
                ))
                .build();
    }

    /**
     * Builds the bill request from the stored urlGetDataBill, the contract, the URL-encoded
     * password and the archive index, and returns false on a non-2xx status or an IOException.
     * Other runtime exceptions, such as the one Request.Builder throws for a URL it cannot parse,
     * are not caught here and end the loop through the caller's catch.
     */
    private boolean processArchiveData(OkHttpClient httpClient, String dogovor, String password, int archiv) {
        try {
            String urlGetDataBill = SharedPrefSingleton.getInstance().getString("urlGetDataBill", null);
            String url = String.format(
                    Locale.US,
                    urlGetDataBill + "?ID=%s&passwd=%s&archiv=%d",
                    dogovor,
                    Uri.encode(password),
                    archiv
            );

            // The mask matches the encoded password because that is the form inserted into the
            // URL.
            Log.d(TAG, "Запрос к серверу: " + url.replace("passwd=" + Uri.encode(password), "passwd=***"));

            Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();

            if (!response.isSuccessful()) {
                Log.e(TAG, "Ошибка HTTP: " + response.code());
                // Closed explicitly because the body is never read on this path.
                response.close();
                return false;
            }

            // The whole body is read into memory before parsing; parse and save failures come back
            // as false from parseAndSaveData.
            String xmlString = response.body().string();
            return parseAndSaveData(xmlString, archiv);

        } catch (IOException e) {
            Log.e(TAG, "Ошибка сетевого запроса для архива " + archiv, e);
            return false;
        }
    }

    /**
     * Walks the XML as a pull stream. It collects the text of known summary tags into dataMap and
     * builds one Payment per row element, while handleSpecialTags stores account fields straight
     * into preferences. A login_fault element returns false before anything is saved, and the
     * caller reports that as "error", not "login_fault". Any exception, including number parsing
     * inside saveBalanceData, also yields false.
     */
    private boolean parseAndSaveData(String xmlString, int archiv) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlParser = factory.newPullParser();
            xmlParser.setInput(new StringReader(xmlString));

            Map<String, String> dataMap = new HashMap<>();
            List<Payment> payments = new ArrayList<>();

            // Matched case-sensitively here, whereas handleSpecialTags lowercases tag names.
            TreeSet<String> dataTags = new TreeSet<>(Arrays.asList(
                    "PERIOD", "STATUS", "TARIF", "BYTES_IN", "BYTES_OUT",
                    "PREDP_VALUE", "PREV_VALUE", "SALDO", "PLATEZHI",
                    "BONUS", "FULL_AB_PLATA", "PREVISHENIE", "ITOGO"
            ));

            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xmlParser.getName();

                    if ("login_fault".equals(tagName)) {
                        return false;
                    }

                    // Only the attributes of a row element are read; any text it has reaches
                    // handleSpecialTags, which ignores the name row.
                    if ("row".equals(tagName)) {
                        Payment payment = new Payment();
                        payment.date = xmlParser.getAttributeValue(null, "date");
                        payment.descr = xmlParser.getAttributeValue(null, "descr");
                        payment.sum = xmlParser.getAttributeValue(null, "summa");
                        payments.add(payment);
                    }

                    if (dataTags.contains(tagName)) {
                        // Consumes the text event so its value can be stored; a tag with no text,
                        // such as an empty SALDO element, stores nothing, and getOrDefault
                        // supplies the default later.
                        if (xmlParser.next() == XmlPullParser.TEXT) {
                            dataMap.put(tagName, xmlParser.getText());
                        }
                    }

                    // Runs for every start tag and always moves the parser one more event, so for
                    // a data tag it steps from the text to the end tag.
                    handleSpecialTags(xmlParser, tagName);
                    // Событие после тега уже прочитано: начальный тег вложенного элемента разбирается следующим
                    if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
                        // eventType still holds START_TAG, so the loop re-enters this branch and
                        // getName reads the nested tag instead of skipping it with another next().
                        continue;
                    }
                }
                eventType = xmlParser.next();
            }

            // Сохраняем данные
            saveBalanceData(dataMap, payments, archiv);
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Ошибка парсинга XML", e);
            return false;
        }
    }

    /**
     * Moves one event forward and, only if that event is text, stores it under a preference key
     * picked by the lowercased tag name; any other tag is ignored. An ID element is not in
     * dataTags, so this is its only handler, and it overwrites current_contract, the key
     * performDataRefresh reads as the contract on the next refresh.
     */
    private void handleSpecialTags(XmlPullParser xmlParser, String tagName) throws IOException, XmlPullParserException {
        if (xmlParser.next() == XmlPullParser.TEXT) {
            String text = xmlParser.getText();

            switch (tagName.toLowerCase()) {
                case "ip":
                    // IP_ext is written only for the exact text "1", so a stored "1" stays after
                    // later values; internet_ip always gets the latest text.
                    if ("1".equals(text)) {
                        SharedPrefSingleton.getInstance().put("IP_ext", text);
                    }
                    SharedPrefSingleton.getInstance().put("internet_ip", text);
                    break;
                case "id":
                    SharedPrefSingleton.getInstance().put("current_contract", text);
                    break;
                case "name":
                    SharedPrefSingleton.getInstance().put("person", text);
                    break;
                case "location":
                    SharedPrefSingleton.getInstance().put("location", text);
                    break;
                case "incl":
                    // no-op
                    break;
                case "dom_id":
                    SharedPrefSingleton.getInstance().put("DOM_ID", text);
                    break;
            }
        }
    }

    /**
     * Keys carry the archive index, e.g. hntb0 and hntp0 for the current month, and hntb6 and
     * hntp6 for the oldest of seven.
     */
    private void saveBalanceData(Map<String, String> dataMap, List<Payment> payments, int archiv) {
        // Генерируем HTML для отчета
        String balanceHtml = generateBalanceHtml(dataMap);
        SharedPrefSingleton.getInstance().put("hntb" + archiv, balanceHtml);

        // Генерируем HTML для платежей
        String paymentsHtml = generatePaymentsHtml(payments);
        SharedPrefSingleton.getInstance().put("hntp" + archiv, paymentsHtml);

        // Обновляем время последнего обновления
        String currentTime = formatd.format(new Date());
        SharedPrefSingleton.getInstance().put("hntbdupd", currentTime);
        // Written after each archive rather than once per refresh; performDataRefresh restores the
        // earlier value when a later archive fails.
        SharedPrefSingleton.getInstance().put("hntbdupdlong", System.currentTimeMillis());

        // Только для архива 0 (текущий месяц) сохраняем краткую информацию
        if (archiv == 0) {
            saveCurrentMonthData(dataMap);
        }

        Log.d(TAG, "Данные архива " + archiv + " успешно сохранены");
    }

    /**
     * Builds the balance table for one archive and, as a side effect, writes PREDP_INFO and
     * PREV_INFO. Because it runs for every archive, after a seven-archive refresh those two keys
     * hold the texts of archive 6. A value containing "/сек." is shown as a speed row and anything
     * else as a prepaid or excess traffic row.
     */
    private String generateBalanceHtml(Map<String, String> dataMap) {
        // Получаем сырые значения ТОЛЬКО из xml
        String predpValue = dataMap.get("PREDP_VALUE");
        String prevValue = dataMap.get("PREV_VALUE");

        // Форматируем значения трафика
        String formattedPredpValue = formatTrafficValue(predpValue);
        String formattedPrevValue = formatTrafficValue(prevValue);

        // Для HTML используем отформатированные значения
        String predpValueHtml = formattedPredpValue != null && predpValue != null && predpValue.contains("/сек.")
                ? "<tr><th>&nbsp;&nbsp;скорость входящая:</th><td>" + formattedPredpValue + "</td></tr>"
                : "<tr><th> &nbsp; &nbsp; предоплаченный:</th><td>" + (formattedPredpValue != null ? formattedPredpValue : "") + "</td></tr>";

        String prevValueHtml = formattedPrevValue != null && prevValue != null && prevValue.contains("/сек.")
                ? "<tr><th>&nbsp;&nbsp;скорость исходящая:</th><td>" + formattedPrevValue + "</td></tr>"
                : "<tr><th> &nbsp; &nbsp; превышение:</th><td>" + (formattedPrevValue != null ? formattedPrevValue : "") + "</td></tr>";

        // ===== ЕДИНЫЙ ПОДХОД: ИСПОЛЬЗУЕМ ТЕ ЖЕ ОТФОРМАТИРОВАННЫЕ ЗНАЧЕНИЯ ДЛЯ SharedPrefSingleton =====

        // Сохраняем предоплаченный трафик (если есть)
        String predpInfoText = "";
        // A missing or empty value stores an empty PREDP_INFO, replacing whatever the previous
        // archive wrote; the same holds for PREV_INFO below.
        if (formattedPredpValue != null && !formattedPredpValue.isEmpty()) {
            if (predpValue != null && predpValue.contains("/сек.")) {
                predpInfoText = "Скорость входящая: " + formattedPredpValue;
            } else {
                predpInfoText = "Трафик предоплаченный: " + formattedPredpValue;
            }
        }
        SharedPrefSingleton.getInstance().put("PREDP_INFO", predpInfoText);

        // Сохраняем превышение/исходящий трафик (если есть)
        String prevInfoText = "";
        if (formattedPrevValue != null && !formattedPrevValue.isEmpty()) {
            if (prevValue != null && prevValue.contains("/сек.")) {
                prevInfoText = "Скорость исходящая: " + formattedPrevValue;
            } else {
                prevInfoText = "Трафик превышение: " + formattedPrevValue;
            }
        }
        SharedPrefSingleton.getInstance().put("PREV_INFO", prevInfoText);

        // ========== ОСТАЛЬНОЙ HTML КОД ==========
        String html = "<table>" +
                "<tr><th>Статус договора:</th><td><span class=\"green\">"
                + getOrDefault(dataMap, "STATUS", "-")
                + "</span></td></tr>" +
                "<tr><th>Тарифный план:</th><td>"
                + getOrDefault(dataMap, "TARIF", "-")
                + "</td></tr>" +
                "<tr><th colspan=\"2\">Интернет - трафик за месяц</th></tr>" +
                "<tr><th>&nbsp;&nbsp;входящий:</th><td>"
                + divRoundTo(Double.parseDouble(getOrDefault(dataMap, "BYTES_IN", "0")), 1024 * 1024 * 1024, 3) + " Гб"
                + "</td></tr>" +
                "<tr><th>&nbsp;&nbsp;исходящий:</th><td>"
                + divRoundTo(Double.parseDouble(getOrDefault(dataMap, "BYTES_OUT", "0")), 1024 * 1024 * 1024, 3) + " Гб"
                + "</td></tr>" +
                predpValueHtml +
                prevValueHtml +
                "<tr><th colspan=\"2\">Отчет за месяц:</th></tr>" +
                "<tr><th>&nbsp;&nbsp;баланс на начало месяца:</th><td>"
                + getOrDefault(dataMap, "SALDO", "-") + " руб."
                + "</td></tr>" +
                "<tr><th>&nbsp;&nbsp;зачислено средств:</th><td>"
                + getOrDefault(dataMap, "PLATEZHI", "-") + " руб."
                + "</td></tr>" +
                "<tr><th>&nbsp;&nbsp;зачислено бонусов:</th><td>"
                + getOrDefault(dataMap, "BONUS", "-") + " руб."
                + "</td></tr>" +
                "<tr><th>&nbsp;&nbsp;абонентская плата:</th><td>"
                + getOrDefault(dataMap, "FULL_AB_PLATA", "-") + " руб."
                + "</td></tr>" +
                "<tr><th>&nbsp;&nbsp;стоимость превышения трафика:</th><td>"
                + getOrDefault(dataMap, "PREVISHENIE", "-") + " руб."
                + "</td></tr>" +
                "<tr><th>ИТОГО(текущий баланс):</th><td class=\"black\">"
                + getOrDefault(dataMap, "ITOGO", "-") + " руб."
                + "</td></tr>" +
                "</table>";

        // The byte cells above use Double.parseDouble, so a non-numeric BYTES_IN or BYTES_OUT
        // throws NumberFormatException and parseAndSaveData reports the archive as failed.
        return html;
    }

    /**
     * Numbers rows from 1 and adds up each summa with Double.parseDouble; a row without a summa
     * attribute or with non-numeric text throws, so the whole archive is reported as failed. Sums
     * "100" and "250.5" give a footer of 350.50, with the decimal separator of the device locale.
     */
    private String generatePaymentsHtml(List<Payment> payments) {
        StringBuilder html = new StringBuilder("<table>");

        if (payments.isEmpty()) {
            html.append("<tr><th colspan=\"4\">Платежей за данный месяц не поступало</th></tr>");
        } else {
            html.append("<thead><tr><th colspan=\"4\">Данные о поступлении платежей:</th></tr>")
                    .append("<tr><th>№</th><th>Дата, время</th><th>Описание</th><th>Сумма(руб.)</th></tr></thead>");

            double total = 0;
            for (int i = 0; i < payments.size(); i++) {
                Payment p = payments.get(i);
                html.append("<tr><td>").append(i + 1).append("</td>")
                        .append(p.toString()).append("</tr>");
                total += Double.parseDouble(p.sum);
            }

            html.append("<tfoot><tr><td colspan=\"3\" class=\"black\">Итого:</td><td class=\"black\">")
                    .append(String.format(Locale.getDefault(), "%.2f", total))
                    .append("</td></tr></tfoot>");
        }

        html.append("</table>");
        return html.toString();
    }

    // ===== ФОРМАТИРОВАНИЕ ЗНАЧЕНИЯ ТРАФИКА =====
    private String formatTrafficValue(String value) {
        // Returns null for null or empty input and leaves speed values and texts without
        // "гигабайт" unchanged. Otherwise the part before that word becomes a number with two
        // decimals, so "12,5 гигабайт" gives 12.50 Гб (comma or point by device locale); if that
        // part is not a number it is returned trimmed with Гб appended.
        if (value == null || value.isEmpty()) {
            return null;
        }

        // Если уже в формате для скорости (содержит /сек.) - оставляем как есть
        if (value.contains("/сек.")) {
            return value;
        }

        // Ищем число перед "гигабайт"
        int gbIndex = value.indexOf("гигабайт");
        if (gbIndex != -1) {
            String numberPart = value.substring(0, gbIndex).trim();

            try {
                // Парсим число (может быть с запятой или точкой)
                double gb = Double.parseDouble(numberPart.replace(',', '.'));
                // Форматируем с 2 знаками после запятой
                String formatted = String.format(Locale.getDefault(), "%.2f", gb);
                return formatted + " Гб";
            } catch (NumberFormatException e) {
                // Если не смогли распарсить число, возвращаем как есть
                return numberPart + " Гб";
            }
        }

        // Если не нашли подходящий формат, возвращаем исходное значение
        return value;
    }

    /**
     * Missing fields fall back to defaults such as "0.00" and "Нет данных", and traffic is stored
     * in gigabytes with two decimals. The tariff lookup blocks the refresh thread, while the
     * message and alert checks are only queued, so onRefreshCompleted can fire before newMsg and
     * newAllert are updated.
     */
    private void saveCurrentMonthData(Map<String, String> dataMap) {
        String balance = getOrDefault(dataMap, "ITOGO", "0.00");
        String platezhi = getOrDefault(dataMap, "PLATEZHI", "0.00");
        String bonus = getOrDefault(dataMap, "BONUS", "0.00");
        String tariff = getOrDefault(dataMap, "TARIF", "Нет данных");
        String intraff = convertBytesToGB(getOrDefault(dataMap, "BYTES_IN", "0"))+" Гб";
        String outtraff = convertBytesToGB(getOrDefault(dataMap, "BYTES_OUT", "0"))+" Гб";

        // Сохраняем данные в SharedPreferences
        SharedPrefSingleton.getInstance().put("ITOGO", balance);
        SharedPrefSingleton.getInstance().put("PLATEZHI", platezhi);
        SharedPrefSingleton.getInstance().put("BONUS", bonus);
        SharedPrefSingleton.getInstance().put("currentTar", tariff);
        SharedPrefSingleton.getInstance().put("INTRAFF", intraff);
        SharedPrefSingleton.getInstance().put("OUTTRAFF", outtraff);

        Log.d(TAG, "Текущий баланс: " + balance + ",\n платежи: " + platezhi
                + ",\n бонус: " + bonus + ",\n тариф: " + tariff+",\n входящий: "+intraff+",\n исходящий: "+outtraff);

        // Информация о тарифе запрашивается синхронно, сообщения и аварии - в фоне
        getTariffInfoSync(tariff);
        checkUnreadMessages();
        // checkAlerts reads DOM_ID, which handleSpecialTags has already written while this archive
        // was parsed if the XML had a dom_id element.
        checkAlerts();
    }

    // СИНХРОННАЯ версия для обновления данных
    private void getTariffInfoSync(String currentTariff) {
        // Returns without a request for a null or empty tariff; the default "Нет данных" is not
        // empty, so it is still sent. The response must be a JSON object whose data array holds an
        // object with description and recommend strings; a missing key or an empty array throws
        // and is only logged, leaving tarDescr and tarRecom as they were.
        try {
            if (currentTariff == null || currentTariff.isEmpty()) {
                return;
            }
        OkHttpClient client = createHttpClient();
        String urlGetTariffInfo = SharedPrefSingleton.getInstance().getString("urlGetTariffInfo", "");

            Response response = client.newCall(new Request.Builder()
                .url(String.format(Locale.US, urlGetTariffInfo+"?action=curtar&tariff=%s", currentTariff))
                    .build()).execute();

            if (response.isSuccessful()) {
                JSONArray data = new JSONObject(response.body().string()).getJSONArray("data");
                JSONObject tariffInfo = data.getJSONObject(0);

                String description = tariffInfo.getString("description");
                String recommend = tariffInfo.getString("recommend");

                SharedPrefSingleton.getInstance().put("tarDescr", description);
                SharedPrefSingleton.getInstance().put("tarRecom", recommend);

                Log.d(TAG, "Информация о тарифе обновлена: " + description);
            }
            response.close();
        } catch (Exception e) {
            Log.e(TAG, "Ошибка получения информации о тарифе", e);
        }
    }

    /**
     * Uses Long.parseLong, so a fractional or empty byte count gives "0.00" instead of throwing;
     * 2147483648 bytes gives 2.00, with the separator of the device locale.
     */
    private String convertBytesToGB(String bytesStr) {
        try {
            long bytes = Long.parseLong(bytesStr);
            double gigabytes = bytes / (1024.0 * 1024.0 * 1024.0);
            return String.format(Locale.getDefault(), "%.2f", gigabytes);
        } catch (NumberFormatException e) {
            return "0.00";
        }
    }

    /**
     * Same request as getTariffInfoSync, but queued on the pool and reading the tariff from
     * currentTar, so it uses whatever saveCurrentMonthData last stored; an empty value is still
     * sent.
     */
    private void getTariffInfo() {
        executor.execute(() -> {
            try {
                String currentTariff = SharedPrefSingleton.getInstance().getString("currentTar", "");
                OkHttpClient client = createHttpClient();
                String urlGetTariffInfo = SharedPrefSingleton.getInstance().getString("urlGetTariffInfo", "");

                Response response = client.newCall(new Request.Builder()
                        .url(String.format(Locale.US, urlGetTariffInfo+"?action=curtar&tariff=%s", currentTariff))
                        .build()).execute();

                if (response.isSuccessful()) {
                    JSONArray data = new JSONObject(response.body().string()).getJSONArray("data");
                    JSONObject tariffInfo = data.getJSONObject(0);

                    String description = tariffInfo.getString("description");
                    String recommend = tariffInfo.getString("recommend");

                    SharedPrefSingleton.getInstance().put("tarDescr", description);
                    SharedPrefSingleton.getInstance().put("tarRecom", recommend);

                    Log.d(TAG, "Описание тарифа: " + description);
                }
                response.close();
            } catch (Exception e) {
                Log.e(TAG, "Ошибка получения информации о тарифе", e);
            }
        });
    }

    /**
     * Queued on the pool; stores the unread message count as text under newMsg. When lastReadMes
     * has never been stored, data_check falls back to the current time as yyyy-MM-dd HH:mm:ss in
     * Locale.US. Failures are only logged and leave newMsg unchanged.
     */
    private void checkUnreadMessages() {
        executor.execute(() -> {
            try {
                // Получаем данные из SharedPreferences
                String appId = SharedPrefSingleton.getInstance().getString("appid");
                String version = SharedPrefSingleton.getInstance().getString("hntappver");
                String dogovor = SharedPrefSingleton.getInstance().getString("current_contract");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String checkDate = SharedPrefSingleton.getInstance().getString("lastReadMes", format.format(new Date()));

                String osVersion = String.valueOf(Build.VERSION.SDK_INT);

                // Формируем URL
            String urlChatM = SharedPrefSingleton.getInstance().getString("urlChatM", "");

                String url =  String.format(Locale.US, urlChatM+"?action=check&client=%s&data_check=%s&ver=%s&dogovor=%s&veros=%s", appId, checkDate, version, dogovor, osVersion);

                Log.d(TAG, "Запрос сообщений: " + url);

                OkHttpClient client = createHttpClient();
                Response response = client.newCall(new Request.Builder().url(url).build()).execute();

                if (response.isSuccessful()) {
                    JSONArray data = new JSONObject(response.body().string()).getJSONArray("data");
                    JSONObject first = data.getJSONObject(0);

                    // Используем универсальный метод для разных вариантов ключа
                    String messageCount = optCountValue(first,
                            "COUNT( _id )",
                            "count(_id)",
                            "count",
                            "message_count"
                    );

                    SharedPrefSingleton.getInstance().put("newMsg", messageCount);
                    Log.d(TAG, "Непрочитанных сообщений: " + messageCount);
                }
                response.close();
            } catch (Exception e) {
                Log.e(TAG, "Ошибка проверки сообщений", e);
            }
        });
    }

    /**
     * Follows the same pattern as checkUnreadMessages, keyed by app id and DOM_ID, and stores the
     * count under newAllert; any failure is only logged and leaves the previous value.
     */
    private void checkAlerts() {
        executor.execute(() -> {
            try {
                // Получаем данные из SharedPreferences
                String appId = SharedPrefSingleton.getInstance().getString("appid");
                String domId = SharedPrefSingleton.getInstance().getString("DOM_ID");

                // Формируем URL
                String urlCheckAtt = SharedPrefSingleton.getInstance().getString("urlCheckAtt", "");

                String url =  String.format(Locale.US, urlCheckAtt+"?action=countat&appid=%s&id=%s", appId, domId);

                Log.d(TAG, "Запрос аварий: " + url);

                OkHttpClient client = createHttpClient();
                Response response = client.newCall(new Request.Builder().url(url).build()).execute();

                if (response.isSuccessful()) {
                    JSONArray data = new JSONObject(response.body().string()).getJSONArray("data");
                    JSONObject first = data.getJSONObject(0);

                    // Используем универсальный метод для разных вариантов ключа
                    String alertCount = optCountValue(first,
                            "count",
                            "COUNT( id_attention )",
                            "count(id_attention)",
                            "alert_count"
                    );

                    SharedPrefSingleton.getInstance().put("newAllert", alertCount);
                    Log.d(TAG, "Сообщений об авариях: " + alertCount);
                }
                response.close();
            } catch (Exception e) {
                Log.e(TAG, "Ошибка проверки аварий", e);
            }
        });
    }

    // Универсальный метод для получения значения из JSONObject с разными возможными ключами
    private String optCountValue(JSONObject obj, String... keys) {
        // Returns the value of the first listed key that exists, as text, so a count(_id) value of
        // 3 gives "3". If none is present it falls back to the first key the object yields, and an
        // empty object gives "0". JSONObject.opt returns JSONObject.NULL rather than null for a
        // JSON null, so such a value comes back as "null".
        for (String key : keys) {
            if (obj.has(key)) {
                Object val = obj.opt(key);
                if (val != null) {
                    return String.valueOf(val);
                }
            }
        }
        // Если не нашли, пробуем первый ключ в объекте
        Iterator<String> it = obj.keys();
        if (it.hasNext()) {
            Object val = obj.opt(it.next());
            if (val != null) {
                return String.valueOf(val);
            }
        }
        return "0";
    }

    /**
     * Queued only when every archive succeeded. Sends app id, version, URL-encoded email,
     * contract, local IP, DOM_ID and the password passed through xorStrings and then URL-encoded,
     * so password "abc" is sent as "cba". The response is closed unread, so only exceptions are
     * noticed, and those are only logged.
     */
    private void registerAppAsync() {
        executor.execute(() -> {
            try {
                String appId = SharedPrefSingleton.getInstance().getString("appid");
                String version = SharedPrefSingleton.getInstance().getString("hntappver");
                String email = Uri.encode(SharedPrefSingleton.getInstance().getString("email", ""));
                String dogovor = SharedPrefSingleton.getInstance().getString("current_contract");
                String password = Uri.encode(xorStrings(SharedPrefSingleton.getInstance().getString("password"),"XOR_KEY_PLACEHOLDER", false));
                String ip = SharedPrefSingleton.getInstance().getString("IP_local");
                String domId = SharedPrefSingleton.getInstance().getString("DOM_ID", "");

            String urlRegisterM = SharedPrefSingleton.getInstance().getString("urlRegisterM", "");

                String url = String.format(Locale.US, urlRegisterM+"?appid=%s&ver=%s&email=%s&login=%s&password=%s&billip=%s&domid=%s",
                        appId, version, email, dogovor, password, ip, domId);

                // The mask uses the same encoded string that went into the URL, so replace finds
                // it.
                Log.d(TAG, "Отправка данных регистрации: " + url.replace("password=" + password, "password=***"));

                OkHttpClient client = createHttpClient();
                client.newCall(new Request.Builder().url(url).build()).execute().close();

                Log.d(TAG, "Приложение зарегистрировано");

            } catch (Exception e) {
                Log.e(TAG, "Ошибка регистрации приложения", e);
            }
        });
    }

    /**
     * Scales by 10^decimals before Math.round: 1234567890 bytes over 1024³ with 3 decimals is
     * 1.14978…, times 1000 is 1149.78, which rounds to 1150, giving 1.15. The result is a double,
     * so it prints with a point and without trailing zeros.
     */
    private double divRoundTo(double n, double div, int decimals) {
        double multiplier = Math.pow(10, decimals);
        return Math.round((n / div) * multiplier) / multiplier;
    }

    /**
     * Checks for the key rather than for null; dataMap only receives a value when text followed
     * the tag, so its entries here are never null.
     */
    private String getOrDefault(Map<String, String> map, String key, String defaultValue) {
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    // Возвращает строку в обратном порядке; key и doEncr не используются
    private String xorStrings(String myPass, String key, boolean doEncr) {
        StringBuilder mat = new StringBuilder(myPass);
        return mat.reverse().toString();
    }

    // Освобождение ресурсов
    public void shutdown() {
        // Lets tasks already queued, including follow-up requests, finish without waiting for
        // them, and makes later refreshData calls fail at execute.
        executor.shutdown();
    }

}
