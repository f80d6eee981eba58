/*
 * Holds what NotifyingHashMap needs to publish and later clear one notification: the value's hash,
 * ticker text, icon, event time, type, and the id returned when the notification was published.
 * Elements are created on put and published when the transaction ends. On remove, their ticker
 * text and type are overwritten before they are cleared.
 */
package com.jaltatia.ScsCommander.ui.notifications;

import com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManagerIf.ScsNotifyType;

import java.util.Date;

class NotificationElement {

    /**
     * Set only by the constructor, and no setter exists for it.
     */
    private int mHashValue;
    private String mTickerText;
    private int mIconResource;
    /**
     * Not set by the constructor, so it stays 0 until endTransaction stores the id that the
     * notification manager returns.
     */
    private int mNotificationId;
    private Date mEventTime;
    private ScsNotifyType mNotificationType;

    public String getTickerText() {
        return mTickerText;
    }

    public void setTickerText(String tickerText) {
        this.mTickerText = tickerText;
    }

    public int getIconResource() {
        return mIconResource;
    }

    public void setIconResource(int iconResource) {
        this.mIconResource = iconResource;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public void setNotificationId(int notificationId) {
        this.mNotificationId = notificationId;
    }

    public Date getEventTime() {
        return mEventTime;
    }

    public void setEventTime(Date eventTime) {
        this.mEventTime = eventTime;
    }

    public ScsNotifyType getNotificationType() {
        return mNotificationType;
    }

    public void setNotificationType(ScsNotifyType notificationType) {
        this.mNotificationType = notificationType;
    }

    public NotificationElement(int hashValue, String tickerText, int iconResource, Date eventTime,
                               ScsNotifyType notificationType) {
        mHashValue = hashValue;
        mTickerText = tickerText;
        mIconResource = iconResource;
        mEventTime = eventTime;
        mNotificationType = notificationType;
    }

    public int getHash() {
        return mHashValue;
    }
}
