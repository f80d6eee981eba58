/*
 * Builds TLS sockets from one SSLContext, created on first use, whose only trust manager is
 * EasyX509TrustManager, so every socket made here applies that manager's server checks. HttpClient
 * calls createSocket() for a fresh socket, then connectSocket to bind and connect it with the
 * timeouts from its HttpParams. The four-argument createSocket layers TLS over a socket that is
 * already connected.
 */
package com.jaltatia.ScsCommander.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTPS socket factory that does not validate the server: its certificate is taken through
 * EasyX509TrustManager and its host name is not checked. Used only when certificate validation
 * is turned off.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

    private SSLContext mSslContext = null;

    /**
     * Synchronized so that concurrent first callers build the context only once. After a failure
     * mSslContext stays null, so the next call tries again. Any failure of getInstance or init is
     * rethrown as IOException, which the socket methods are allowed to throw.
     */
    private synchronized SSLContext getSSLContext() throws IOException {
        if (mSslContext == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new EasyX509TrustManager(null) }, null);
                mSslContext = context;
            } catch (Exception e) {
                throw new IOException("SSL context not available: " + e.getMessage(), e);
            }
        }
        return mSslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSSLContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        // A null sock gets a new socket from createSocket(), so callers may skip that step.
        SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
        if (localAddress != null || localPort > 0) {
            // A negative localPort becomes 0, which lets the system pick the port. For example, a
            // null address with port 5060 binds the wildcard address on port 5060.
            sslSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
        }
        // The connection timeout limits connect(), while the socket timeout set next limits each
        // later read.
        sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return sslSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public boolean isSecure(Socket socket) {
        // Every socket from this factory is a TLS socket, so each one is reported as secure.
        return true;
    }
}
