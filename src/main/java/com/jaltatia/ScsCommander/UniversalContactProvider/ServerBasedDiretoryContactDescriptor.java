/*
 * Answers phone and email lookups for a contact by querying directory records from
 * DirectoryManager, selected by the subclass's directory type and this contact's key. Public
 * getters wrap blocking private helpers in background tasks and report through an
 * AsyncResultHandler with SCS_OK, SCS_NOT_FOUND or SCS_NOT_AVAILABLE. The chosen primary phone and
 * email types are cached in ScsSharedPreferences per unique key, with -1 meaning unset. A cached
 * type is checked for a value before use and, if stale, cleared and recomputed from the directory.
 * Email types are translated between directory and caller numbering; phone types pass through
 * unchanged.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

import android.database.Cursor;

import com.jaltatia.ScsCommander.BackgroundTaskExecuter.BackgroundTask;
import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.DirectoryManager.DirectoryManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsDirectoryType;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserAddress;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for contacts backed by a server based directory.
 */
public abstract class ServerBasedDiretoryContactDescriptor extends UniversalContactDescriptor
{
	private static ScsLog Log = new ScsLog(ServerBasedDiretoryContactDescriptor.class);

	/**
	 * Both clauses bind by position: the first ? takes the contact key, and in the typed form the
	 * second ? takes the record type as a decimal string.
	 */
	public static final String sUntypedWhereClause = "_contact_id = ?";
	public static final String sTypedWhereClause = "_contact_id = ? and _type = ?";

	ServerBasedDiretoryContactDescriptor(UniversalContactType type, String key, String displayName, XmppPresence presence,
			String statusMessage, Trit hasCallCapabilities, Trit hasImCapabilities, Trit hasEmailCapabilities, List<String> contactLocations)
	{
		super(type, key, displayName, presence, statusMessage, hasCallCapabilities, hasImCapabilities, hasEmailCapabilities, contactLocations);
	}

	@Override
	public void getPrimaryPhoneNumbers(final boolean applyDialplan, final AsyncResultHandler<List<String>> resultHandler)
	{
		// Inside the task the primary type is resolved (cached or recomputed) before its number is
		// read. A null or empty number, checked after the optional dial-plan step, is reported as
		// SCS_NOT_FOUND with a null list rather than an empty one.
		runInBackground(new BackgroundTask<List<String>>(resultHandler) 
		{
			@Override
			public void run()
			{
				String primaryPhoneNumber;
				primaryPhoneNumber = blockingGetPrimaryPhoneNumber();
				if (applyDialplan)
				{
					primaryPhoneNumber = makePhoneNumberDialable(primaryPhoneNumber);
				}
				if ((primaryPhoneNumber != null) && (primaryPhoneNumber.length() > 0))
				{
					List<String> result = new ArrayList<String>();
					result.add(primaryPhoneNumber);
					postResult(ScsResult.SCS_OK, result);
				}
				else
				{
					postResult(ScsResult.SCS_NOT_FOUND, null);
				}
			}
		});
	}

	@Override
	public void getPhoneNumberForType(final int phoneNumberType, final boolean applyDialplan, final AsyncResultHandler<List<String>> resultHandler)
	{
		Log.d("ScsCommander", "getPhoneNumberForType: from prefs: " + phoneNumberType);
		runInBackground(new BackgroundTask<List<String>>(resultHandler) 
		{
			@Override
			public void run()
			{
				// The phone type is used as the directory record type directly, with no
				// conversion, unlike the email lookups.
				String number = blockingGetPhoneNumber(phoneNumberType);
				if (applyDialplan)
				{
					number = makePhoneNumberDialable(number);
				}
				// The list always holds exactly one entry, null when no row matched, so callers
				// must go by the result code and not by the list size.
				List<String> results = new ArrayList<String>();
				results.add(number);
				postResult(number != null ? ScsResult.SCS_OK : ScsResult.SCS_NOT_FOUND, results);
			}
		});
	}

