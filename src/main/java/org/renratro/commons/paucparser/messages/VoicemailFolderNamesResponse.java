/*
 * Holds the reply to a voicemail folder names query as a repeating voicemailFolder element kept in
 * a MultiElement, with false passed for the required flag. The VoicemailFolderFactory lets the
 * MultiElement make each folder object. Callers build a reply by calling addNewVoicemailFolder and
 * setting fields on the folder it returns.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.VoicemailFolder;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;

/**
 * Answers QueryVoicemailFolderNames with one voicemailFolder element per folder.
 */
public class VoicemailFolderNamesResponse extends PaucGenericResponse {
    private MultiElement<VoicemailFolder> mVoicemailFolders = new MultiElement<VoicemailFolder>(new VoicemailFolder.VoicemailFolderFactory(), "voicemailFolder", false, this);

    public VoicemailFolderNamesResponse() {
    }

    public VoicemailFolderNamesResponse(String id) {
        super(id);
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.QueryResponse;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        // Calls the handler method for this exact type, so the handler needs no instanceof check
        // to tell responses apart.
        handler.handleVoicemailFolderNamesResponseMessage(this);
    }

    public List<VoicemailFolder> getVoicemailFolders() {
        return mVoicemailFolders.getElements();
    }

    public VoicemailFolder addNewVoicemailFolder() {
        return mVoicemailFolders.addNewElement();
    }
}
