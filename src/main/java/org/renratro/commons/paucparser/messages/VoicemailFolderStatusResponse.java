/*
 * Holds the reply to a voicemail folder status query: a required folder type element, plus a
 * repeating voicemail element kept in a MultiElement with false passed for the required flag. Both
 * are built with this response as their parent. Callers set the folder through the object that
 * getVoicemailFolderType returns, and add voicemails one at a time through addNewVoicemail.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.Voicemail;
import org.renratro.commons.paucparser.messages.complextypes.VoicemailFolderType;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;

/**
 * Answers QueryVoicemailFolderStatus with the folder asked for and its voicemails.
 */
public class VoicemailFolderStatusResponse extends PaucGenericResponse {
    /**
     * There is no setter; the folder type is changed through the object returned here, for example
     * getVoicemailFolderType() followed by its own setter.
     */
    private VoicemailFolderType mVoicemailFolderType = new VoicemailFolderType("voicemailFolderType", true, this);
    private MultiElement<Voicemail> mVoicemails = new MultiElement<Voicemail>(new Voicemail.VoicemailFactory(), "voicemail", false, this);

    public VoicemailFolderStatusResponse() {
    }

    public VoicemailFolderStatusResponse(String id) {
        super(id);
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.QueryResponse;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleVoicemailFolderStatusResponseMessage(this);
    }

    public VoicemailFolderType getVoicemailFolderType() {
        return mVoicemailFolderType;
    }

    public List<Voicemail> getVoicemails() {
        return mVoicemails.getElements();
    }

    public Voicemail addNewVoicemail() {
        // Gets a new voicemail element from the MultiElement and returns it, so the caller can set
        // its fields in place.
        return mVoicemails.addNewElement();
    }
}
