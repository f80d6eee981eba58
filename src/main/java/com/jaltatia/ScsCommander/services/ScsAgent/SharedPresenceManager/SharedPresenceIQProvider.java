package com.jaltatia.ScsCommander.services.ScsAgent.SharedPresenceManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Singleton provider of the shared-presence query: reads back the status and mode elements that
 * SharedPresenceIQ.getChildElementXML writes. An absent element leaves its field null.
 */
public class SharedPresenceIQProvider implements IQProvider {

    private static SharedPresenceIQProvider mInstance = null;

    public static synchronized SharedPresenceIQProvider getInstance() {
        if (mInstance == null) {
            mInstance = new SharedPresenceIQProvider();
        }
        return mInstance;
    }

    private SharedPresenceIQProvider() {}

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        SharedPresenceIQ iq = new SharedPresenceIQ();
        // Stops on the closing query tag, leaving the parser there for the caller.
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && "query".equals(parser.getName()))) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("status".equals(parser.getName())) {
                    iq.setStatus(parser.nextText());
                } else if ("mode".equals(parser.getName())) {
                    iq.setMode(Presence.Mode.valueOf(parser.nextText()));
                }
            }
            eventType = parser.next();
        }
        return iq;
    }
}
