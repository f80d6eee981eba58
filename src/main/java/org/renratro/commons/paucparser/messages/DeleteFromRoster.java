/*
 * Request message of the ServerAction subcategory carrying one string, jid. The no-argument
 * constructor builds an empty message to be filled with setJid, while the rawXml constructor hands
 * XML to the base class.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class DeleteFromRoster extends PaucMessage
{
    private PullParsableStringType mJid = new PullParsableStringType("jid", true, this);

    public DeleteFromRoster()
    {
        super();
    }

    public DeleteFromRoster(String rawXml)
    {
        super(rawXml);
    }

    @Override
    public PaucCategory getCategory()
    {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.ServerAction;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler)
    {
        // Double dispatch: the handler's delete-from-roster method is picked here by the concrete
        // type, not by a switch on category.
        handler.handleDeleteFromRosterMessage(this);
    }

    public String getJid()
    {
        return mJid.getValue();
    }

    public void setJid(String jid)
    {
        mJid.setValue(jid);
    }
}
