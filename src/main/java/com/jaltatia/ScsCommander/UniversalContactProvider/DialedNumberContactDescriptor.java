/*
 * Represents a contact that is only a dialed phone number, stored as the descriptor's key. Its one
 * piece of data is that number, which getPrimaryPhoneNumbers returns either raw or made dialable.
 * Typed phone, email, postal and calendar queries answer at once with an error code or null, and
 * only the call operation is reported as supported.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserAddress;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;

import java.util.ArrayList;
import java.util.List;

public class DialedNumberContactDescriptor extends UniversalContactDescriptor {

    private static ScsLog Log = new ScsLog(DialedNumberContactDescriptor.class);
	
	/**
	 * Short form used when a number has no stored contact: the type is fixed to
	 * DIALED_NUMBER_CONTACT and the number becomes the key. Presence, avatar and multimedia types
	 * are null, and every Trit is NOT_SUPPORTED.
	 */
	public DialedNumberContactDescriptor(String phoneNumber, String displayName) {
		super(UniversalContactType.DIALED_NUMBER_CONTACT, phoneNumber, displayName, null, null, Trit.NOT_SUPPORTED, Trit.NOT_SUPPORTED, Trit.NOT_SUPPORTED, null);
	}
			
	public DialedNumberContactDescriptor(UniversalContactType type, String key, String displayName,
			XmppPresence presence, String avatarUrl, Trit userBlocked,
			Trit userRegistered, Trit assignableToContactGroup,
			List<String> multimediaTypes) {
		super(type, key, displayName, presence, avatarUrl, userBlocked,
				userRegistered, assignableToContactGroup, multimediaTypes);
	}

	@Override
	public void getPrimaryPhoneNumbers(boolean adjusted, AsyncResultHandler<List<String>> resultHandler) {
		// The key is the number; with adjusted true it goes through makePhoneNumberDialable first.
		String phoneNumber = getKey();
		if (adjusted) {
			phoneNumber = makePhoneNumberDialable(phoneNumber);
		}
		
		// A null or empty number yields SCS_NOT_FOUND; otherwise the result is a one-element list,
		// so key 5551234 with adjusted false gives [5551234].
		if (phoneNumber != null && phoneNumber.length() > 0) {
			List<String> numbers = new ArrayList<String>();
			numbers.add(phoneNumber);
			resultHandler.postResult(ScsResult.SCS_OK, numbers);
		} else {
			resultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
		}
	}

    @Override
    public void getPhoneNumberForType(int phoneNumberType, boolean adjusted, AsyncResultHandler<List<String>> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
    }

    @Override
    public void getPrimaryPhoneNumberType(AsyncResultHandler<Integer> resultHandler) {
    	// Answers SCS_NOT_FOUND with -1 as the type, the same value getPrimaryEmailAddressType
    	// posts.
    	resultHandler.postResult(ScsResult.SCS_NOT_FOUND, -1);
    }
	
    @Override
    public void getAvailablePhoneNumberTypes(AsyncResultHandler<List<Integer>> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
    }

    @Override
    public String getCalendarInfoAsString() {
        return null;
    }

    @Override
    public void getAvailableEmailAddressTypes(AsyncResultHandler<List<Integer>> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
    }
    
    @Override
    public void getEmailAddressesForType(int emailAddressType, AsyncResultHandler<List<String>> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
    }
    
    @Override
    public void getPrimaryEmailAddresses(AsyncResultHandler<List<String>> resultHandler) {
        // A dialed number carries no email address, so the email queries answer SCS_NOT_AVAILABLE.
        resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
    }
    
    @Override
    public void getPrimaryEmailAddressType(AsyncResultHandler<Integer> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, -1);
    }
    
    @Override
    public void getPostalAddressTypes(AsyncResultHandler<List<Integer>> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
    }
    
    @Override
    public void getPostalAddressByType(int addressType, AsyncResultHandler<List<ScsUserAddress>> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
    }
    
    @Override
    public boolean isCallOperationSupported()
    {
    	// Calling is the only operation reported as supported; email, IM and follow are not.
    	return true;
    }
    
    @Override
    public boolean isSendEmailOperationSupported()
    {
    	return false;
    }
    
    @Override
    public boolean isSendImOperationSupported()
    {
    	return false;
    }
    
    @Override
    public boolean isFollowOperationSupported()
    {
    	return false;
    }

}
