/*
 * Notification carrying a jid string and a photo hash string, read and written through string
 * element wrappers. It reports Request with the Notification sub-category and dispatches to the
 * handler's avatar-changed method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyAvatarChanged extends PaucMessage {
    /**
     * Both wrappers get their element name, true as the second argument, and this message as the
     * owner.
     */
    private PullParsableStringType mJid = new PullParsableStringType("jid", true, this);
    private PullParsableStringType mPhotoHash = new PullParsableStringType("photoHash", true, this);

    public NotifyAvatarChanged() {
        super();
    }

    public NotifyAvatarChanged(String xmlString) {
        super(xmlString);
    }

    @Override
    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.Notification;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleNotifyAvatarChangedMessage(this);
    }

    public String getJid() {
        return mJid.getValue();
    }

    public void setJid(String jid) {
        mJid.setValue(jid);
    }

    public String getPhotoHash() {
        return mPhotoHash.getValue();
    }

    public void setPhotoHash(String photoHash) {
        mPhotoHash.setValue(photoHash);
    }
}
