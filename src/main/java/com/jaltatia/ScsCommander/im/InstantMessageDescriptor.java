package com.jaltatia.ScsCommander.im;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.smack.FileTransfer;
import com.jaltatia.ScsCommander.tools.LocalizableDateFormat;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One chat line, file transfer or presence entry. Descriptors sort by timestamp and then by
 * message text.
 */
public class InstantMessageDescriptor implements Comparable<InstantMessageDescriptor>, MessageDescriptor {

    private static ScsLog Log = new ScsLog(ImConversationManager.class);

    // Date format for timestamp strings in the Instant Message database
    private static final SimpleDateFormat sDbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * True iff the IM descriptor was sent by me.
     * state is used during transfer.
     */
    private boolean mbIsFromSelf = false;
    /**
     * Transfer status, progress and notification handle start at initial, 0 and 0, and change only
     * through their setters.
     */
    FileTransfer.Status mStatus = FileTransfer.Status.initial;
    private int mNotificationHandle;
    private int mProgress;

    private long mDbId;

    private String mFarEndFullJid;
    private String mFarEndBareJid;
    private String mSenderDisplayName;
    private String mMessage;
    private String mMessageTitle;
    private Date mDate;
    private String mCategory;
    private boolean mbIsUnread;
    private boolean mbIsAuto;
    private File mFile;
    private String mRoomName;
    private String mMessageType;
    private boolean mIsDescriptorRequired;
    private String mChatModerator;


    /**
     * CTOR
     * @param farEndFullJid
     * @param farEndBareJid
     * @param senderDisplayName
     * @param fromSelf
     * @param message
     * @param subject
     * @param unread
     * @param auto
     * @param category
     */
    public InstantMessageDescriptor(String farEndFullJid, String farEndBareJid, String senderDisplayName, boolean fromSelf, String message, String subject, boolean unread, boolean auto, String category, String roomName, String messageType, boolean isDescriptorRequired, String chatModerator, Date date)
    {
        mFarEndFullJid = farEndFullJid;
        mFarEndBareJid = farEndBareJid;
        mbIsFromSelf = fromSelf;
        mSenderDisplayName = senderDisplayName;
        // Must run after mbIsFromSelf is set. Own messages get the localized "Me" label, and a
        // null name becomes the localized "unavailable" label.
        updateSenderDisplayNameOnLocaleChange();
        mMessage = message;
        mbIsUnread = unread;
        mbIsAuto   = auto;
        mMessageTitle = subject;
        // A null date stamps the descriptor with the current time. The public presence constructor
        // always passes null.
        if(date != null){
            mDate = date;
        }
        else{
            mDate = new Date();
        }
        // A null category falls back to "im".
        mCategory = "im";
        if (category != null)
            mCategory = category;
        // -1 marks a descriptor not yet saved to the database. The protected constructor
        // overwrites it with the stored ID.
        mDbId = -1L;
        mRoomName = roomName;
        mMessageType = messageType;
        mIsDescriptorRequired = isDescriptorRequired;
        mChatModerator = chatModerator;
    }


    /**
     * CTOR for a descriptor with a known database ID
     * @param farEndFullJid
     * @param farEndBareJid
     * @param senderDisplayName
     * @param fromSelf
     * @param message
     * @param subject
     * @param category
     * @param unread
     * @param auto
     * @param date
     * @param dbId
     */
    protected InstantMessageDescriptor(String farEndFullJid, String farEndBareJid, String senderDisplayName, boolean fromSelf, String message, String subject, String category, boolean unread, boolean auto, Date date, long dbId, String roomName, String messageType, boolean isDescription, String chatModerator)
    {
         // This constructor takes its parameters in a different order from the public one
         // (category before unread, date and dbId in the middle), so they are reordered here.
         this (farEndFullJid, farEndBareJid, senderDisplayName, fromSelf, message, subject, unread, auto, category, roomName, messageType, isDescription, chatModerator, date);
         mDbId = dbId;
    }



    //---------------------
    // State Accessor Methods
    //---------------------
    public String getFarEndFullJid()
    {
        return mFarEndFullJid;
    }
    public String getFarEndBareJid()
    {
        return mFarEndBareJid;
    }
    public String getMessage()
    {
        // With a file attached, the stored text is ignored and a localized "file from" line
        // followed by the sender name is returned instead.
        if (getFile()==null)
        {
            return mMessage;
        }
        else
        {
            return ScsCommander.getInstance().getString(com.jaltatia.ScsCommander.R.string.file_from) + " " + getSenderDisplayName();
        }
    }

    public String getMessageTitle()
    {
        return mMessageTitle;
    }
    public String getSenderDisplayName()
    {
        // Re-localized on every read, so the "Me" label follows the current locale.
        updateSenderDisplayNameOnLocaleChange();
        return mSenderDisplayName;
    }
    public String getRoomName(){
        return mRoomName;
    }

    public String getChatModerator(){
        return mChatModerator;
    }

