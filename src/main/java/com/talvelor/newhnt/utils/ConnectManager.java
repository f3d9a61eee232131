/*
 * Runs a connectivity check off the main thread and reports one of four strings: "NOINTERNET",
 * "MOBILE", "WIFI" or "HNT". doInBackground hands a ConnectivityCheckTask to a single-thread
 * executor and waits at most ten seconds for it. The task checks for an active network, then
 * classifies it as wifi or mobile, and only on wifi fetches a status document over HTTP and looks
 * for an incl element whose text is "0", which raises the result to "HNT". onPostExecute passes
 * the result to the application context if it implements ConnectivityResultListener. The executor
 * is shut down after a result or a cancellation, so each instance serves one run.
 */
package com.talvelor.newhnt.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConnectManager extends AsyncTask<Void, Void, String> {

    private static final String TAG = "АВ - ConnectManager";
    private static final String HNT_SERVER_URL = "https://status.example/app/cgi-bin/mobile_check.php";
    private final Context mContext;
    /**
     * Runs the check on its own thread so checkConnectivityWithTimeout can cap the whole check
     * with a single Future timeout; once shut down, any further submit is rejected.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Таймауты в миллисекундах
    private static final int CONNECTION_TIMEOUT_MS = 3000;
    /**
     * Read timeout covers each wait for response data, on top of the 3000 ms connect timeout, so
     * one slow HTTP call takes 3000 + 5000 = 8000 ms before failing.
     */
    private static final int READ_TIMEOUT_MS = 5000;
    /**
     * Caps the whole task, including the system network queries and the HTTP call, and also the
     * outer wait in checkConnectivitySync.
     */
    private static final int OVERALL_TIMEOUT_MS = 10000;

    public ConnectManager(Context context) {
        // Only the application context is kept, so the listener in onPostExecute is reached only
        // when the Application class itself implements ConnectivityResultListener.
        this.mContext = context.getApplicationContext();
    }

    public interface ConnectivityResultListener {
        void onConnectivityResult(String result);
    }

    @Override
    protected String doInBackground(Void... voids) {
        return checkConnectivityWithTimeout();
    }

    private String checkConnectivityWithTimeout() {
        // The calling AsyncTask worker blocks here while the executor thread does the work.
        Future<String> future = executor.submit(new ConnectivityCheckTask());

        try {
            return future.get(OVERALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log.w(TAG, "Проверка подключения превысила таймаут");
            // Interrupts the executor thread; whatever the server later answers, the result is
            // already "NOINTERNET".
            future.cancel(true);
            return "NOINTERNET";
        } catch (Exception e) {
            // Covers interruption of the waiting thread and any exception rethrown from the task
            // through the Future.
            Log.e(TAG, "Ошибка при проверке подключения", e);
            return "NOINTERNET";
        }
    }

    private class ConnectivityCheckTask implements Callable<String> {
        @Override
        public String call() {
            try {
                // Проверяем доступность сети
                if (!isNetworkAvailable()) {
                    Log.d(TAG, "Сетевое подключение отсутствует");
                    return "NOINTERNET";
                }

                // Определяем тип подключения
                String connectionType = getConnectionType();
                Log.d(TAG, "Определен тип подключения: " + connectionType);

                // Defaults to false so a mobile connection, or a failed server check, falls
                // through to returning the plain connection type.
                boolean isHntAvailable = false;

                // Проверяем ресурс HNT только при WIFI подключении
                if ("WIFI".equals(connectionType)) {
                    isHntAvailable = checkHntServerAvailability();
                    Log.d(TAG, "Ресурс HNT " + (isHntAvailable ? "доступен" : "недоступен") + " через WIFI");
                } else {
                    Log.d(TAG, "Проверка HNT пропущена - подключение не WIFI");
                }

                if (isHntAvailable) {
                    return "HNT";
                } else {
                    // Ресурс HNT недоступен - возвращаем реальный тип подключения
                    Log.d(TAG, "Ресурс HNT недоступен, возвращаем тип подключения: " + connectionType);
                    // This can still be "NOINTERNET": a network that is only connecting passes
                    // isNetworkAvailable but is not isConnected in getConnectionType.
                    return connectionType;
                }

            } catch (Exception e) {
                Log.e(TAG, "Неожиданная ошибка в ConnectivityCheckTask", e);
                return "NOINTERNET";
            }
        }
    }

    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                Log.w(TAG, "ConnectivityManager недоступен");
                return false;
            }

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // isConnectedOrConnecting also accepts a network that is still coming up, which is
            // looser than the isConnected test used for the type.
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        } catch (SecurityException e) {
            Log.e(TAG, "Нет разрешения на доступ к информации о сети", e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Ошибка проверки доступности сети", e);
            return false;
        }
    }

    private String getConnectionType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return "NOINTERNET";
            }

            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Wifi is tested first, so when wifi and mobile are both connected the result is
            // "WIFI".
            if (wifiInfo != null && wifiInfo.isConnected()) {
                return "WIFI";
            } else if (mobileInfo != null && mobileInfo.isConnected()) {
                return "MOBILE";
            } else {
                return "NOINTERNET";
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка определения типа подключения", e);
            return "NOINTERNET";
        }
    }

    private boolean checkHntServerAvailability() {
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(HNT_SERVER_URL);
            connection = (HttpURLConnection) url.openConnection();

            // Настройка таймаутов
            connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            // Настройка запроса
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            // With redirects off, a 3xx answer stays outside the 200–299 range below and counts as
            // unavailable.
            connection.setInstanceFollowRedirects(false); // Отключаем автоматические редиректы

            // Выполняем запрос
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "HNT сервер ответил с кодом: " + responseCode);

            if (responseCode >= 200 && responseCode < 300) {
                // Читаем ответ от сервера
                InputStream inputStream = connection.getInputStream();
                // readLine drops line terminators, so the lines are joined with no separators
                // before XML parsing.
                reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                String serverResponse = response.toString();
                Log.d(TAG, "Получен ответ от сервера: " + serverResponse);

                // Парсим ответ и проверяем тег incl
                return parseInclValueFromXml(serverResponse);

            } else {
                Log.d(TAG, "HNT сервер вернул ошибку: " + responseCode);
                return false;
            }

        } catch (IOException e) {
            Log.d(TAG, "HNT сервер недоступен: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при проверке HNT сервера", e);
            return false;
        } finally {
            // Закрываем ресурсы
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Ошибка закрытия reader", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns true only when the trimmed text of an incl element is "0": "<incl> 0 </incl>" gives
     * true, while "<incl>1</incl>" gives false for that element but scanning continues to later
     * incl elements. A parse error gives false.
     */
    private boolean parseInclValueFromXml(String xmlResponse) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlResponse));

            int eventType = parser.getEventType();
            boolean inInclTag = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("incl".equals(parser.getName())) {
                            inInclTag = true;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        if (inInclTag) {
                            String inclValue = parser.getText().trim();
                            Log.d(TAG, "Найдено значение incl: " + inclValue);
                            // Если incl = 0, то все в порядке и вернуть TRUE
                            if ("0".equals(inclValue)) {
                                return true;
                            }
                            // Only the first text event inside incl is compared; further text in
                            // the same element is ignored.
                            inInclTag = false;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (inInclTag) {
                            // Needed for an empty incl element, which produces no TEXT event;
                            // without this, the next text outside incl would be compared.
                            inInclTag = false;
                        }
                        break;
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            Log.e(TAG, "Ошибка парсинга XML ответа", e);
            return false;
        }

        // Если тег incl со значением 0 не найден вернем FALSE
        return false;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d(TAG, "Финальный результат: " + result);

        // Runs on the main thread; the listener is skipped unless the application context
        // implements it.
        if (mContext instanceof ConnectivityResultListener) {
            ((ConnectivityResultListener) mContext).onConnectivityResult(result);
        }

        // Освобождаем ExecutorService
        executor.shutdown();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        executor.shutdown();
    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
        // Cancellation bypasses onPostExecute, so the executor is shut down here instead.
        executor.shutdown();
    }

    /**
     * Blocks the calling thread for up to ten seconds. The inner check has the same limit, and
     * time spent waiting for the AsyncTask to start also counts here, so this outer wait can
     * expire first and return "NOINTERNET".
     */
    public static String checkConnectivitySync(Context context) {
        ConnectManager manager = new ConnectManager(context);
        try {
            // Запускаем в отдельном потоке и ждем результат
            return manager.execute().get(OVERALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка синхронной проверки подключения", e);
            return "NOINTERNET";
        }
    }

    // Быстрая проверка только WIFI-подключения (без HNT)
    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiInfo != null && wifiInfo.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "Error checking WiFi connection", e);
            return false;
        }
    }
}