	@Override
	public void getPrimaryPhoneNumberType(final AsyncResultHandler<Integer> resultHandler)
	{
		// A cached type is first validated by fetching its number. If that fails, the pref is
		// cleared and this method calls itself again. That call finds -1 and takes the else branch
		// to reseed from the directory, so the recursion stops after one extra call.
		final int primaryPhoneType = ScsSharedPreferences.getInstance().getPrimaryPhoneNumberType(getUniqueKey(), -1);
		Log.d("ScsCommander", "getPrimaryPhoneNumberType: from prefs: " + primaryPhoneType);
		if (primaryPhoneType != -1)
		{
			// applyDialplan is false because only whether a number exists matters here; the
			// fetched number itself is discarded.
			getPhoneNumberForType(primaryPhoneType, false, new AsyncResultHandler<List<String>>()
			{
				@Override
				public void processResult(ScsResult resultCode, List<String> results)
				{
					if ((resultCode == ScsResult.SCS_OK) && (results.size() > 0))
					{
						resultHandler.postResult(ScsResult.SCS_OK, primaryPhoneType);
					}
					else
					{
						Log.d("ScsCommander", "primaryPhoneType no longer valid - reseeding it");
						ScsSharedPreferences.getInstance().setPrimaryPhoneNumberType(getUniqueKey(), -1);
						getPrimaryPhoneNumberType(resultHandler);
					}
				}
			});
		}
		else 
		{
			runInBackground(new BackgroundTask<Integer>(resultHandler) 
			{
				@Override
				public void run()
				{
					// The computed type is stored even when it is -1, so a later call again finds
					// no cached type and queries the directory once more.
					int primaryNumberType = blockingGetPrimaryPhoneNumberTypeFromDb();
					Log.d("ScsCommander", "getPrimaryPhoneNumberType saving pref " + primaryNumberType);
					ScsSharedPreferences.getInstance().setPrimaryPhoneNumberType(getUniqueKey(), primaryNumberType);
					postResult(primaryNumberType == -1 ? ScsResult.SCS_NOT_FOUND : ScsResult.SCS_OK, primaryNumberType);
				}
			});
		}
		
	}

	@Override
	public void getAvailablePhoneNumberTypes(final AsyncResultHandler<List<Integer>> resultHandler)
	{
		runInBackground(new BackgroundTask<List<Integer>>(resultHandler) 
		{
			@Override
			public void run()
			{
				List<Integer> phoneNumberTypes = blockingGetAvailablePhoneNumberTypesFromDb();
				// An empty list, not null, is passed along with SCS_NOT_FOUND.
				postResult(phoneNumberTypes.size() > 0 ? ScsResult.SCS_OK : ScsResult.SCS_NOT_FOUND, phoneNumberTypes);
			}
		});
	}

	@Override
	public void getPrimaryEmailAddresses(final AsyncResultHandler<List<String>> resultHandler)
	{
		runInBackground(new BackgroundTask<List<String>>(resultHandler) 
		{
			@Override
			public void run()
			{
				String primaryEmail = blockingGetPrimaryEmailAddress();
				if ((primaryEmail != null) && (primaryEmail.length() > 0))
				{
					List<String> result = new ArrayList<String>();
					result.add(primaryEmail);
					postResult(ScsResult.SCS_OK, result);
				}
				else
				{
					postResult(ScsResult.SCS_NOT_FOUND, null);
				}
			}
		});
	}

	@Override
	public void getEmailAddressesForType(final int emailAddressType, final AsyncResultHandler<List<String>> resultHandler)
	{
		Log.d("ScsCommander", "getEmailAddressesForType: from prefs: " + emailAddressType);
		runInBackground(new BackgroundTask<List<String>>(resultHandler) 
		{
			@Override
			public void run()
			{
				// emailAddressType is in the caller-facing email numbering;
				// blockingGetEmailAddress converts it to the directory type before querying. As
				// with phone numbers, the single-entry list may hold null.
				String emailAddress = blockingGetEmailAddress(emailAddressType);
				List<String> emailAddresses = new ArrayList<String>();
				emailAddresses.add(emailAddress);
				postResult(emailAddress != null ? ScsResult.SCS_OK : ScsResult.SCS_NOT_FOUND, emailAddresses);
			}
		});
	}

