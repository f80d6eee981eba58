/*
 * Keeps one status-bar notification in step with the XMPP connection state, the VoIP state, the
 * active call and a sorted set of outstanding events. The three trackers are given this manager,
 * and their callbacks pass to refreshNotification only after initialize has set the initialized
 * flag. refreshNotification reads the tracker states and the newest event, picks a StatusBarState
 * and the ticker, title, content and time, and hands them to StatusBarNotificationUpdater.
 * publishEventNotification adds events and clearEventNotification removes them by handle, and each
 * refreshes the notification. App lifecycle callbacks drive initialize and terminate; terminate
 * removes the notification and drops every event.
 */
package com.jaltatia.ScsCommander.ui.notifications;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsXmppConnectionState;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.ui.ScsVoipState;
import com.jaltatia.ScsCommander.ui.notifications.StatusBarNotificationUpdater.StatusBarState;
import com.jaltatia.ScsCommander.ui.notifications.statetrackers.VoipActiveCallTracker;
import com.jaltatia.ScsCommander.ui.notifications.statetrackers.VoipActiveCallTrackerListener;
import com.jaltatia.ScsCommander.ui.notifications.statetrackers.VoipStateTracker;
import com.jaltatia.ScsCommander.ui.notifications.statetrackers.VoipStateTrackerListener;
import com.jaltatia.ScsCommander.ui.notifications.statetrackers.XmppConnectionStateTracker;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.data.SipCallData;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

