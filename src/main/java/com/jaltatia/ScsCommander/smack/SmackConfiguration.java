package com.jaltatia.ScsCommander.smack;

import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;

/**
 * Stock Smack 3.2.1's SmackConfiguration.setKeepAliveInterval, and the setIbbOnlyFileTransfer
 * that the patched Smack 3.x this code was written against has.
 */
public final class SmackConfiguration {

    public static void setKeepAliveInterval(int interval) {
        org.jivesoftware.smack.SmackConfiguration.setKeepAliveInterval(interval);
    }

    /**
     * With true, file transfers are offered and accepted over in-band bytestreams only (no SOCKS5).
     */
    public static void setIbbOnlyFileTransfer(boolean ibbOnly) {
        FileTransferNegotiator.IBB_ONLY = ibbOnly;
    }
}
