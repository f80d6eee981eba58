package com.jaltatia.ScsCommander.utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The validating HTTPS socket factory (system trusted certificates), which enables every TLS
 * version the platform supports on the sockets it makes, where some platforms enable only the
 * oldest by default, and no SSL version.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private static TLSSocketFactory sInstance = null;

    public static synchronized TLSSocketFactory getSocketFactory() {
        if (sInstance == null) {
            try {
                sInstance = new TLSSocketFactory();
            } catch (Exception e) {
                throw new IllegalStateException("TLS socket factory not available", e);
            }
        }
        return sInstance;
    }

    private TLSSocketFactory() throws Exception {
        super((KeyStore) null);
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTls(super.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTls(super.createSocket(socket, host, port, autoClose));
    }

    private static Socket enableTls(Socket socket) {
        SSLSocket sslSocket = (SSLSocket) socket;
        List<String> protocols = new ArrayList<String>();
        for (String protocol : sslSocket.getSupportedProtocols()) {
            if (protocol.startsWith("TLS")) {
                protocols.add(protocol);
            }
        }
        sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        return sslSocket;
    }
}