    public Date getDate()
    {
        return mDate;
    }
    public String getCategory()
    {
        return mCategory;
    }
    public boolean isFromSelf()
    {
        return mbIsFromSelf;
    }

    public boolean isUnread()
    {
        return mbIsUnread;
    }

    public boolean isAuto()
    {
        return mbIsAuto;
    }

    void setIsUnread(boolean unread)
    {
        mbIsUnread = unread;
    }

    public void setNotificationHandle(int notificationHandle)
    {
        mNotificationHandle = notificationHandle;
    }

    public int getNotificationHandle()
    {
        return mNotificationHandle;
    }

    public void setStatus(FileTransfer.Status status)
    {
        mStatus = status;
    }

    public FileTransfer.Status getStatus() { return mStatus; }

    public void setProgress(int progress)
    {
        mProgress = progress;
    }

    public int getProgress()
    {
        return mProgress;
    }

    /**
     * Get the database ID of this descriptor.
     * A value of -1 means that this descriptor has not yet been saved to the Instant Message database.
     * @return long: database ID
     */
    public long getDbId()
    {
        return mDbId;
    }

    /** For use by data base access methods only */
    protected void setDbId(long dbid)
    {
        mDbId = dbid;
    }

    public File getFile(){
        return mFile;
    }

    public void setFile(File file){
        mFile = file;
    }

    //----------------------------
    // Utility Methods
    //----------------------------

    /**
     * Format the date/time of this IM instant message descriptor to a String suitable for saving to the IM database.
     */
    public String formatImDbTimestamp()
    {
        // SimpleDateFormat is not thread-safe, so the shared instance is locked while formatting.
        synchronized(sDbDateFormat)
        {
            return sDbDateFormat.format(mDate);
        }
    }


    /**
     * Format date/time for the specified date in a format appropriate for IM bubbles
     * @param date
     * @return date/time string
     */
    public static String formatImTimestampForDate(Date date) {
        Date now = new Date();

        // get the localized and locale specific DateFormatter
        LocalizableDateFormat localizableDateFormat = LocalizableDateFormat.getInstance();

        // if the day is the same, only show time
        if (new String(localizableDateFormat.formatDateOnly(now)).equals(new String(localizableDateFormat.formatDateOnly(date)))) {
            return localizableDateFormat.formatTimeOnly(date);
        }

        // otherwise, use the full format
        return localizableDateFormat.format(date, false, false);
    }

    /**
     * Format the date/time of this IM instant message descriptor in a format appropriate for IM bubbles
     */
    public String formatImTimestamp()
    {
        return formatImTimestampForDate(mDate);
    }



    //----------------------------------------
    // Comparable / Comparator methods
    //----------------------------------------

    /**
     * Compare this descriptor with another.
     * This might be used for storing descriptors in a sorted list or map.
     * @param imd
     * @return 1 if the other descriptor is null, 0 if it is the same object, otherwise the order by date and then by message.
     */
    @Override
    public int compareTo(InstantMessageDescriptor imd) {
        if (imd == null)
            return 1;
        else if (this == imd)
            return 0;
        else {
            // order by date first
            int c = mDate.compareTo(imd.mDate);
            if (c != 0)
                return c;
            // if dates are the same (superrare) order by message
            String message = getMessage();
            String otherMessage = imd.getMessage();
            if (message == null)
                return otherMessage == null ? 0 : -1;
            if (otherMessage == null)
                return 1;
            return message.compareTo(otherMessage);
        }
    }

    /**
     * Use SimpleDateFormat to parse a date string in the IM database format.
     * This is synchronized, so it is thread safe.
     * @param date: a date String in the IM DB format
     * @return Date parsed from the String, or the current date if parsing fails
     */
    public static synchronized Date parseImDbDateFormat(String date)
    {
        try
        {
            synchronized(sDbDateFormat)
            {
                return sDbDateFormat.parse(date);
            }
        }
        catch(ParseException e)
        {
            // A bad stored timestamp is logged and replaced by the current time, so that message
            // sorts as the newest.
            Log.e("parseImDbDateFormat bad time " + date);
            return new Date();
        }
    }

    private synchronized void updateSenderDisplayNameOnLocaleChange(){
        // The stored name is overwritten with the localized result, so it is never null after
        // construction.
        mSenderDisplayName = getLocalizedSenderDisplayName(mbIsFromSelf, mSenderDisplayName);
    }

    public static String getLocalizedSenderDisplayName(boolean isFromSelf, String senderDisplayName)
    {
        // Being from self takes precedence over any given display name.
        if(isFromSelf){
            return ScsCommander.getInstance().getString(com.jaltatia.ScsCommander.R.string.Me);
        }
        else if (senderDisplayName != null){
            return senderDisplayName;
        }
        // no display name known
        return ScsCommander.getInstance().getString(com.jaltatia.ScsCommander.R.string.unavailable);
    }


    void updateMessage(String message) {
        mMessage = message;

    }


    @Override
    public String getType() {
        return mMessageType;
    }

    @Override
    public boolean isDescriptorRequired() {
        return mIsDescriptorRequired;
    }
}
