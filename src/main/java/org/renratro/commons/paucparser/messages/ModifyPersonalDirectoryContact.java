/*
 * Request message that carries one directory record and reports itself as a Request of the
 * ServerAction sub-category. Dispatch goes through notifyHandler, which hands the message to the
 * handler's matching method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.DirectoryRecord;

public class ModifyPersonalDirectoryContact extends PaucMessage {
    /**
     * The record is built once with its element name and this message. getDirectoryRecord returns
     * that same instance, so callers fill or read it in place rather than replacing it.
     */
    private DirectoryRecord mDirectoryRecord = new DirectoryRecord("directoryRecord", true, this);

    public ModifyPersonalDirectoryContact() {
        super();
    }

    public ModifyPersonalDirectoryContact(String xmlString) {
        super(xmlString);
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
        handler.handleModifyPersonalDirectoryContactMessage(this);
    }

    public DirectoryRecord getDirectoryRecord() {
        return mDirectoryRecord;
    }
}
