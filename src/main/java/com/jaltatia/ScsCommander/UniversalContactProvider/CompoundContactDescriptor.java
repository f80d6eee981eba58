/*
 * Merges several contact descriptors of different types into one contact whose type is
 * COMPOUND_CONTACT, keeping them in a list sorted by type ordinal and then key. Capability checks
 * and synchronous getters ask the sub-contacts in list order and use the first useful answer.
 * Asynchronous lookups either walk a copied iterator one sub-contact at a time, moving on only
 * when a reply fails, or ask every sub-contact at once and merge the replies. The chosen primary
 * phone and email types are stored in ScsSharedPreferences under getUniqueKey(), checked again on
 * the next lookup and re-chosen when they no longer yield data. addSubContact and removeSubContact
 * are the only mutators, and both rebuild the cached type flags that isOfType reads.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.UniversalContactProvider.utils.UpDownCounter;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserAddress;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A Java realization of a descriptor of an 'Universal' contact
 *
 * A contact descriptor is a single type holder implementation aggregating multiple inner contact descriptors (type is always {@link UniversalContactType#COMPOUND_CONTACT}).
 *
 * Every operation [such as {@link #isCallOperationSupported()} ] returns true if at least one of the inner contact descriptors returned true, or false.
 *
 * Getter methods (such as {@link #getBareJid()}) will iterate the contained descriptors (starting from the first one) and return the first
 * valid result. If no valid result is found the default result will be returned - 'null' or -1 in case of IDs.
 */
public class CompoundContactDescriptor extends UniversalContactDescriptor {
	
	/**
	 * Orders sub-contacts by type ordinal, then by key; two descriptors that compare equal here
	 * count as duplicates, so addSubContact rejects the second one.
	 */
	Comparator<UniversalContactDescriptor> mSortingCriteria;
	/**
	 * Source of the id passed to the superclass; getNextId reads and increments it under the class
	 * lock.
	 */
	private static int sNextId;
	private static ScsLog Log = new ScsLog(CompoundContactDescriptor.class);
	/**
	 * Set to mSubContacts.hashCode() after each add or remove, so it changes whenever the
	 * membership changes.
	 */
	private int mHash;

	private List<UniversalContactDescriptor >mSubContacts ;
	private String mDisplayName ;
	/**
	 * One flag per UniversalContactType ordinal, true when at least one sub-contact has that type;
	 * recomputeSubContactTypes rebuilds it.
	 */
	private boolean [] mSubContactTypesArray;
	CompoundContactDescriptor() {
		// All three Trit flags start as NOT_SUPPORTED, and the id comes from the static counter,
		// so each compound contact gets a different id string such as "0", "1" and so on.
		super(UniversalContactType.COMPOUND_CONTACT, getNextId(), null, null, null, Trit.NOT_SUPPORTED, Trit.NOT_SUPPORTED, Trit.NOT_SUPPORTED, null);
		mHash = 0;
		mSortingCriteria = new Comparator<UniversalContactDescriptor>() {

			@Override
			public int compare(UniversalContactDescriptor lhs, UniversalContactDescriptor rhs) {
				// Compares by enum ordinal first, so all sub-contacts of one type sit together,
				// and the string keys decide order only within a type.
				if(lhs.getType_doNotTestResult().ordinal() < rhs.getType_doNotTestResult().ordinal()) 
					return -1;
				if(lhs.getType_doNotTestResult().ordinal() > rhs.getType_doNotTestResult().ordinal()) 
					return 1;
					
				return lhs.getKey().compareTo(rhs.getKey());
			}
			
		};
		mSubContacts = new ArrayList<UniversalContactDescriptor>();
		mDisplayName = "";
		// Sized to the number of enum constants, so any ordinal from getType_doNotTestResult() is
		// a valid index.
		mSubContactTypesArray = new boolean[UniversalContactType.values().length];
	}

