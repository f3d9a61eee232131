/*
 * Builds the payment screen for the selected contract. It shows the contract, checks connectivity
 * on a background thread and then reveals the payment controls. It also wires buttons for card
 * payment, QR-code payment, the promised-payment (credit) request and calendar reminders. Contract
 * number, password, base URLs and credit state are read from and written to SharedPrefSingleton,
 * which is the state these methods share across visits to the screen. A credit request goes out
 * through OkHttp, and only a reply judged successful saves the date and sum, swaps the credit form
 * for the info text and adds a five-day calendar event. The saved date then drives
 * checkCreditAvailability on later views, and the stored event id drives the delete-reminder
 * button.
 */
package com.talvelor.newhnt.ui.pay;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.payproccess.PayproccessActivity;
import com.talvelor.newhnt.utils.ConnectManager;
import com.talvelor.newhnt.utils.SharedPrefSingleton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PayFragment extends Fragment {

    private PayViewModel payViewModel;
    private static final String TAG = "АВ - PayFragment";
    /**
     * formatd both writes the saved credit date and parses it back, so a stored date reads
     * correctly only while the default locale gives the same month names; otherwise parsing throws
     * and the credit form is shown.
     */
    private final SimpleDateFormat formatd = new SimpleDateFormat("d MMMM yyyy HH:mm:ss", Locale.getDefault());
    /**
     * Short day.month.year form, saved under "datecreditw" beside the full date.
     */
    private final SimpleDateFormat formatdw = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int CALENDAR_PERMISSION_REQUEST_CODE = 1001;

    /**
     * Calendar id used when the provider query in getCalendarId returns no row or fails.
     */
    private static final long CALENDAR_ID = 1;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        payViewModel = new ViewModelProvider(this).get(PayViewModel.class);
        View root = inflater.inflate(R.layout.fragment_pay, container, false);

        initViews(root);
        return root;
    }

    /**
     * The connectivity check only starts a thread; its visibility changes are posted to the main
     * thread, so they land after the remaining setup calls have wired the buttons.
     */
    private void initViews(View root) {
        updateContractDisplay(root);
        loadSavedPersonName(root);
        checkInternetAndSetupUI(root);
        setupPaymentButtons(root);
        setupCreditButton(root);
        setupOtherButtons(root);
    }

    /**
     * A null or empty contract shows the "no contract" text with a blank name line; a set contract
     * with no saved name also leaves the name line blank.
     */
    private void updateContractDisplay(View root) {
        TextView textPayDogName = root.findViewById(R.id.text_pay_dog_name);
        TextView textPayDog = root.findViewById(R.id.text_pay_dog);

        String currentContract = SharedPrefSingleton.getInstance().getString("current_contract", "");
        String contractName = SharedPrefSingleton.getInstance().getString("current_contract_name", "");

        if (currentContract == null || currentContract.isEmpty()) {
            if (textPayDogName != null) textPayDogName.setText("");
            if (textPayDog != null) textPayDog.setText("Договор не выбран");
        } else {
            if (textPayDogName != null) {
                textPayDogName.setText(contractName != null && !contractName.isEmpty() ? contractName : "");
            }
            if (textPayDog != null) {
                textPayDog.setText("Договор " + currentContract);
            }
        }
    }

    /**
     * Prefills the QR payer name that processQrCodePayment saves, so a name typed once is reused
     * on later visits.
     */
    private void loadSavedPersonName(View root) {
        String savedPerson = SharedPrefSingleton.getInstance().getString("person", "");

        if (!savedPerson.isEmpty()) {
            TextInputEditText qrcodefio = root.findViewById(R.id.qrcodefio);
            if (qrcodefio != null) {
                qrcodefio.setText(savedPerson);
                Log.d(TAG, "Загружено сохраненное ФИО плательщика: " + savedPerson);
            }
        }
    }

    private void checkInternetAndSetupUI(View root) {
        TextView textViewPay = root.findViewById(R.id.textViewPay);
        RelativeLayout payViewGroup = root.findViewById(R.id.paygroup);
        RelativeLayout qrcodeViewGroup = root.findViewById(R.id.qrcodegroup);
        RelativeLayout creditViewGroup = root.findViewById(R.id.creditgroup);
        TextView nocredit = root.findViewById(R.id.nocredit);
        Button goPayButton = root.findViewById(R.id.gopayButton);

        // The check blocks, so it runs off the main thread; the result is applied only while the
        // fragment is attached, tested before posting and again when the runnable runs, since the
        // fragment can be detached in between.
        new Thread(() -> {
            String intconn = checkInternetConnection();
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (isAdded() && getActivity() != null) {
                        if ("NOINTERNET".equals(intconn)) {
                            showNoInternetUI(textViewPay, payViewGroup, qrcodeViewGroup, creditViewGroup, nocredit, goPayButton);
                        } else {
                            showNormalUI(textViewPay, payViewGroup, qrcodeViewGroup, creditViewGroup, nocredit, goPayButton);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks until ConnectManager yields its string; any exception, including requireActivity
     * throwing on a detached fragment, is reported as "NOINTERNET", which hides the payment
     * controls.
     */
    private String checkInternetConnection() {
        try {
            ConnectManager internetchecker = new ConnectManager(requireActivity().getApplicationContext());
            return internetchecker.execute().get();
        } catch (Exception e) {
            Log.e(TAG, "Ошибка проверки интернета", e);
            return "NOINTERNET";
        }
    }

    /**
     * Hides every payment group, the no-credit text and the site button, leaving only the message;
     * setViewsVisibility skips null views.
     */
    private void showNoInternetUI(TextView textViewPay, RelativeLayout payViewGroup,
                                  RelativeLayout qrcodeViewGroup, RelativeLayout creditViewGroup,
                                  TextView nocredit, Button goPayButton) {
        textViewPay.setText(getString(R.string.no_internet_message));
        setViewsVisibility(View.GONE, payViewGroup, qrcodeViewGroup, creditViewGroup, nocredit, goPayButton);
    }

    /**
     * Shows card payment and the site button, leaves the QR group's visibility as it is, and lets
     * checkCreditAvailability choose between the credit form and the credit info text.
     */
    private void showNormalUI(TextView textViewPay, RelativeLayout payViewGroup,
                              RelativeLayout qrcodeViewGroup, RelativeLayout creditViewGroup,
                              TextView nocredit, Button goPayButton) {
        textViewPay.setText(getString(R.string.normal_payment_message));
        payViewGroup.setVisibility(View.VISIBLE);
        goPayButton.setVisibility(View.VISIBLE);
        checkCreditAvailability(creditViewGroup, nocredit);
    }

    /**
     * No saved date shows the form. Otherwise the current time is formatted and parsed through the
     * same pattern, so both dates have whole-second precision. Example: a credit saved 3 days ago
     * gives diffInDays 3, so the form is hidden and the info shown; one saved 6 days ago gives 6,
     * which is over 5, so the form returns and the saved dates are cleared.
     */
    private void checkCreditAvailability(RelativeLayout creditViewGroup, TextView nocredit) {
        try {
            String currentDate = formatd.format(new Date());
            String finalDate = SharedPrefSingleton.getInstance().getString("datecredit", "");

            if (finalDate.isEmpty()) {
                creditViewGroup.setVisibility(View.VISIBLE);
                nocredit.setVisibility(View.GONE);
                return;
            }

            Date date1 = formatd.parse(currentDate);
            Date date2 = formatd.parse(finalDate);

            if (date1 != null && date2 != null) {
                // Math.abs makes a saved date in the future count like one in the past, and
                // integer division truncates, so 5 days 23 hours is still 5 and keeps the form
                // hidden.
                long diffInMillies = Math.abs(date1.getTime() - date2.getTime());
                long diffInDays = diffInMillies / (1000 * 60 * 60 * 24);

                if (diffInDays > 5) {
                    creditViewGroup.setVisibility(View.VISIBLE);
                    nocredit.setVisibility(View.GONE);
                    clearCreditData();
                } else {
                    creditViewGroup.setVisibility(View.GONE);
                    nocredit.setVisibility(View.VISIBLE);
                    showCreditInfo(nocredit);
                }
            }
        } catch (Exception e) {
            // A saved date that fails to parse falls back to showing the credit form but is not
            // cleared.
            Log.d(TAG, "Нет данных о взятом обещанном платеже!", e);
            creditViewGroup.setVisibility(View.VISIBLE);
            nocredit.setVisibility(View.GONE);
        }
    }

    /**
     * Only the date keys are reset, so the next check finds no credit; "sumcredit" is kept and
     * still serves as the fallback sum in addManualCalendarReminder.
     */
    private void clearCreditData() {
        SharedPrefSingleton.getInstance().put("datecredit", null);
        SharedPrefSingleton.getInstance().put("datecreditw", null);
    }

    /**
     * Reads the full date and sum back from the store, so it must run after saveCreditData; the
     * sum is printed with ".00" after it, e.g. a saved "300" shows as 300.00.
     */
    private void showCreditInfo(TextView nocredit) {
        String creditInfo = String.format("В настоящее время Вы не можете воспользоваться услугой обещанный платеж! \n" +
                        "Услуга обещанный платеж оформлена Вами: \n%s\nна сумму %s.00 рублей\n" +
                        "Если у Вас что-то не получается - позвоните или напишите в техническую поддержку и Вам обязательно помогут! \n" +
                        "Техническая поддержка работает у нас круглосуточно и всегда готова прийти Вам на помощь!",
                SharedPrefSingleton.getInstance().getString("datecredit", ""),
                SharedPrefSingleton.getInstance().getString("sumcredit", ""));
        nocredit.setText(creditInfo);
    }

    private void setupPaymentButtons(View root) {
        setupPayButton(root);
        setupQrCodeButton(root);
    }

    private void setupPayButton(View root) {
        Button payButton = root.findViewById(R.id.paybutton);
        payButton.setOnClickListener(v -> processPayment());
    }

    /**
     * Only an empty sum stops the payment; an empty contract still builds the URL. Example:
     * contract "123" and sum "500" append ?paydog=123&paysum=500 to urlPay, each value
     * percent-encoded by Uri.encode.
     */
    private void processPayment() {
        String dogovor = SharedPrefSingleton.getInstance().getString("current_contract", "");
        TextInputEditText getpaysum = requireActivity().findViewById(R.id.paysum);
        String paysum = getpaysum.getText().toString().trim();

        if (paysum.isEmpty()) {
            showToast("Нет данных для оплаты! Проверьте заполнение поля сумма оплаты или настройки приложения!");
            return;
        }

        String urlPay = SharedPrefSingleton.getInstance().getString("urlPay", "");
        String payurldata = urlPay + "?paydog=" + Uri.encode(dogovor) + "&paysum=" + Uri.encode(paysum);

        startPaymentActivity(payurldata);
        // The sum field is cleared once the activity has been started, so a returning user sees an
        // empty amount.
        getpaysum.setText("");
    }

    /**
     * Hands the full URL to PayproccessActivity under the "PAY_URL_DATA" extra.
     */
    private void startPaymentActivity(String url) {
        try {
            Intent payroccessActivity = new Intent(getActivity(), PayproccessActivity.class);
            payroccessActivity.putExtra("PAY_URL_DATA", url);
            startActivity(payroccessActivity);
        } catch (ActivityNotFoundException e) {
            showToast("Ошибка! Активность не найдена!");
        }
    }

    private void setupQrCodeButton(View root) {
        Button qrcodeButton = root.findViewById(R.id.qrcodebutton);
        qrcodeButton.setOnClickListener(v -> processQrCodePayment());
    }

    /**
     * Needs both a name and a sum; the name is saved under "person" for loadSavedPersonName, and
     * the URL carries fio, dogovor and summa_rub parameters to the in-page WebView.
     */
    private void processQrCodePayment() {
        String dogovor = SharedPrefSingleton.getInstance().getString("current_contract", "");
        TextInputEditText getqrcodefio = requireActivity().findViewById(R.id.qrcodefio);
        TextInputEditText getqrcodesum = requireActivity().findViewById(R.id.qrcodesum);

        String qrcodefio = getqrcodefio.getText().toString().trim();
        String qrcodesum = getqrcodesum.getText().toString().trim();

        if (qrcodesum.isEmpty() || qrcodefio.isEmpty()) {
            showToast("Нет данных для оплаты! Проверьте заполнение поля сумма оплаты и авторизацию в приложении!");
            return;
        }

        if (!qrcodefio.isEmpty()) {
            SharedPrefSingleton.getInstance().put("person", qrcodefio);
            Log.d(TAG, "Сохранено ФИО плательщика: " + qrcodefio);
        }

        String urlPayQRcode = SharedPrefSingleton.getInstance().getString("urlPayQRcode", "");
        String qrcodeurldata = urlPayQRcode + "?fio=" + Uri.encode(qrcodefio) + "&dogovor=" + Uri.encode(dogovor) + "&summa_rub=" + Uri.encode(qrcodesum);
        Log.d(TAG, "Формируем QR-code - " + qrcodeurldata);

        showQrCodeWebView(qrcodeurldata);
        // Only the sum is cleared; the name stays for repeat payments.
        getqrcodesum.setText("");
    }

    /**
     * The WebView is made visible only here; any exception while finding or loading it ends in an
     * error toast.
     */
    private void showQrCodeWebView(String url) {
        try {
            WebView qrcodeWebview = requireActivity().findViewById(R.id.qrcodewebview);
            qrcodeWebview.setVisibility(View.VISIBLE);
            qrcodeWebview.loadUrl(url);
            qrcodeWebview.requestFocus();
        } catch (Exception e) {
            showToast("Ошибка отображения QR-кода!");
        }
    }

    private void setupCreditButton(View root) {
        setupCreditInfo(root);
        setupCreditRequest(root);
        setupAddToCalendar(root);
    }

    private void setupCreditInfo(View root) {
        TextView infocred = root.findViewById(R.id.infocredit);
        infocred.setOnClickListener(v -> toggleCreditConditions());
    }

    /**
     * Each tap on the info label flips the conditions text between visible and gone.
     */
    private void toggleCreditConditions() {
        TextView condcred = requireActivity().findViewById(R.id.condcredit);
        condcred.setVisibility(condcred.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void setupCreditRequest(View root) {
        Button creditButton = root.findViewById(R.id.creditButton);
        creditButton.setOnClickListener(v -> processCreditRequest());
    }

    private void setupAddToCalendar(View root) {
        Button addToCalendarButton = root.findViewById(R.id.addToCalendarButton);
        addToCalendarButton.setOnClickListener(v -> addManualCalendarReminder());
    }

    /**
     * The request is sent only when the agreement checkbox is ticked; otherwise the conditions are
     * expanded so the user can read what must be accepted.
     */
    private void processCreditRequest() {
        MaterialCheckBox checkCredit = requireActivity().findViewById(R.id.creditcheckBox);

        if (!checkCredit.isChecked()) {
            showCreditConditions();
            showToast("Вы не согласились с условиями предоставления услуги обещанный платеж!");
            return;
        }

        requestCredit();
    }

    private void showCreditConditions() {
        TextView condcred = requireActivity().findViewById(R.id.condcredit);
        condcred.setVisibility(View.VISIBLE);
    }

    /**
     * The server gets the sum with "00" appended, so 300 is sent as 30000, together with the
     * contract and stored password under action=insert. The plain sum is what sendCreditRequest
     * saves and displays.
     */
    private void requestCredit() {
        String dogovor = SharedPrefSingleton.getInstance().getString("current_contract", "");
        String passwd = SharedPrefSingleton.getInstance().getString("password", "");
        TextInputEditText creditsumma = requireActivity().findViewById(R.id.summa);
        String summa = creditsumma.getText().toString().trim();

        if (summa.isEmpty()) {
            showToast("Нет данных для оформления платежа! Проверьте указана ли сумма обещанного платежа или настройки приложения!");
            return;
        }

        String urlPayWait = SharedPrefSingleton.getInstance().getString("urlPayWait", "");
        String payCreditURL = urlPayWait + "?action=insert&users_login=" + Uri.encode(dogovor) + "&passwd=" + Uri.encode(passwd) + "&sum_qpw=" + Uri.encode(summa + "00");

        sendCreditRequest(payCreditURL, summa);
    }

    /**
     * Takes the sum from the field, else the last saved credit sum, else shows a toast. Without
     * permission it only asks for it; the event is added on a later tap once permission is
     * granted.
     */
    private void addManualCalendarReminder() {
        String summaFromField = "";
        TextInputEditText creditsumma = requireActivity().findViewById(R.id.summa);

        if (creditsumma != null) {
            summaFromField = creditsumma.getText().toString().trim();
        }

        if (summaFromField.isEmpty()) {
            summaFromField = SharedPrefSingleton.getInstance().getString("sumcredit", "");
            if (summaFromField == null || summaFromField.isEmpty()) {
                showToast("Укажите сумму обещанного платежа!");
                return;
            }
        }

        if (hasCalendarPermission()) {
            addCreditToCalendar(summaFromField);
        } else {
            requestCalendarPermission();
        }
    }

    /**
     * OkHttp runs the callbacks on a background thread, so all view work is posted to the UI
     * thread, with the attach check repeated inside the runnable.
     */
    private void sendCreditRequest(String url, String summa) {
        OkHttpClient connector = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        connector.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Ошибка запроса при оформлении обещанного платежа!", e);

                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (isAdded() && getActivity() != null) {
                            showToast("Ошибка при оформлении обещанного платежа!");
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A refusal comes as an error status or as {"success":false,...}.
                boolean taken = response.isSuccessful();
                try (ResponseBody body = response.body()) {
                    // optBoolean defaults to true, so a 2xx JSON body without a "success" key
                    // counts as taken.
                    taken = taken && new JSONObject(body.string()).optBoolean("success", true);
                } catch (JSONException e) {
                    // A reply that is not JSON leaves the status to decide.
                } catch (IOException e) {
                    // A failure reading the body counts as a refusal even when the status was
                    // successful.
                    taken = false;
                }
                final boolean creditTaken = taken;
                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (isAdded() && getActivity() != null) {
                            if (!creditTaken) {
                                showToast("Ошибка при оформлении обещанного платежа!");
                                return;
                            }
                            // Data is saved before updateCreditUI, because showCreditInfo reads
                            // the date and sum back from the store.
                            saveCreditData(summa);
                            updateCreditUI();
                            scheduleCalendarReminder(summa);
                        }
                    });
                }
            }
        });
    }

    /**
     * "datecredit" in the formatd pattern is the value checkCreditAvailability later parses to
     * measure the five-day window.
     */
    private void saveCreditData(String summa) {
        String currentDate = formatd.format(new Date());
        String currentDateShort = formatdw.format(new Date());

        SharedPrefSingleton.getInstance().put("datecredit", currentDate);
        SharedPrefSingleton.getInstance().put("datecreditw", currentDateShort);
        SharedPrefSingleton.getInstance().put("sumcredit", summa);
    }

    /**
     * Applies the recent-credit branch of checkCreditAvailability right after a successful
     * request, finding the views through the activity.
     */
    private void updateCreditUI() {
        RelativeLayout cViewGroup = requireActivity().findViewById(R.id.creditgroup);
        TextView nocredit = requireActivity().findViewById(R.id.nocredit);

        cViewGroup.setVisibility(View.GONE);
        nocredit.setVisibility(View.VISIBLE);
        showCreditInfo(nocredit);
    }

    /**
     * Uses the same permission gate as the manual reminder button.
     */
    private void scheduleCalendarReminder(String summa) {
        if (hasCalendarPermission()) {
            addCreditToCalendar(summa);
        } else {
            requestCalendarPermission();
        }
    }

    /**
     * Only WRITE_CALENDAR is checked.
     */
    private boolean hasCalendarPermission() {
        return ContextCompat.checkSelfPermission(requireContext(),
                android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result is reported with CALENDAR_PERMISSION_REQUEST_CODE.
     */
    private void requestCalendarPermission() {
        ActivityCompat.requestPermissions(requireActivity(),
                new String[]{android.Manifest.permission.WRITE_CALENDAR},
                CALENDAR_PERMISSION_REQUEST_CODE);
    }

    /**
     * The event runs from now to five days later: 5*24*60*60*1000 is 432,000,000 ms, which fits in
     * an int, so the product does not overflow before it is added to the long. Errors are logged
     * and shown as a toast.
     */
    private void addCreditToCalendar(String summa) {
        try {
            String dogovor = SharedPrefSingleton.getInstance().getString("current_contract", "");
            Date startDate = new Date();
            long startTime = startDate.getTime();
            long endTime = startTime + (5 * 24 * 60 * 60 * 1000);

            String title = "Необходимо погасить обещанный платеж у провайдера Acme Link";
            String description = createCreditDescription(dogovor, summa);

            addEventToCalendar(startTime, endTime, title, description);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка добавления в календарь", e);
            showToast("Ошибка добавления напоминания в календарь");
        }
    }

    /**
     * Combines the current time in the formatd pattern, the contract, the sum and a fixed five-day
     * repayment note.
     */
    private String createCreditDescription(String dogovor, String summa) {
        return String.format("Обещанный платеж оформлен: %s\nДоговор: %s\nСумма: %s руб.\n\n%s",
                formatd.format(new Date()),
                dogovor,
                summa,
                "Обязательство погасить в течение 5 дней. При невыполнении - приостановка услуг и штрафные санкции.");
    }

    private void setupOtherButtons(View root) {
        setupGoToSiteButton(root);
        setupDeleteEventButton(root);
    }

    /**
     * The same gopayButton is shown or hidden by the connectivity check.
     */
    private void setupGoToSiteButton(View root) {
        Button goSitepayButton = root.findViewById(R.id.gopayButton);
        goSitepayButton.setOnClickListener(v -> openPaymentSite());
    }

    private void openPaymentSite() {
        String urlPayWeb = SharedPrefSingleton.getInstance().getString("urlPayWeb", "");

        if (urlPayWeb == null || urlPayWeb.isEmpty()) {
            showToast("Ошибка: URL для оплаты не настроен");
            Log.e(TAG, "urlPayWeb пустой или не установлен");
            return;
        }

        if (!urlPayWeb.startsWith("http://") && !urlPayWeb.startsWith("https://")) {
            showToast("Ошибка: некорректный URL для оплаты");
            Log.e(TAG, "Некорректный URL: " + urlPayWeb);
            return;
        }

        try {
            Intent pagepay = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPayWeb));
            startActivity(pagepay);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Не найдено приложение для открытия URL: " + urlPayWeb, e);
            showToast("Не найдено приложение для открытия страницы оплаты");
        } catch (Exception e) {
            Log.e(TAG, "Ошибка открытия страницы оплаты", e);
            showToast("Ошибка открытия страницы оплаты");
        }
    }

    /**
     * The event id is read once, when the view is built, and the click deletes that captured id;
     * an id stored later by addEventToCalendar shows the button only the next time the view is
     * created.
     */
    private void setupDeleteEventButton(View root) {
        Button deleventButton = root.findViewById(R.id.deleventButton);
        String eventId = SharedPrefSingleton.getInstance().getString("creditEventID", null);

        if (eventId != null) {
            deleventButton.setVisibility(View.VISIBLE);
            deleventButton.setOnClickListener(v -> deleteCalendarEvent(eventId));
        } else {
            deleventButton.setVisibility(View.GONE);
        }
    }

    private void deleteCalendarEvent(String eventId) {
        try {
            // A non-numeric id makes parseLong throw, which the catch below reports.
            Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(eventId));
            int rows = requireActivity().getContentResolver().delete(deleteUri, null, null);

            // Zero deleted rows, for example when the event is already gone, leaves the stored id
            // and the button unchanged and shows no message.
            if (rows > 0) {
                showToast("Напоминание о взятом обещанном платеже удалено!");
                SharedPrefSingleton.getInstance().put("creditEventID", null);
                requireActivity().findViewById(R.id.deleventButton).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка удаления события", e);
            showToast("Ошибка удаления напоминания");
        }
    }

    /**
     * Inserts a timed, busy event in the device's default time zone into the calendar from
     * getCalendarId. On success it stores the new row id, the last path segment of the returned
     * URI, under "creditEventID" and returns it; otherwise it returns null.
     */
    private String addEventToCalendar(long startDate, long endDate, String title, String description) {
        try {
            ContentResolver cr = requireActivity().getContentResolver();
            ContentValues values = new ContentValues();
            TimeZone timeZone = TimeZone.getDefault();

            values.put(Events.DTSTART, startDate);
            values.put(Events.DTEND, endDate);
            values.put(Events.EVENT_TIMEZONE, timeZone.getID());
            values.put(Events.TITLE, title);
            values.put(Events.DESCRIPTION, description);
            values.put(Events.CALENDAR_ID, getCalendarId());
            values.put(Events.ALL_DAY, 0);
            values.put(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);

            Uri uri = cr.insert(Events.CONTENT_URI, values);

            // A null URI from insert returns null without any toast.
            if (uri != null) {
                String eventID = uri.getLastPathSegment();
                SharedPrefSingleton.getInstance().put("creditEventID", eventID);
                showToast("Услуга обещанный платеж заказана! Напоминание записано в календарь.");
                return eventID;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Нет разрешения на запись в календарь", e);
            showToast("Нет разрешения на запись в календарь");
        } catch (Exception e) {
            Log.e(TAG, "Ошибка добавления в календарь", e);
            showToast("Ошибка добавления в календарь");
        }
        return null;
    }

    /**
     * Takes the first row of an unfiltered calendars query and closes the cursor on both branches;
     * no rows or a failed query fall back to CALENDAR_ID.
     */
    private long getCalendarId() {
        try {
            ContentResolver cr = requireActivity().getContentResolver();
            Uri uri = Calendars.CONTENT_URI;
            String[] projection = {Calendars._ID};

            Cursor cursor = cr.query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                long calendarId = cursor.getLong(0);
                cursor.close();
                return calendarId;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка получения calendarId", e);
        }
        return CALENDAR_ID;
    }

    /**
     * requireContext throws on a detached fragment, which is why the asynchronous paths check
     * isAdded before calling this.
     */
    private void showToast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Null entries are skipped, so a view missing from the layout does not throw.
     */
    private void setViewsVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Only the first result is checked because a single permission is requested; a grant shows a
     * toast but does not add the pending event.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CALENDAR_PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showToast("Разрешение на календарь получено");
        }
    }
}
