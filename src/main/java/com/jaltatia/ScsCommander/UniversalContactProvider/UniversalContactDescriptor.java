package com.jaltatia.ScsCommander.UniversalContactProvider;

import com.jaltatia.ScsCommander.BackgroundTaskExecuter.BackgroundTask;
import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserAddress;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.utils.DialplanHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract base for contacts from different sources. Identity rests only on the UniqueKey built
 * from id and type, and the rich-presence state is packed into one byte.
 */
public abstract class UniversalContactDescriptor
{
    /**
     * Three-valued answer. NOT_SUPPORTED means the contact cannot supply that information at all,
     * which is different from FALSE.
     */
    public static enum Trit
    {
        FALSE,
        TRUE,
        NOT_SUPPORTED
    }

    /**
     * The low bits hold the values and bits 0x10 to 0x40 record whether each value can be supplied
     * at all. A value bit only means something while its matching capability bit is set. Bits 0x8
     * and 0x80 carry no meaning.
     */
    private final byte ON_THE_PHONE_FLAG              = 0x1;
    private final byte HAS_CALENDAR_INFO_FLAG         = 0x2;
    private final byte IS_LOCATION_PROVIDER_FLAG      = 0x4;
    private final byte UNUSED_1                       = 0x8;
    private final byte CAN_PROVIDE_ON_THE_PHONE_INFO  = 0x10;
    private final byte CAN_PROVIDE_CALENDAR_INFO      = 0x20;
    private final byte CAN_PROVIDE_LOCATION_INFO      = 0x40;
    private final byte UNUSED_5                       = (byte) 0x80;

    /**
     * Starts at 0, so every capability is off until the constructor turns it on.
     */
    private byte mRichPresenceState;
    private UniqueKey mUniqueKey;
    private String mDisplayName;
    private XmppPresence mPresence;
    private String mStatusMessage;
    private ArrayList<String> mGroups;
    private String mBareJid;

    UniversalContactDescriptor(UniversalContactType type,
                               String id,
                               String displayName,
                               XmppPresence presence,
                               String statusMessage,
                               Trit isOnThePhone,
                               Trit isLocationProvider,
                               Trit hasCalendarInfo,
                               List<String> inGroups)
    {
        // Sole basis of equals() and hashCode().
        mUniqueKey = new UniqueKey(id, type);

        // Force the DisplayName to always start w/an upper case letter
        if((displayName != null) && (displayName.length() > 0))
        {
            // Null or empty names are stored as null. Only the text after the first character is
            // trimmed, so "alice  " becomes "Alice", while " bob" keeps its leading space and a
            // one-character name is only upper-cased.
            if (displayName.length() == 1)
            {
                mDisplayName = "" + Character.toUpperCase(displayName.charAt(0));
            }
            else
            {
                mDisplayName = Character.toUpperCase(displayName.charAt(0)) + displayName.substring(1).trim();
            }
        }
        else
        {
            mDisplayName = null;
        }
        mPresence = presence;
        mStatusMessage = statusMessage;

        // The copy keeps later changes to the caller's list out of this descriptor. With no list
        // given, mGroups stays null and getGroups() returns null.
        if (inGroups != null)
        {
            mGroups = new ArrayList<String>(inGroups);
        }

        // NOT_SUPPORTED leaves the value bit alone; the getter still reports NOT_SUPPORTED because
        // it checks the capability bit first.
        if(isOnThePhone == Trit.NOT_SUPPORTED)
        {
            //Turn off the CAN_PROVIDE_ON_THE_PHONE_INFO flag
            mRichPresenceState &= ~CAN_PROVIDE_ON_THE_PHONE_INFO;
        }
        else
        {
            //Turn on the CAN_PROVIDE_ON_THE_PHONE_INFO flag
            mRichPresenceState |= CAN_PROVIDE_ON_THE_PHONE_INFO;
            // The capability bit must be set too, otherwise isOnThePhone() ignores this value.
            setOnThePhoneStatus(isOnThePhone == Trit.TRUE);
        }

        if(isLocationProvider == Trit.NOT_SUPPORTED)
        {
            //Turn off the CAN_PROVIDE_LOCATION_INFO flag
            mRichPresenceState &= ~CAN_PROVIDE_LOCATION_INFO;
        }
        else
        {
            //Turn on the CAN_PROVIDE_LOCATION_INFO flag
            mRichPresenceState |= CAN_PROVIDE_LOCATION_INFO;
            setLocationProviderStatus(isLocationProvider == Trit.TRUE);
        }

        if(hasCalendarInfo == Trit.NOT_SUPPORTED)
        {
            //Turn off the CAN_PROVIDE_CALENDAR_INFO flag
            mRichPresenceState &= ~CAN_PROVIDE_CALENDAR_INFO;
        }
        else
        {
            //Turn on the CAN_PROVIDE_CALENDAR_INFO flag
            mRichPresenceState |= CAN_PROVIDE_CALENDAR_INFO;
            setCalendarInfoStatus(hasCalendarInfo == Trit.TRUE);
        }
    }

