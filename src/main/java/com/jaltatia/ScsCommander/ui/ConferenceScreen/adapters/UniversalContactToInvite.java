/*
 * Wraps a contact descriptor with the choices made while organizing a conference: the phone type
 * to call and the phone types on offer. Equality and hashing depend only on the descriptor, so two
 * wrappers for the same contact match in list lookups and removals whatever phone type either
 * holds.
 */
package com.jaltatia.ScsCommander.ui.ConferenceScreen.adapters;

import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;

import java.util.List;

/**
 * Class for holding  the universal contact descriptor of a participant 
 * along with the additional info such as the phone number type and the list of available numbers
 *
 */
public class UniversalContactToInvite
{
    private UniversalContactDescriptor  mContactDescriptor;
    /**
     * -1 means no phone type has been chosen yet, which is the value isPhoneTypeToCallSet tests
     * against.
     */
    private int                         mPhoneNumberTypeToCall = -1;
    /**
     * Stays null until a list is stored by the caller.
     */
    private List<Integer>               mAvailablePhoneNumberTypes;
    
    public UniversalContactToInvite(UniversalContactDescriptor contactDescriptor)
    {
        super();
        mContactDescriptor = contactDescriptor;
    }

    public UniversalContactDescriptor getUniversalContactDescriptor()
    {
        return mContactDescriptor;
    }
    
    @Override
    public int hashCode()
    {
        // Matches equals, which also compares only the descriptor.
        return mContactDescriptor.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // check if same instance
        if (this == obj)
            return true;
        // check for null or not same class 
        if (obj == null || UniversalContactToInvite.class != obj.getClass())
            return false;
        
        UniversalContactToInvite contact = (UniversalContactToInvite)obj;
        // Two wrappers that both hold a null descriptor count as equal.
        if (mContactDescriptor == null)
        {
            if(contact.mContactDescriptor != null)
                return false;
        }
        else
        {
            if (!mContactDescriptor.equals(contact.mContactDescriptor))
                return false;
        }
            

        return true;
    }

    public void setPhoneTypeToCall(int phoneNumberTypeToCall)
    {
        mPhoneNumberTypeToCall = phoneNumberTypeToCall;
    }

    public int getPhoneTypeToCall()
    {
        return mPhoneNumberTypeToCall;
    }

    public void setAvailablePhoneNumberTypes(List<Integer> availablePhoneNumberTypes)
    {
        mAvailablePhoneNumberTypes = availablePhoneNumberTypes;
    }

    public List<Integer> getAvailablePhoneNumberTypes()
    {
        return mAvailablePhoneNumberTypes;
    }
    
    public boolean isPhoneTypeToCallSet()
    {
        return (mPhoneNumberTypeToCall != -1);
    }

}