public class ScsNotificationManager implements ScsNotificationManagerIf,
                                               CommanderMgrComponentIf,
                                               VoipStateTrackerListener,
                                               VoipActiveCallTrackerListener 
{
   private static ScsLog Log = new ScsLog(ScsNotificationManager.class);
                          
   /**
    * Source of the application context, string resources and the audio system service used below.
    */
   private final ScsCommander mApp;
   
   // Flag indicating whether we should be performing actions, or just terminated for some reason.
   private boolean                           mIsInitialized = false;  
   
   // Sub-trackers
   private XmppConnectionStateTracker        mXmppStateTracker;
   /**
    * Created once in the constructor, then initialized and terminated together with the XMPP
    * tracker; refreshNotification reads the VoIP state and the active call from these two.
    */
   private VoipStateTracker                  mVoipStateTracker;
   private VoipActiveCallTracker             mVoipActiveCallTracker;

   // Status bar notification updater (for both errors and for user's messages)
   private StatusBarNotificationUpdater      mStatusBarUpdater;
   
   // Info about non-finished events for display in the status bar
   private int                               mNextAvailableNotificationId = 1;
   /**
    * Ordered by NotificationEventDescriptor.compareTo, so last() is the event with the latest sort
    * date, and that is the one displayed. Two descriptors with equal sort date and equal text
    * compare as equal, so the set keeps only one of them.
    */
   private TreeSet<NotificationEventDescriptor> mNotificationEventStack = new TreeSet<NotificationEventDescriptor>();
   
   /**
    * One outstanding event: its display text, the handle returned to the publisher, the time shown
    * in the notification and a separate date used only for ordering.
    */
   public class NotificationEventDescriptor implements Comparable<NotificationEventDescriptor> {
      private int mIconResource; 
      private String mTextToDisplay;
      private int mEventNotificationHandle;
      
      // Event time (as it appears in the notification, and sort date)
      private Date mTime;
      /**
       * Set by publishEventNotification to the moment of publishing, so the order follows publish
       * order rather than the shown event time.
       */
      private Date mSortTime;
      
      public NotificationEventDescriptor(int iconResource, String text, int handle, 
                                        Date time, Date sortTime) {
         mIconResource = iconResource;
         mTextToDisplay = text;
         mEventNotificationHandle = handle;
         mTime = time;
         mSortTime = sortTime;
      }
      
      public int getHandle() { return mEventNotificationHandle; }
      public String getText() { return mTextToDisplay; }
      public Date getDate() { return mTime; }
      private Date getSortDate() { return mSortTime; }
      
      /**
       * A null argument sorts below this one and the same instance is equal; otherwise the sort
       * date decides, and text breaks ties. Example: "a" and "b" with the same sort date give "b"
       * as last(), so "b" is displayed.
       */
      public int compareTo(NotificationEventDescriptor other) {
         if (other == null) return 1;
         if (this == other) return 0;
         
         // Order by sort date, then by text if same.
         int ret = this.getSortDate().compareTo(other.getSortDate());
         if (0 != ret) return ret;
         return this.mTextToDisplay.compareTo(other.mTextToDisplay);
      }
   }
   
   /**
    * Only builds the trackers and the updater; nothing is started until initialize runs from a
    * lifecycle callback.
    */
   public ScsNotificationManager(ScsCommander app) {
      Log.d("ScsCommander", "ScsNotificationManager created");
      mApp = app;
      mXmppStateTracker = new XmppConnectionStateTracker(this);
      mVoipStateTracker = new VoipStateTracker(this);
      mVoipActiveCallTracker = new VoipActiveCallTracker(this);
      mStatusBarUpdater = new StatusBarNotificationUpdater(mApp);
   }
   
   public Notification getCurrentStatusBarNotification() {
      return mStatusBarUpdater.getCurrentNotification();
   }
   
   /// Initialize the component
   private synchronized void initialize()    {
      Log.d("ScsCommander", "initialize " + mIsInitialized);
      if (mIsInitialized) { return; }
      
      // The flag is set before the trackers start, so any callback a tracker makes while
      // initializing is processed rather than dropped by the listener guards.
      mIsInitialized = true;
      
      // Initialize all our trackers.
      mXmppStateTracker.initialize();
      mVoipStateTracker.initialize();
      mVoipActiveCallTracker.initialize();
      
      mStatusBarUpdater.initialize();
      
      // Shows the starting state at once, with notify true and the connection category.
      refreshNotification(true /* notify */, null, ScsNotifyType.NOTIFY_CONN);
   }

   /// Managers call this when the XMPP connection's operational state changed.
   @Override
   public void OnXmppConnectionStateChange(ScsXmppConnectionState oldState, 
      ScsXmppConnectionState newState, boolean notify) 
   {
      Log.d("ScsCommander", "OnXmppConnectionStateChange oldState: " + oldState.name() + 
         " newState: " + newState.name());

      if (!mIsInitialized) {
         Log.d("ScsCommander", "OnXmppConnectionStateChange ignoring in terminated state");
         return;
      }

      // The caller's notify flag is passed through unchanged; info is null, so the ticker comes
      // from state or events.
      refreshNotification(notify, null, ScsNotifyType.NOTIFY_CONN);
   }
      
   /// Managers call this when the VoIP active call changes.
   @Override
   public void OnVoipActiveCallChange(SipCallData prevCall, SipCallData newCall) {
      Log.d("ScsCommander", "OnVoipActiveCallChange prevCall: " + 
         prevCall + " newCall: " + newCall);

      if (!mIsInitialized) {
         Log.d("ScsCommander", "OnVoipActiveCallChange ignoring in terminated state");
         return;
      }

      // A change of active call always refreshes with notify true, under the VoIP category.
      refreshNotification(true, null, ScsNotifyType.NOTIFY_VOIP);   
   }
   
   /// Managers call this when the VoIP operational state changed.
   @Override
   public void OnVoipStateChange(ScsVoipState oldState, ScsVoipState newState) {
      Log.d("ScsCommander", "OnVoipStateChange oldState: " + oldState.name() + 
         " newState: " + newState.name());

      if (!mIsInitialized) {
         Log.d("ScsCommander", "OnVoipStateChange ignoring in terminated state");
         return;
      }

      // An alert is raised only when VoIP leaves NOT_SUPPORTED or DISABLED and lands on
      // NOT_REGISTERED. Example: DISABLED to NOT_REGISTERED notifies; DISABLED to any other state,
      // or NOT_REGISTERED to anything, refreshes silently.
      boolean notify = 
         (oldState == ScsVoipState.NOT_SUPPORTED || oldState == ScsVoipState.DISABLED);   
      boolean voipNowOperational = notify && (newState == ScsVoipState.NOT_REGISTERED);
      refreshNotification(voipNowOperational, null, ScsNotifyType.NOTIFY_VOIP);             
   }
   
   /// Reflect the current state of the service.
   private synchronized void refreshNotification(boolean notify, String info, ScsNotifyType notifyType) 
   {      
      // These defaults, NOT_CONNECTED with the XMPP state string as ticker and content, stand when
      // XMPP is neither operational nor connected.
      StatusBarState state = StatusBarState.STATUS_BAR_NOT_CONNECTED;
      String tickerText;
      String contentText;
      String contentTitle;
      Date time;
      
      String scsCommanderName = getContext().getString(R.string.app_name);   
      tickerText = scsCommanderName + "-" + mXmppStateTracker.getXmppConnectionStateString();
      contentText = mXmppStateTracker.getXmppConnectionStateString(); 
      contentTitle = scsCommanderName;
      time = new Date();
       
      if (mXmppStateTracker.getXmppConnectionState().equals(
            ScsXmppConnectionState.XMPP_OPERATIONAL) ) { 
         // If XMPP connected, ticker is the new message, or just Connected
         VoipManager voipManager = ScsCommander.getInstance().getVoipManager();
         // Operational only if VoIP is not NOT_REGISTERED and is either supported or set to mode
         // NEVER. Example: NOT_SUPPORTED with mode NEVER gives operational; NOT_SUPPORTED with any
         // other mode, or NOT_REGISTERED, falls to the connected branch.
         if ((mVoipStateTracker.getVoipState() != ScsVoipState.NOT_REGISTERED) 
               && ((mVoipStateTracker.getVoipState() != ScsVoipState.NOT_SUPPORTED) 
               || (voipManager.getCurrentVoipMode() == VoipManager.VoipOperationMode.NEVER))) {
            if (mNotificationEventStack.isEmpty()) {
               state = StatusBarState.STATUS_BAR_OPERATIONAL;
            } else {
               state = StatusBarState.STATUS_BAR_OPERATIONAL_EVENT_OUTSTANDING;
               // The top-most event is shown as ticker and content
               tickerText = mNotificationEventStack.last().getText();
               time = mNotificationEventStack.last().getDate();
               contentText = tickerText;
            }            
         }
         else {
            // XMPP is operational but VoIP is not ready, so this is reported as connected, with
            // the XMPP_CONNECTED text in place of the operational string.
            if (mNotificationEventStack.isEmpty()) {
               state = StatusBarState.STATUS_BAR_CONNECTED;
               tickerText = scsCommanderName + "-" + ScsXmppConnectionState.XMPP_CONNECTED.getLocalizedString(); 
               contentText =  ScsXmppConnectionState.XMPP_CONNECTED.getLocalizedString(); 
            } else {
               state = StatusBarState.STATUS_BAR_CONNECTED_EVENT_OUTSTANDING;
               // The top-most event is shown as ticker and content
               tickerText = mNotificationEventStack.last().getText();
               time = mNotificationEventStack.last().getDate();
               contentText = tickerText;
            }
         }
      } else if (mXmppStateTracker.getXmppConnectionState().equals(
         ScsXmppConnectionState.XMPP_CONNECTED)) {
         // Plain XMPP_CONNECTED keeps the default texts from the tracker unless an event is
         // outstanding.
         if (mNotificationEventStack.isEmpty()) {
            state = StatusBarState.STATUS_BAR_CONNECTED;
         } else {
            state = StatusBarState.STATUS_BAR_CONNECTED_EVENT_OUTSTANDING;
            // The top-most event is shown as ticker and content
            tickerText = mNotificationEventStack.last().getText();
            time = mNotificationEventStack.last().getDate();
            contentText = tickerText;
         }
      }

      // If info is provided, it always gets highest priority as the advanced notification
      boolean hasEvent = false;
      // A non-null info replaces only the ticker; the state, content and time from above are kept,
      // and hasEvent tells the updater so.
      if (info != null)
      {
         hasEvent = true;
         tickerText = info;
      }
      
      // Update the notification
      mStatusBarUpdater.setStatusBarNotification(mVoipActiveCallTracker.getActiveCall(),
         state, tickerText, contentTitle, contentText, notify, time, notifyType, hasEvent);
   }
   
   /// Returns the notification manager current context.
   public Context getContext()    {
      return mApp.getApplicationContext();
   }
   
   /// Terminate the component.
   private synchronized void terminate()    {
      // Repeated calls return early, so only the first terminate after an initialize tears down.
      Log.d("ScsCommander", "terminate " + mIsInitialized);
      if (!mIsInitialized) { return; }
      
      // Cleared first, so tracker callbacks made during teardown are ignored by the listener
      // guards.
      mIsInitialized = false;
      
      mStatusBarUpdater.removeStatusBarNotification();
      // Handles issued before this point are no longer found by clearEventNotification; the handle
      // counter is not reset, so new handles keep counting up.
      mNotificationEventStack.clear();
      
      // Terminate trackers
      mXmppStateTracker.terminate();
      mVoipStateTracker.terminate();
      mVoipActiveCallTracker.terminate();
   }

   @Override
   public synchronized ScsResult clearEventNotification(int eventHandle, String newInfo, ScsNotifyType notifyType) {
      // notActive is true when the removed event was the last in iteration order, that is, the one
      // on display. Example: with A sorted before B, clearing B refreshes to show A with notify
      // true, while clearing A changes nothing on screen unless newInfo is given.
      boolean notActive = false;
      ScsResult result = ScsResult.SCS_NOT_FOUND;
      
      Iterator<NotificationEventDescriptor> it=mNotificationEventStack.iterator();
      while(it.hasNext()) {
         NotificationEventDescriptor currDesc = it.next();
         if(currDesc.getHandle() == eventHandle) {
            notActive = !it.hasNext();
            it.remove();
            result = ScsResult.SCS_OK;
            break;
         }
      }
      
      // A refresh with newInfo runs even when the handle was not found, and it never alerts.
      if (null != newInfo) {
         // Replace with the specified informational message (as the most top-priority notification)
         refreshNotification(false, newInfo, notifyType);
      } else if (notActive) {
         // The removed event was the displayed one, and no new info was specified - refresh with the next message
         refreshNotification(true, null, notifyType);
      }
      
      return result;
   }
   
   @Override
   public synchronized int publishEventNotification(int iconResource,
                                                    String textToDisplay,
                                                    boolean notify,
                                                    Date time, 
                                                    ScsNotifyType notifyType) {
      // Returns the current counter and advances it; after the int wraps, zero is skipped, so 0 is
      // never handed out as a handle.
      int retVal = mNextAvailableNotificationId;
      mNextAvailableNotificationId++;
      
      // Make sure we never reuse the id
      if (mNextAvailableNotificationId == 0) {
         mNextAvailableNotificationId++;
      }
      // The given time is shown, while the sort date is taken now, so the newest publish is
      // displayed first.
      mNotificationEventStack.add(new NotificationEventDescriptor(iconResource,
         textToDisplay, retVal, time, new Date())); 
      
      // Publish a notification for the "event".
      refreshNotification(notify, null, notifyType);
      return retVal;
   }

   @Override
   public String getComponentName() {
      return ScsNotificationManager.class.getSimpleName();
   }

   @Override
   public boolean onApplicationSettingsChanged(ScsCommander app) {
      // The refresh is posted to the Looper of the calling thread and runs after this method
      // returns, silently and under the connection category.
      Handler handler = new Handler();
      handler.post(new Runnable() {
         @Override
         public void run() {
            refreshNotification(false, null, ScsNotifyType.NOTIFY_CONN);  
         }
      });    
      return false;
   }

   @Override
   public void onAppOperational(ScsCommander app, ServerInformation serverInfo) {
   }

   @Override
   public void onApplicationReconnect(ScsCommander app, ScsAgentService.LocalBinder binder) {
      // On reconnect, we initialize the manager as we are now reconnected to the service.
      terminate();
      // terminate must run first because initialize returns at once while the flag is still set;
      // together they restart the trackers and drop the old events.
      initialize();
   }

   /**
    * initialize does nothing here if the manager is already initialized.
    */
   @Override
   public void onApplicationRestarted(ScsCommander app) {
      // On restart, we initialize the manager.
      initialize();
   }

   @Override
   public void onApplicationStarted(ScsCommander app) {
      String scsCommanderName = mApp.getString(R.string.app_name);
      initialize();
      // Runs after initialize and overwrites the notification it showed with a "started" ticker in
      // the not-connected state, alerting, with no active call.
      mStatusBarUpdater.setStatusBarNotification(null,
         StatusBarState.STATUS_BAR_NOT_CONNECTED, app.getString(R.string.started, scsCommanderName),
         scsCommanderName, mXmppStateTracker.getXmppConnectionStateString(), true, new Date(), 
         ScsNotifyType.NOTIFY_CONN, false); 
   }

   @Override
   public void onApplicationShutdown(ScsCommander app,
                                     ScsCommander.AppShutdownOrigin origin) {
      // On shutdown, we terminate the component.
      terminate();
   }

   @Override
   public void onMediaMounted(ScsCommander app) {
   }

   @Override
   public void onMediaUnMounted(ScsCommander app) {
   }

   @Override
   public void onNetworkConnected(ScsCommander app) {
   }

   @Override
   public void onNetworkDisconnected(ScsCommander app) {
   }

   @Override
   public void onScsAgentServiceBound(ScsCommander app, ScsAgentService.LocalBinder binder) {
   }

   @Override
   public void onScsAgentServiceUnbound(ScsCommander app) {
   }

   @Override
   public void onUserImInfoObtained(ScsCommander app, ScsUserImInfo userInfo) {
   }

   /**
    * Connection changes reach this manager through OnXmppConnectionStateChange instead, so these
    * callbacks do nothing.
    */
   @Override
   public void onXmppConnected(ScsCommander app, 
                               XmppConnection xmppConnection, boolean reconnected) {
   }

   @Override
   public void onXmppDisconnected(ScsCommander app) {
      // Nothing
   }
   
   @Override
   public boolean isDeviceOnVibrateMode() {
      AudioManager mgr = (AudioManager)mApp.getSystemService(Context.AUDIO_SERVICE);
      // True only for RINGER_MODE_VIBRATE; normal and silent modes both give false.
      return mgr.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
   }

   @Override
   public boolean isDeviceVibrateAllowed() {
      AudioManager mgr = (AudioManager)mApp.getSystemService(Context.AUDIO_SERVICE);
      // Above API 15, vibration is allowed in normal or vibrate ringer mode and refused in silent
      // mode; older releases ask AudioManager.shouldVibrate for the ringer type.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
         return (mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ||
                 mgr.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
      } else {
         return mgr.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER); //NOSONAR: keep call to deprecated method  
      }
   }
   
}
