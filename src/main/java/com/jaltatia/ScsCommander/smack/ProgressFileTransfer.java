/*
 * Maps Smack's transfer statuses onto the local Status enum by constant name. When sending, the
 * file is copied inside Smack's outputStreamEstablished callback. When receiving, a new thread
 * negotiates, reports each step itself and then copies to the file. Both paths share copy: it
 * moves 4096-byte chunks, reports a percentage after each chunk, checks for a cancel between
 * chunks, closes both streams and returns the final status.
 */
package com.jaltatia.ScsCommander.smack;

import com.jaltatia.ScsCommander.smack.FileTransfer.NegotiationProgress;
import com.jaltatia.ScsCommander.smack.FileTransfer.Status;
import com.jaltatia.ScsCommander.smack.FileTransfer.TransferProgress;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager.StanzaType;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

/**
 * Runs stock Smack 3.2.1 file transfers the way the patched Smack 3.x this code was written
 * against does: the file is sent or received on the transfer's own thread, and the negotiation,
 * the percentage done and the final status (complete, error, cancelled or cancelled_by_peer) are
 * reported to the given callbacks.
 */
public class ProgressFileTransfer {

    /**
     * Sets the stanza type that the connection's in-band bytestreams send their data in.
     */
    public static void setInbandStanza(Connection connection, StanzaType stanzaType) {
        // The setting applies to every in-band bytestream of the connection, including transfers
        // started later.
        InBandBytestreamManager.getByteStreamManager(connection).setStanza(stanzaType);
    }

    public static void sendFile(final OutgoingFileTransfer transfer, final File file, String description,
            final NegotiationProgress progress, final TransferProgress transferProgress) throws XMPPException {
        // The file is checked before any negotiation starts, so an unreadable file never reaches
        // the peer.
        if (file == null || !file.exists() || !file.canRead()) {
            throw new IllegalArgumentException("Could not read file");
        }
        transfer.sendFile(file.getName(), file.length(), description, new OutgoingFileTransfer.NegotiationProgress() {
            public void statusUpdated(org.jivesoftware.smackx.filetransfer.FileTransfer.Status oldStatus,
                    org.jivesoftware.smackx.filetransfer.FileTransfer.Status newStatus) {
                // Mapping by name works only while every stock status has a constant of the same
                // name in the local enum. Otherwise valueOf throws IllegalArgumentException.
                progress.statusUpdated(Status.valueOf(oldStatus.name()), Status.valueOf(newStatus.name()));
            }

            public void outputStreamEstablished(OutputStream stream) {
                progress.outputStreamEstablished(stream);
                Status result;
                try {
                    // If the file cannot be opened, copy never runs. The catch then closes the
                    // output stream itself and reports error.
                    result = copy(transfer, new FileInputStream(file), stream, file.length(), transferProgress);
                } catch (IOException e) {
                    close(stream);
                    result = Status.error;
                }
                // a cancel here has already been reported through statusUpdated
                if (result != Status.cancelled) {
                    // For example, a sent file that completes is reported as in_progress to
                    // complete.
                    progress.statusUpdated(Status.in_progress, result);
                }
            }

            public void errorEstablishingStream(Exception e) {
                progress.errorEstablishingStream(e);
            }
        });
    }

    public static void recieveFile(final IncomingFileTransfer transfer, final File file,
            final NegotiationProgress progress, final TransferProgress transferProgress) throws XMPPException {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        // The blocking receive runs on its own thread, so this method returns before negotiation
        // ends.
        new Thread(new Runnable() {
            public void run() {
                // These transitions are made up here, in order, rather than read from Smack's
                // transfer.
                progress.statusUpdated(Status.initial, Status.negotiating_transfer);
                InputStream stream;
                try {
                    stream = transfer.recieveFile();
                } catch (XMPPException e) {
                    progress.errorEstablishingStream(e);
                    // A failed negotiation ends here and is reported only through
                    // errorEstablishingStream, with no final status.
                    return;
                }
                progress.statusUpdated(Status.negotiating_transfer, Status.negotiated);
                progress.inputStreamEstablished(stream);
                progress.statusUpdated(Status.negotiated, Status.in_progress);
                Status result;
                try {
                    // If the target file cannot be created, the catch closes the input stream.
                    result = copy(transfer, stream, new FileOutputStream(file), transfer.getFileSize(), transferProgress);
                } catch (IOException e) {
                    close(stream);
                    result = Status.error;
                }
                // Unlike the send path, a cancelled result is reported here as well.
                progress.statusUpdated(Status.in_progress, result);
            }
        }, "File Transfer " + transfer.getStreamID()).start();
    }

    // Copies until the end, an error or a cancel of the transfer, then closes both streams.
    private static Status copy(org.jivesoftware.smackx.filetransfer.FileTransfer transfer, InputStream in,
            OutputStream out, long size, TransferProgress transferProgress) {
        Status result;
        byte[] buffer = new byte[4096];
        long done = 0;
        try {
            int count;
            // The cancel is checked after each read, so a chunk read just before the cancel is
            // noticed is dropped. A read that returns 0 also ends the loop.
            while ((count = in.read(buffer)) > 0 && !isCancelled(transfer)) {
                out.write(buffer, 0, count);
                done += count;
                // With size 10000, the reports are 40 after 4096 bytes, 81 after 8192 and 100
                // after 10000. A size of 0 or less always reports 100.
                transferProgress.statusUpdated(size > 0 ? (int) (done * 100 / size) : 100);
            }
            if (isCancelled(transfer)) {
                result = Status.cancelled;
            } else {
                // With size 10000 and the input ending at 8192 bytes, the result is
                // cancelled_by_peer. Receiving at least size bytes gives complete.
                result = done < size ? Status.cancelled_by_peer : Status.complete;
            }
        } catch (IOException e) {
            // An I/O failure counts as cancelled if the transfer already shows cancelled, and as
            // error otherwise.
            result = isCancelled(transfer) ? Status.cancelled : Status.error;
        }
        close(in);
        close(out);
        return result;
    }

    private static boolean isCancelled(org.jivesoftware.smackx.filetransfer.FileTransfer transfer) {
        // Only the transfer's own status is checked; nothing in this class sets it.
        return transfer.getStatus() == org.jivesoftware.smackx.filetransfer.FileTransfer.Status.cancelled;
    }

    private static void close(Closeable stream) {
        try {
            // Close errors are ignored, so a failure closing the input does not stop copy from
            // closing the output.
            stream.close();
        } catch (IOException e) {
            // nothing more to do with it
        }
    }
}
