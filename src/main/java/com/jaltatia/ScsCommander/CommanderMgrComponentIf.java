/*
 * Declares the callbacks a manager component implements: network, storage media, XMPP and
 * agent-service events, application lifecycle steps and a name. CallFacilityManager, for example,
 * initializes on start or restart, terminates on shutdown and drops pending requests on XMPP
 * disconnect.
 */
package com.jaltatia.ScsCommander;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;

/**
 * This is interface for SCS SE Manager components
 *
 */
public interface CommanderMgrComponentIf {
    public abstract void onNetworkDisconnected(ScsCommander application);
    public void onNetworkConnected(ScsCommander application);
    public abstract void onMediaUnMounted(ScsCommander application);
    public abstract void onMediaMounted(ScsCommander application);
    public abstract void onXmppDisconnected(ScsCommander application);
    /**
     * CallFacilityManager reads the boolean as whether the connection succeeded and clears its
     * pending requests when it is false.
     */
    public abstract void onXmppConnected(ScsCommander application,
      XmppConnection xmppInformation, boolean initialized);
    public abstract void onScsAgentServiceBound(ScsCommander application, ScsAgentService.LocalBinder scsAgentBinder);
    public abstract void onScsAgentServiceUnbound(ScsCommander application);
    public abstract void onUserImInfoObtained(ScsCommander application, ScsUserImInfo imInfo);
    public abstract void onAppOperational(ScsCommander application, ServerInformation serverInfo);
    /**
     * CallFacilityManager returns false here for every settings change.
     */
    public abstract boolean onApplicationSettingsChanged(ScsCommander application);
    public abstract void onApplicationStarted(ScsCommander application);
    public abstract void onApplicationRestarted(ScsCommander application);
    public abstract void onApplicationReconnect(ScsCommander application, ScsAgentService.LocalBinder scsAgent);
    public abstract void onApplicationShutdown(ScsCommander application, ScsCommander.AppShutdownOrigin reason);
    public abstract String getComponentName();
  }
