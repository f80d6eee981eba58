/*
 * Lists the contact sources, each carrying a distinct string prefix returned by
 * getUniqueIdentifier(). UniversalContactDescriptorFactory builds descriptors for every constant
 * except COMPOUND_CONTACT.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

public enum UniversalContactType
{
    ROSTER_CONTACT       ("rost-"),
    CORPORATE_DIR_CONTACT("corp-"),
    PERSONAL_DIR_CONTACT ("perso-"),
    NATIVE_PHONE_CONTACT ("native-"),
    CONTACT_GROUP_CONTACT("cgroup-"),
    DIALED_NUMBER_CONTACT("dialed-"),
    COMPOUND_CONTACT     ("compound-");
    
    private String mUniqueIdentifier;

    private UniversalContactType(String uniqueIdentifier)
    {
        mUniqueIdentifier = uniqueIdentifier;
    }
    
    public String getUniqueIdentifier()
    {
        return mUniqueIdentifier;
    }
}
