/*
 * Request message naming a voicemail and a destination folder, each held as a string element. It
 * reports the Request category with the ServerAction sub-category and dispatches itself to the
 * handler's move-voicemail method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class MoveVoicemailToFolder extends PaucMessage {
    /**
     * Each getter and setter below reads or writes through its wrapper's value, so the message
     * keeps no plain string fields of its own.
     */
    private PullParsableStringType mDestinationFolderId = new PullParsableStringType("destinationFolderId", true, this);
    private PullParsableStringType mVoicemailId = new PullParsableStringType("voicemailId", true, this);

    public MoveVoicemailToFolder() {
        super();
    }

    public MoveVoicemailToFolder(String xmlString) {
        super(xmlString);
    }

    @Override
    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        // Double dispatch: the handler learns the concrete type from which of its methods is
        // called, so it needs no cast.
        handler.handleMoveVoicemailToFolderMessage(this);
    }

    public String getDestinationFolderId() {
        return mDestinationFolderId.getValue();
    }

    public void setDestinationFolderId(String destinationFolderId) {
        mDestinationFolderId.setValue(destinationFolderId);
    }

    public String getVoicemailId() {
        return mVoicemailId.getValue();
    }

    public void setVoicemailId(String voicemailId) {
        mVoicemailId.setValue(voicemailId);
    }
}
