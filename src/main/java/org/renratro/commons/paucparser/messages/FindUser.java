/*
 * Request message in the Query subcategory, unlike the ServerAction requests nearby, carrying one
 * string, patternToFind. The string is set through its setter or supplied in raw XML passed to the
 * base class.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class FindUser extends PaucMessage
{
    private PullParsableStringType mPatternToFind = new PullParsableStringType("patternToFind", true, this);

    public FindUser()
    {
        super();
    }

    public FindUser(String rawXml)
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
        // Marks this request as a query rather than a server action.
        return PaucSubCategory.Query;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler)
    {
        // Routes to the find-user handler method chosen by this message's concrete type.
        handler.handleFindUserMessage(this);
    }

    public String getPatternToFind()
    {
        return mPatternToFind.getValue();
    }

    public void setPatternToFind(String patternToFind)
    {
        mPatternToFind.setValue(patternToFind);
    }
}
