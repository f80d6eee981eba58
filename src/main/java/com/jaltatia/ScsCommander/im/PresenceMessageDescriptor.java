/*
 * Specializes an instant message descriptor for presence events, passing every argument to the
 * superclass while keeping its own copies of the type and required flag. The public constructor
 * builds a new, unsaved entry, and the protected one restores a stored entry with its date and
 * database ID.
 */
package com.jaltatia.ScsCommander.im;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.Date;

public class PresenceMessageDescriptor extends InstantMessageDescriptor {
    private static ScsLog Log = new ScsLog(PresenceMessageDescriptor.class);
    private String mPresenceType;
    private boolean mIsDescriptorRequired;


    public PresenceMessageDescriptor(String farEndFullJid, String farEndBareJid, String senderDisplayName, boolean fromSelf, String message, String subject, boolean unread, boolean auto, String category, String roomName, String type, boolean isDescription, String chatModerator) {
        // A null date makes the superclass stamp the current time, and the database ID stays -1
        // until the entry is saved.
        super(farEndFullJid, farEndBareJid, senderDisplayName, fromSelf, message, subject, unread, auto, category, roomName, type, isDescription, chatModerator, null);
        mPresenceType = type;
        mIsDescriptorRequired = isDescription;
    }

    protected PresenceMessageDescriptor(String farEndFullJid, String farEndBareJid, String senderDisplayName, boolean fromSelf, String message, String subject, String category, boolean unread, boolean auto, Date date, long dbId, String roomName, String messageType, boolean isDescriptorRequired, String chatModerator) {
        super(farEndFullJid, farEndBareJid, senderDisplayName, fromSelf, message, subject, category, unread, auto, date, dbId, roomName, messageType, isDescriptorRequired, chatModerator);
        mPresenceType = messageType;
        mIsDescriptorRequired = isDescriptorRequired;
    }

    @Override
    public String getType() {
        return mPresenceType;
    }

    @Override
    public boolean isDescriptorRequired() {
        return mIsDescriptorRequired;
    }


    @Override
    public boolean isUnread() {
        // Always false, whatever unread flag was passed in or set later, so presence entries never
        // count as unread.
        return false;
    }


}
