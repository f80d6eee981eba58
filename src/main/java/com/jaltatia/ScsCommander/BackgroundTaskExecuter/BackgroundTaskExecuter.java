/*
 * Adapts the single-worker-thread executor it extends to the application lifecycle. Start and
 * restart notifications both call initialize(), which starts a worker thread and does nothing if
 * one is already started. Shutdown calls teminate(), which sets the worker's done flag, queues a
 * no-op task and interrupts the worker. Tasks enter through the inherited addTask(), which queues
 * them even while no worker runs, so they wait for the next initialize(). Every other lifecycle
 * notification is ignored.
 */
package com.jaltatia.ScsCommander.BackgroundTaskExecuter;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;

/**
 * Executes tasks on a background thread, with its lifecycle driven by
 * the ScsCommander component notifications.
 */
public class BackgroundTaskExecuter
    extends BackgroundTaskExecuterUtil
    implements CommanderMgrComponentIf 
{   
    private static ScsLog Log = new ScsLog(BackgroundTaskExecuter.class);
    /**
     * The owner argument is not stored; construction only logs, and no thread exists until
     * initialize() runs.
     */
    public BackgroundTaskExecuter(ScsCommander owner) {
        Log.d("ScsCommander", "ctor this: " + this);
    }
    
    //===================================================
    // CommanderMgrComponentIf interface to sync state with ScsCommander
    //===================================================
    @Override
    public String getComponentName() {
        return BackgroundTaskExecuter.class.getSimpleName();
    }   
    @Override
    public void onApplicationStarted(ScsCommander owner) {
        // initialize() returns early while already started, so a repeated start notification does
        // not create a second worker thread.
        initialize();
    }

    @Override
    public void onApplicationReconnect(ScsCommander owner, ScsAgentService.LocalBinder service) {
        // NO OP
    }

    @Override
    public void onAppOperational(ScsCommander owner, ServerInformation serverInfo) {
        // NO OP
    }

    @Override
    public void onNetworkConnected(ScsCommander owner) {
        // NO OP
    }

    @Override
    public void onNetworkDisconnected(ScsCommander scsCommander) {
        // NO OP
    }

    @Override
    public void onApplicationRestarted(ScsCommander owner) {
        // After a shutdown this creates a new worker named with the next init count, and that
        // worker takes tasks still queued, including no-op tasks left by earlier terminations.
        initialize();
    }

    @Override
    public void onApplicationShutdown(ScsCommander owner, ScsCommander.AppShutdownOrigin origin) {
        // Tasks still queued at shutdown are not dropped; they stay in the queue for a later
        // initialize().
        teminate();
    }

    @Override
    public void onMediaUnMounted(ScsCommander owner) {
        // NO OP
    }

    @Override
    public void onMediaMounted(ScsCommander owner) {
        // NO OP
    }

    /**
     * Nothing here depends on settings, so this always returns false.
     */
    @Override
    public boolean onApplicationSettingsChanged(ScsCommander owner) {
        // NO OP
        return false;
    }

    @Override
    public void onXmppDisconnected(ScsCommander owner) {
        // NO OP
    }

    @Override
    public void onXmppConnected(ScsCommander owner,
                                XmppConnection xmppConnection,
                                boolean isReconnecting) {
        // NO OP
        
    }
    
    @Override
    public void onUserImInfoObtained(ScsCommander owner, ScsUserImInfo info) {
        // NO OP
    }
    
    @Override
    public void onScsAgentServiceBound(ScsCommander owner, ScsAgentService.LocalBinder localBinder) {
        //NO OP    
    }

    @Override
    public void onScsAgentServiceUnbound(ScsCommander owner) {
        //NO OP    
    }
    
    
}
