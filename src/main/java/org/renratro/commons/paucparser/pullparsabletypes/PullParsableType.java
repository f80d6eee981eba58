package org.renratro.commons.paucparser.pullparsabletypes;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One XML element of a PAUC message. It registers itself with its parent, so the parent writes and
 * reads its children in the order they were created.
 */
public abstract class PullParsableType
{
    private String  mElementName;

    private boolean mRequired;

    protected PullParsableType(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        mElementName = inElementName;
        mRequired = inRequired;

        if (inParent != null)
        {
            inParent.addChild(this);
        }
    }

    public String getElementName()
    {
        return mElementName;
    }

    public boolean isRequired()
    {
        return mRequired;
    }

    public boolean areAllRequiredElementsSet()
    {
        return true;
    }

    /**
     * The parser must be on this element's start tag; it is left on the matching end tag. Parser
     * errors are thrown as IllegalStateException.
     */
    public void setElementValue(XmlPullParser inParser)
    {
        try
        {
            parse(inParser);
        } catch (XmlPullParserException inException)
        {
            throw new IllegalStateException(inException);
        } catch (IOException inException)
        {
            throw new IllegalStateException(inException);
        }
    }

    abstract public boolean isSet();

    abstract public void serialize(XmlSerializer inSerializer) throws IOException;

    abstract void parse(XmlPullParser inParser) throws XmlPullParserException, IOException;
}
