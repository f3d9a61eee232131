/*
 * Shows the service-connection page in a WebView when the device reports a network; otherwise it
 * reveals an offline notice and a button that places a call to support. isNetworkConnected picks
 * between the two branches once, in onCreate, and nothing reloads if connectivity changes later.
 * The nested WebViewClient keeps links on the provider's own host inside the WebView and hands
 * every other link to an external app.
 */
package com.talvelor.newhnt.ui.join;

import android.Manifest;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

/**
 * Класс страницы для подключения услуг по адресу
 */
public class JoinActivity extends AppCompatActivity {

    private String TAG = "АВ - JoinActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);

        WebView webView = (WebView)findViewById(R.id.webViewJoin);
        // Lets the loaded page run its JavaScript; the client set on the next line decides which
        // links stay in the view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());

        if (isNetworkConnected()) {
            // LOAD_DEFAULT serves cached copies only when HTTP caching rules allow it, and
            // otherwise goes to the network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.loadUrl("https://provider.example/app/pages/join.php");
        } else {
            // These views are made visible only in this branch, so the offline notice and call
            // button appear only when no network is reported.
            TextView textView = findViewById(R.id.textViewIntConnJoin);
            Button buttonCallHNT = findViewById(R.id.buttonCallHNTJoin);
            TextView textViewCallHNT = findViewById(R.id.textViewCallHNTJoin);
            textView.setText("На Вашем устройстве отсутствует доступ в Интернет и некоторые возможности приложения ограничены.\nПодключите устройство к сети Интернет.");
            textView.setVisibility(View.VISIBLE);
            textViewCallHNT.setVisibility(View.VISIBLE);
            buttonCallHNT.setVisibility(View.VISIBLE);
            // ACTION_CALL needs CALL_PHONE, as on the Jivo page. Without that permission the click does nothing.
            buttonCallHNT.setOnClickListener(v -> {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // ACTION_CALL dials at once, with no dialer confirmation step.
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+75550000000")));
                    } catch (ActivityNotFoundException e) {
                        // Reached when no installed app handles the call intent.
                        Toast.makeText(getApplicationContext(), "Ошибка! Активность не найдена!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }

    /**
     * Проверка соединения с сетью
     * @return boolean - есть соединение или нет
     */
    private boolean isNetworkConnected() {
        try {
            // Counts the device as online whenever some active network is reported, without
            // checking that it reaches the Internet.
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager == null) throw new AssertionError();
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            return mNetworkInfo != null;
        } catch (NullPointerException e) {
            // A null pointer anywhere in the lookup is treated as offline.
            return false;
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
        // A URL with no host, such as a mailto: link, gets an empty host and opens outside.
        String host = Objects.toString(Uri.parse(url).getHost(), "");
            Log.d(TAG,"Полученная ссылка - "+host);
            // Substring match, so any host containing the provider's domain, such as a subdomain,
            // stays in the WebView.
            if (host.contains("provider.example")) {
                // Returning false lets the WebView load the URL itself.
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                // Returning true tells the WebView the link was handled, so it does not load it.
                return true;
            }
        }
    }
}
