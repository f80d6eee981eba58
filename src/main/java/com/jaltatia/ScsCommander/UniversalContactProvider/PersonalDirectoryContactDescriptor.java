/*
 * Personal-directory contact: a server-based directory descriptor that forwards every constructor
 * argument unchanged, reports the PERSONAL directory type through the superclass's hook, and
 * extends the inherited string form with the bare JID.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsDirectoryType;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;

import java.util.List;

/**
 * Entry from personal directory.
 */
public class PersonalDirectoryContactDescriptor extends ServerBasedDiretoryContactDescriptor {

    private static ScsLog Log = new ScsLog(PersonalDirectoryContactDescriptor.class);

    public PersonalDirectoryContactDescriptor(UniversalContactType type, String contactKey,
            String displayName, XmppPresence ourPresence, String bareJid,
            Trit phoneCallSupport, Trit followSupport, Trit imSupport, List<String> groups)
    {
        super(type, contactKey, displayName, ourPresence, bareJid,
                phoneCallSupport, followSupport, imSupport, groups);
    }

    @Override
    protected ScsDirectoryType getCorrespondingScsDirectoryType()
    {
        // A fixed value, so every instance reports the personal directory.
        return ScsDirectoryType.PERSONAL;
    }

    @Override
    public String toString()
    {
        // The bare JID follows a semicolon after whatever text the superclass produces.
        return super.toString() + "; JID: " + getBareJid();
    }
}
