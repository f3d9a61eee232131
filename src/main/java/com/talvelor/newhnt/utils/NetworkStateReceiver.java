package com.talvelor.newhnt.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;

public class NetworkStateReceiver extends BroadcastReceiver {
    private Context mContext;
    private String TAG = "АВ - NetworkStateReceiver";
    public String isNetWorkConnected;

    public NetworkStateReceiver(){}

    public NetworkStateReceiver(Context context){
        mContext = context;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            throw new AssertionError();
        }
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo network = connMgr.getActiveNetworkInfo();

        if (mobile != null && mobile.isAvailable() && mobile.isConnected()) {
            Log.i(TAG, "Mobile - CONNECTED");
            isNetWorkConnected = "MOBILE";
        }else {
            isNetWorkConnected = "MOBILEDISCONNECTED";
            Log.i(TAG, "Mobile - DISCONNECTED");
        }

        if (wifi != null && wifi.isAvailable() && wifi.isConnected()) {
            isNetWorkConnected = "WIFI";
            Log.i(TAG, "Wi-Fi - CONNECTED");
        }else {
            isNetWorkConnected = "WIFIDISCONNECTED";
            Log.i(TAG, "Wi-Fi - DISCONNECTED");
        }

        // The ping waits for the host's answer, so it runs off the main thread and the broadcast
        // is kept alive until it ends.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            if (network != null && network.isConnectedOrConnecting()) {

                if(isOnline()){
                    isNetWorkConnected = "HNT";
                    Log.i(TAG, "CONNECTED HNT");
                }else {
                    isNetWorkConnected = "HNTDISCONNECTED";
                    Log.i(TAG, "DISCONNECTED HNT");
                }
            }else {
                isNetWorkConnected = "DISCONNECTED";
                Log.i(TAG, "DISCONNECTED");
            }
            pendingResult.finish();
        }).start();
    }


    // Проверяет доступность внутреннего хоста одним пингом
    public boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 10.222.222.100");
            int exitValue = ipProcess.waitFor();
            // Releases the process and closes its streams.
            ipProcess.destroy();
            return (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String isNetWorkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            throw new AssertionError();
        }
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo network = connMgr.getActiveNetworkInfo();

        if (connMgr.getActiveNetworkInfo() != null) {
            isNetWorkConnected = "HNT";
        }

        if (mobile != null && mobile.isAvailable() && mobile.isConnected()) {
            Log.i(TAG, "Mobile - CONNECTED");
            isNetWorkConnected = "MOBILE";
        }else {
            isNetWorkConnected = "MOBILEDISCONNECTED";
            Log.i(TAG, "Mobile - DISCONNECTED");
        }

        if (wifi != null && wifi.isAvailable() && wifi.isConnected()) {
            isNetWorkConnected = "WIFI";
            Log.i(TAG, "Wi-Fi - CONNECTED");
        }else {
            isNetWorkConnected = "WIFIDISCONNECTED";
            Log.i(TAG, "Wi-Fi - DISCONNECTED");
        }

        if (network != null && network.isConnectedOrConnecting()) {

            if(isOnline()){
                isNetWorkConnected = "HNT";
                Log.i(TAG, "CONNECTED HNT");
            }else {
                isNetWorkConnected = "HNTDISCONNECTED";
                Log.i(TAG, "DISCONNECTED HNT");
            }
        }else {
            isNetWorkConnected = "DISCONNECTED";
            Log.i(TAG, "DISCONNECTED");

        }
        return isNetWorkConnected;
    }
}
