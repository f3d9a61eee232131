/*
 * Opens a payment page whose URL arrives in the "PAY_URL_DATA" extra, in a WebView with JavaScript
 * on, but only when a network is reported. Otherwise it reveals an offline message and a call
 * button. The WebView stays hidden until loading reports 10 percent progress. MyWebViewClient
 * keeps navigation to two allowed domains, and their subdomains, inside the WebView and passes
 * every other URL to an external app. isNetworkConnected checks only that some active network
 * exists, not that it actually reaches the internet.
 */
package com.talvelor.newhnt.ui.payproccess;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.talvelor.newhnt.R;

import java.util.Objects;

public class PayproccessActivity extends AppCompatActivity {

    private String TAG = "АВ - PayproccessActivity";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payproccess);

        final WebView webViewPayprocess = (WebView) findViewById(R.id.webViewPayprocess);
        webViewPayprocess.getSettings().setJavaScriptEnabled(true);
        // The client is installed before loadUrl, so navigations started from the page are already
        // routed through the host check.
        webViewPayprocess.setWebViewClient(new MyWebViewClient());

        String payurldata = getIntent().getStringExtra("PAY_URL_DATA");

        if(isNetworkConnected()) {
            webViewPayprocess.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Hidden so that a blank or barely started page is not shown; the chrome client below
            // makes it visible.
            webViewPayprocess.setVisibility(View.INVISIBLE);
            webViewPayprocess.loadUrl(payurldata); // загружаем сайт
            // страница показывается только после начала загрузки
            webViewPayprocess.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Progress runs 0 to 100. Once it reaches 10 the view is made visible, and
                    // later callbacks only repeat the same visibility setting.
                    if (progress >= 10) {
                        webViewPayprocess.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // These offline views exist in the layout and are shown only in this branch.
            TextView textViewIntConnPayproccess = findViewById(R.id.textViewIntConnPayproccess);
            Button buttonCallHNTPayproccess = (Button) findViewById(R.id.buttonCallHNTPayproccess);
            TextView textViewCallHNTPayproccess = findViewById(R.id.textViewCallHNTPayproccess);
            textViewIntConnPayproccess.setText("На Вашем устройстве отсутствует доступ в Интернет" +
                    " и некоторые возможности приложения ограничены.\nПодключите устройство к сети Интернет.");
            textViewIntConnPayproccess.setVisibility(View.VISIBLE);
            textViewCallHNTPayproccess.setVisibility(View.VISIBLE);
            buttonCallHNTPayproccess.setVisibility(View.VISIBLE);
            // ACTION_CALL needs CALL_PHONE, as on the Jivo page. Without that permission the click does nothing.
            buttonCallHNTPayproccess.setOnClickListener(v -> {
                // Permission is checked at each click, and no permission request is issued here.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+75550000000")));
                    } catch (ActivityNotFoundException e) {
                        // Covers devices with no app able to place the call.
                        Toast.makeText(getApplicationContext(), "Ошибка! Активность не найдена!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
        //Проверка соединения с интернетом
        private boolean isNetworkConnected() {
            // Starts false, so a missing network or a caught exception both report offline.
            boolean connected = false;
            try {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (mConnectivityManager == null)
                    throw new AssertionError();
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                // Any active network counts, whether or not it has internet access.
                if (mNetworkInfo != null) {
                    connected =true;
                }
            } catch (NullPointerException ignored) { }
            return connected;
        }

    // Обработчик WebView: ссылки на сторонние хосты открываются во внешнем приложении
    private class MyWebViewClient extends WebViewClient{
        /**
         * Returning false lets the WebView load the URL itself; returning true means the app
         * handled it and the WebView does nothing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs without a host, such as mailto: links, get an empty host and open outside.
            String host = Objects.toString(Uri.parse(url).getHost(), "");
            // Logs only the host, not the full URL with its parameters.
            Log.d(TAG,"Полученная ссылка - " + host);
            // For example, "pay.provider.example" is accepted as a subdomain, but
            // "xprovider.example" is not, because the suffix check requires a leading dot.
            if (isHostOrSubdomain(host, "secure.payonlinesystem.com") ||
                isHostOrSubdomain(host, "provider.example")
            ) {
                return false;
        }
            else {
                // Everything else, including URLs with an empty host, is handed to whichever app
                // handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }

        /**
         * Comparison ignores case. "Pay.Provider.Example" is lowercased to "pay.provider.example",
         * which ends with ".provider.example". Only the host is lowercased, so domain arguments
         * must already be lowercase.
         */
        private boolean isHostOrSubdomain(String host, String domain) {
            return host.equalsIgnoreCase(domain)
                    || host.toLowerCase(java.util.Locale.ROOT).endsWith("." + domain);
        }
    }
}
