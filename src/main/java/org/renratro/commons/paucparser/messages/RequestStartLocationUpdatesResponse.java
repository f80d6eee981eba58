/*
 * The reply type paired by name with RequestStartLocationUpdates. It extends PaucGenericResponse
 * and adds a repeated string element, observedFullJid. Only the subcategory is overridden here, so
 * the category comes from PaucGenericResponse. Entries are read with getObservedFullJids and
 * appended with addNewObservedFullJid.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class RequestStartLocationUpdatesResponse extends PaucGenericResponse {

    /**
     * A MultiElement using the PullParsableStringType factory. Each entry carries the singular
     * element name observedFullJid, while the field name is plural.
     */
    private MultiElement<PullParsableStringType> mObservedFullJids = new MultiElement<PullParsableStringType>(
            new PullParsableStringType.PullParsableStringTypeFactory(), "observedFullJid", false, this);

    public RequestStartLocationUpdatesResponse() {
    }

    public RequestStartLocationUpdatesResponse(String source) {
        super(source);
    }

    /**
     * Reports QueryResponse, even though the matching request reports ServerAction rather than
     * Query.
     */
    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.QueryResponse;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleRequestStartLocationUpdatesResponseMessage(this);
    }

    public List<PullParsableStringType> getObservedFullJids() {
        return mObservedFullJids.getElements();
    }

    /**
     * Creates an entry through the factory, appends it and returns it, so the caller assigns the
     * jid value on the returned element.
     */
    public PullParsableStringType addNewObservedFullJid() {
        return mObservedFullJids.addNewElement();
    }
}
