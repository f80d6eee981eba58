/*
 * Holds the reply to a query for one voicemail message: a required folder type and a single
 * required voicemail element, both with this response as their parent. Neither field has a setter,
 * so callers fill both in through the objects the getters return.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.Voicemail;
import org.renratro.commons.paucparser.messages.complextypes.VoicemailFolderType;

/**
 * Answers QueryVoicemailMessage with the folder and the one voicemail asked for.
 */
public class VoicemailMessageResponse extends PaucGenericResponse {
    private VoicemailFolderType mVoicemailFolderType = new VoicemailFolderType("voicemailFolderType", true, this);
    /**
     * This is one Voicemail object rather than a MultiElement, unlike the folder status response,
     * so the reply holds exactly one voicemail.
     */
    private Voicemail mVoicemail = new Voicemail("voicemail", true, this);

    public VoicemailMessageResponse() {
    }

    public VoicemailMessageResponse(String id) {
        super(id);
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.QueryResponse;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleVoicemailMessageResponseMessage(this);
    }

    public VoicemailFolderType getVoicemailFolderType() {
        return mVoicemailFolderType;
    }

    public Voicemail getVoicemail() {
        return mVoicemail;
    }
}
