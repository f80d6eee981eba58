/*
 * Represents a notification that lists observers as a repeated string element, built by a
 * MultiElement with a string-element factory. Callers add entries through addNewObservers and fill
 * each returned element, then read them back through getObservers. Dispatch goes to the handler's
 * location-being-observed callback under Request/Notification.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyLocationBeingObserved extends PaucMessage
{
    /**
     * The factory gives the MultiElement a way to produce a PullParsableStringType for each
     * observer entry. The collection is registered under the name observers, with this message as
     * its owner.
     */
    private MultiElement<PullParsableStringType>    mObservers    = new MultiElement<PullParsableStringType>(
                                                                    new PullParsableStringType.PullParsableStringTypeFactory(),
                                                                    "observers",
                                                                    false,
                                                                    this);

    public NotifyLocationBeingObserved()
    {

    }

    public NotifyLocationBeingObserved(String aXml)
    {
        super(aXml);
    }

    public PaucCategory getCategory()
    {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.Notification;
    }

    @Override
    public void notifyHandler(PaucMessageHandler aHandler)
    {
        aHandler.handleNotifyLocationBeingObservedMessage(this);
    }

    public List<PullParsableStringType> getObservers()
    {
        return mObservers.getElements();
    }

    /**
     * Returns the newly added element so the caller can set its value; call this once for each
     * observer to add.
     */
    public PullParsableStringType addNewObservers()
    {
        return mObservers.addNewElement();
    }
}
