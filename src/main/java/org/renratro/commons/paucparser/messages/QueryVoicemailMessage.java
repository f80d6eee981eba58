/*
 * A Query request with four elements: locale, serverHostPort, a VoicemailFolderType and
 * voicemailId. It extends the field set of QueryVoicemailFolderStatus with a voicemail id. The
 * string elements use get/set pairs backed by PullParsableStringType, while the folder type is
 * exposed only as its owned object.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.VoicemailFolderType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class QueryVoicemailMessage extends PaucMessage {

    /**
     * Locale and serverHostPort pass false, while the folder type and voicemailId pass true. This
     * follows the same split as in QueryVoicemailFolderStatus, with voicemailId added on the true
     * side.
     */
    private PullParsableStringType mLocale = new PullParsableStringType("locale", false, this);
    private PullParsableStringType mServerHostPort = new PullParsableStringType("serverHostPort", false, this);
    private VoicemailFolderType mVoicemailFolderType = new VoicemailFolderType("voicemailFolderType", true, this);
    private PullParsableStringType mVoicemailId = new PullParsableStringType("voicemailId", true, this);

    public QueryVoicemailMessage() {
    }

    public QueryVoicemailMessage(String source) {
        super(source);
    }

    @Override
    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.Query;
    }

    /**
     * The handler callback name repeats Message because the class name already ends in Message. It
     * must match the name in PaucMessageHandler exactly.
     */
    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleQueryVoicemailMessageMessage(this);
    }

    public String getLocale() {
        return mLocale.getValue();
    }

    public void setLocale(String locale) {
        mLocale.setValue(locale);
    }

    public String getServerHostPort() {
        return mServerHostPort.getValue();
    }

    public void setServerHostPort(String serverHostPort) {
        mServerHostPort.setValue(serverHostPort);
    }

    /**
     * Hands out the owned VoicemailFolderType instance; callers configure the folder type through
     * it, since no setter is provided.
     */
    public VoicemailFolderType getVoicemailFolderType() {
        return mVoicemailFolderType;
    }

    /**
     * Reads the voicemailId element's current value, which together with the folder type picks out
     * a voicemail in this request.
     */
    public String getVoicemailId() {
        return mVoicemailId.getValue();
    }

    public void setVoicemailId(String voicemailId) {
        mVoicemailId.setValue(voicemailId);
    }

}
