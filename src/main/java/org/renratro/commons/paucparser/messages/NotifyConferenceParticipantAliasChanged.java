/*
 * Notification with a single alias mapping object under the element name aliasMapping, exposed as
 * the held instance. It has category Request and sub-category Notification, and is dispatched to
 * the participant-alias handler method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.AliasMapping;

public class NotifyConferenceParticipantAliasChanged extends PaucMessage {
    /**
     * Assigned once at construction with true as the second argument, so getAliasMapping always
     * returns this same non-null object.
     */
    private AliasMapping mAliasMapping = new AliasMapping("aliasMapping", true, this);

    public NotifyConferenceParticipantAliasChanged() {
        super();
    }

    public NotifyConferenceParticipantAliasChanged(String xmlString) {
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
        handler.handleNotifyConferenceParticipantAliasChangedMessage(this);
    }

    public AliasMapping getAliasMapping() {
        return mAliasMapping;
    }
}
