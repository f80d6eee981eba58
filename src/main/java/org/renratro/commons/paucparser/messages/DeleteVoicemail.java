/*
 * Request message in the ServerAction subcategory carrying one string, voicemailId. Build it empty
 * and call setVoicemailId, or construct it from raw XML through the base class.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class DeleteVoicemail extends PaucMessage
{
    private PullParsableStringType mVoicemailId = new PullParsableStringType("voicemailId", true, this);

    public DeleteVoicemail()
    {
        super();
    }

    public DeleteVoicemail(String rawXml)
    {
        super(rawXml);
    }

    /**
     * Requests override getCategory to return Request, whereas the response classes in this
     * package leave category to PaucGenericResponse.
     */
    @Override
    public PaucCategory getCategory()
    {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.ServerAction;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler)
    {
        // Sends this message to the handler's voicemail-delete method, chosen by concrete type.
        handler.handleDeleteVoicemailMessage(this);
    }

    public String getVoicemailId()
    {
        return mVoicemailId.getValue();
    }

    public void setVoicemailId(String voicemailId)
    {
        mVoicemailId.setValue(voicemailId);
    }
}
