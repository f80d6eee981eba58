package com.jaltatia.ScsCommander.utils;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Checks that the server's certificate names the host connected to, whether a host name or an IP
 * address, as browsers do: by the certificate's DNS names or, failing those, its common name; a
 * wildcard covers one or more levels of sub-domain.
 */
public class ScsHostnameVerifier extends AbstractVerifier {

    @Override
    public final void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        verify(host, cns, subjectAlts, false);
    }
}
