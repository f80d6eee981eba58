package com.jaltatia.ScsCommander.smack;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * The DNS look-ups of the patched Smack 3.x this code was written against, which stock Smack
 * 3.2.1's DNSUtil (XMPP only) lacks: the address of an HTTP server and the SIP server of a
 * domain for TLS or TCP, each as an IP address and a port (0 when DNS gives none).
 */
public class DNSUtil {

    private static DirContext sContext = createContext();

    public static class HostAddress {
        private final String mHost;
        private final int mPort;

        HostAddress(String host, int port) {
            mHost = host;
            mPort = port;
        }

        /** @return the IP address, empty when the name could not be resolved */
        public String getHost() {
            return mHost;
        }

        /** @return the port from the SRV record, 0 when there is none */
        public int getPort() {
            return mPort;
        }

        @Override
        public String toString() {
            return mHost + ":" + mPort;
        }
    }

    public static HostAddress resolveHTTPDomain(String domain) {
        return new HostAddress(resolveAddress(domain), 0);
    }

    public static HostAddress resolveSipTlsDomain(String domain) {
        return resolveSrv("_sips._tcp.", domain);
    }

    public static HostAddress resolveSipTcpDomain(String domain) {
        return resolveSrv("_sip._tcp.", domain);
    }

    /**
     * Starts a new resolver context, so that look-ups use the DNS servers of the network now in use.
     */
    public static synchronized void refreshServers() {
        sContext = createContext();
    }

    private static synchronized DirContext getContext() {
        return sContext;
    }

    private static DirContext createContext() {
        try {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
            env.put(Context.PROVIDER_URL, "dns:");
            return new InitialDirContext(env);
        } catch (Exception e) {
            Log.w("ScsCommander", "DNS resolver context not available: " + e.getMessage());
            return null;
        }
    }

    // The target and port of the service's first SRV record, else the domain itself with port 0
    private static HostAddress resolveSrv(String service, String domain) {
        String host = domain;
        int port = 0;
        DirContext context = getContext();
        if (context != null) {
            try {
                Attribute srv = context.getAttributes(service + domain, new String[] { "SRV" }).get("SRV");
                if (srv != null) {
                    // priority weight port target
                    String[] fields = ((String) srv.get()).split(" ");
                    port = Integer.parseInt(fields[2]);
                    host = fields[3].endsWith(".") ? fields[3].substring(0, fields[3].length() - 1) : fields[3];
                }
            } catch (NamingException e) {
                Log.d("ScsCommander", "no SRV record " + service + domain);
            }
        }
        return new HostAddress(resolveAddress(host), port);
    }

    private static String resolveAddress(String name) {
        try {
            return InetAddress.getByName(name).getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }
}