    /**
     * Gets key used to identify this contact.
     *
     * @return Key of this descriptor's UniqueKey.
     */
    public String getKey()
    {
        return mUniqueKey.getKey();
    }

    /**
     * Gets unique key.  This provides a unique identifier which is scoped by the actual "type"
     * of the contact.
     *
     * @return UniqueKey.
     */
    public UniqueKey getUniqueKey()
    {
        return mUniqueKey;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    /**
     * Gets list of group names that this contact belongs to.
     *
     * @return List of user groups. Possibly {@code null} if no groups were given.
     */
    public List<String> getGroups()
    {
        return mGroups;
    }

    public boolean isOfType(UniversalContactType testType)
    {
        return mUniqueKey.getType() == testType;
    }

    public String getStatusMessage()
    {
        return mStatusMessage;
    }

    public XmppPresence getPresence()
    {
        return mPresence;
    }

    public Trit isOnThePhone()
    {
        // Capability is tested before the value, so a leftover value bit never shows through once
        // the capability is off.
        if((mRichPresenceState & CAN_PROVIDE_ON_THE_PHONE_INFO) == 0)
        {
            return Trit.NOT_SUPPORTED;
        }
        return (mRichPresenceState & ON_THE_PHONE_FLAG) != 0 ? Trit.TRUE : Trit.FALSE;
    }

    public Trit hasCalendarInfo()
    {
        if((mRichPresenceState & CAN_PROVIDE_CALENDAR_INFO) == 0)
        {
            return Trit.NOT_SUPPORTED;
        }
        return (mRichPresenceState & HAS_CALENDAR_INFO_FLAG) != 0 ? Trit.TRUE : Trit.FALSE;
    }

    public Trit isLocationProvider()
    {
        if((mRichPresenceState & CAN_PROVIDE_LOCATION_INFO) == 0)
        {
            return Trit.NOT_SUPPORTED;
        }
        return (mRichPresenceState & IS_LOCATION_PROVIDER_FLAG) != 0 ? Trit.TRUE : Trit.FALSE;
    }

    /**
     * This always throws. Use isOfType() to compare types.
     */
    @Deprecated
    public UniversalContactType getType() throws Exception
    {
        // TODO - Track down and remove code which tests this value.  Any code which
        // uses the returned value of this method is likely to be flawed in its assumptions
        // about valid types and therefore yield unexpected results.
        throw new Exception("Forbidden because unsafe.  Use isOfType() instead");
    }

    /**
     * Returns the contact type without any safety checks; callers should prefer isOfType().
     */
    public UniversalContactType getType_doNotTestResult()
    {
        // TODO - Track down and remove code which tests the returned value.
        return mUniqueKey.getType();
    }

    /**
     * Only the UniqueKey is hashed, matching equals(). Descriptors of different subclasses with
     * equal keys hash alike.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;

        result = prime * result + ((mUniqueKey == null) ? 0 : mUniqueKey.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        // The identity hash tells apart distinct instances that share a key, which equals() treats
        // as the same.
        return getClass().getSimpleName() + " " +
                          "[mDisplayName=" + "'" + mDisplayName + "'" +
                          ", UniqueKey=" + getUniqueKey() +
                          ", mType=" + getType_doNotTestResult() +
                          "]" +
              " " + System.identityHashCode(this);
    }

    /**
     *<p>Test of equality is limited to the UniqueKey.
     *
     *@see UniversalContactDescriptor#hashCode()
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        if(this == obj)
        {
            result = true;
        }
        else if(obj == null)
        {
            result = false;
        }
        else if(obj instanceof UniversalContactDescriptor)
        {
            UniversalContactDescriptor other = (UniversalContactDescriptor) obj;

            if (mUniqueKey == null)
            {
                if (other.mUniqueKey != null)
                {
                    result = false;
                }
                else
                {
                    result = true;
                }
            }
            else if(mUniqueKey.equals(other.mUniqueKey))
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * Convenience method to check if this descriptor is also a (aka represents) a SuperContact.
     * @return True if and only if this descriptor is a SuperContact; otherwise, it returns false.
     */
    public boolean isSuperContact()
    {
        return false;
    }

    /**
     * Gets bare JID for this contact.
     * @return JID. May be {@code null}.
     */
    public String getBareJid()
    {
        return mBareJid;
    }

    /**
     * Gets bare JIDs for sub-contacts in this group.  This default implementation
     * posts and returns ScsResult.SCS_NOT_FOUND.
     *
     * @return Result code corresponding to the completion status of this operation.
     */
    public ScsResult getSubContactBareJids(final AsyncResultHandler<Collection<String>> handler)
    {
        // The same code reaches the handler with a null collection and is also returned.
        // Subclasses with sub-contacts override this.
        handler.postResult(ScsResult.SCS_NOT_FOUND, null);
        return ScsResult.SCS_NOT_FOUND;
    }

    /**
     * Gets the sub-contacts of this contact.  This default implementation
     * posts ScsResult.SCS_NOT_AVAILABLE.
     * @param includeSelf Flag indicating whether this contact is to be included.
     * @param handler Function to return results back to the caller.
     */
    public void getSubContacts(boolean includeSelf, final AsyncResultHandler<Collection<UniversalContactDescriptor>> handler)
    {
        // The handler gets SCS_NOT_AVAILABLE with a null collection whatever includeSelf is.
        handler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
    }

    /**
     * Attempts to generate a dialable number from the passed-in phone number.
     *
     * @param number Phone number string.
     * @return The dialable form of the number as produced by DialplanHelper.
     */
    protected String makePhoneNumberDialable(String number)
    {
        String dialableNumber = DialplanHelper.makePhoneNumberDialable(number);

        return dialableNumber;
    }

    /*package*/ void setOnThePhoneStatus(boolean onThePhoneStatus)
    {
        // The cast is needed because | and & promote to int. For example, state 0x11 set to false
        // gives 0x11 & ~0x1 = 0x10, and the capability bit stays set.
        mRichPresenceState = (byte)( onThePhoneStatus ?
                mRichPresenceState | ON_THE_PHONE_FLAG :
                mRichPresenceState & ~ON_THE_PHONE_FLAG);
    }

    /*package*/ void setCalendarInfoStatus(boolean hasCalendarInfo)
    {
        mRichPresenceState = (byte)( hasCalendarInfo ?
                mRichPresenceState | HAS_CALENDAR_INFO_FLAG :
                mRichPresenceState & ~HAS_CALENDAR_INFO_FLAG);
    }

    /*package*/ void setLocationProviderStatus(boolean isLocationProvider)
    {
        mRichPresenceState = (byte)( isLocationProvider ?
                mRichPresenceState | IS_LOCATION_PROVIDER_FLAG :
                mRichPresenceState & ~IS_LOCATION_PROVIDER_FLAG);
    }

    /*package*/ void setStatusMessage(String statusMessage)
    {
        mStatusMessage = statusMessage;
    }

    /*package*/ void setPresence(XmppPresence presence)
    {
        mPresence = presence;
    }

    /**
     * Overrides the contact's display name.
     *
     * @param displayName String representing the contact's overriden
     * displayname.
     */
    public void setDisplayName(String displayName)
    {
        // Stored as given, with none of the capitalising or trimming the constructor applies.
        mDisplayName = displayName;
    }

    /**
     * Sets this contact's bare JID.
     *
     * @param bareJid JID of this contact.
     */
    public void setBareJid(String bareJid)
    {
        mBareJid = bareJid;
    }

    /**
     * Hands the task to the application's background task executer.
     *
     * @param task Pointer to the task to be run asynchronously off of the UI thread.
     */
    protected void runInBackground(BackgroundTask<?> task)
    {
        // Queued on the application-wide executer. This returns without waiting for the task.
        ScsCommander.getInstance().getBackgroundTaskExecuter().addTask(task);
    }

    /**
     * Gets the type of the preferred phone number.
     * @param resultHandler Function to return results back to the caller.
     */
    public abstract void getPrimaryPhoneNumberType(final AsyncResultHandler<Integer> resultHandler);

    /**
     * Return phone number.
     * @param type  Type of phone number to be requested (i.e. home, business, mobile, ...)
     * @param stripDialSuffix Flag indicating whether to strip any dial suffixes.
     * @param resultHandler Function to return results back to the caller.
     */
    public abstract void getPhoneNumberForType(int type, boolean stripDialSuffix, final AsyncResultHandler<List<String>> resultHandler);

    /**
     * Gets the list of available phone number types
     * @param resultHandler Function to return results back to the caller.
     */
    public abstract void getAvailablePhoneNumberTypes(final AsyncResultHandler<List<Integer>> resultHandler);

    /**
     * Gets the calendar information.
     *
     * @return Calendar information as a string.
     */
    public abstract String getCalendarInfoAsString();

    /**
     * Gets the primary phone numbers.
     *
     * @param stripCountryPrefix Flag indicating if any country prefixes are to be stripped off.
     * @param resultHandler Function to return results back to the caller.
     */
    public abstract void getPrimaryPhoneNumbers(boolean stripCountryPrefix, final AsyncResultHandler<List<String>> resultHandler);

    /**
     * Gets the Primary Email Address type.
     *
     * @param resultHandler Function to return results back to the caller.
     */
    public abstract void getPrimaryEmailAddressType(final AsyncResultHandler<Integer> resultHandler);

    /**
     * Gets the primary Email addresses.
     *
     * @param resultHandler Function to return results back to the caller.
     */
    public abstract void getPrimaryEmailAddresses(final AsyncResultHandler<List<String>> resultHandler);

    /**
     * Gets the list of available Email address types
     * @param resultHandler Function to return results back to the caller.
     */
    public abstract void getAvailableEmailAddressTypes(final AsyncResultHandler<List<Integer>> resultHandler);

    /**
     * Gets email addresses by type
     *
     * @param type  Type of email address to be requested (i.e. home, business, mobile, ...)
     * @param resultHandler Function to return results back to the caller.
     */
    public abstract void getEmailAddressesForType(int type, final AsyncResultHandler<List<String>> resultHandler);

    /**
     * Gets Postal address by type.
     *
     * @param type Type of postal address requested (i.e. home, business, mobile, ...)
     * @param resultHandler Function to return results back to the caller.
     */
    public abstract void getPostalAddressByType(int type, final AsyncResultHandler<List<ScsUserAddress>> resultHandler);

    /**
     * Gets the list of available postal address types
     *
     * @param resultHandler Function to return results back to the caller.
     */
    public abstract void getPostalAddressTypes(final AsyncResultHandler<List<Integer>> resultHandler);

    /**
     * Indicates whether a call operation is supported by this UniversalContactDescriptor.
     * @return True if supported; otherwise, false is returned.
     */
    public abstract boolean isCallOperationSupported();

    /**
     * Indicates whether a send IM operation is supported by this UniversalContactDescriptor.
     * @return True if supported; otherwise, false is returned.
     */
    public abstract boolean isSendImOperationSupported();

    /**
     * Indicates whether a follow operation is supported by this UniversalContactDescriptor.
     * @return True if supported; otherwise, false is returned.
     */
    public abstract boolean isFollowOperationSupported();

    /**
     * Indicates whether sending of an email is supported by this UniversalContactDescriptor.
     * @return True if supported; otherwise, false is returned.
     */
    public abstract boolean isSendEmailOperationSupported();
}
