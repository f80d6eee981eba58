/*
 * Notification holding two string values, a cell number and a home number, each behind a string
 * element wrapper that the getters and setters delegate to. It has category Request and
 * sub-category Notification, and is dispatched to the facility-numbers-changed handler method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyCallFacilityNumbersChanged extends PaucMessage {
    /**
     * Both number elements take false as the second argument. The single-value call recording
     * notifications pass true instead.
     */
    private PullParsableStringType mCellNumber = new PullParsableStringType("cellNumber", false, this);
    private PullParsableStringType mHomeNumber = new PullParsableStringType("homeNumber", false, this);

    public NotifyCallFacilityNumbersChanged() {
        super();
    }

    public NotifyCallFacilityNumbersChanged(String xmlString) {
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
        handler.handleNotifyCallFacilityNumbersChangedMessage(this);
    }

    public String getCellNumber() {
        return mCellNumber.getValue();
    }

    public void setCellNumber(String cellNumber) {
        mCellNumber.setValue(cellNumber);
    }

    public String getHomeNumber() {
        return mHomeNumber.getValue();
    }

    public void setHomeNumber(String homeNumber) {
        mHomeNumber.setValue(homeNumber);
    }
}
