/*
 * Checks ConnectManager's four results against the local back end: "HNT", "WIFI", "MOBILE" and
 * "NOINTERNET". It switches Robolectric's active network and, for the off-net case, the local
 * address from which HTTPS sockets connect. execute().get() blocks until the task's result is
 * ready, so each assertion sees a finished check. The default SSL socket factory is shared by the
 * whole JVM, so it is restored in a finally block; otherwise later tests would also connect from
 * 127.0.0.99.
 */
package com.talvelor.newhnt.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.talvelor.newhnt.AppHost;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest {
    @Test
    public void hntOnlyOnWifiWhoseCheckRepliesInclZero() throws Exception {
        AppHost.prepare();
        Context context = RuntimeEnvironment.getApplication();

        // The stand-in answers <incl>0</incl> to the on-net address the device connects from here.
        AppHost.useNetwork("WIFI");
        assertEquals("HNT", new ConnectManager(context).execute().get());

        // Another provider's Wi-Fi: the device connects from an address outside the on-net list,
        // so the stand-in answers <incl>1</incl>.
        SSLSocketFactory direct = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Wrapping the current default keeps its certificates and settings; only the local address
        // of new sockets changes.
        HttpsURLConnection.setDefaultSSLSocketFactory(new OffNet(direct));
        try {
            assertEquals("WIFI", new ConnectManager(context).execute().get());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(direct);
        }

        // Mobile data skips the check (it would have said on-net) and no network is NOINTERNET.
        AppHost.useNetwork("MOBILE");
        assertEquals("MOBILE", new ConnectManager(context).execute().get());
        AppHost.useNetwork("NONE");
        assertEquals("NOINTERNET", new ConnectManager(context).execute().get());
    }

    /** TLS sockets bound to 127.0.0.99 before they connect, i.e. a device off the provider's net. */
    private static final class OffNet extends SSLSocketFactory {
        private final SSLSocketFactory base;

        OffNet(SSLSocketFactory base) {
            this.base = base;
        }

        @Override
        public Socket createSocket() throws IOException {
            Socket socket = base.createSocket();
            // Port 0 lets the system pick a free local port, and the socket is bound before the
            // caller connects it.
            socket.bind(new InetSocketAddress("127.0.0.99", 0));
            return socket;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // A layered socket wraps a connection that already exists and is already bound, so it
            // is passed through.
            return base.createSocket(s, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return base.createSocket(host, port, InetAddress.getByName("127.0.0.99"), 0);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return base.createSocket(host, port, local, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return base.createSocket(host, port, InetAddress.getByName("127.0.0.99"), 0);
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return base.createSocket(host, port, local, localPort);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // The cipher suite lists come from the wrapped factory unchanged.
            return base.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return base.getSupportedCipherSuites();
        }
    }
}