	@Override
	public void getPrimaryEmailAddressType(final AsyncResultHandler<Integer> resultHandler)
	{
		// Mirrors getPrimaryPhoneNumberType, but the cached value is in email numbering, for
		// example 2 rather than its directory type 3, so it must not be compared with raw
		// directory types.
		final int primaryEmailAddressType = ScsSharedPreferences.getInstance().getPrimaryEmailType(getUniqueKey(), -1);
		Log.d("ScsCommander", "getPrimaryEmailAddressType: from prefs: " + primaryEmailAddressType);
		if (primaryEmailAddressType != -1)
		{
			getEmailAddressesForType(primaryEmailAddressType, new AsyncResultHandler<List<String>>()
			{
				@Override
				public void processResult(ScsResult resultCode, List<String> results)
				{
					if ((resultCode == ScsResult.SCS_OK) && (results.size() > 0))
					{
						resultHandler.postResult(ScsResult.SCS_OK, primaryEmailAddressType);
					}
					else
					{
						Log.d("ScsCommander", "getPrimaryEmailAddressType no longer valid - reseeding it");
						ScsSharedPreferences.getInstance().setPrimaryEmailType(getUniqueKey(), -1);
						getPrimaryEmailAddressType(resultHandler);
					}
				}
			});
		}
		else 
		{
			runInBackground(new BackgroundTask<Integer>(resultHandler) 
			{
				@Override
				public void run()
				{
					int primaryEmailType = blockingGetPrimaryEmailAddressTypeFromDb();
					Log.d("ScsCommander", "getPrimaryEmailAddressType saving pref " + primaryEmailType);
					ScsSharedPreferences.getInstance().setPrimaryEmailType(getUniqueKey(), primaryEmailType);
					postResult(primaryEmailType == -1 ? ScsResult.SCS_NOT_FOUND : ScsResult.SCS_OK, primaryEmailType);
				}
			});
		}
	}

	@Override
	public void getAvailableEmailAddressTypes(final AsyncResultHandler<List<Integer>> resultHandler)
	{
		runInBackground(new BackgroundTask<List<Integer>>(resultHandler) 
		{
			@Override
			public void run()
			{
				// Types arrive already converted, so directory types 1, 2 and 3 appear as 1, 4 and
				// 2, and every other directory type appears as 3. Two different unmapped directory
				// types therefore both show up as 3.
				List<Integer> emailAddressTypes = blockingGetAvailableEmailAddressTypesFromDb();
				postResult(emailAddressTypes.size() > 0 ? ScsResult.SCS_OK : ScsResult.SCS_NOT_FOUND, emailAddressTypes);
			}
		});
	}

	@Override
	public void getPostalAddressTypes(AsyncResultHandler<List<Integer>> resultHandler)
	{
		// Postal addresses are not read from the directory. The handler is called directly with
		// SCS_NOT_AVAILABLE and a null list, without a background task.
		resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
	}

	@Override
	public void getPostalAddressByType(int addressType, AsyncResultHandler<List<ScsUserAddress>> resultHandler)
	{
		resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
	}

