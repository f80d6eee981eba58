/*
 * Manages XMPP file transfers in both directions, keeping each live one in a map from integer
 * handle to a FileTransferDelegate. The delegate is handed to the XMPP connection as the listener
 * for negotiation and transfer progress and forwards each callback to the manager's synchronized
 * methods, which update state and broadcast progress intents. initialize must run first: it
 * obtains the connection from the service and subscribes to incoming offers; terminate cancels
 * every live transfer and undoes both registrations. Inbound offers arrive through
 * fileTransferRequest, get a fresh handle and a broadcast, and then wait for acceptIncomingFile or
 * rejectIncomingFile with that handle. A final status removes the handle from the map.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.file.FileTransferClient;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.smack.FileTransfer;
import com.jaltatia.ScsCommander.smack.FileTransfer.Status;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager.StanzaType;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

public class XmppFileTransferManager implements FileTransferListener {
    
    final private static ScsLog          Log          = new ScsLog(XmppFileTransferManager.class);
    private static final String          TAG          = "ScsCommander";

    /**
     * The context is used to register the receiver and send broadcasts; the connection is filled
     * in by initialize and is null before it.
     */
    Context           mContext;
    XmppConnection    mXmppConnection;
    
    /**
     * Holds only transfers still running or awaiting a decision; callbacks for a handle not
     * present here are ignored, and operations on one return SCS_INVALID_PARAMS.
     */
    private HashMap<Integer,FileTransferDelegate> mTransfers        = new HashMap<Integer,FileTransferDelegate>();    
    /**
     * Lets initialize and terminate run their bodies once per cycle, so the receiver and listener
     * are not registered twice or unregistered when not registered.
     */
    private boolean mIsInitialized = false;
     
    
    
    public XmppFileTransferManager(Context context) {
        
        Log.d(TAG, "ctor this=" + this.toString());
        
        mContext = context;
    }

    protected void finalize() throws Throwable {
        
        Log.d(TAG, "finalize this=" + this.toString());
        
        super.finalize();
    }


    /**
     * XMPP connection state actions the file manager listens to
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {            
            onReceiveBroadcastIntent(intent); 
        }
        
    };
    
    /**
     * Compares the action against the three connection-state actions registered in initialize.
     */
    protected void onReceiveBroadcastIntent(Intent intent)
    {        
        String action = intent.getAction();
        
        Log.d(TAG, "onReceiveBroadcastIntent intent "+intent);
        if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL"))
        {
        }
        else if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED"))
            {
        }
        else if(action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED"))
        {
        }
    }


    /**
     * Clears entries left from an earlier cycle before subscribing, so stale handles cannot
     * collide with new ones. Adding this object as listener on the connection's file manager is
     * what routes inbound offers to fileTransferRequest.
     */
    public synchronized void initialize(ScsAgentService service) {
        Log.d(TAG, "initialize");
        if( ! mIsInitialized)
        {
            mIsInitialized = true;
            mTransfers.clear();
            
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL");
            filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED");
            filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED");
            mContext.registerReceiver(mReceiver, filter);
            
            mXmppConnection = service.getXmppConnection();
            if(mXmppConnection == null)
            {
                Log.e(TAG, "initialize mXmppConnection is null");
            } 
            mXmppConnection.getFileManager().addFileTransferListener(this);
        }
    }
    
    /**
     * Cancels each live transfer through the connection, then unregisters the receiver and the
     * listener and empties the map; after this, initialize can run again.
     */
    public synchronized void terminate() {
        Log.d(TAG, "terminate");
        if( mIsInitialized)
        {
            mIsInitialized = false;
            
            for(FileTransferDelegate td: mTransfers.values())
            {   
                if(mXmppConnection != null)
                {
                    mXmppConnection.cancelFileTransfer(td, true);
                } else
                {
                    Log.e(TAG, "terminate mXmppConnection is null");
                }
            }
            mContext.unregisterReceiver(mReceiver);
            mXmppConnection.getFileManager().removeFileTransferListener(this);
            
            mTransfers.clear();
        }
    }
    
    /**
     * Uses IQ as the default in-band stanza type.
     */
    public synchronized ScsResult transferFile(String jid, File file, String descr, int handle, boolean announceProgress, boolean announceStatus) {
        
        Log.d(TAG, "transferFile "+file.getAbsolutePath()+" to "+jid+" id: "+handle);

        return transferFile(jid, file, descr, handle, announceProgress, announceStatus, StanzaType.IQ);
    }    

    /**
     * The caller picks the handle: a second call with handle 7 while 7 is still live returns
     * SCS_INVALID_PARAMS and leaves the first transfer untouched.
     */
    public synchronized ScsResult transferFile(String jid, File file, String descr, int handle, boolean announceProgress, boolean announceStatus, StanzaType stanzaType) {
        
        Log.d(TAG, "transferFile "+file.getAbsolutePath()+" to "+jid+" id: "+handle);

        FileTransferDelegate t = new FileTransferDelegate(jid, file, descr, null, handle, announceProgress, announceStatus);
        if(mTransfers.containsKey(handle))
        {
            Log.d(TAG, "transferFile handle in use " +handle);
            return ScsResult.SCS_INVALID_PARAMS;
            
        } else
        {      
            // The entry is stored before sendFile so callbacks reaching progressUpdated or
            // statusUpdated find it, since those drop unknown handles.
            mTransfers.put(handle, t);
            
            if(mXmppConnection != null)
            {
                // The delegate is passed twice, once as negotiation listener and once as transfer
                // progress listener.
                if(mXmppConnection.sendFile(jid, file, descr, t, t, stanzaType))
                {
                    return ScsResult.SCS_OK;
                } else
                {
                    // Removing the entry on failure frees the handle for a retry.
                    mTransfers.remove(handle);
                    return ScsResult.SCS_SEND_MESSAGE_FAILED;
                }
            } else
            {
                mTransfers.remove(handle);
                return ScsResult.SCS_SEND_MESSAGE_FAILED;
            }
        }
    }
    /**
     * Does not remove the entry itself; removal happens when the connection reports the cancelled
     * status and the final update runs.
     */
    public synchronized ScsResult cancelFileTransfer(int handle) {
       
        Log.d(TAG, "cancelFileTransfer id: "+handle);

        FileTransferDelegate t = mTransfers.get(handle);
        
        if(t == null) {
            Log.e(TAG, "cancelFileTransfer handle in not found "+handle);
            return ScsResult.SCS_INVALID_PARAMS;
        } 
        
        if(mXmppConnection != null)
        {
            mXmppConnection.cancelFileTransfer(t, true);
        } else 
        {
            Log.e(TAG, "cancelFileTransfer mXmppConnection is null");
        }
        return ScsResult.SCS_OK;
    }
    

    /**
     * Per-transfer record and callback adapter: it holds the file, peer JID, handle and
     * announcement flags, and passes every connection callback to the enclosing manager together
     * with itself.
     */
    class FileTransferDelegate implements FileTransfer.NegotiationProgress, FileTransfer.TransferProgress
    {
        private File            mFile;     
        private String           mDescr;
        private String        mJid;
        private FileTransferClient   mClient;
        private FileTransferRequest     mTransferRequest;
        private int                   mHandle;
        private boolean               mAnnounceProgress;
        private boolean               mAnnounceResult;
        /**
         * mProgress keeps the last reported percent so status broadcasts can repeat it;
         * mLastUpdateMsec holds the whole-second value set by progressUpdated.
         */
        private int                   mProgress;
        private long                  mLastUpdateMsec;
        
        

        public void setJid(String jid) {
            mJid = jid;
        }
        public String getJid() {
            return mJid;
        }
        
        /**
         * Direction follows from the stored request: the outbound constructor leaves it null, the
         * inbound one stores the peer's request.
         */
        public boolean isOutboud() {
            return mTransferRequest == null;
        }
        
        public void setDescr(String descr) {
            mDescr = descr;
        }

        public String getDescr() {
            return mDescr;
        }
        
        public FileTransferRequest getFileRequest() {
            return mTransferRequest;
        }

        public void setFile(File file) {
            mFile = file;
        }

        public File getFile() {
            return mFile;
        }
        public void setClient(FileTransferClient c) {
            mClient = c;
        }
        public FileTransferClient getClient() {
            return mClient;
        }
        
        public void setHandle(int handle) {
            mHandle = handle;
        }

        public int getHandle() {
            return mHandle;
        }
        
        public void setProgress(int progress) {
            mProgress = progress;
        }

        public int getProgress() {
            return mProgress;
        }
        
        public void setLastProgressMsec(long msec) {
            mLastUpdateMsec = msec;
        }

        public long getLastProgressMsec() {
            return mLastUpdateMsec;
        }

        
        // ctor used to create delegate object of an outbound file transfer
        FileTransferDelegate(String jid, File file, String descr, FileTransferClient client, int handle, boolean reportProgress, boolean reportStatus)
        {
            // The client is null when created by transferFile; progress and the last announcement
            // time start at zero.
            setJid(jid);
            setFile(file);
            setDescr(descr);
            setClient(client);
            setHandle(handle);
            setAnnounceProgress(reportProgress);
            setAnnounceResult(reportStatus);
            setProgress(0);
            setLastProgressMsec(0);            
            mTransferRequest = null; // outbound
        }
        
        // ctor used to create delegate object of an inbound file download
        FileTransferDelegate(FileTransferRequest request, FileTransferClient notUsed)
        {
            // Inbound handles come from the application's getNextHandle rather than from a caller,
            // and both announcement flags are forced on below.
            mTransferRequest = request;

            ScsCommander app = ScsCommander.getInstance();

            setHandle(app.getNextHandle());
            setDescr(request.getDescription());
            setJid(request.getRequestor());

            String dir = app.getDownloadDirectory();
            // Falls back to the application's fallback directory when no download directory is
            // set.
            if(dir == null)
                dir = app.getFallbackDownloadDirectory();
            
            // timestamp prefix keeps received file names unique
            String name = request.getFileName();
            // Keeping only the last path element of the peer's file name places the file inside
            // the chosen directory, e.g. "docs/a.txt" becomes "a.txt".
            if(name != null)
                name = new File(name).getName();
            // With dir "/dl" and a clock reading of 1234 ms, the file becomes "/dl/1234_a.txt".
            File file = new File(dir+"/"+Long.toString(System.currentTimeMillis())+"_"+name);
            
            setFile(file);
            
            setAnnounceProgress(true);
            setAnnounceResult(true);
            setProgress(0);
            setLastProgressMsec(0);            
        }

        
        public void setAnnounceProgress(boolean v) {
            mAnnounceProgress = v;
        }
        public boolean isAnnounceProgress() {
            return mAnnounceProgress;
        }
        public void setAnnounceResult(boolean v) {
            mAnnounceResult = v;
        }
        public boolean isAnnounceResult() {
            return mAnnounceResult;
        }

        @Override
        public void statusUpdated(FileTransfer.Status oldStatus, FileTransfer.Status newStatus) {
            XmppFileTransferManager.this.statusUpdated(oldStatus, newStatus, this);
        }

        @Override
        public void outputStreamEstablished(OutputStream stream) {
            XmppFileTransferManager.this.outputStreamEstablished(stream, this);
        }

        @Override
        public void inputStreamEstablished(InputStream stream) {
            XmppFileTransferManager.this.inputStreamEstablished(stream, this);

        }

        @Override
        public void errorEstablishingStream(Exception e) {
            XmppFileTransferManager.this.errorEstablishingStream(e, this);
        }


        /**
         * This percent callback goes to progressUpdated, not to the outer statusUpdated, even
         * though it shares the name statusUpdated here.
         */
        @Override
        public void statusUpdated(int percent) {        
            XmppFileTransferManager.this.progressUpdated(percent, this);
        }
    }

    
    /**
     * Ignores unknown handles, always stores the percent, and broadcasts only when progress
     * announcement is on and the elapsed-realtime second has changed since the last broadcast.
     */
    public synchronized void progressUpdated(int percent, FileTransferDelegate ft)
    {
        if(!mTransfers.containsKey(ft.getHandle()))
        {
            Log.e(TAG, "progressUpdated unknown client "+ft.getHandle());
            return;
        }
        
        ft.setProgress(percent);
        
        // Dividing by 1000 yields whole seconds, so updates at 5200 ms and 5900 ms both give 5 and
        // only the first is broadcast; one at 6100 ms gives 6 and is broadcast.
        long msec = SystemClock.elapsedRealtime()/1000;
        if(ft.isAnnounceProgress() && msec != ft.getLastProgressMsec())
        {
            Log.d(TAG, "progressUpdated percent: "+percent+" id: "+ft.getHandle()+" file: "+ft.mFile.getName());

            ft.setLastProgressMsec(msec);
            announceFileTransferProgress(ft.getHandle(), ft.getFile().getName(), percent, false, Status.in_progress);
        }
    }

    /**
     * Splits statuses into final and intermediate. Final ones go to
     * onFileTransferFinalProgressUpdate; intermediate ones are broadcast with the last stored
     * percent, and only when result announcement is on.
     */
    public synchronized void statusUpdated(FileTransfer.Status oldStatus, FileTransfer.Status newStatus, FileTransferDelegate ft) 
    {
        Log.d(TAG, "statusUpdated old: "+oldStatus+" new: "+newStatus+" id: "+ft.getHandle()+" file: "+ft.mFile.getName());
        
        if(!mTransfers.containsKey(ft.getHandle()))
        {
            Log.e(TAG, "statusUpdated unknown client "+ft.getHandle());
            return;
        }
        
        
        // These six statuses end a transfer; any other, such as in_progress, counts as
        // intermediate.
        if( newStatus == FileTransfer.Status.complete || 
                newStatus == FileTransfer.Status.cancelled_by_peer || 
                newStatus == FileTransfer.Status.cancelled ||
                newStatus == FileTransfer.Status.refused ||
                newStatus == FileTransfer.Status.rejected ||
                newStatus == FileTransfer.Status.error)
        {
            Log.d(TAG, "statusUpdated transfer id: "+ft.getHandle()+" status: "+newStatus);

            onFileTransferFinalProgressUpdate(ft, newStatus);
        }
        else
        {
            Log.d(TAG, "statusUpdated transfer id: "+ft.getHandle()+" status: "+newStatus);
            if(ft.isAnnounceResult())
            {
                announceFileTransferProgress(ft.getHandle(), ft.getFile().getName(), ft.getProgress(), false, newStatus);
            }
        }
    }
    
    /**
     * Only logs; the stream is not touched here.
     */
    public void outputStreamEstablished(OutputStream stream, FileTransferDelegate ft)
    {
        Log.d(TAG, "outputStreamEstablished");
    }
    
    public void inputStreamEstablished(InputStream stream, FileTransferDelegate ft)
    {
        Log.d(TAG, "inputStreamEstablished");
    }

    /**
     * A failure to open the stream is handled as a final error status, which announces it and
     * removes the handle.
     */
    public synchronized void errorEstablishingStream(Exception e, FileTransferDelegate ft)
    {
        Log.d(TAG, "errorEstablishingStream "+e.getMessage()+" transfer id: "+ft.getHandle());

        onFileTransferFinalProgressUpdate(ft, FileTransfer.Status.error);
    }

    /**
     * Announces first, while the stored progress is at hand, then asks the connection to end the
     * transfer, and last removes the handle so later callbacks for it are ignored and the handle
     * can be reused. Its callers are synchronized, so it runs under the manager lock.
     */
    private void onFileTransferFinalProgressUpdate(FileTransferDelegate ft, Status status)
    {
        Log.d(TAG, "onFileTransferFinalProgressUpdate  transfer id: "+ft.getHandle()+" Status: "+status);
 
        if(ft.isAnnounceResult())
            announceFileTransferProgress(ft.getHandle(), ft.getFile().getName(), ft.getProgress(), true, status);
 
        if(mXmppConnection != null)
        {
            mXmppConnection.endFileTransfer(ft);
        }
        else
        {
            Log.e(TAG, "onFileTransferFinalProgressUpdate mXmppConnection is null");
        }
 
        mTransfers.remove(ft.getHandle());
 
    }
    
    /**
     * status_message carries the ordinal of the Status value rather than its name, so receivers
     * depend on the declaration order of FileTransfer.Status; done is true only on the final
     * update.
     */
    private void announceFileTransferProgress(int handle, String filename, int progress, boolean done, Status status) {

        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.FILE_TRANSFER_PROGRESS");
        intent.putExtra("handle", handle);
        intent.putExtra("progress", progress);
        intent.putExtra("transport", "xmpp");
        intent.putExtra("done", done);
        intent.putExtra("filename", filename);
        intent.putExtra("status_message", status.ordinal());

        announceAsynchronousEvent(intent);
    }
    
    /**
     * filename is the absolute path the file will be saved to, built by the inbound delegate, not
     * the name the peer sent.
     */
    private void announceIncomingFileRequest(int handle, String jid_full, File file, String descr, String mime, long file_size) {
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.FILE_INBOUND_TRANSFER_REQUEST");
        intent.putExtra("handle", handle);
        intent.putExtra("filename", file.getAbsolutePath());
        intent.putExtra("full_jid", jid_full);
        intent.putExtra("description",descr);
        intent.putExtra("mime", mime);
        intent.putExtra("file_size", file_size);

        announceAsynchronousEvent(intent);
    }
    
    /**
     * Broadcasts through the context given to the constructor.
     */
    public void announceAsynchronousEvent(Intent intent)
    {
        mContext.sendBroadcast(intent);
    }
    
    
    /**
     * Called by the connection's file manager for each offer once initialize has registered this
     * listener. The offer stays in the map under its new handle until acceptIncomingFile or
     * rejectIncomingFile is called with that handle.
     */
    @Override
    public synchronized void fileTransferRequest(FileTransferRequest request) {
        
        Log.d(TAG, "fileTransferRequest "+request.getFileName()+" from "+request.getRequestor());
        
        FileTransferDelegate t = new FileTransferDelegate(request, null);
        
        mTransfers.put(t.getHandle(), t);
        
        announceIncomingFileRequest(t.getHandle(), request.getRequestor(), t.getFile(), request.getDescription(), request.getMimeType(), request.getFileSize());
    }

    
    /**
     * Hands the delegate to the connection as both listeners, saving to the path chosen by the
     * inbound constructor. With no connection or a failed accept it rejects the offer, and still
     * returns SCS_SEND_MESSAGE_FAILED even if that rejection succeeds.
     */
    public synchronized ScsResult acceptIncomingFile(int handle, boolean announceProgress, boolean announceStatus, StanzaType stanzaType) {
        Log.d(TAG, "acceptIncomingFile id: "+handle);

        FileTransferDelegate ft = mTransfers.get(handle);
        
        if(ft == null)
        {
            Log.d(TAG, "acceptIncomingFile details handle not found "+handle);
            return ScsResult.SCS_INVALID_PARAMS;
        }
        
        if(mXmppConnection != null && mXmppConnection.acceptFileTransfer(ft.getFile(), ft.getFileRequest(), ft, ft, stanzaType))
        {
            return ScsResult.SCS_OK;
        } else
        {
            Log.d(TAG, "acceptIncomingFile accept failed - rejecting "+handle);
            rejectIncomingFile(handle);
            return ScsResult.SCS_SEND_MESSAGE_FAILED;
        }
    }
    
    public synchronized ScsResult rejectIncomingFile(int handle) {
        Log.d(TAG, "rejectIncomingFile id: "+handle);

        FileTransferDelegate ft = mTransfers.get(handle);
        
        if(ft == null)
        {
            Log.d(TAG, "rejectIncomingFile details handle not found "+handle);
            return ScsResult.SCS_INVALID_PARAMS;
        }
        
        if(mXmppConnection != null && mXmppConnection.rejectFileTransfer(ft.getFileRequest()))
        {
            // Feeding a synthetic initial-to-rejected change through statusUpdated reuses the
            // final path, so the rejection is broadcast with done true and the entry removed; the
            // nested call works because Java monitors are reentrant.
            statusUpdated(Status.initial, Status.rejected, ft);
            return ScsResult.SCS_OK;
        } else
        {
            // When rejecting fails, the entry stays in the map.
            return ScsResult.SCS_SEND_MESSAGE_FAILED;
        }
    }

}
