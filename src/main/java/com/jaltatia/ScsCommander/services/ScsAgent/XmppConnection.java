/*
 * Opens and keeps one XMPP client connection for the agent service, running the connect-and-login
 * work on a dedicated thread. connect records the config, registers IQ providers and a broadcast
 * receiver, sets the state to XMPP_CONNECTING and starts doConnect. doConnect builds the Smack
 * configuration (TLS required, certificate checks from the config, trust store picked by whether
 * the legacy file exists), connects and logs in, then idles until mbDone is set. All
 * connected/lost transitions go through setConnected, which starts or stops PresencePublisher and
 * broadcasts an intent that mReceiver turns into calls on ScsAgentService. disconnect sets mbDone
 * and interrupts the thread, which then disconnects and clears the connection, file manager and
 * tracked file transfers.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.SharedPresenceManager.PresencePublisher;
import com.jaltatia.ScsCommander.services.ScsAgent.SharedPresenceManager.SharedPresenceIQProvider;
import com.jaltatia.ScsCommander.smack.ChatStateManager;
import com.jaltatia.ScsCommander.smack.FileTransfer.NegotiationProgress;
import com.jaltatia.ScsCommander.smack.FileTransfer.TransferProgress;
import com.jaltatia.ScsCommander.smack.ProgressFileTransfer;
import com.jaltatia.ScsCommander.smack.SmackConfiguration;
import com.jaltatia.ScsCommander.smack.XMPPConnection;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;

import java.io.File;
import java.security.KeyStore;
import java.util.HashMap;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.CpuWakeLockIf;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager.StanzaType;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.packet.VCard;

public class XmppConnection implements ConnectionListener {

  /**
   * Single logger shared by all instances; every call in this class passes the tag "ScsCommander".
   */
  private static  ScsLog Log = new ScsLog(XmppConnection.class);
  
  /* XMPP connection parameters */
  private static final int XMPP_CONNECTION_ATTEMPTS = 1;           // Number of connection attempts
  /**
   * Used only when an outbound proxy is configured: the proxy host is dialled on this port and the
   * XMPP server name becomes the service name.
   */
  private static final int DEFAULT_XMPP_PORT = 5222; // Default port of XMPP server
  
  /**
   * Applied through SmackConfiguration.setKeepAliveInterval in doConnect before each
   * XMPPConnection is built.
   */
  private static final int XMPP_KEEPALIVE_INTERVAL_MSEC = 0; 
  
  /**
   * checkXMPPConnectionInstanceCount reports only when the live instance count is strictly greater
   * than this, so at 11 or more.
   */
  private static final int XMPP_CONNECTION_INSIANCE_COUNT_LIMIT = 10; 

  /**
   * Retry delays in doConnect: attempts 0 and 1 wait 5000 ms, attempt 2 waits 5000*2=10000,
   * attempt 3 waits 10000*3=30000, and attempt 4 onward waits this 60000 ms cap.
   */
  private static final int XMPP_CONNECTION_RETRY_INTERVAL_MSEC = 5 * 1000;   // 5 seconds
  private static final int XMPP_CONNECTION_MAXIMUM_RETRY_INTERVAL_MSEC = 60 * 1000;   // 1 minute

  /**
   * Sleep period of the idle phase in doConnect; disconnect interrupts the sleep, so this only
   * bounds how long mbDone goes unchecked without an interrupt.
   */
  private static final long LONG_TIME_IN_MSEC = 60 * 60 * 1000; // 1 Hour

  /** Original XMPP status message */
  public static final String PROPERTY_ORIGINAL_STATUS_MESSAGE = "original-status-msg";
  /** Calendar event information */
  public static final String PROPERTY_CALENDAR_EVENT_TYPE = "calendar-event-type";
  public static final String PROPERTY_CALENDAR_EVENT_LOCATION = "calendar-location";
  public static final String PROPERTY_CALENDAR_EVENT_START_DATE = "calendar-start-date";
  public static final String PROPERTY_CALENDAR_EVENT_END_DATE = "calendar-end-date";
  public static final String PROPERTY_CALENDAR_MULTIPLE_EVENTS = "calendar-multiple-events";
  /** Telephony information when the user is on the phone */
  public static final String PROPERTY_ON_THE_PHONE = "telephony-on-the-phone";
  public static final String PROPERTY_ON_THE_PHONE_REMOTE_PARTY = "telephony-remote-party";
  /** Location provider related properties */
  public static final String PROPERTY_USER_IS_LOCATION_PROVIDER = "user_locprov";
  public static final String PROPERTY_RESOURCE_IS_LOCATION_PROVIDER = "res_locprov";
  
  /**
   * Private broadcast actions sent by setConnected and handled by mReceiver, which is registered
   * only between connect and disconnect.
   */
  private static final String CONNECTOION_SETUP = "com.jaltatia.ScsCommander.services.ScsAgent.action.SETUP";
  private static final String CONNECTOION_LOST = "com.jaltatia.ScsCommander.services.ScsAgent.action.LOST";
  

  /* Default Android Truststore path in ICS and below */
  public static final String PRE_ICS_ANDROID_DEFAULT_TRUSTSTORE_PATH = 
      "/system/etc/security/cacerts.bks";
  
  /* Default Android Truststore type in post ICS Android OS versions */
  public static final String POST_ICS_ANDROID_DEFAULT_TRUSTSTORE_TYPE = 
      "AndroidCAStore";
  
  /* Default Android Truststore path in post ICS Android OS versions */
  public static final String POST_ICS_ANDROID_DEFAULT_TRUSTSTORE_PATH = 
      "/system/etc/security/cacerts";
  
  /**
   * A state machine is used to track XMPP connection status. The following
   * states are supported: 
   * XMPP_NOT_CONNECTED - Initial state. 
   * XMPP_CONNECTING - XMPP connection establishment in progress. 
   * XMPP_CONNECTED - XMPP connection is established. 
   * XMPP_FAILED - XMPP connection establishment failed.
   */
  enum XmppConnectionState {
    /**
     * The connect loop in doConnect runs only while the state is XMPP_CONNECTING, so reaching
     * XMPP_CONNECTED or XMPP_FAILED ends the attempts until connect is called again.
     */
    XMPP_NOT_CONNECTED, XMPP_CONNECTING, XMPP_CONNECTED, XMPP_FAILED
  }

  // set when the connection thread should stop
  private boolean mbDone = false;
  /**
   * Built by the connection thread inside doConnect rather than by connect, so it is null until
   * that thread runs and null again after it finishes; the getters and listener methods below need
   * it to exist.
   */
  private XMPPConnection mConnection;

  /**
   * Receives onXmppEstablished, onXmppLost and the disconnect status string from
   * onReceiveBroadcastIntent.
   */
  private ScsAgentService mScsAgent;
  /**
   * Set by connect; while it is null, getOurFullJid and getOurBareJid return null.
   */
  private XmppConnectionConfig mXmppConnectionConfig;
  
  // set between connect and disconnect
  private boolean mIsStarted = false;
  
  // current state of the XMPP connection
  private XmppConnectionState mState = XmppConnectionState.XMPP_NOT_CONNECTED;

  /**
   * Created at most once per thread lifetime right after login, and reset to null when doConnect
   * finishes.
   */
  private FileTransferManager mFileManager;

  // thread for establishing and monitoring XMPP connection
  private Thread mConnectionThread;


  /**
   * Static and guarded by the class lock, so the instance-limit report is generated at most once
   * per process.
   */
  private static boolean smExceptionSent = false;
  
  /**
   * Maps a transfer's progress callback to its Smack transfer; entries are added by sendFile and
   * acceptFileTransfer on success, removed by endFileTransfer, and all cleared when the connection
   * thread ends.
   */
  private HashMap<NegotiationProgress, FileTransfer> mTransfers = new HashMap<NegotiationProgress, FileTransfer>();

  /**
   * Only records the service; no network work happens until connect.
   */
  public XmppConnection(ScsAgentService scsAgent) {
    Log.d("ScsCommander", "ctor this=" + this.toString());
    this.mScsAgent = scsAgent;
    mFileManager=null;
    setState(XmppConnectionState.XMPP_NOT_CONNECTED);
  }

  /**
   * Returns null before the connection thread has built the connection and after it has torn it
   * down.
   */
  protected XMPPConnection getConnection() {
    return mConnection;
  }

  /**
   * Announce that the connection is established.
   */
  private void announceConnectionEstablished() {
    Log.d("ScsCommander","announceConnectionEstablished");
    // The intent goes out as a broadcast and comes back through mReceiver, so the service is
    // notified from the receiver callback, not from the connection thread.
    Intent intent = new Intent(CONNECTOION_SETUP);
    announceAsynchronousEvent(intent);
  }

  /**
   * Announce that connection is lost
   */
  private void announceConnectionLost() {
    Log.d("ScsCommander","announceConnectionLost");
    Intent intent = new Intent(CONNECTOION_LOST);
    announceAsynchronousEvent(intent);
  }

  private void announceAsynchronousEvent(Intent intent) {
    // Sent via the application singleton; within this class only mReceiver listens for these
    // actions.
    ScsCommander.getInstance().sendBroadcast(intent);
  }

  private XmppConnectionState getState() {
    return mState;
  }
  
  /**
   * Not synchronized itself; state transitions from connect and setConnected happen under the
   * instance lock.
   */
  private void setState(XmppConnectionState newState) {
    Log.d("ScsCommander", "setConnectionState from " + mState.name() + " to " + newState.name());
    mState = newState;
  }

  /**
   * Returns the full JID of this XMPP client (user@domain/resource)
   * 
   * @return the full JID of this XMPP client, null if not known
   */
  public String getOurFullJid() {
    String ourFullJid = null;
    if (null != mXmppConnectionConfig) {
      ourFullJid = mXmppConnectionConfig.getFullJid();
    }
    return ourFullJid;
  }

  /**
   * Returns the bare JID of this XMPP client (user@domain)
   * 
   * @return the bare JID of this XMPP client, null if not known
   */
  public String getOurBareJid() {
    String ourBareJid = null;
    if (null != mXmppConnectionConfig) {
      ourBareJid = StringUtils.parseBareAddress(mXmppConnectionConfig.getFullJid());
    }
    return ourBareJid;
  }

  @Override
  protected void finalize() throws Throwable {
    Log.d("ScsCommander", "finalize this=" + this.toString());
    super.finalize();
  }
  
  /**
   * Establish connection to XMPP server and register 
   * 
   * @param aXmppConnectionConfig set of parameters for setting up the connection to the server
   */
  protected synchronized void connect(XmppConnectionConfig aXmppConnectionConfig) {
    Log.d("ScsCommander", "connect " + mIsStarted);
    
    // A second connect before disconnect is ignored, so at most one connection thread is started
    // per start/stop cycle.
    if(mIsStarted) {
      Log.e("ScsCommander","connection already initiated");
      return;
    }
    mIsStarted = true;

    IntentFilter filter = new IntentFilter();
    filter.addAction(CONNECTOION_LOST);
    filter.addAction(CONNECTOION_SETUP);
    // Registration is paired with the unregisterReceiver in disconnect; mIsStarted gates both, so
    // they always happen in matching pairs.
    ScsCommander.getInstance().getApplicationContext().registerReceiver(mReceiver, filter);
    
    Log.d("ScsCommander", "connect to " + aXmppConnectionConfig.getXmppServer() + " resource: "
        + aXmppConnectionConfig.getResource());

    mXmppConnectionConfig = aXmppConnectionConfig;

    // Registers in the process-wide ProviderManager, replacing any earlier provider for the same
    // element and namespace, before the thread can receive any IQ.
    ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp",
        CustomVCardProvider.getInstance());
    ProviderManager.getInstance().addIQProvider("query", "jaltatia:iq:shared-presence",
        SharedPresenceIQProvider.getInstance());
    // The state must be XMPP_CONNECTING before the thread starts, since doConnect loops only in
    // that state; mbDone is reset so an earlier disconnect does not stop the new thread at once.
    setState(XmppConnectionState.XMPP_CONNECTING);
    mbDone = false;
    startConnectionThread();
    checkXMPPConnectionInstanceCount();
  }

  private void checkXMPPConnectionInstanceCount() {
    
    // Count of XMPPConnection instances as reported by that class, checked once per connect.
    int instanceCount = XMPPConnection.getInstanceCount();
    
    Log.d("ScsCommander", "checkXMPPConnectionInstanceCount count " + instanceCount);

    if (XMPP_CONNECTION_INSIANCE_COUNT_LIMIT < instanceCount) {
     
      boolean sendException;
      
      // report only once per process
      synchronized(XmppConnection.class)
      {
        // Test-and-set under the class lock, so only the first caller that sees the limit exceeded
        // sends the report.
        sendException = !smExceptionSent;  
        smExceptionSent = true;
      }
      if (sendException) {
        Log.d("ScsCommander", "checkXMPPConnectionInstanceCount sending report");
        ScsCommander.getInstance().generateSilentReportAsync(new Exception("XMPPConnection instance limit reached " + instanceCount));
      }
    }
  }

  protected void startConnectionThread() {
    // Each call replaces mConnectionThread; doConnect reads its own id from that field, which is
    // assigned before start() runs.
    mConnectionThread = new Thread(null, new Runnable() {
      public void run() {
        doConnect();
      }}, "XmppConnectionThread");

    mConnectionThread.start();
  }

  private void doConnect() {
    int xmppConnAttempt=0;
    ConnectionConfiguration config = null;
    long retryTimeout = 0;
    
    long threadId = mConnectionThread.getId();

    Log.d("ScsCommander", "doConnect thread: " + threadId);

    // A null or empty proxy connects straight to the server domain; otherwise the proxy host is
    // used on DEFAULT_XMPP_PORT with the server as service name.
    if ((null == mXmppConnectionConfig.getXmppOutboundProxy())
        || (0 == mXmppConnectionConfig.getXmppOutboundProxy().length())) {
      config = new ConnectionConfiguration(mXmppConnectionConfig.getXmppServer());
    } else {
      config = new ConnectionConfiguration(mXmppConnectionConfig.getXmppOutboundProxy(),
          DEFAULT_XMPP_PORT, mXmppConnectionConfig.getXmppServer());
    }
    // Disable SASL authentication
    config.setSASLAuthenticationEnabled(false);
    // Load Roster on login
    config.setRosterLoadedAtLogin(true);
    // Don't send initial presence on login
    config.setSendPresence(false);
    // Disable Smack's automatic reconnection to server on connection lost
    config.setReconnectionAllowed(false);

    // Enable Smack debugging when set in preferences
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());

    // Smack's debugger is turned on only when the "SMACK_DEBUG_KEY" preference is true; it
    // defaults to false.
    if (prefs.getBoolean("SMACK_DEBUG_KEY", false)) {
      config.setDebuggerEnabled(true);
    }

    // Don't accept subscription requests by default from Android library
    Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);

    // Require TLS
    config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
    // The single isValidateCerts flag drives all four certificate checks together, so they are
    // either all on or all off.
    config.setExpiredCertificatesCheckEnabled(mXmppConnectionConfig.isValidateCerts());
    config.setNotMatchingDomainCheckEnabled(mXmppConnectionConfig.isValidateCerts());
    config.setVerifyChainEnabled(mXmppConnectionConfig.isValidateCerts());
    config.setVerifyRootCAEnabled(mXmppConnectionConfig.isValidateCerts());

    // Set keystore type to default
    config.setKeystoreType(KeyStore.getDefaultType());

    // Use the truststore file where it exists (pre-ICS devices)
    if (new File(PRE_ICS_ANDROID_DEFAULT_TRUSTSTORE_PATH).exists()) {
      config.setTruststorePath(PRE_ICS_ANDROID_DEFAULT_TRUSTSTORE_PATH);
      config.setTruststoreType(KeyStore.getDefaultType());
    }

    // Set truststore type to AndroidCAStore for Post ICS devices
    else {
      config.setTruststoreType(POST_ICS_ANDROID_DEFAULT_TRUSTSTORE_TYPE);
      config.setTruststorePath(null);
    }

    config.setTruststorePassword(null);

    Log.d("ScsCommander", "doConnect truststore type: " + config.getTruststoreType() + " validate " + mXmppConnectionConfig.isValidateCerts());

    // set the keepalive interval
    SmackConfiguration.setKeepAliveInterval(XMPP_KEEPALIVE_INTERVAL_MSEC);

    mConnection = new XMPPConnection(config);
    // Lets Smack take and release the shared CountingWakeLock through mCpuWakeLockProvider.
    mConnection.setCpuWakeLockProvider(mCpuWakeLockProvider);



    // Leaves when setConnected moves the state out of XMPP_CONNECTING, or when disconnect sets
    // mbDone.
    while ((XmppConnectionState.XMPP_CONNECTING == getState()) && !mbDone)
    {
      try
      {
        Log.d("ScsCommander", "doConnect before call to connect " + threadId);
        mConnection.connect();
        
        // If disconnect happened during connect, continue re-evaluates the loop condition, which
        // is now false because mbDone is true, so login is skipped.
        if (mbDone)
        {
          Log.d("ScsCommander", "doConnect aborting " + threadId);
          continue;
        }
        
        // The listener is added only after connect succeeds; from then on connectionClosed and
        // connectionClosedOnError drive the state through setConnected.
        mConnection.addConnectionListener(this);

        Log.d("ScsCommander", "doConnect connected " + threadId);

        mConnection.login(
           mXmppConnectionConfig.getXmppUsername(),
           mXmppConnectionConfig.getXmppPassword(),
           mXmppConnectionConfig.getResource());

       Log.d("ScsCommander", "logged in");
        if (mbDone) {
          Log.d("ScsCommander", "doConnect aborting " + threadId);
          continue;
        }
        // Locks on this, like the other synchronized methods; the file manager is made only if
        // none exists, and the in-band-only transfer flag is a global SmackConfiguration setting.
        synchronized(this)
        {
          if(null == mFileManager)
          {
            mFileManager = new FileTransferManager(mConnection);
            SmackConfiguration.setIbbOnlyFileTransfer(true);
          }
        }
          // Force the Chat State Extension
        ChatStateManager.getInstance(mConnection);
        // If disconnect set mbDone meanwhile, setConnected(true) leaves the state as is, so
        // XMPP_CONNECTED is never entered after a stop.
        setConnected(true); // connection is established
      }
      catch (Exception e)
      {
        Log.d("ScsCommander", "caught exception " + e.getClass().getSimpleName() + " - "+e.getMessage(), e);
        e.printStackTrace();
       
        // Delay is picked from the attempt count before incrementing, e.g. the failure with
        // xmppConnAttempt 2 multiplies the previous 5000 by 2.
        switch (xmppConnAttempt)
        {
        case 0:
        case 1:
          retryTimeout = XMPP_CONNECTION_RETRY_INTERVAL_MSEC;
          break;
 
        case 2:
        case 3:
          retryTimeout = retryTimeout * xmppConnAttempt;
          break;
          
        default:
          retryTimeout = XMPP_CONNECTION_MAXIMUM_RETRY_INTERVAL_MSEC;
          break;
        }

        xmppConnAttempt++;
       
        // With XMPP_CONNECTION_ATTEMPTS at 1, the first failure makes xmppConnAttempt 1, 1 < 1 is
        // false, and the else branch marks the connection failed without sleeping.
        if (xmppConnAttempt < XMPP_CONNECTION_ATTEMPTS)
        {
          try
          {
            Log.d("ScsCommander","doConnect ::: exeption caught XmppConnectionThread, but we have old ImInfo, thus will do few reattempts. " + xmppConnAttempt);

            Log.d("ScsCommander","doConnect ::: exeption caught XmppConnectionThread retry timeout = " + retryTimeout);

            // disconnect interrupts this sleep; the interrupt is caught and the loop re-checks
            // mbDone.
            Thread.sleep(retryTimeout);
          }
          catch (InterruptedException ie)
          {
            Log.d("ScsCommander","doConnect ::: InterruptedException caught XmppConnectionThread  = " + e.getClass().getSimpleName() + " - "+e.getMessage(), e);
          }
        }
        else
        {
          // Moving to XMPP_FAILED ends the loop and announces the loss if the state changed.
          setConnected(false);
          Log.d("ScsCommander", "doConnect ::: exeption caught, XmppConnectionThread doConnect giving up after attempts: " + xmppConnAttempt);
        }
      }
    } // while need to connect
    Log.d("ScsCommander", "XmppConnectionThread doConnect done establishing connection " + threadId);

    // Idle phase, reached after success or failure: the thread stays alive holding the connection
    // until disconnect sets mbDone and interrupts the sleep.
    while(!mbDone)
    {
      try {
        Thread.sleep(LONG_TIME_IN_MSEC);
      } catch (InterruptedException e) {

      }
    }
    Log.d("ScsCommander", "XmppConnectionThread is going down " + threadId);
    if(null != mConnection) {
      try {
        // A NullPointerException from Smack's disconnect is logged so the cleanup below still
        // runs.
        mConnection.disconnect();
      } catch (NullPointerException e) {
        Log.e("ScsCommander", "XmppConnectionThread disconnect caused null pointer " + threadId);
        e.printStackTrace();
      }
    }
    Log.d("ScsCommander", "XmppConnectionThread doConnect is done " + threadId);

    // Teardown detaches the listener and the chat-state manager, then nulls the connection, file
    // manager and thread fields and drops every tracked transfer.
    mConnection.removeConnectionListener(this);
    ChatStateManager.removeInstance(mConnection);
    mConnection=null;
    mFileManager=null;
    mConnectionThread=null;
    mTransfers.clear();
  }

  /**
   * Disconnect connection from XMPP server
   */
  protected synchronized void disconnect() {
    Log.d("ScsCommander", "disconnect " + mIsStarted);
    if(!mIsStarted) {
      Log.w("ScsCommander","connection never initiated");
      return;
    }
    mIsStarted = false;
    // mbDone is set before the interrupt, so the interrupted thread sees it and leaves both loops.
    mbDone = true;
    
    // The receiver is unregistered before setConnected(false), so the LOST broadcast sent just
    // below does not come back here; onReceiveBroadcastIntent also ignores intents once mbDone is
    // set.
    ScsCommander.getInstance().getApplicationContext().unregisterReceiver(mReceiver);

    // From XMPP_CONNECTING or XMPP_CONNECTED this moves to XMPP_FAILED, announces the loss and
    // stops PresencePublisher; from XMPP_FAILED nothing is announced.
    setConnected(false);

    if (null != mConnectionThread) {
      mConnectionThread.interrupt();
    }
  }

  protected ChatManager getSmackChatManager() {
    // Requires the connection thread to have built mConnection.
    return mConnection.getChatManager();
  }

  /*
   * Updates the state and announces a change between connected and
   * not connected. Once done, a connected state is not entered.
   */
  private synchronized void setConnected(boolean bConnected) {
    // true gives XMPP_CONNECTED unless mbDone is set, in which case the state is kept; false
    // always gives XMPP_FAILED. Announcements fire only on a change, so a repeated false, e.g.
    // connectionClosed after disconnect, is silent.
    XmppConnectionState oldState = getState();
    XmppConnectionState newState = oldState;
    if (bConnected) {
      if(!mbDone) {
        newState = XmppConnectionState.XMPP_CONNECTED;
      }
    } else {
      newState = XmppConnectionState.XMPP_FAILED;
    }
    setState(newState);

    if (oldState != newState) {
      if (bConnected) {
        // PresencePublisher gets the connection before the SETUP broadcast; on loss it is stopped
        // after the LOST broadcast.
        PresencePublisher.getInstance().start(mConnection);
        announceConnectionEstablished();
      } else {
        announceConnectionLost();
        PresencePublisher.getInstance().stop();
      }
    }
  }

  public boolean isConnected() {
    // True only in XMPP_CONNECTED; XMPP_CONNECTING and XMPP_FAILED both count as not connected.
    return (XmppConnectionState.XMPP_CONNECTED == getState());
  }

  /**
   * Called if connection is closed explicitely.
   * XMPP connection shouldn'be re-established
   */
  public void connectionClosed() {
    // ConnectionListener callback; moves the state to XMPP_FAILED like any loss.
    Log.d("ScsCommander", "ConnectionClosed");
    setConnected(false);
  }

  /**
   * Called when connection is closed due to exception
   */
  public void connectionClosedOnError(Exception e) {
    Log.d("ScsCommander", "connectionClosedOnError " + e.getMessage());
    e.printStackTrace();
    setConnected(false);
  }

  /**
   * Smack reconnection is disabled in doConnect, so the three reconnection callbacks only log.
   */
  public void reconnectingIn(int seconds) {
    Log.w("ScsCommander", "reconnectingIn unexpected " + seconds);
  }

  public void reconnectionFailed(Exception e) {
    Log.w("ScsCommander", "reconnectionFailed unexpected " + e.getMessage());
    e.printStackTrace();
  }

  public void reconnectionSuccessful() {
    Log.w("ScsCommander", "reconnectionSuccessful  unexpected");
  }

  public synchronized Roster getRoster() {
    // Returns the roster without waiting for it to load, or null when not connected.
    if(isConnected())
      return mConnection.getRosterNoWait();
    return null;
  }
  
  public ScsResult sendPacket(Packet packet) {
    ScsResult retCode = ScsResult.SCS_OK;

    // Results: not connected gives SCS_XMPP_NOT_CONNECTED, IllegalStateException gives
    // SCS_INVALID_STATE, any other exception gives SCS_SEND_MESSAGE_FAILED; the finally releases
    // the wake lock once for each acquire in the try.
    if (isConnected()) {
      try {
        
        CountingWakeLock.acquire();
        mConnection.sendPacket(packet);
      }
      catch(IllegalStateException e) {
        Log.e("ScsCommander", "sendPacket not connected " + getState().name());
        retCode = ScsResult.SCS_INVALID_STATE;
      }
      catch (Exception e) {
        Log.e("ScsCommander", "sendPacket error ", e);
        retCode = ScsResult.SCS_SEND_MESSAGE_FAILED;
      }
      finally{
        CountingWakeLock.release();
      }
    }
    else  {
      retCode = ScsResult.SCS_XMPP_NOT_CONNECTED;
    }
    return retCode;
  }
  
  public ScsResult publishPresence(XmppPresence basePresence, String status, boolean sctpRunning, UserVCard newVCard) {
    ScsResult retCode = ScsResult.SCS_OK;

    if (isConnected()) {
      try {
        // Delegates to the PresencePublisher that setConnected started; only IllegalStateException
        // is mapped to a result code, other exceptions reach the caller.
        PresencePublisher.getInstance().publishPresence(basePresence, status, sctpRunning, newVCard);
      }catch(IllegalStateException e) {
        Log.e("ScsCommander", "publishPresence not connected " + getState().name());
        retCode = ScsResult.SCS_INVALID_STATE;
      }
    }
    else  {
      retCode = ScsResult.SCS_XMPP_NOT_CONNECTED;
    }
    return retCode;
  }
  
  public VCard loadVCard(String jid) {
    // jid must not be null; the bare form of our own JID loads our own vCard, any other JID loads
    // that contact's. Returns null when not connected or when loading throws.
    if (isConnected() && mConnection != null && mConnection.getUser() != null) {
      VCard vCard = new VCard();
      try {
        if (jid.equals(StringUtils.parseBareAddress(mConnection.getUser()))) {
        vCard.load(mConnection);
        } else {
          vCard.load(mConnection, jid);
        }
        
        return vCard;
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (XMPPException e) {
        e.printStackTrace();
      }
      
    }

    return null;
  }
  
  public void addPacketListener(PacketListener listener, PacketFilter filter) {
    // Forwards to the Smack connection, so it works only while the connection thread holds
    // mConnection.
    mConnection.addPacketListener(listener, filter);
  }

  public void removePacketListener(PacketListener listener) {
    mConnection.removePacketListener(listener);
  }

  protected void onReceiveBroadcastIntent(Intent intent) {
    Log.d("ScsCommander", "onReceiveBroadcastIntent " + intent.toString());
    
    // Both branches do nothing once mbDone is set, so the service gets no callbacks after
    // disconnect.
    if (intent.getAction().equals(CONNECTOION_SETUP)) {
      if (!mbDone) {
        mScsAgent.onXmppEstablished();
      }
    } else if (intent.getAction().equals(CONNECTOION_LOST)) { 
      if(!mbDone) {
        // The status string names the configured server and carries SCS_INTERNAL_ERROR; it is set
        // before onXmppLost is called.
        mScsAgent.setXmppDisconnectedStatusStringAndErrorCode(R.string.connection_error_xmpp_failed, mXmppConnectionConfig.getXmppServer(), 
            ScsResult.SCS_INTERNAL_ERROR);
        mScsAgent.onXmppLost();
      }
    }
  }
  
  /**
   * Registered in connect and unregistered in disconnect; forwards both connection actions to
   * onReceiveBroadcastIntent.
   */
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onReceiveBroadcastIntent(intent);
    }
  };

  /**
   * Bridges Smack's wake-lock interface onto the process-wide CountingWakeLock, so each acquire
   * must be matched by a release.
   */
  CpuWakeLockIf mCpuWakeLockProvider = new CpuWakeLockIf(){

    @Override
    public void acquire() {
      CountingWakeLock.acquire();
    }

    @Override
    public void release() {
      CountingWakeLock.release();
    }
    
  };


	public boolean sendFile(String recipientJid, File fileToTransfer, String description, NegotiationProgress progress, TransferProgress transferProgress) {
	    Log.d("ScsCommander", "sendFile "+fileToTransfer.getAbsolutePath()+" to "+recipientJid);
	    // Default overload: in-band bytestream data goes in IQ stanzas.
	    return sendFile(recipientJid, fileToTransfer, description, progress, transferProgress, StanzaType.IQ);
	}

	/**
	 * Checks the Smack connection, creates an outgoing transfer, sets the in-band stanza type on
	 * the connection and starts sending; on XMPPException or IllegalArgumentException it returns
	 * false without tracking the transfer.
	 */
	public boolean sendFile(String recipientJid, File fileToTransfer, String description, NegotiationProgress progress, TransferProgress transferProgress, StanzaType streamType) {
		  
		    Log.d("ScsCommander", "sendFile "+fileToTransfer.getAbsolutePath()+" to "+recipientJid);

            if(!mConnection.isConnected()){
		      Log.e("ScsCommander", "sendFile not connected");
		      return false;
		    }

		    OutgoingFileTransfer 	transfer=mFileManager.createOutgoingFileTransfer(recipientJid);

		    try {
			    ProgressFileTransfer.setInbandStanza(mConnection, streamType);
				ProgressFileTransfer.sendFile(transfer, fileToTransfer, description, progress, transferProgress);
			} catch (XMPPException e) {
				e.printStackTrace();
			    Log.e("ScsCommander", "sendFile "+fileToTransfer.getAbsolutePath()+" to "+recipientJid+" failed "+e.getMessage()	);
				return false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			    Log.e("ScsCommander", "sendFile "+fileToTransfer.getAbsolutePath()+" to "+recipientJid+" failed "+e.getMessage()	);
				return false;
			}

		    // Keyed by the progress object; reusing one replaces the earlier entry in the map.
		    mTransfers.put(progress, transfer);

		    return true;
		  }

  /**
   * Returns false when the progress object is unknown; with cancelTransfer false it only confirms
   * that the transfer is tracked.
   */
  public boolean cancelFileTransfer(NegotiationProgress progress, boolean cancelTransfer) {
	  Log.d("ScsCommander", "cancelFileTransfer "+progress);
	  FileTransfer transfer=mTransfers.get(progress);
	  if(null!=transfer) {
		if (cancelTransfer) {
			transfer.cancel();
		}
		  //leave transfer in the map until endFileTransfer is invoked
		return true;
	  }
	  Log.e("ScsCommander", "cancelFileTransfer not found "+progress);
	  return false;
  }

  /**
   * Package-private; null before login and after the connection thread has finished.
   */
  FileTransferManager getFileManager() {
    return mFileManager;
  }

	public boolean rejectFileTransfer(FileTransferRequest request) {
		Log.d("ScsCommander", "rejectFileTransfer "+request.getFileName()+" from "+request.getRequestor());
	    // Returns false without rejecting when the Smack connection is down.
	    if(!mConnection.isConnected()){
		    Log.e("ScsCommander", "rejectFileTransfer not connected");
		    return false;
		}
		request.reject();
		return true;
	}
  
  public boolean acceptFileTransfer(File fileToTransferTo, FileTransferRequest request, NegotiationProgress progress, TransferProgress transferProgress, StanzaType streamType) {
    
    Log.d("ScsCommander", "acceptFileTransfer "+request.getFileName()+" from "+request.getRequestor());

    if(!mConnection.isConnected()){
      Log.e("ScsCommander", "acceptFileTransfer not connected");
      return false;
    }

	  // The request is accepted before the receive starts, so a false return below comes after the
	  // sender has already seen the acceptance.
	  IncomingFileTransfer transfer = request.accept();

    try {
      ProgressFileTransfer.setInbandStanza(mConnection, streamType);
      ProgressFileTransfer.recieveFile(transfer, fileToTransferTo, progress, transferProgress);
    } catch (XMPPException e) {
      e.printStackTrace();
        Log.e("ScsCommander", "sendFile "+fileToTransferTo.getAbsolutePath()+" from "+request.getRequestor()+" failed "+e.getMessage()  );
      return false;
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
        Log.e("ScsCommander", "sendFile "+fileToTransferTo.getAbsolutePath()+" from "+request.getRequestor()+" failed "+e.getMessage()  );
      return false;
    }

      // Tracked under the progress key so cancelFileTransfer can find it; endFileTransfer removes
      // it.
      mTransfers.put(progress, transfer);

      return true;
    }

    /**
     * Removing an unknown progress key has no effect.
     */
    public void endFileTransfer(NegotiationProgress progress) {
		  Log.d("ScsCommander", "endFileTransfer "+progress);
		  mTransfers.remove(progress);
    }
}
