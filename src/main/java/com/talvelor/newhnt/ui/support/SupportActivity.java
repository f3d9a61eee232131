/*
 * Builds a support screen with fixed texts, a phone row that places a call, an email row that
 * opens a mail chooser, and a WebView showing a support page. The page address comes from
 * SharedPrefSingleton, with appid and current_contract appended as query parameters. When online,
 * the page loads normally and a flag is recorded in the same preferences; when offline, the page
 * loads from cache only if that flag was set earlier, and otherwise the WebView is hidden. Calling
 * needs the CALL_PHONE permission: callSupport requests it, and onRequestPermissionsResult calls
 * callSupport again once it is granted.
 */
package com.talvelor.newhnt.ui.support;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.ExternalURLView;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

public class SupportActivity extends AppCompatActivity {

    private static final String TAG = "АВ - SupportActivity";
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the call
     * permission prompt; any other code is ignored there.
     */
    private static final int REQUEST_CALL_PHONE = 1;
    private WebView webViewSupport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        // Настройка ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Поддержка");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setupViews();
    }

    /**
     * Each view is null-checked so a layout lacking one of these ids still opens. The row
     * listeners are the only place sendEmail is reached, and callSupport is reached from here and
     * from the permission callback.
     */
    private void setupViews() {
        // Настройка иконки поддержки
        ImageView iconView = findViewById(R.id.supportIcon);
        if (iconView != null) {
            iconView.setImageResource(R.drawable.ic_headphones_circle);
        }

        // Настройка заголовков
        TextView titleView = findViewById(R.id.supportTitle);
        if (titleView != null) {
            titleView.setText("Служба поддержки");
        }

        TextView subtitleView = findViewById(R.id.supportSubtitle);
        if (subtitleView != null) {
            subtitleView.setText("Мы готовы помочь вам 24/7");
        }

        // Настройка телефона
        View phoneRow = findViewById(R.id.phoneRow);
        if (phoneRow != null) {
            phoneRow.setOnClickListener(v -> callSupport());
        }

        // Настройка email
        View emailRow = findViewById(R.id.emailRow);
        if (emailRow != null) {
            emailRow.setOnClickListener(v -> sendEmail());
        }

        // Настройка времени работы
        TextView workTimeView = findViewById(R.id.workTimeValue);
        if (workTimeView != null) {
            workTimeView.setText("Круглосуточно");
        }

        // Настройка WebView поддержки
        setupSupportWebView();
    }

    private void setupSupportWebView() {
        webViewSupport = findViewById(R.id.webViewSupport);
        if (webViewSupport == null) {
            return;
        }

        webViewSupport.setWebViewClient(new ExternalURLView());
        
        // Настройки WebView
        WebSettings webSettings = webViewSupport.getSettings();
        // JavaScript and DOM storage are enabled for the page; LOAD_DEFAULT uses cached content
        // while it is valid and the network otherwise.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Получение URL из настроек
        String urlSupportPage = SharedPrefSingleton.getInstance().getString("urlSupportPage", "");
        String appId = SharedPrefSingleton.getInstance().getString("appid", "");
        String dogovor = SharedPrefSingleton.getInstance().getString("current_contract", "");

        if (urlSupportPage != null && !urlSupportPage.isEmpty()) {
            // Values are appended unencoded. For base B, appid 7 and contract 12, the result is
            // B?appid=7&dogovor=12; an empty appid still yields "appid=" with no value.
            String fullUrl = urlSupportPage + "?appid=" + appId + "&dogovor=" + dogovor;
            Log.d(TAG, "Загрузка страницы поддержки: " + fullUrl);
            
            if (isNetworkConnected()) {
                webViewSupport.loadUrl(fullUrl);
                // The flag is written as soon as the load is issued, not when the page finishes,
                // and nothing here clears it, so one online visit enables the offline branch from
                // then on.
                SharedPrefSingleton.getInstance().put("webSupportLoadWeb", true);
            } else {
                // Проверяем кеш, если интернета нет
                boolean isCached = SharedPrefSingleton.getInstance().getBoolean("webSupportLoadWeb", false);
                if (isCached) {
                    // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they are stale and
                    // uses the network only for what is not cached.
                    webViewSupport.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    webViewSupport.loadUrl(fullUrl);
                } else {
                    webViewSupport.setVisibility(View.GONE);
                }
            }
        } else {
            Log.e(TAG, "urlSupportPage не установлен");
            webViewSupport.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when the connectivity service is unavailable or throws, so any failure leads
     * setupSupportWebView into its offline branch.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                return (netInfo != null && netInfo.isConnected());
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка проверки подключения к сети", e);
        }
        return false;
    }

    private void callSupport() {
        // Номер поддержки
        String phoneNumber = "+75550000000";
        
        // Проверяем разрешение
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, 
                new String[]{Manifest.permission.CALL_PHONE}, 
                REQUEST_CALL_PHONE);
            return;
        }
        
        // Совершаем звонок
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Ошибка! Не удалось совершить звонок", Toast.LENGTH_SHORT).show();
        }
    }



    private void sendEmail() {
        String email = "support@helpdesk.example";
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Обращение в службу поддержки");
        
        try {
            // ACTION_SENDTO with a mailto URI limits the targets to apps that handle email
            // addresses, and the chooser lists those apps.
            startActivity(Intent.createChooser(intent, "Отправить email"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Ошибка! Не найдено приложение для отправки email", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == REQUEST_CALL_PHONE) {
            // grantResults can be empty when the permission dialog is interrupted, so its length
            // is checked before the first entry is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callSupport();
            } else {
                Toast.makeText(this, "Разрешение на звонок не предоставлено", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like back; returning true tells the framework that the navigation was
        // handled.
        onBackPressed();
        return true;
    }
}