	@Override
	public boolean isCallOperationSupported()
	{
		// Calling and email are offered and IM and follow are not. None of these methods consult
		// the capability Trits passed to the constructor.
		boolean result = true;
		return result;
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

	@Override
	public boolean isSendEmailOperationSupported()
	{
		return true;
	}
	
	@Override
	public String getCalendarInfoAsString()
	{
		// Returns null, so callers must handle the absence of calendar text.
		return null;
	}

	// Private
	private String blockingGetPrimaryPhoneNumber()
	{
		// The type here is either freshly computed from rows whose number column is non-empty, or
		// a cached type that was just confirmed to have a number.
		int primaryPhoneNumberType = blockingGetPrimaryPhoneNumberType();
		return blockingGetPhoneNumber(primaryPhoneNumberType);
	}
	
	private int blockingGetPrimaryPhoneNumberType()
	{
		int primaryPhoneNumberType = ScsSharedPreferences.getInstance().getPrimaryPhoneNumberType(getUniqueKey(), -1);
		Log.d("ScsCommander", "blockingGetPrimaryPhoneNumberType: from prefs: " + primaryPhoneNumberType);
		// Clearing the pref and recursing reaches the -1 branch on the next call, so at most one
		// extra level runs. Every call with a cached type pays one extra directory query for the
		// staleness check.
		if (primaryPhoneNumberType == -1)
		{
			primaryPhoneNumberType = blockingGetPrimaryPhoneNumberTypeFromDb();
			Log.d("ScsCommander", "blockingGetPrimaryPhoneNumberType: new prefs: " + primaryPhoneNumberType);
			ScsSharedPreferences.getInstance().setPrimaryPhoneNumberType(getUniqueKey(), primaryPhoneNumberType);
		}
		else if (blockingGetPhoneNumber(primaryPhoneNumberType) == null)
		{
			Log.d("ScsCommander", "primaryPhoneType no longer valid - reseeding it");
			ScsSharedPreferences.getInstance().setPrimaryPhoneNumberType(getUniqueKey(), -1);
			primaryPhoneNumberType = blockingGetPrimaryPhoneNumberType();
		}
		
		return primaryPhoneNumberType;
	}
	
	private String blockingGetPhoneNumber(int phoneNumberType)
	{
		// column 3 holds the phone number
		return blockingGetValueFromDirectoryDb(getCorrespondingScsDirectoryType(), getKey(), phoneNumberType, 3); 
	}
	
	private int blockingGetPrimaryPhoneNumberTypeFromDb()
	{
		int primaryType = -1;
		List<Integer> allTypes = blockingGetAvailableTypesFromDb(getCorrespondingScsDirectoryType(), getKey(), 3);
		// For [5, 1, 3] the loop keeps 5, then 1, then stops at 3; for [5, 2, 7] it ends with 2.
		// With no rows it returns -1, which callers treat as unset.
		for (Integer type : allTypes)
		{
			// type 3 is preferred, otherwise the lowest available type
			if (type == 3)
			{
				primaryType = type;
				break;
			}
			if ((primaryType == -1) || (type < primaryType))
			{
				primaryType = type;
			}
		}
		return primaryType;
	}
	
	private List<Integer> blockingGetAvailablePhoneNumberTypesFromDb()
	{
		return blockingGetAvailableTypesFromDb(getCorrespondingScsDirectoryType(), getKey(), 3);
	}
	
	private String blockingGetPrimaryEmailAddress()
	{
		int primaryEmailAddressType = blockingGetPrimaryEmailAddressType();
		return blockingGetEmailAddress(primaryEmailAddressType);
	}

	private int blockingGetPrimaryEmailAddressType()
	{
		int primaryEmailAddressType = ScsSharedPreferences.getInstance().getPrimaryEmailType(getUniqueKey(), -1);
		Log.d("ScsCommander", "blockingGetPrimaryEmailAddressType: from prefs: " + primaryEmailAddressType);
		if (primaryEmailAddressType == -1)
		{
			primaryEmailAddressType = blockingGetPrimaryEmailAddressTypeFromDb();
			Log.d("ScsCommander", "blockingGetPrimaryEmailAddressType: new prefs: " + primaryEmailAddressType);
			ScsSharedPreferences.getInstance().setPrimaryEmailType(getUniqueKey(), primaryEmailAddressType);
		}
		else if (blockingGetEmailAddress(primaryEmailAddressType) == null)
		{
			Log.d("ScsCommander", "primaryEmailAddressType no longer valid - reseeding it");
			ScsSharedPreferences.getInstance().setPrimaryEmailType(getUniqueKey(), -1);
			return blockingGetPrimaryEmailAddressType();
		}
		
		Log.d("ScsCommander", "blockingGetPrimaryEmailAddressType: returning: " + primaryEmailAddressType);
		return primaryEmailAddressType;
	}	
	
	/**
	 * Callers pass email numbering; it is mapped to the directory type before the typed query, so
	 * email type 2 queries directory type 3.
	 */
	private String blockingGetEmailAddress(int emailAddressType)
	{
		// column 4 holds the email address
		return blockingGetValueFromDirectoryDb(getCorrespondingScsDirectoryType(), getKey(), convertEmailTypeToDbContactType(emailAddressType), 4);
	}
	
	private int convertDbContactTypeToEmailType(Integer dbContactType)
	{
		// Directory types 1, 2 and 3 map to email types 1, 4 and 2; every other directory type,
		// including 7, maps to 3.
		switch (dbContactType)
		{
			case 1:
				return 1;
			case 2:
				return 4;
			case 3:
				return 2;
			default:
				return 3;
		}
	}
	
	private int convertEmailTypeToDbContactType(int emailType)
	{
		// Inverse of convertDbContactTypeToEmailType for email types 1 to 4: 2 goes to 3 and back
		// to 2, and 3 goes to 7 and back to 3. Unknown email types also map to 7.
		switch (emailType)
		{
			case 1:
				return 1;
			case 2:
				return 3;
			case 3:
				return 7;
			case 4:
				return 2;
			default:
				return 7;
		}
	}
	
	private int blockingGetPrimaryEmailAddressTypeFromDb()
	{
		int primaryType = -1;
		List<Integer> allTypes = blockingGetAvailableTypesFromDb(getCorrespondingScsDirectoryType(), getKey(), 4);
		// Conversion happens before comparison, so preference and lowest value are judged in email
		// numbering. Directory types [2, 7] become 4 and 3 and give 3, while any directory type 3
		// becomes email type 2 and wins.
		for (Integer dbType : allTypes)
		{
			int type = convertDbContactTypeToEmailType(dbType);
			// email type 2 is preferred, otherwise the lowest available type
			if (type == 2)
			{
				primaryType = type;
				break;
			}
			if ((primaryType == -1) || (type < primaryType))
			{
				primaryType = type;
			}
		}
		return primaryType;
	}
	
	private List<Integer> blockingGetAvailableEmailAddressTypesFromDb()
	{
		List<Integer> dbTypes = blockingGetAvailableTypesFromDb(getCorrespondingScsDirectoryType(), getKey(), 4);
		List<Integer> types = new ArrayList<Integer>();
		for (Integer dbType : dbTypes)
		{
			types.add(convertDbContactTypeToEmailType(dbType));
		}
		return types;
	}

	/**
	 * Subclasses choose which directory's records every query in this class reads.
	 */
	protected abstract ScsDirectoryType getCorrespondingScsDirectoryType();
	
	private String blockingGetValueFromDirectoryDb(ScsDirectoryType directoryType, String key, int type, int column)
	{
		String where = sTypedWhereClause;
		String[] args = new String[] {key, Integer.toString(type)};
		
		String value = null;
		DirectoryManager directoryManager = ScsCommander.getInstance().getDirectoryManager();
		// Only the first matching row is read, and any further rows with the same key and type are
		// ignored. A null cursor, no row, or an exception while reading all yield null; the
		// exception is logged, and the finally block closes the cursor in every case.
		Cursor c = directoryManager.getDirectoryRecords(directoryType, where, args, null);
		if (c != null)
		{
			try
			{
				if (c.moveToNext())
				{
					value = c.getString(column);
				}
			}
			catch (Exception e)
			{
				Log.e("ScsCommander", "blockingGetValueFromDirectoryDb: caught exception", e);
			}
			finally
			{
				c.close();
			}
		}
		return value;
	}

	private List<Integer> blockingGetAvailableTypesFromDb(ScsDirectoryType directoryType, String key, int column)
	{
		List<Integer> foundTypes = new ArrayList<Integer>();
		String where = sUntypedWhereClause;
		String[] args = new String[] {key};
		
		DirectoryManager directoryManager = ScsCommander.getInstance().getDirectoryManager();
		// A row contributes its column 2 type only when the requested column is non-empty, so the
		// same helper serves phone (column 3) and email (column 4). Duplicate types are kept.
		// Exceptions are not caught here; they propagate to the caller after the cursor is closed.
		Cursor c = directoryManager.getDirectoryRecords(directoryType, where, args, null);
		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
				{
					do
					{
						String value = c.getString(column);
						if ((value != null) && (value.length() > 0))
						{
							// column 2 holds the record type
							foundTypes.add(c.getInt(2));
						}
					}
					while (c.moveToNext());
				}
			}
			finally
			{
				c.close();
			}
		}
		return foundTypes;
	}
}
