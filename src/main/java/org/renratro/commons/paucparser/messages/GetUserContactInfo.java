/*
 * A request, placed in the ServerAction subcategory, that carries a repeatable list of string
 * elements named "jids". Callers grow the list by calling addNewJids, which returns the element
 * the collection adds so its value can be set, and read the list back through getJids.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class GetUserContactInfo extends PaucMessage {

    /**
     * The string factory lets the collection create a PullParsableStringType for each added entry;
     * unlike the response lists in this package, this one passes the flag true.
     */
    private MultiElement<PullParsableStringType> mJids = new MultiElement<PullParsableStringType>(
            new PullParsableStringType.PullParsableStringTypeFactory(),
            "jids",
            true, this);

    public GetUserContactInfo() {
        super();
    }

    public GetUserContactInfo(String verb) {
        super(verb);
    }

    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleGetUserContactInfoMessage(this);
    }

    public List<PullParsableStringType> getJids() {
        return mJids.getElements();
    }

    public PullParsableStringType addNewJids() {
        return mJids.addNewElement();
    }
}
