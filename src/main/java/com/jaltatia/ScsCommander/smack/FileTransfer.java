package com.jaltatia.ScsCommander.smack;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The file transfer types of the patched Smack 3.x this code was written against, which stock
 * Smack 3.2.1's FileTransfer lacks: a status list with cancelled_by_peer and rejected, and the
 * callbacks of a transfer's negotiation and progress. ProgressFileTransfer runs stock transfers
 * with them.
 */
public class FileTransfer {

    /**
     * Stock Smack's statuses in its order, then the two the patched Smack adds; the ordinal is
     * stored and broadcast, so the order stays.
     */
    public enum Status {
        error, initial, negotiating_transfer, refused, negotiating_stream, negotiated, in_progress, complete, cancelled,
        /** the peer ended the transfer before the whole file had passed */
        cancelled_by_peer,
        /** an incoming transfer that was declined here */
        rejected
    }

    public interface NegotiationProgress {
        void statusUpdated(Status oldStatus, Status newStatus);

        void outputStreamEstablished(OutputStream stream);

        void inputStreamEstablished(InputStream stream);

        void errorEstablishingStream(Exception e);
    }

    public interface TransferProgress {
        void statusUpdated(int percent);
    }
}
