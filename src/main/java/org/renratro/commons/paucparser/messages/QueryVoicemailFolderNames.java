/*
 * A Query request with one string element, locale. Its accessors delegate to a
 * PullParsableStringType owned by this message, so locale is stored in the same form whether it is
 * set in code or taken from the source.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class QueryVoicemailFolderNames extends PaucMessage {

    /**
     * The locale element is created with a true flag, unlike the locale elements in
     * QueryVoicemailFolderStatus and QueryVoicemailMessage, which pass false.
     */
    private PullParsableStringType mLocale = new PullParsableStringType("locale", true, this);
    
    public QueryVoicemailFolderNames() {
    }

    public QueryVoicemailFolderNames(String source) {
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
     * Routes to handleQueryVoicemailFolderNamesMessage, where the handler can read the locale
     * through getLocale.
     */
    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleQueryVoicemailFolderNamesMessage(this);
    }

    public String getLocale() {
        return mLocale.getValue();
    }

    public void setLocale(String value) {
        mLocale.setValue(value);
    }

}
