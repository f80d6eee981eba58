/*
 * Notification with one boolean element named DNDOn, read and written through a boolean wrapper.
 * It reports Request with the Notification sub-category and dispatches to the handler's DND-state
 * method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;

public class NotifyDNDStateChanged extends PaucMessage {
    private PullParsableBooleanType mDNDOn = new PullParsableBooleanType("DNDOn", true, this);

    public NotifyDNDStateChanged() {
        super();
    }

    public NotifyDNDStateChanged(String xmlString) {
        super(xmlString);
    }

    @Override
    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.Notification;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleNotifyDNDStateChangedMessage(this);
    }

    public boolean getDNDOn() {
        return mDNDOn.getValue();
    }

    /**
     * The parameter name differs in case from the element name, but the value still goes to the
     * DNDOn wrapper.
     */
    public void setDNDOn(boolean dndOn) {
        mDNDOn.setValue(dndOn);
    }
}
