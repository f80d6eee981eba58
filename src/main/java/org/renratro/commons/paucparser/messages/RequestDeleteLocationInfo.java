/*
 * A ServerAction request carrying a repeated string element, locations. A MultiElement owned by
 * this message holds the entries and creates each new one through a PullParsableStringType
 * factory. Callers read the collected entries with getLocations and append entries with
 * addNewLocations.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class RequestDeleteLocationInfo extends PaucMessage {

    /**
     * The factory lets MultiElement create element instances itself. Each entry is named
     * locations, and the container is created with a false flag and this message as owner.
     */
    private MultiElement<PullParsableStringType> mLocations = new MultiElement<PullParsableStringType>(
            new PullParsableStringType.PullParsableStringTypeFactory(), "locations", false, this);

    public RequestDeleteLocationInfo() {
    }

    /**
     * The parameter is named content rather than source but is passed to PaucMessage in the same
     * way.
     */
    public RequestDeleteLocationInfo(String content) {
        super(content);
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
        handler.handleRequestDeleteLocationInfoMessage(this);
    }

    /**
     * Returns the list that MultiElement.getElements provides. This class keeps no separate copy
     * of the entries.
     */
    public List<PullParsableStringType> getLocations() {
        return mLocations.getElements();
    }

    /**
     * Appends a new, factory-built element and returns it. Having no value argument, the caller
     * sets the entry's value on the returned object.
     */
    public PullParsableStringType addNewLocations() {
        return mLocations.addNewElement();
    }
}
