package com.jaltatia.ScsCommander.smack;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.SocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.util.CpuWakeLockIf;

/**
 * Stock Smack 3.2.1's XMPPConnection with the members this code was written against (a patched
 * Smack 3.x): a CPU wake lock held while the connection's socket has work, the number of
 * connections not yet garbage collected, the roster without waiting for it to load, and the
 * number of packets waiting to be written.
 */
public class XMPPConnection extends org.jivesoftware.smack.XMPPConnection {

    private static final Set<XMPPConnection> sInstances =
            Collections.newSetFromMap(new WeakHashMap<XMPPConnection, Boolean>());

    private volatile CpuWakeLockIf mCpuWakeLockProvider;

    public XMPPConnection(ConnectionConfiguration config) {
        super(config);
        // Smack makes the socket in connect(), through the configuration's socket factory
        config.setSocketFactory(new WakeLockSocketFactory());
        synchronized (sInstances) {
            sInstances.add(this);
        }
    }

    /**
     * @return the number of XMPPConnection objects that have not been garbage collected
     */
    public static int getInstanceCount() {
        synchronized (sInstances) {
            return sInstances.size();
        }
    }

    /**
     * The provider is acquired while the socket has incoming data to process and while data is
     * written to it, and released when the reader waits for the server again.
     */
    public void setCpuWakeLockProvider(CpuWakeLockIf provider) {
        mCpuWakeLockProvider = provider;
    }

    /**
     * @return the roster as it is now, without the wait of getRoster() for it to be loaded
     */
    public Roster getRosterNoWait() {
        return (Roster) readField(org.jivesoftware.smack.XMPPConnection.class, this, "roster");
    }

    /**
     * @return the number of packets queued for sending and not yet written to the socket
     */
    public int getSendPacketBacklog() {
        Object packetWriter = readField(org.jivesoftware.smack.XMPPConnection.class, this, "packetWriter");
        if (packetWriter == null) {
            return 0;
        }
        return ((Collection<?>) readField(packetWriter.getClass(), packetWriter, "queue")).size();
    }

    // Smack 3.2.1 keeps these fields package-private or private and offers no accessor
    private static Object readField(Class<?> owner, Object object, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new IllegalStateException("Smack field " + name + " not readable", e);
        }
    }

    private class WakeLockSocketFactory extends SocketFactory {
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return connect(new InetSocketAddress(host, port), null);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return connect(new InetSocketAddress(host, port), null);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return connect(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
        }

        private Socket connect(SocketAddress remote, SocketAddress local) throws IOException {
            Socket socket = new WakeLockSocket();
            if (local != null) {
                socket.bind(local);
            }
            socket.connect(remote);
            return socket;
        }
    }

    private class WakeLockSocket extends Socket {
        private InputStream mInput;
        private OutputStream mOutput;

        @Override
        public synchronized InputStream getInputStream() throws IOException {
            if (mInput == null) {
                mInput = new WakeLockInputStream(super.getInputStream());
            }
            return mInput;
        }

        @Override
        public synchronized OutputStream getOutputStream() throws IOException {
            if (mOutput == null) {
                mOutput = new WakeLockOutputStream(super.getOutputStream());
            }
            return mOutput;
        }

        @Override
        public synchronized void close() throws IOException {
            if (mInput != null) {
                ((WakeLockInputStream) mInput).release();
            }
            super.close();
        }
    }

    /**
     * Holds the wake lock from the moment data arrives until the reader asks for more than has
     * arrived, or the socket is closed.
     */
    private class WakeLockInputStream extends FilterInputStream {
        private CpuWakeLockIf mHeld;

        WakeLockInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            releaseIfIdle();
            int b = in.read();
            acquireIfData(b);
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            releaseIfIdle();
            int count = in.read(buffer, offset, length);
            acquireIfData(count);
            return count;
        }

        @Override
        public void close() throws IOException {
            release();
            super.close();
        }

        private synchronized void releaseIfIdle() throws IOException {
            if (mHeld != null && in.available() == 0) {
                release();
            }
        }

        private synchronized void acquireIfData(int result) {
            CpuWakeLockIf provider = mCpuWakeLockProvider;
            if (result >= 0 && mHeld == null && provider != null) {
                provider.acquire();
                mHeld = provider;
            }
        }

        synchronized void release() {
            if (mHeld != null) {
                mHeld.release();
                mHeld = null;
            }
        }
    }

    private class WakeLockOutputStream extends FilterOutputStream {
        WakeLockOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            CpuWakeLockIf provider = acquire();
            try {
                out.write(buffer, offset, length);
            } finally {
                release(provider);
            }
        }

        @Override
        public void flush() throws IOException {
            CpuWakeLockIf provider = acquire();
            try {
                out.flush();
            } finally {
                release(provider);
            }
        }

        private CpuWakeLockIf acquire() {
            CpuWakeLockIf provider = mCpuWakeLockProvider;
            if (provider != null) {
                provider.acquire();
            }
            return provider;
        }

        private void release(CpuWakeLockIf provider) {
            if (provider != null) {
                provider.release();
            }
        }
    }
}
