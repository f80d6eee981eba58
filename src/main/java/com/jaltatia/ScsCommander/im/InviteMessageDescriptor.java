package com.jaltatia.ScsCommander.im;

/**
 * Incoming group chat invitation, processed as an incoming instant message. It is stamped with
 * the time it was received.
 */
public class InviteMessageDescriptor extends InstantMessageDescriptor {

    public InviteMessageDescriptor(String farEndFullJid, String farEndBareJid, String senderDisplayName, boolean fromSelf, String message, String subject, boolean unread, boolean auto, String category, String roomName, String messageType, boolean isDescriptorRequired, String chatModerator) {
        super(farEndFullJid, farEndBareJid, senderDisplayName, fromSelf, message, subject, unread, auto, category, roomName, messageType, isDescriptorRequired, chatModerator, null);
    }
}
