/*
 * Chooses the concrete UniversalContactDescriptor subclass for a contact type and passes every
 * argument, contactType included, to that subclass's constructor unchanged. Only six of the seven
 * UniversalContactType constants have a case. The remaining one, COMPOUND_CONTACT, is logged as an
 * error and yields null, so callers must check the result before using it.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;

import java.util.List;

public class UniversalContactDescriptorFactory
{
    private static ScsLog Log = new ScsLog(UniversalContactDescriptorFactory.class);

    /**
     * Each case returns at once, so exactly one constructor runs per call. A type that matches no
     * case falls through to the error path below.
     */
    public static UniversalContactDescriptor getNewContact(UniversalContactType contactType,
                                                           String key,
                                                           String displayName,
                                                           XmppPresence presence,
                                                           String statusMessage,
                                                           UniversalContactDescriptor.Trit isOnThePhone,
                                                           UniversalContactDescriptor.Trit isLocationProvider,
                                                           UniversalContactDescriptor.Trit hasCalendarInfo,
                                                           List<String> inGroups)
    {
        // A null contactType throws NullPointerException at this switch instead of reaching the
        // log line. Switching on a null enum value always fails this way in Java.
        switch(contactType)
        {
        case CORPORATE_DIR_CONTACT:
            return new CorporateDirectoryContactDescriptor(
                    contactType, key, displayName, presence, statusMessage, isOnThePhone, isLocationProvider, hasCalendarInfo, inGroups);
        case NATIVE_PHONE_CONTACT:
            return new NativePhoneContactDescriptor(
                    contactType, key, displayName, presence, statusMessage, isOnThePhone, isLocationProvider, hasCalendarInfo, inGroups);
        case PERSONAL_DIR_CONTACT:
            return new PersonalDirectoryContactDescriptor(
                    contactType, key, displayName, presence, statusMessage, isOnThePhone, isLocationProvider, hasCalendarInfo, inGroups);
        case ROSTER_CONTACT:
            return new RosterContactDescriptor(
                    contactType, key, displayName, presence, statusMessage, isOnThePhone, isLocationProvider, hasCalendarInfo, inGroups);
        case CONTACT_GROUP_CONTACT:
            return new ContactGroupContactDescriptor(
                    contactType, key, displayName, presence, statusMessage, isOnThePhone, isLocationProvider, hasCalendarInfo, inGroups);
        case DIALED_NUMBER_CONTACT:
            return new DialedNumberContactDescriptor(
                    contactType, key, displayName, presence, statusMessage, isOnThePhone, isLocationProvider, hasCalendarInfo, inGroups);
        }
        // Reached only for COMPOUND_CONTACT, the one constant with no case above. The message
        // builds the type's name with toString().
        Log.e("Invalid cotnact type: " + contactType.toString());
        return null;
    }
}