	@Override
	public boolean isFollowOperationSupported() {
		// The result is true if any sub-contact supports the operation; with no sub-contacts the
		// loop never runs and the result is false.
		for(UniversalContactDescriptor contactDescriptor : mSubContacts) {
			if(contactDescriptor.isFollowOperationSupported()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isCallOperationSupported() {
		for(UniversalContactDescriptor contactDescriptor : mSubContacts) {
			if(contactDescriptor.isCallOperationSupported()) {
				return true;
			}
		}
		return false;	}

	@Override
	public boolean isSendImOperationSupported() {
		for(UniversalContactDescriptor contactDescriptor : mSubContacts) {
			if(contactDescriptor.isSendImOperationSupported()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isSendEmailOperationSupported() {
		for(UniversalContactDescriptor contactDescriptor : mSubContacts) {
			if(contactDescriptor.isSendEmailOperationSupported()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void getPrimaryPhoneNumbers(final boolean applyDialplan, final AsyncResultHandler<List<String> > resultHandler) {
		// Two stages: first settle the primary phone type, which may read or write preferences,
		// then fetch numbers of that type from the first sub-contact that has them.
		getPrimaryPhoneNumberType(new AsyncResultHandler<Integer>(){
			@Override
			public void processResult(ScsResult result, Integer t) {
				if (result == ScsResult.SCS_OK && t != null) {
					List<UniversalContactDescriptor> allSubContacts = new ArrayList<UniversalContactDescriptor>(
							mSubContacts);
					// A copy of the list is iterated because replies may arrive later; changing
					// mSubContacts during the chain would otherwise break a live ArrayList
					// iterator.
					getPhoneNumberForTypeFromIterator(allSubContacts.iterator(), t,
							applyDialplan, resultHandler);
				} else {
					resultHandler.postResult(result, null);
				}
			}

		});
	}

	@Override
	public void getPhoneNumberForType(int phoneType, boolean applyDialplan, AsyncResultHandler<List<String> > resultHandler) {
		Log.d("ScsCommander", "getPhoneNumberForType: from prefs: " + phoneType);
		List<UniversalContactDescriptor> allSubContacts = new ArrayList<UniversalContactDescriptor>(
				mSubContacts);
		getPhoneNumberForTypeFromIterator(allSubContacts.iterator(), phoneType,
				applyDialplan, resultHandler);
	}

	@Override
	public void getPrimaryPhoneNumberType(final AsyncResultHandler<Integer> resultHandler) {
		
		// -1 is the default when nothing is stored, and it also serves as the "no stored type"
		// marker below.
		final int primaryPhoneType = ScsSharedPreferences.getInstance().getPrimaryPhoneNumberType(getUniqueKey(), -1);
		Log.d("ScsCommander", "getPrimaryPhoneNumberType: from prefs: " + primaryPhoneType);
		List<UniversalContactDescriptor> allSubContacts = new ArrayList<UniversalContactDescriptor>(
				mSubContacts);

		if(primaryPhoneType != -1) {
			getPhoneNumberForTypeFromIterator(allSubContacts.iterator(), primaryPhoneType, false, new AsyncResultHandler<List<String>>() {
				@Override
				public void processResult(ScsResult result, List<String> t) {
					// The iterator helper posts SCS_OK only with a non-null list, so t.size() is
					// reached only when t exists; a non-null but empty list also counts as the
					// stored type no longer being valid.
					if(result == ScsResult.SCS_OK && t.size() > 0) {
						resultHandler.postResult(ScsResult.SCS_OK, primaryPhoneType);
					} else {
						// if we get here the stored primaryPhoneType is no longer valid
						Log.d("ScsCommander", "primaryPhoneType no longer valid - reseeding it");
						// Setting the value back to -1 before the recursive call makes the next
						// run take the search branch, so the recursion goes only one level deep.
						ScsSharedPreferences.getInstance().setPrimaryPhoneNumberType(getUniqueKey(), -1);
						// and re-run the whole thing
						getPrimaryPhoneNumberType(resultHandler);
					}
				}
			});
		} else {
			// no stored primary phone type - search the sub-contacts for the first non-empty type and store it
			getFirstPrimaryPhoneNumberTypeFromIterator(allSubContacts.iterator(), resultHandler);
		}
	}

	@Override
	public void getAvailablePhoneNumberTypes(final AsyncResultHandler<List<Integer> > resultHandler) {
		// A set merges duplicates, so a type reported by two sub-contacts appears once in the
		// result.
		final Set<Integer> availablePhoneTypes = new HashSet<Integer>();
		// The counter is seeded with the number of sub-contacts and each reply decrements it; the
		// merged list is posted only on the call where decrement() returns true. With no
		// sub-contacts, no request is sent and resultHandler is never called.
		final UpDownCounter resultCounter = new UpDownCounter(mSubContacts.size());
		for (UniversalContactDescriptor contactDescriptor : mSubContacts) {
			contactDescriptor.getAvailablePhoneNumberTypes(new AsyncResultHandler<List<Integer> >() {
				@Override
				public void processResult(ScsResult result, List<Integer> t) {
					// Failed or null replies still decrement the counter, so one unanswered type
					// lookup does not block the merged answer.
					if(result == ScsResult.SCS_OK && t != null) {
						availablePhoneTypes.addAll(t);
					}
					if(resultCounter.decrement()) {
						// An empty union is reported as SCS_NOT_FOUND together with an empty list,
						// not null.
						resultHandler.postResult((availablePhoneTypes == null || availablePhoneTypes.size() == 0) ? ScsResult.SCS_NOT_FOUND : ScsResult.SCS_OK, new ArrayList<Integer>(availablePhoneTypes));
					}
				}				
			});
		}
	}


	@Override
	public void getPrimaryEmailAddresses(final AsyncResultHandler<List<String> > resultHandler) {
		// Same two-stage flow as getPrimaryPhoneNumbers: resolve the primary email type, then take
		// the first sub-contact that returns addresses for it.
		getPrimaryEmailAddressType(new AsyncResultHandler<Integer>(){
			@Override
			public void processResult(ScsResult result, Integer t) {
				if (result == ScsResult.SCS_OK && t != null) {
					List<UniversalContactDescriptor> allSubContacts = new ArrayList<UniversalContactDescriptor>(
							mSubContacts);
					getEmailAddressForTypeFromIterator(allSubContacts.iterator(), t, resultHandler);
				} else {
					resultHandler.postResult(result, null);
				}
			}

		});
	}

	@Override
	public void getEmailAddressesForType(int emailType, AsyncResultHandler<List<String> > resultHandler) {
		Log.d("ScsCommander", "getEmailAddressesForType: from prefs: " + emailType);
		List<UniversalContactDescriptor> allSubContacts = new ArrayList<UniversalContactDescriptor>(
				mSubContacts);
		getEmailAddressForTypeFromIterator(allSubContacts.iterator(), emailType, resultHandler);
	}

	@Override
	public void getPrimaryEmailAddressType(final AsyncResultHandler<Integer> resultHandler) {

		// Reads the stored email type under the same unique key used by the phone preference; -1
		// means nothing is stored.
		final int primaryEmailType = ScsSharedPreferences.getInstance().getPrimaryEmailType(getUniqueKey(), -1);
		Log.d("ScsCommander", "getPrimaryEmailAddressType: from prefs: " + primaryEmailType);
		List<UniversalContactDescriptor> allSubContacts = new ArrayList<UniversalContactDescriptor>(
				mSubContacts);

		if(primaryEmailType != -1) {
			getEmailAddressForTypeFromIterator(allSubContacts.iterator(), primaryEmailType, new AsyncResultHandler<List<String>>() {
				@Override
				public void processResult(ScsResult result, List<String> t) {
					// As with phone types, an empty list from the first matching sub-contact makes
					// the stored type invalid, so it is cleared and chosen again by search.
					if(result == ScsResult.SCS_OK && t.size() > 0) {
						resultHandler.postResult(ScsResult.SCS_OK, primaryEmailType);
					} else {
						// if we get here the stored primaryEmailType is no longer valid
						Log.d("ScsCommander", "primaryPhoneType no longer valid - reseeding it");
						ScsSharedPreferences.getInstance().setPrimaryEmailType(getUniqueKey(), -1);
						// and re-run the whole thing
						getPrimaryEmailAddressType(resultHandler);
					}
				}
			});
		} else {
			// no stored primary email type - search the sub-contacts for the first non-empty type and store it
			getFirstPrimaryEmailAddressTypeFromIterator(allSubContacts.iterator(), resultHandler);
		}
	}


	@Override
	public void getAvailableEmailAddressTypes(final AsyncResultHandler<List<Integer> > resultHandler) {
		// Fan-out and merge as in getAvailablePhoneNumberTypes: every sub-contact is asked, and
		// the union is posted once the counter reports completion.
		final Set<Integer> availableEmailAddressTypes = new HashSet<Integer>();
		final UpDownCounter resultCounter = new UpDownCounter(mSubContacts.size());

		for (UniversalContactDescriptor contactDescriptor : mSubContacts) {
			contactDescriptor.getAvailableEmailAddressTypes(new AsyncResultHandler<List<Integer> >() {
				@Override
				public void processResult(ScsResult result, List<Integer> t) {
					if(result == ScsResult.SCS_OK && t != null) {
						availableEmailAddressTypes.addAll(t);
					}
					if(resultCounter.decrement()) {
						resultHandler.postResult((availableEmailAddressTypes == null || availableEmailAddressTypes.size() == 0) ? ScsResult.SCS_NOT_FOUND : ScsResult.SCS_OK, new ArrayList<Integer>(availableEmailAddressTypes));
					}
				}				
			});
		}	}


	@Override
	public void getPostalAddressTypes(final AsyncResultHandler<List<Integer> > resultHandler) {
		// Postal address types are merged the same way; with no sub-contacts the handler is never
		// called.
		final Set<Integer> availablePostalAddressTypes = new HashSet<Integer>();
		final UpDownCounter resultCounter = new UpDownCounter(mSubContacts.size());

		for (UniversalContactDescriptor contactDescriptor : mSubContacts) {
			contactDescriptor.getPostalAddressTypes(new AsyncResultHandler<List<Integer> >() {
				@Override
				public void processResult(ScsResult result, List<Integer> t) {
					if(result == ScsResult.SCS_OK && t != null) {
						availablePostalAddressTypes.addAll(t);
					}
					if(resultCounter.decrement()) {
						resultHandler.postResult((availablePostalAddressTypes == null || availablePostalAddressTypes.size() == 0) ? ScsResult.SCS_NOT_FOUND : ScsResult.SCS_OK, new ArrayList<Integer>(availablePostalAddressTypes));
					}
				}				
			});
		}	
	}

	@Override
	public void getPostalAddressByType(int addressType, AsyncResultHandler<List<ScsUserAddress> > resultHandler) {
		// Postal addresses by type come from the first sub-contact, in sorted order, that answers
		// SCS_OK with a non-null list.
		List<UniversalContactDescriptor> allSubContacts = new ArrayList<UniversalContactDescriptor>(
				mSubContacts);
		getPostalAddressForTypeFromIterator(allSubContacts.iterator(), addressType, resultHandler);
	}
	
	public String toString() {
		// Produces a header line with the sub-contact count, then one indented line per
		// sub-contact, each ended by CRLF.
		String result = super.toString() + " (has " + mSubContacts.size() + " sub-contacts)\r\n";
		for(UniversalContactDescriptor sb: mSubContacts) {
			result += "    "+ sb.toString() + "\r\n";
		}
		return result;
	}

	@Override
	public boolean isOfType(UniversalContactType contactType) {
		// A compound contact always matches its own type; any other type matches when at least one
		// sub-contact has it, going by the cached flags.
		if(contactType == UniversalContactType.COMPOUND_CONTACT) {
			return true;
		}
		return hasContactType(contactType);
	}

	@Override
	public String getBareJid() {
		// Only null is skipped here, so an empty JID from an earlier sub-contact would still be
		// returned.
		for(UniversalContactDescriptor sc: mSubContacts ) {
			if(sc.getBareJid() != null) {
				return sc.getBareJid();
			}
		}
		return null;
	}

	@Override
	public String getDisplayName() {
		// the name taken from the first sub-contact added
		return mDisplayName;
	}

	@Override
	public List<String> getGroups() {
		for(UniversalContactDescriptor sc: mSubContacts ) {
			if(sc.getGroups() != null) {
				return sc.getGroups();
			}
		}
		return null;
	}

	@Override
	public String getStatusMessage() {
		for(UniversalContactDescriptor sc: mSubContacts ) {
			// Unlike getBareJid, empty strings are skipped too, so the first non-empty status
			// message wins.
			if(sc.getStatusMessage()!= null && sc.getStatusMessage().length() >0) {
				return sc.getStatusMessage();
			}
		}
		return null;
	}

	@Override
	public XmppPresence getPresence() {
		for(UniversalContactDescriptor sc: mSubContacts ) {
			if(sc.getPresence() != null) {
				return sc.getPresence();
			}
		}
		return null;
	}

	@Override
	public Trit isOnThePhone() {
		// Three-way merge: TRUE as soon as any sub-contact says TRUE; otherwise FALSE if at least
		// one said FALSE; otherwise NOT_SUPPORTED. Example: [NOT_SUPPORTED, FALSE] gives FALSE,
		// [FALSE, TRUE] gives TRUE, and an empty list gives NOT_SUPPORTED.
		int countNoPhone = 0;
		for(UniversalContactDescriptor sc: mSubContacts ) {
			if(sc.isOnThePhone() == Trit.TRUE) {
				return Trit.TRUE;
			}
			if(sc.isOnThePhone() == Trit.FALSE) {
				countNoPhone++;
			}
		}
		if(countNoPhone > 0) {
			return Trit.FALSE;
		}
		return Trit.NOT_SUPPORTED;
	}

	@Override
	public Trit hasCalendarInfo() {
		// Same TRUE, then FALSE, then NOT_SUPPORTED order as isOnThePhone, applied to calendar
		// information.
		int countNoInfo = 0;
		for(UniversalContactDescriptor sc: mSubContacts ) {
			if(sc.hasCalendarInfo() == Trit.TRUE) {
				return Trit.TRUE;
			}
			if(sc.hasCalendarInfo() == Trit.FALSE) {
				countNoInfo++;
			}
		}
		if(countNoInfo > 0) {
			return Trit.FALSE;
		}
		return Trit.NOT_SUPPORTED;	
	}

	@Override
	public Trit isLocationProvider() {
		// Same three-way merge, applied to location support.
		int countNoLocation = 0;
		for(UniversalContactDescriptor sc: mSubContacts ) {
			if(sc.isLocationProvider() == Trit.TRUE) {
				return Trit.TRUE;
			}
			if(sc.isLocationProvider() == Trit.FALSE) {
				countNoLocation++;
			}
		}
		if(countNoLocation > 0) {
			return Trit.FALSE;
		}
		return Trit.NOT_SUPPORTED;		}

	@Override
	public String getCalendarInfoAsString() {
		for(UniversalContactDescriptor sc: mSubContacts ) {
			// The value is read once per sub-contact, and null or empty strings move the search to
			// the next one.
			String str = sc.getCalendarInfoAsString();
			if(str!= null && str.length() >0) {
				return str;
			}
		}			
		return null;
	}


	@Override
	public boolean isSuperContact() {
		return true;
	}

	@Override
	public void getSubContacts(boolean includeExtension, AsyncResultHandler<Collection<UniversalContactDescriptor>> resultHandler) {
		// The includeExtension flag is not used, and the reply is posted at once with SCS_OK, even
		// when the list is empty.
		resultHandler.postResult(ScsResult.SCS_OK, Collections.unmodifiableCollection(mSubContacts));
	}
	
	public Collection<UniversalContactDescriptor> getSubContacts() {
		// Returns a read-only view: callers cannot add or remove through it, but it shows later
		// changes made by addSubContact and removeSubContact.
		return Collections.unmodifiableCollection(mSubContacts);
	}

	public void removeSubContact(UniversalContactDescriptor contactDescriptor) {
		Log.d("ScsCommander", "removeSubContact: " + contactDescriptor.toString());
		// List.remove matches by equals(), not by mSortingCriteria, so a descriptor that the
		// comparator treats as a duplicate may still not be removed.
		mSubContacts.remove(contactDescriptor);
		mHash = mSubContacts.hashCode();
		// The flags are fully rebuilt, so removing the last sub-contact of a type clears that
		// type's flag.
		recomputeSubContactTypes();
	}

	public void addSubContact(UniversalContactDescriptor contactDescriptor) {
		// keep the list sorted through a binary search;
		// never add a sub-contact that is already present
		int insertDestIdx = Collections.binarySearch(mSubContacts, contactDescriptor, mSortingCriteria);
		if(insertDestIdx < 0) {
			// this is the desired outcome:
			// we are adding a non existent element to our list
			Log.d("ScsCommander", "addSubContact: " + contactDescriptor.toString() +" at index " + (-1 - insertDestIdx));
			// binarySearch returns -(insertionPoint) - 1 for a missing element; for example, -3
			// gives index 2, which keeps the list sorted for the next search.
			mSubContacts.add(-1 - insertDestIdx, contactDescriptor);
			mHash = mSubContacts.hashCode();
			recomputeSubContactTypes();
			// The display name is taken only when the list has just become non-empty and no name
			// is set yet; since it starts as "", the first sub-contact added supplies it, and
			// later additions or removals never change it once it is non-empty.
			if(mSubContacts.size() == 1 ) {
				if(mDisplayName == null || mDisplayName.length() == 0) {
					mDisplayName = contactDescriptor.getDisplayName();
				}
			}
		} else {
			// A duplicate, meaning the same type and key, is only logged; the list, the hash and
			// the flags stay unchanged.
			Log.e("ScsCommander", "addSubContact: contact " + contactDescriptor.getUniqueKey().toString() + " already a sub-member of "+
					getUniqueKey().toString()+ "; set=" + mSubContacts.toString());
		}
	}

	public int getSubContactCount() {
		return mSubContacts.size();
	}

	
	private void recomputeSubContactTypes() {
		// Cleared first so that flags for types no longer present do not remain set.
		Arrays.fill(mSubContactTypesArray, false);
		for(UniversalContactDescriptor uc: mSubContacts) {
			mSubContactTypesArray[uc.getType_doNotTestResult().ordinal()] = true;
		}
		
	}

	private boolean hasContactType(UniversalContactType genere) {
		return mSubContactTypesArray[genere.ordinal()];
	}

	private static synchronized String getNextId() {
		// Post-increment hands out the current value and then advances it; synchronized keeps two
		// compound contacts built on different threads from getting the same id.
		return Integer.toString(sNextId++);
	}
	
	private UniqueKey getKeyForSharedPreferences() {
		return new UniqueKey(Integer.toString(mHash), getType_doNotTestResult());
	}
	
	/**
	 * Asks the sub-contacts one by one, each in the callback of the one before, until one reports
	 * a primary type other than -1; that type is saved for this compound contact's key before it
	 * is returned.
	 */
	private void getFirstPrimaryPhoneNumberTypeFromIterator(final Iterator<UniversalContactDescriptor> iter, final AsyncResultHandler<Integer> resultHandler) {
		if(iter.hasNext()) {
			iter.next().getPrimaryPhoneNumberType(new AsyncResultHandler<Integer>() {
				@Override
				public void processResult(ScsResult result, Integer t) {
					if(result == ScsResult.SCS_OK && t.intValue() != -1) {
						// remember it for next time
						ScsSharedPreferences.getInstance().setPrimaryPhoneNumberType(getUniqueKey(), t);
						Log.d("ScsCommander", "getFirstPrimaryPhoneNumberTypeFromIterator saving pref " + t);
						resultHandler.postResult(ScsResult.SCS_OK, t);
					} else {
						// Failure or -1 from this sub-contact moves on to the next one through the
						// same shared iterator.
						getFirstPrimaryPhoneNumberTypeFromIterator(iter, resultHandler);
					}
				}
			});
		} else {
			// When every sub-contact is exhausted, or there were none, the result is SCS_NOT_FOUND
			// with -1, which matches the "none stored" marker used by getPrimaryPhoneNumberType.
			resultHandler.postResult(ScsResult.SCS_NOT_FOUND, -1);
		}
	}
	
	/**
	 * Sequential search: the first sub-contact that replies SCS_OK with a non-null list ends the
	 * chain, even if that list is empty.
	 */
	private void getPhoneNumberForTypeFromIterator(final Iterator<UniversalContactDescriptor> iter, final Integer phoneType, final boolean applyDialplan, final AsyncResultHandler<List<String>> resultHandler) {
		if(iter.hasNext()) {
			iter.next().getPhoneNumberForType(phoneType, applyDialplan, new AsyncResultHandler<List<String>>() {
				@Override
				public void processResult(ScsResult result, List<String> t) {
					if (result == ScsResult.SCS_OK && t != null) {
						resultHandler.postResult(ScsResult.SCS_OK, t);
					} else {
						getPhoneNumberForTypeFromIterator(iter, phoneType, applyDialplan, resultHandler);
					}
				}
			});
		} else {
			// Reached when the iterator runs out; the caller then gets SCS_NOT_FOUND with a null
			// list.
			resultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
		}
	}
	
	/**
	 * Email counterpart of getPhoneNumberForTypeFromIterator: the first SCS_OK non-null reply
	 * wins, and running out gives SCS_NOT_FOUND with null.
	 */
	private void getEmailAddressForTypeFromIterator(final Iterator<UniversalContactDescriptor> iter, final Integer emailType, final AsyncResultHandler<List<String>> resultHandler) {
		if(iter.hasNext()) {
			iter.next().getEmailAddressesForType(emailType, new AsyncResultHandler<List<String>>() {
				@Override
				public void processResult(ScsResult result, List<String> t) {
					if (result == ScsResult.SCS_OK && t != null) {
						resultHandler.postResult(ScsResult.SCS_OK, t);
					} else {
						getEmailAddressForTypeFromIterator(iter, emailType, resultHandler);
					}
				}
			});
		} else {
			resultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
		}
	}
	
	/**
	 * Email counterpart of getFirstPrimaryPhoneNumberTypeFromIterator: the first non -1 type is
	 * saved as this contact's primary email type and returned.
	 */
	private void getFirstPrimaryEmailAddressTypeFromIterator(final Iterator<UniversalContactDescriptor> iter, final AsyncResultHandler<Integer> resultHandler) {
		if(iter.hasNext()) {
			iter.next().getPrimaryEmailAddressType(new AsyncResultHandler<Integer>() {
				@Override
				public void processResult(ScsResult result, Integer t) {
					if(result == ScsResult.SCS_OK && t.intValue() != -1) {
						// remember it for next time
						ScsSharedPreferences.getInstance().setPrimaryEmailType(getUniqueKey(), t);
						Log.d("ScsCommander", "getFirstPrimaryEmailAddressTypeFromIterator saving pref " + t);
						resultHandler.postResult(ScsResult.SCS_OK, t);
					} else {
						getFirstPrimaryEmailAddressTypeFromIterator(iter, resultHandler);
					}
				}
			});
		} else {
			resultHandler.postResult(ScsResult.SCS_NOT_FOUND, -1);
		}
	}
	
	/**
	 * Sequential search for postal addresses: the first SCS_OK non-null list is posted, and
	 * SCS_NOT_FOUND with null once the iterator runs out.
	 */
	private void getPostalAddressForTypeFromIterator(final Iterator<UniversalContactDescriptor> iter, final Integer addressType, final AsyncResultHandler<List<ScsUserAddress>> resultHandler) {
		if(iter.hasNext()) {
			iter.next().getPostalAddressByType(addressType, new AsyncResultHandler<List<ScsUserAddress>>() {
				@Override
				public void processResult(ScsResult result, List<ScsUserAddress> t) {
					if (result == ScsResult.SCS_OK && t != null) {
						resultHandler.postResult(ScsResult.SCS_OK, t);
					} else {
						getPostalAddressForTypeFromIterator(iter, addressType,  resultHandler);
					}
				}
			});
		} else {
			resultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
		}
	}
	

}
