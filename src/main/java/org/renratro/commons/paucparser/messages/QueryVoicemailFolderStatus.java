/*
 * A Query request with three elements: locale and serverHostPort as strings, and
 * voicemailFolderType as a VoicemailFolderType complex type. The string elements expose get/set
 * pairs that delegate to their element objects. The folder type has only a getter, which returns
 * the element object itself, so it is configured through that object.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.VoicemailFolderType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class QueryVoicemailFolderStatus extends PaucMessage {

    /**
     * Both string elements pass false as their flag, whereas voicemailFolderType passes true. The
     * flag value therefore differs within this one message.
     */
    private PullParsableStringType mLocale = new PullParsableStringType("locale", false, this);
    private PullParsableStringType mServerHostPort = new PullParsableStringType("serverHostPort", false, this);
    /**
     * The complex type is constructed like the string elements, with a name, a flag and this
     * message as owner.
     */
    private VoicemailFolderType mVoicemailFolderType = new VoicemailFolderType("voicemailFolderType", true, this);

    public QueryVoicemailFolderStatus() {
    }

    public QueryVoicemailFolderStatus(String source) {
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

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleQueryVoicemailFolderStatusMessage(this);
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
     * Returns the owned VoicemailFolderType rather than a copy made here. Since no setter exists,
     * changes made through the returned object are the way to set the folder type.
     */
    public VoicemailFolderType getVoicemailFolderType() {
        return mVoicemailFolderType;
    }

}
