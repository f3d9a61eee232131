/*
 * Decides where WebView links open: the provider's own host stays in the WebView, and any other
 * URL is handed to the system as an ACTION_VIEW intent.
 */
package com.talvelor.newhnt.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the provider's own pages inside the WebView and opens every other link (other sites,
 * tel:, mailto:) in an outside app.
 */
public class ExternalURLView extends WebViewClient {
    private static final String TAG = "АВ - ExternalURLView";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String host = uri.getHost();
        Log.d(TAG, "Полученная ссылка - " + uri);
        // A substring test, so any host containing that text, such as a subdomain, stays inside;
        // returning false lets the WebView load it itself.
        if (host != null && host.contains("provider.example")) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the intent start even when the WebView's context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "Нет приложения для ссылки: " + uri);
        }
        // Returns true even when no app could open the link, so the WebView never loads it and the
        // tap has no visible effect.
        return true;
    }
}
