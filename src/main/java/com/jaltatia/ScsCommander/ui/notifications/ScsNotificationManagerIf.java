/*
 * Contract through which the app publishes and clears status-bar events, reports XMPP state
 * changes, checks whether vibration may be used and reaches the context and the current
 * notification. publishEventNotification returns a handle that clearEventNotification later takes
 * to remove that event. Two enums name the notification categories and modes, each carrying a
 * string.
 */
package com.jaltatia.ScsCommander.ui.notifications;

import android.app.Notification;
import android.content.Context;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsXmppConnectionState;

import java.util.Date;

/// Base interface which should be provided by the notification manager used by
/// the Agent application.
public interface ScsNotificationManagerIf    {
   
   /**
    * Returns the handle for clearEventNotification; notify says whether this change should alert
    * the user, and notifyType names the category.
    */
   public int publishEventNotification(final int iconType,
                                       final String info,
                                       final boolean notify,
                                       final Date time, 
                                       final ScsNotifyType notifyType);
   
   /**
    * A non-null newInfo is shown as the ticker in place of the removed event.
    */
   public ScsResult clearEventNotification(final int eventHandle, 
                                           final String newInfo, 
                                           final ScsNotifyType notifyType);
   
   public void OnXmppConnectionStateChange(
         ScsXmppConnectionState oldState, ScsXmppConnectionState newState, boolean notify);
   
   /// Returns true if device is on vibrate (based on  AudioManager.RINGER_MODE_VIBRATE)
   public boolean isDeviceOnVibrateMode();
   
   /// Returns true if vibration is allowed (based on AudioManager.shouldVibrate, or on
    //  ringer mode normal or vibrate in case if SDK > 15)
   public boolean isDeviceVibrateAllowed();
   
   public Context getContext();
   
   public Notification getCurrentStatusBarNotification();
   
   /**
    * Category passed along with each notification change; getString gives the key string stored
    * with each constant.
    */
   public static enum ScsNotifyType 
   { 
      NOTIFY_VM("ENABLE_VM_NOTIFY_KEY"),
      NOTIFY_CALLLOG("ENABLE_MISSED_CALLS_NOTIFY_KEY"),
      NOTIFY_IM("ENABLE_IM_NOTIFY_KEY"),
      NOTIFY_CONF_JOIN("ENABLE_CONFJOIN_NOTIFY_KEY"),
      NOTIFY_CONF_LEAVE("ENABLE_CONFLEAVE_NOTIFY_KEY"),
      NOTIFY_CONN("ENABLE_CONN_NOTIFY_KEY"),
      NOTIFY_GEO("ENABLE_GEO_NOTIFY_KEY"),
      NOTIFY_VOIP("ENABLE_VOIP_NOTIFY_KEY");
            
      public String getString() { return mStringType; }
      
      private String mStringType;
      
      ScsNotifyType(String mode) { 
         mStringType = mode;
      }
   }; 
   
   /**
    * Each constant's string equals its own name, as returned by getString.
    */
   public enum NotifyMode { 
      VIBRATE_SOUND("VIBRATE_SOUND"),
      VIBRATE_ONLY("VIBRATE_ONLY"),
      SOUND_ONLY("SOUND_ONLY"),
      BE_QUIET("BE_QUIET");
      
      public String getString() { return mStringMode; }
      
      private String mStringMode;
      
      NotifyMode(String mode) { 
         mStringMode = mode;
      }
   }; 
}
