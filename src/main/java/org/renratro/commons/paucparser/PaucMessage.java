/*
 * Base of PAUC messages: a root element named message that reads its content from a parser already
 * positioned on it and writes itself as a UTF-8 XML document string. toXml first adds name, id,
 * cat and subcat attributes, taken from the class name, the id and the abstract category methods,
 * then serializes through a serializer from the shared static factory.
 */
package org.renratro.commons.paucparser;

import java.io.StringWriter;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public abstract class PaucMessage extends PullParsableComplexType
{
    static XmlPullParserFactory sXmlPullParserFactory = null;

    static
    {
        try
        {
            // If creation fails, the trace is printed, the factory stays null, and toXml then
            // returns null.
            sXmlPullParserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException inException)
        {
            inException.printStackTrace();
        }
    }

    /**
     * Message ID
     */
    private String mId;

    public PaucMessage()
    {
        super("message", true, null);

        markAsSet();
    }

    public PaucMessage(String inId)
    {
        super("message", true, null);

        mId = inId;

        markAsSet();
    }

    public void setId(String inId)
    {
        mId = inId;
    }

    public String getId()
    {
        return mId;
    }

    public void fromXml(XmlPullParser inAlreadyOpenedPullParser)
    {
        setElementValue(inAlreadyOpenedPullParser);
    }

    public String toXml()
    {
        // Any exception during attribute setup or serialization is printed and yields null rather
        // than propagating.
        try
        {
            addAttribute("name", getPaucMessageName());
            addAttribute("id", getId());
            addAttribute("cat", getCategory().toString());
            addAttribute("subcat", getSubCategory().toString());

            XmlSerializer xmlSerializer = sXmlPullParserFactory.newSerializer();

            StringWriter stringWriter = new StringWriter();

            xmlSerializer.setOutput(stringWriter);

            // Passing true writes standalone="yes" in the XML declaration.
            xmlSerializer.startDocument("UTF-8", true);

            serialize(xmlSerializer);

            xmlSerializer.endDocument();

            String result = stringWriter.toString();

            return result;
        } catch (Exception inException)
        {
            inException.printStackTrace();
        }

        return null;
    }

    public String getPaucMessageName()
    {
        // Uses the simple class name, so a PaucGenericResponse is sent with name
        // PaucGenericResponse.
        return this.getClass().getSimpleName();
    }

    public boolean isValid()
    {
        return areAllRequiredElementsSet();
    }

    /**
     * Hands this message to the handler method for its type; each message type overrides this.
     */
    public void notifyHandler(PaucMessageHandler inHandler)
    {
    }

    abstract public PaucCategory getCategory();

    abstract public PaucSubCategory getSubCategory();
}
