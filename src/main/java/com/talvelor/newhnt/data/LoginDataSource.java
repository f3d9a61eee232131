/*
 * Authenticates a subscriber in two stages. It first asks a registration server, at a URL built
 * from an app ID derived from the phone number, for the stored contract and password, then reloads
 * account data through RefreshBD and waits for its callback. Each decision is recorded in
 * SharedPrefSingleton keys such as current_contract, password, passfromserver, restpassword,
 * DOM_ID, person and erroransw. login picks a branch by comparing the entered contract and
 * password with the server's copy and the restpassword flag, and returns Success only when the
 * final getDataFromBill call reports login_ok. Both the OkHttp call and the latch wait block the
 * calling thread, so login must run off the Android main thread.
 */
package com.talvelor.newhnt.data;

import android.content.Context;
import android.util.Log;

import com.talvelor.newhnt.data.model.LoggedInUser;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
public class LoginDataSource {
    /**
     * Written by the RefreshBD callbacks and read after the latch opens; getDataFromBill resets it
     * to "error" before each refresh so an earlier login's value does not carry over.
     */
    private String refreshResult;
    private String TAG = "АВ - LoginDataSource";
    /**
     * Application context, so this object does not keep an Activity alive.
     */
    private Context context;

    public LoginDataSource(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns Success with a LoggedInUser named from the person preference, or Error with a
     * message; any exception from the network, JSON parsing or phone number slicing is caught
     * below and returned as Error rather than thrown.
     */
    public Result<LoggedInUser> login(String phonenumber, String username, String dogovor, String password) {
        SharedPrefSingleton.getInstance(context).put("phonenumber", phonenumber);
        SharedPrefSingleton.getInstance(context).put("email",username);
        SharedPrefSingleton.getInstance(context).put("current_contract",dogovor);

        try {
            Log.d(TAG, "начинаем авторизацию с договором: " + dogovor + " restpassword - " + SharedPrefSingleton.getInstance(context).getBoolean("restpassword", false) + ", passfromserver - " + (SharedPrefSingleton.getInstance(context).getString("passfromserver", null) != null));
            OkHttpClient httpClient = new OkHttpClient.Builder().connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS)).build();
            // Takes fixed positions of a formatted number, so it needs at least 15 characters:
            // "(123) 456-78-90" gives 123+456+78+90 and appID "Andr01234567890"; a shorter string
            // throws StringIndexOutOfBoundsException, which ends in the catch as Error.
            String appID = "Andr0" + phonenumber.substring(1,4) + phonenumber.substring(6,9)
                    + phonenumber.substring(10,12) + phonenumber.substring(13,15);

            SharedPrefSingleton.getInstance(context).put("appid",appID);

            if (appID.equals("Andr05550001234")&&(password.equals("TEST_PASSWORD_PLACEHOLDER"))) { //для тестирования
                SharedPrefSingleton.getInstance(context).put("current_contract","15");
                SharedPrefSingleton.getInstance(context).put("person","Тестовый аккаунт");
                SharedPrefSingleton.getInstance(context).put("DOM_ID","0");
            }
            String urlcheckregister = SharedPrefSingleton.getInstance(context).getCheckRegisterUrl(appID);
            Request request = new Request.Builder().url(urlcheckregister).get().build();
            // Synchronous call that blocks this thread until the server answers.
            Response response = httpClient.newCall(request).execute();
            String nethuntappreg_str, passfromserver, restfromserver, dogovorfromserver, id_domfromserver;
            JSONObject data_obj = null;
            Log.d(TAG, "appid: " + appID);
            Log.d(TAG, "введенный договор: " + dogovor);
            Log.d(TAG, "введенный пароль: ***");

            // requireNonNull makes a missing body throw here, and a body that is not a JSON object
            // makes the next line throw; both end in the catch at the bottom.
            nethuntappreg_str = Objects.requireNonNull(response.body()).string();
            JSONObject nethuntappreg_obj = new JSONObject(nethuntappreg_str);
            Log.d(TAG, "ответ сервера: ***");
            // Expects {"data":[{...}]} and uses only the first element; a missing, empty or
            // non-array data leaves data_obj null.
            if (nethuntappreg_obj.has("data") && nethuntappreg_obj.optJSONArray("data") != null) {
                JSONArray dataArray = nethuntappreg_obj.optJSONArray("data");
                if (dataArray != null && dataArray.length() > 0) {
                    data_obj = dataArray.optJSONObject(0);
                }
            }
            if (data_obj == null) {
                throw new Exception("Неверный формат ответа сервера");
            }
            // Missing fields fall back to "", so a record without users_password gives an empty
            // passfromserver (reversing "" yields "") and is handled as not registered below.
            dogovorfromserver = data_obj.optString("users_login", "");
            // пароль на сервере хранится в обратном порядке символов
            passfromserver = this._reverse(data_obj.optString("users_password", ""));
            restfromserver = data_obj.optString("rest", "");
            id_domfromserver = data_obj.optString("id_dom", "");

            Log.d(TAG, "пароль с сервера: ***" + "договор с сервера: " + dogovorfromserver);

            // Branches are tested in order and the first match wins; past the second one the
            // stored restpassword flag is true, so every later branch runs only in that case.
            if (passfromserver.isEmpty()) { //если не было регистрации
                Log.d(TAG, "не было регистрации");
                SharedPrefSingleton.getInstance(context).put("current_contract", dogovor);
                SharedPrefSingleton.getInstance(context).put("password", password);
                SharedPrefSingleton.getInstance(context).put("passfromserver", null);
                getDataFromBill();
            } else if (!SharedPrefSingleton.getInstance(context).getBoolean("restpassword", false)) {
                Log.d(TAG, "пользователь решил не восстанавливать пароль с сервера");
                SharedPrefSingleton.getInstance(context).put("current_contract", dogovor);
                SharedPrefSingleton.getInstance(context).put("password", password);
                SharedPrefSingleton.getInstance(context).put("passfromserver", null);

                //загружаем данные из общего биллинга
                getDataFromBill();
            } else if (restfromserver.equals("1") && dogovorfromserver.equals(dogovor)) { //если на сервере ссылка для восстановления пароля
                Log.d(TAG, "Загружаем данные с сервера: договор - " + dogovor + ", пароль - ***" + ", номер дома - " + id_domfromserver);
                SharedPrefSingleton.getInstance(context).put("person", "");
                SharedPrefSingleton.getInstance(context).put("current_contract", dogovor);
                SharedPrefSingleton.getInstance(context).put("password", passfromserver);
                SharedPrefSingleton.getInstance(context).put("passfromserver", null);
                SharedPrefSingleton.getInstance(context).put("DOM_ID", id_domfromserver);

                //загружаем данные из общего биллинга
                getDataFromBill();
            } else if (password.equals(passfromserver) && dogovorfromserver.equals(dogovor)) { //успешная авторизация
                Log.d(TAG, "*** идентичен паролю с сервера: ***");
                SharedPrefSingleton.getInstance(context).put("person", "");
                SharedPrefSingleton.getInstance(context).put("current_contract", dogovor);
                SharedPrefSingleton.getInstance(context).put("password", passfromserver);
                SharedPrefSingleton.getInstance(context).put("passfromserver", null);
                SharedPrefSingleton.getInstance(context).put("DOM_ID", id_domfromserver);

                //загружаем данные из общего биллинга
                getDataFromBill();
            } else if (dogovorfromserver.equals(dogovor)  && SharedPrefSingleton.getInstance(context).getString("passfromserver", null) != null && SharedPrefSingleton.getInstance(context).getBoolean("restpassword")) { //не равны пароль и пароль с сервера, но пользователь выбрал восстановить
                Log.d(TAG, "*** не идентичен паролю с сервера: ***" + " и пользователь решил восстановить пароль с сервера.");
                SharedPrefSingleton.getInstance(context).put("person", "");
                SharedPrefSingleton.getInstance(context).put("current_contract", dogovor);
                SharedPrefSingleton.getInstance(context).put("password", passfromserver);
                SharedPrefSingleton.getInstance(context).put("passfromserver", null);
                SharedPrefSingleton.getInstance(context).put("DOM_ID", id_domfromserver);

                //загружаем данные из общего биллинга
                getDataFromBill();
            } else if (!password.equals(passfromserver) && dogovorfromserver.equals(dogovor)) { //не равны пароль и пароль с сервера
                Log.d(TAG, "*** не равен паролю с сервера: ***");
                SharedPrefSingleton.getInstance(context).put("passfromserver", passfromserver);
                SharedPrefSingleton.getInstance(context).put("restpassword", true);

                SharedPrefSingleton.getInstance(context).put("erroransw", "Вы не авторизованы: на сервере есть другой пароль!");
                return new Result.Error("*** не равен паролю с сервера: ***");
            }

            // This call's string alone decides the outcome: exactly "login_ok" gives Success,
            // anything else, including "timeout" or "interrupted", becomes the Error message.
            String result = getDataFromBill();
            if ("login_ok".equals(result)) {
                // Several branches set person to "" before billing, so the name is "" unless the
                // billing refresh stored another value.
                LoggedInUser loggedInUser = new LoggedInUser(SharedPrefSingleton.getInstance(context).getString("person"));
                return new Result.Success<>(loggedInUser);
            } else {
                return new Result.Error("Error logging in: " + result);
            }
        } catch (Exception e) {
            return new Result.Error("Exception - Error logging in: " + e.getMessage());
        }
    }

    /**
     * Starts a RefreshBD refresh and blocks until a callback counts the latch down or 30 seconds
     * pass. Returns the callback's result, "error" on a reported failure, "timeout" or
     * "interrupted"; only login_fault and error clear the saved contract and password, so a
     * timeout keeps them.
     */
    private String getDataFromBill() {
        // Создаем CountDownLatch для ожидания завершения обновления
        CountDownLatch latch = new CountDownLatch(1);
        refreshResult = "error";

        RefreshBD.RefreshCallback callback = new RefreshBD.RefreshCallback() {
            @Override
            public void onRefreshStarted() {
                Log.d(TAG, "Начало обновления данных");
            }

            @Override
            public void onRefreshCompleted(String result) {
                Log.d(TAG, "Обновление данных завершено: " + result);
                refreshResult = result;
                latch.countDown(); // Сигнализируем о завершении
            }

            @Override
            public void onRefreshError(String error) {
                Log.e(TAG, "Ошибка обновления данных: " + error);
                refreshResult = "error";
                latch.countDown(); // Сигнализируем о завершении даже при ошибке
            }
        };

        RefreshBD refreshBD = new RefreshBD(context).setCallback(callback);
        refreshBD.refreshData();

        // Ждем завершения обновления в текущем потоке
        try {
            // ждем не более 30 секунд
            boolean completed = latch.await(30, TimeUnit.SECONDS);
            if (!completed) {
                Log.e(TAG, "Таймаут ожидания обновления данных");
                return "timeout";
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Ожидание прервано", e);
            // Restores the interrupt flag that await cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return "interrupted";
        }

        //при ошибке авторизации сбросить данные и сообщить
        Log.d(TAG, "ответ из RefreshBD - " + refreshResult);
        // Clearing contract and password here leaves no credentials saved after a failed billing
        // check; erroransw holds the user-facing reason.
        if ("login_fault".equals(refreshResult)) {
            SharedPrefSingleton.getInstance(context).put("current_contract", null);
            SharedPrefSingleton.getInstance(context).put("password", null);
            SharedPrefSingleton.getInstance(context).put("person", "");
            SharedPrefSingleton.getInstance(context).put("erroransw", "Вы не авторизованы: введен неправильный пароль!");
        } else if ("error".equals(refreshResult)) {
            SharedPrefSingleton.getInstance(context).put("current_contract", null);
            SharedPrefSingleton.getInstance(context).put("password", null);
            SharedPrefSingleton.getInstance(context).put("person", "");
            SharedPrefSingleton.getInstance(context).put("erroransw", "Вы не авторизованы: другая ошибка!");
        }

        return refreshResult;
    }

    void logout() {
    }

    /**
     * Swaps characters from both ends for length/2 steps: "abcd" becomes "dcba", "abc" becomes
     * "cba" with the middle left in place, and "" stays "" with no swaps.
     */
    private String _reverse(String str) {
        char[] ar = str.toCharArray();
        char t;
        for (int i = 0; i < str.length()/2; i++) {
            t = ar[i];
            ar[i] = ar[str.length() -(i+1)];
            ar[str.length() - (i + 1)] = t;
        }
        return String.valueOf(ar);
    }
}
