/*
 * Parses vCard IQ payloads by re-serialising the parser's events into a simplified XML string,
 * renaming X-HOME elements to HOME, and handing that string to the base provider's
 * createVCardFromXML. One shared instance is created lazily through getInstance. Only element
 * names and escaped text are written, so attributes are not carried into the rebuilt string.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomVCardProvider extends VCardProvider {
    private static ScsLog Log = new ScsLog(CustomVCardProvider.class);
    
    private static CustomVCardProvider mInstance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CustomVCardProvider getInstance() {
        if(mInstance == null) {
            Log.d("ScsCommander", "Creating CustomVCardProvider");
            mInstance = new CustomVCardProvider();
        }
        return mInstance;
    }
    
    private CustomVCardProvider(){}

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        Log.d("ScsCommander", "parseIQ");
        // Rebuild the vCard XML, mapping X-HOME elements to HOME
        StringBuilder vcardBuilder = new StringBuilder();
        try {
            // Starts from the parser's current event, so the tag the parser is already positioned
            // on is included in the rebuilt XML.
            int eventType = parser.getEventType();
            while (true) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("X-HOME")) {
                        vcardBuilder.append('<').append("HOME").append('>');
                    }
                    else {
                        vcardBuilder.append('<').append(parser.getName()).append('>');
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("X-HOME")) {
                        vcardBuilder.append("</").append("HOME").append('>');
                    }
                    else {
                        vcardBuilder.append("</").append(parser.getName()).append('>');
                    }
                }
                else if (eventType == XmlPullParser.TEXT) {
                    // Text is re-escaped because the parser returns unescaped text and the result
                    // is parsed again as XML.
                    vcardBuilder.append(StringUtils.escapeForXML(parser.getText()));
                }
                
                // Checked after appending so the closing vCard tag is in the string; the parser is
                // left on that end tag.
                if (eventType == XmlPullParser.END_TAG && "vCard".equals(parser.getName())) {
                    break;
                }
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        return VCardProvider.createVCardFromXML(vcardBuilder.toString());
    }
}
