/*
 * Notification about a conference lock state that mixes three element types: a string extension, a
 * boolean lock flag and an int reason. Each getter and setter forwards to its wrapper's value, so
 * the accessors deal in primitive boolean and int rather than wrapper objects. It reports Request
 * with sub-category Notification and dispatches to the lock-status handler method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyConferenceLockStatusChanged extends PaucMessage {
    private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);
    /**
     * Of the three elements, only the lock flag is created with true as the second argument; the
     * extension and the reason take false.
     */
    private PullParsableBooleanType mIsLocked = new PullParsableBooleanType("isLocked", true, this);
    private PullParsableIntType mReason = new PullParsableIntType("reason", false, this);

    public NotifyConferenceLockStatusChanged() {
        super();
    }

    public NotifyConferenceLockStatusChanged(String xmlString) {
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
        handler.handleNotifyConferenceLockStatusChangedMessage(this);
    }

    public String getConferenceExtension() {
        return mConferenceExtension.getValue();
    }

    public void setConferenceExtension(String conferenceExtension) {
        mConferenceExtension.setValue(conferenceExtension);
    }

    public boolean getIsLocked() {
        return mIsLocked.getValue();
    }

    public void setIsLocked(boolean isLocked) {
        mIsLocked.setValue(isLocked);
    }

    /**
     * Returns the plain int held by the reason wrapper. This class attaches no meaning to
     * particular reason values.
     */
    public int getReason() {
        return mReason.getValue();
    }

    public void setReason(int reason) {
        mReason.setValue(reason);
    }
}
