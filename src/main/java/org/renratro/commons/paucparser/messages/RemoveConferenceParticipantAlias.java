/*
 * A Request in the ServerAction subcategory, not Query, carrying one string element named
 * OriginalName. The getter and setter pass the value through to a PullParsableStringType that this
 * message owns.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class RemoveConferenceParticipantAlias extends PaucMessage {

    /**
     * The element name here begins with a capital letter, unlike the camelCase element names in
     * the other messages, and is passed exactly as written.
     */
    private PullParsableStringType mOriginalName = new PullParsableStringType("OriginalName", true, this);

    public RemoveConferenceParticipantAlias() {
    }

    public RemoveConferenceParticipantAlias(String source) {
        super(source);
    }

    @Override
    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    /**
     * Reports ServerAction, so code that branches on subcategory treats this message as an action
     * on the server, not as a query.
     */
    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleRemoveConferenceParticipantAliasMessage(this);
    }

    /**
     * Returns the current value of the OriginalName element, however it was last assigned.
     */
    public String getOriginalName() {
        return mOriginalName.getValue();
    }

    public void setOriginalName(String originalName) {
        mOriginalName.setValue(originalName);
    }
}
