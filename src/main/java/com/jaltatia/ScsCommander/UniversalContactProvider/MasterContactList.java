package com.jaltatia.ScsCommander.UniversalContactProvider;

import com.jaltatia.ScsCommander.CompoundContactDetector.CompoundContactDetector;
import com.jaltatia.ScsCommander.CompoundContactDetector.Heuristics.EquivalentContact;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Master list of every contact plus the compound contacts detected among them. A contact that
 * belongs to a compound is shown on filtered lists through the compound instead of by itself. Each
 * contact's link records the filtered lists that hold it.
 */
class MasterContactList extends CompoundContactDetector implements FilteredContactListOwner {
	private static ScsLog Log = new ScsLog(MasterContactList.class);

	/**
	 * Holds ordinary and compound contacts alike, keyed by UniqueKey. Compound contacts enter
	 * through add() like any other contact.
	 */
	private HashMap<UniqueKey, LinkedUniversalContactDescriptor> mAllContactsMap = new HashMap<UniqueKey, LinkedUniversalContactDescriptor>();
	/**
	 * Every list created by createFilteredContactList until it is destroyed; each contact change
	 * is checked against all of them.
	 */
	private ArrayList<FilteredContactList<? extends UniversalContactDescriptorWrapper>> mFilteredContactLists = new ArrayList<FilteredContactList<? extends UniversalContactDescriptorWrapper>>();

	/**
	 * Clears the master list.
	 */
	@Override
	public synchronized void clear() {
		mAllContactsMap.clear();
		mFilteredContactLists.clear();
		super.clear();	// Also need to clear the compound contacts.
	}

	/**
	 * Get the CompoundContactDescriptor for a supplied UniqueKey (e.g. UniqueKey of a UniversalContactDescriptor)
	 * @param underlyingContactKey
	 * @return the CompoundContactDescriptor that the specified UniqueKey is a part of.
	 */
	public CompoundContactDescriptor getCompoundContactFor(UniqueKey underlyingContactKey) {
		// Returns null both for an unknown key and for a contact that belongs to no compound.
		LinkedUniversalContactDescriptor linkedContact = mAllContactsMap.get(underlyingContactKey);
		if (linkedContact != null) {
			return linkedContact.getAssociatedCompoundContact();
		}

		return null;
	}

	@Override
	public synchronized void onCompoundContactDetected(UniversalContactDescriptor newContact, HashSet<EquivalentContact> equivalentContacts) {
		Log.d("ScsCommander", "onCompoundContactDetected found " + equivalentContacts.size() + " equivalents for " + newContact.toString());


		// We need to find out how many compound contacts to which the equivalent contact descriptors belong.
		// If the size of this set is 0, then none of the equivalent contacts is currently part of a compound contact and
		// we should create a brand new compound contact.
		// If the size of this set is 1, then all the contacts are part of a single compound contact and instead of
		// creating a new compound contact we should simply add the passed in newContact to that compound contact.
		// If the size of this set is 2 or more, then the equivalent contacts belong to a mix of compound contacts.  We need to
		//  1. Remove all contacts from each of the compound contacts and collect them into a sub-contact collection.
		//  2. Delete all enumerated compound contacts.
		//  3. Create a new compound contact from the sub-contacts collected in step 1 plus the passed-in newContact together.
		HashSet<CompoundContactDescriptor> equivalentCompoundContacts = new HashSet<CompoundContactDescriptor>();
		// Counts only equivalents that have a master-list entry. With zero of them nothing is
		// created, even if newContact itself is listed.
		int totalValidEquivalentDescriptors = 0;

		// Step 1: Get a list of equivalent compound contacts
		//--------------------------------------------------------------------------------
		for (EquivalentContact equivalentContact: equivalentContacts) {
			Log.d("ScsCommander", "                                 " + equivalentContact.toString());

			final LinkedUniversalContactDescriptor linkedContactDescriptor = getLinkedContactDescriptor(equivalentContact.getContactUniqueKey());
			if (linkedContactDescriptor != null) {
				// Keep count of the number of equivalent contacts that were found currently in the master list.
				totalValidEquivalentDescriptors++;

				CompoundContactDescriptor compoundContact = linkedContactDescriptor.getAssociatedCompoundContact();
				if (compoundContact != null) {
					equivalentCompoundContacts.add(compoundContact);
				}
				// If the contact descriptor doesn't come from a compound contact, then we don't need to save anything.
				// Just keep the number total valid equivalent descriptors to act as the indication of which case we have at hand.
			}
			else {
				Log.e("ScsCommander", "onCompoundContactDetected: no linked contact descriptor for " + equivalentContact.getContactUniqueKey().toString());
			}
		}

		// Step 2: take actions depending on how many equivalent descriptors we found corresponding to valid ones in the master contact list.
		//--------------------------------------------------------------------------------
		if (totalValidEquivalentDescriptors > 0) {
			if (equivalentCompoundContacts.size() == 0) {
				Log.d("ScsCommander", "onCompoundContactDetected: Found case #1 - new compound contact");
				// Case #1: Equivalent contacts don't currently belong to any compound contacts.  In this case, we need to create a compound contact
				//          and link together the contact passed in with all the equivalent contacts passed in.
				CompoundContactDescriptor newCompoundContact = createCompoundContactFromEquivalentContacts(newContact, equivalentContacts);
				addCompoundContact(newCompoundContact);

			}
			else if (equivalentCompoundContacts.size() == 1) {
				Log.d("ScsCommander", "onCompoundContactDetected: Found case #2 - new contact added to existing compound contact");
				// Case #2: Equivalent contacts all currently belong to the same compound contact.  In this case, all we need to do is add the
				//			detected equivalent contact passed in into the same compound contact where the equivalent contacts belong.

				// First we need to remove the contact that was detected as a part of a compound contact (i.e. newContact) from any lists to which it might be linked.
				// This is because it's possible that the contact was on some filtered lists, and thus needs to be removed from them since it will be on the compound
				// contact.
				removeContactFromFilteredLists(newContact);
				// The set holds exactly one compound here.
				CompoundContactDescriptor existingCompoundContact = equivalentCompoundContacts.iterator().next();
				addContactToCompoundContact(newContact, existingCompoundContact);	// Add the newContact detected to be a compound contact to the existing compound contact
				// Also need to update the compound contact on the list with the change.
				LinkedUniversalContactDescriptor linkedContactDescriptor = getLinkedContactDescriptor(existingCompoundContact);
				// The compound gained a sub-contact, so its own link is checked against every
				// list: it is updated where it still suits and removed or added elsewhere.
				handleContactDataUpdate(linkedContactDescriptor);
			}
			else if (equivalentCompoundContacts.size() >= 2) {
				Log.d("ScsCommander", "onCompoundContactDetected: Found case #3 - equivalent contacts belong to a mix of compound contacts");
				// Case #3:  Equivalent contacts currently belong to a mix of different compound contacts.  In this case, we need to collect
				//           all sub-contacts of these compound contacts, create a new compound contact from them, and delete the compound
				//           contacts whose sub-contacts were collected.

				ArrayList<UniversalContactDescriptor> subContacts = new ArrayList<UniversalContactDescriptor>();
				for (CompoundContactDescriptor equivalentCompoundContact: equivalentCompoundContacts) {
					// Sub-contacts are collected before each compound is removed. Removal releases
					// them back onto filtered lists as standalone contacts, and the new compound
					// built below then pulls them in.
					subContacts.addAll(equivalentCompoundContact.getSubContacts());
					removeCompoundContact(equivalentCompoundContact);
				}

				// Create a compound contact now from all of the sub-contacts collected from the equivalent compound contacts
				CompoundContactDescriptor newCompoundContact = createCompoundContactFromUniversalContactDescriptors(newContact, subContacts);
				// Adding the new compound takes its sub-contacts back off the lists it lands on.
				addCompoundContact(newCompoundContact);
			}
		}
		else {
			Log.e("ScsCommander", "onCompoundContactDetected: none of the equivalent contacts are valid - compound contact not created");
		}
	}

	@Override
	public synchronized void removeContactFromCompoundContact(UniversalContactDescriptor contact) {
		// Passes false for skipAddingToFilteredLists, so the detached contact goes back onto the
		// filtered lists it suits; remove() passes true because that contact is leaving the master
		// list. A key with no entry is only logged.
		removeContactFromCompoundContact(getLinkedContactDescriptor(contact.getUniqueKey()), false);
	}

	@Override
	public synchronized void refilter(
			FilteredContactList<? extends UniversalContactDescriptorWrapper> filteredList) {
		// Rebuilds the whole list from the master list, dropping and re-creating its links.
		populateFilteredList(filteredList);
	}

	/**
	 * Retrieve a UniversalContactDescriptor given its Unique Key.
	 * @param uniqueKey is the uniqueKey of thc contact being searched for.
	 * @param sourceList is the list from which the uniqueKey used to be extracted.  It lets this code
	 * 		  discern whether the contact it is in the master list, or currently a part of a compound contact.
	 * 		  If it has the same source list as it had when it was extracted, then the contact is in the master list and
	 * 		  needs to be returned as-is.  Otherwise, it needs to be looked up through its associated compound contact before
	 * 		  being returned.
	 * @return the found contact, or null if not found.
	 */
	@Override
	public synchronized UniversalContactDescriptor getContactByUniqueKey(UniqueKey uniqueKey,
			FilteredContactList<? extends UniversalContactDescriptorWrapper> sourceList) {
		// Returns null when the key is unknown, or when neither the contact nor its compound is
		// linked to sourceList.
		UniversalContactDescriptor contact = null;

		LinkedUniversalContactDescriptor contactLink = mAllContactsMap.get(uniqueKey);
		if (contactLink != null) {
			if (contactLink.isLinkedToFilteredList(sourceList)) {
				// The contact can be returned as-is
				contact = contactLink.getContact();
			}
			else {
				// It's possible that the source list still has the contact that's been rolled into a compound contact,
				// but that is no longer known to any of the filtered lists.  So let's try to get the contact
				// as if it was in a compound contact
				CompoundContactDescriptor compoundContact = contactLink.getAssociatedCompoundContact();
				if (compoundContact != null) {
					contactLink = getLinkedContactDescriptor(compoundContact);

					// The compound is returned in place of the requested sub-contact only while
					// sourceList still holds the compound.
					if (contactLink != null && contactLink.isLinkedToFilteredList(sourceList)) {
						// Contact is in compound contact, and compound contact is still linked to the source list
						contact = compoundContact;
					}
				}
			}
		}

		return contact;
	}



	/**
	 * Determine if the supplied contact is of the right type, has the right values, and otherwise suitable for addition to the master list
	 * @param contactToAdd is the contact we're considering for addition.
	 * @return true when the contact is suitable for addition to the master list, false if not.
	 */
	private boolean isContactSuitableForAddition(UniversalContactDescriptor contactToAdd) {
		// A name that is null, empty or only whitespace, such as "   ", makes the contact
		// unsuitable.
		return contactToAdd.getDisplayName() != null && contactToAdd.getDisplayName().trim().length() > 0;
	}

	/**
	 * Retrieve a LinkedUniversalContactDescriptor from the master list, given the contact descriptor.
	 * @param contact is the contact whose LinkedUniversalContactDescriptor should be extracted.
	 * @return the corresponding LinkedUniversalContactDescriptor for the contact
	 */
	private LinkedUniversalContactDescriptor getLinkedContactDescriptor(UniversalContactDescriptor contact) {
		return getLinkedContactDescriptor(contact.getUniqueKey());
	}

	/**
	 * Retrieve a LinkedUniversalContactDescriptor from the master list, given the contact's unique key.
	 * @param uniqueKey is the key for the contact whose LinkedUniversalContactDescriptor should be extracted.
	 * @return the corresponding LinkedUniversalContactDescriptor for the contact
	 */
	private LinkedUniversalContactDescriptor getLinkedContactDescriptor(UniqueKey uniqueKey) {
		return mAllContactsMap.get(uniqueKey);
	}

	/**
	 * Retrieve a UniversalContactDescriptor given the unique key of that contact
	 * @param uniqueKey is the unique key to be found in the ACL
	 * @return the contact descriptor of that corresponding contact or null if it's not found
	 */
	private UniversalContactDescriptor getContactDescriptor(String uniqueKey) {
		UniversalContactDescriptor contactDescriptor = null;

		LinkedUniversalContactDescriptor linkedContactDescriptor = mAllContactsMap.get(uniqueKey);
		if (linkedContactDescriptor != null) {
			contactDescriptor = linkedContactDescriptor.getContact();
		}

		return contactDescriptor;
	}

	/**
	 * Add the supplied contact to all currently active filtered lists if that contact is suitable for them
	 * @param linkedContactToAdd is the LinkedUniversalContactDescriptor to be added.
	 */
	private void addContactToFilteredListsIfSuitable(LinkedUniversalContactDescriptor linkedContactToAdd) {
		if (linkedContactToAdd != null) {
			for (FilteredContactList<? extends UniversalContactDescriptorWrapper> filteredList: mFilteredContactLists) {
				addContactToFilteredListIfSuitable(linkedContactToAdd, filteredList);
			}
		}
		else {
			Log.e("ScsCommander", "addContactToFilteredListsIfSuitable: null contact");
		}
	}

	/**
	 * Add the supplied contact descriptor to the specified filtered list if that contact is suitable for them
	 * @param linkedContactToAdd is the LinkedUniversalContactDescriptor to be added.
	 * @param list is the filtered list to which it should be added if it is suitable for that list.
	 * @return true if the contact was added, false if it wasn't added for any reason.
	 */
	private boolean addContactToFilteredListIfSuitable(LinkedUniversalContactDescriptor linkedContactToAdd, FilteredContactList<? extends UniversalContactDescriptorWrapper> list) {
		boolean contactAdded = false;

		if (linkedContactToAdd != null && list != null) {
			// Check whether the contact to be added is part of a compound contact.
			// If that is the case, then the compound contact should be added to the list
			// instead of like the "real" contact that it is associated with.
			if (linkedContactToAdd.getAssociatedCompoundContact() != null) {
				Log.d("ScsCommander", "addContactToFilteredListIfSuitable: adding compound contact " + linkedContactToAdd.getAssociatedCompoundContact().getUniqueKey().toString() + " instead of " + linkedContactToAdd.getContact().toString());
				linkedContactToAdd = getLinkedContactDescriptor(linkedContactToAdd.getAssociatedCompoundContact());
			}

			// The link is recorded only when the list accepted the contact, so a contact's links
			// track the lists that hold it. When a compound was substituted above, the link goes
			// on the compound, not on the sub-contact.
			if (list.addContactIfSuitable(linkedContactToAdd.getContact())) {
				linkedContactToAdd.linkToFilteredList(list);
				contactAdded = true;
			}
		}
		else {
			Log.e("ScsCommander", "addContactToFilteredList: contact or list is null" + linkedContactToAdd + " " + list);
		}

		return contactAdded;
	}

	/**
	 * Remove the supplied contact from all currently active filtered lists
	 * @param contact is the contact to be removed from all active filtered lists.
	 */
	private void removeContactFromFilteredLists(UniversalContactDescriptor contact) {
		LinkedUniversalContactDescriptor linkedContactDescriptor = getLinkedContactDescriptor(contact);
		if (linkedContactDescriptor != null) {
			removeContactFromFilteredLists(linkedContactDescriptor);
		}
		else {
			Log.e("ScsCommander", "removeContactFromFilteredLists: null linked contact for " + contact.getUniqueKey().toString());
		}
	}

	/**
	 * Remove the supplied contact from all currently active filtered lists
	 * @param linkedContactDescriptor is the contact to be removed from all active filtered lists.
	 */
	private void removeContactFromFilteredLists(LinkedUniversalContactDescriptor linkedContactDescriptor) {
		// The descriptor's own list is copied because removeContactFromFilteredList unlinks from
		// it. Iterating the original while it shrinks would throw ConcurrentModificationException.
		ArrayList<FilteredContactList<? extends UniversalContactDescriptorWrapper>> listsCopy =
				new ArrayList<FilteredContactList<? extends UniversalContactDescriptorWrapper>>(linkedContactDescriptor.getLinkedFilteredLists());

		for (FilteredContactList<? extends UniversalContactDescriptorWrapper> filteredList: listsCopy) {
			removeContactFromFilteredList(linkedContactDescriptor, filteredList);
		}
	}

	/**
	 * Remove the supplied contact from the special filtered list
	 * @param linkedContactToRemove is the LinkedUniversalContactDescriptor to be removed.
	 * @param list is the filtered list from which it should be removed.
	 */
	private void removeContactFromFilteredList(LinkedUniversalContactDescriptor linkedContactToRemove, FilteredContactList<? extends UniversalContactDescriptorWrapper> list) {
		if (linkedContactToRemove != null && list != null) {

			// The supplied contact should be removed from the list whether it's part of a compound contact or not.
			// It is only removed from the list if it was linked to that list.
			if (linkedContactToRemove.unlinkFromFilteredList(list)) {
				list.removeContact(linkedContactToRemove.getContact());
			}
		}
		else {
			Log.e("ScsCommander", "removeContactFromFilteredList: contact or list is null" + linkedContactToRemove + " " + list);
		}
	}

	/**
	 * The supplied contact is an identical but updated version of some contact that already exists in the master list, and also possibly in some filtered lists.
	 * Work out what to do with the contact in all filtered lists, given the new data.
	 *
	 * @param linkedContactDescriptor is the contact to be processed
	 */
	private void handleContactDataUpdate(LinkedUniversalContactDescriptor linkedContactDescriptor) {
		// Each registered list either keeps the contact and gets CONTACT_UPDATED, drops it when it
		// no longer suits, or is offered it when not yet linked. A contact inside a compound is
		// checked as the compound. If the compound has no master-list entry, only an error is
		// logged.
		Log.d("ScsCommander", "handleContactDataUpdate for " + linkedContactDescriptor.getContact().getUniqueKey().toString());

		// First determine if this contact is part of a compound contact.
		// In this case we must ensure that we handle the notification for the compound contact instead of the "real" contact that it represents.
		CompoundContactDescriptor compoundContact = linkedContactDescriptor.getAssociatedCompoundContact();
		if (compoundContact != null) {
			LinkedUniversalContactDescriptor linkedCompoundContact = getLinkedContactDescriptor(compoundContact);
			Log.d("ScsCommander", "handleContactDataUpdate compound contact detected using it (" + compoundContact.getUniqueKey().toString() + "  instead: " + linkedContactDescriptor.getContact().getUniqueKey().toString());
			linkedContactDescriptor = linkedCompoundContact;
		}
		if (linkedContactDescriptor != null) {

			UniversalContactDescriptor contact = linkedContactDescriptor.getContact();

			// Now process the contact for all filtered lists.
			// Make a copy of the linked filtered lists.  It's real, and we may add/remove from it as we're walking through it below!
			ArrayList<FilteredContactList<? extends UniversalContactDescriptorWrapper>> contactsFilteredLists = new ArrayList<FilteredContactList<? extends UniversalContactDescriptorWrapper>>(linkedContactDescriptor.getLinkedFilteredLists());

			// Search all filtered lists to decide what to do with the contact
			for (FilteredContactList<? extends UniversalContactDescriptorWrapper> aFilteredList: mFilteredContactLists) {
				// are we currently on this list?
				if (contactsFilteredLists.contains(aFilteredList) == true) {
					// yes.
					// Does the updated contact still qualify for that list?
					if (aFilteredList.isSuitableForList(contact)) {
						// OK, we're still on the list
						Log.d("ScsCommander", "handleContactDataUpdate: contact still suitable for list - sending updat notification");
						aFilteredList.notifyListContentChanged(contact, FilteredContactList.NotificationType.CONTACT_UPDATED);
					}
					else {
						// No, we're no longer on the list
						Log.d("ScsCommander", "handleContactDataUpdate: contact is no longer suitable for list, remove it");
						removeContactFromFilteredList(linkedContactDescriptor, aFilteredList);
					}
				}
				else {
					Log.d("ScsCommander", "handleContactDataUpdate: the list currently does not have this contact.  Add it if it is suitable");
					// The list isn't yet linked to the contact.
					// Is it suitable for this list?
					addContactToFilteredListIfSuitable(linkedContactDescriptor, aFilteredList);
				}
			}
		}
		else {
			Log.e("ScsCommander", "handleContactDataUpdate: linkedContactDescriptor for compound contact is null: " + compoundContact);
		}
	}

	/**
	 * Notify all filtered lists linked to the supplied contact descriptor about the supplied change.
	 * If the contact is part of a compound contact, the filtered lists linked to the compound contact are notified as well.
	 * @param linkedContactDescriptor is the linked contact descriptor whose linked filtered list collection should be notified.
	 * @param changeType is the NotificationType of notification that will be sent to all lists linked to the supplied descriptor.
	 */
	private void notifyFilteredListsOfChange(LinkedUniversalContactDescriptor linkedContactDescriptor, FilteredContactList.NotificationType changeType) {
		// The type check below limits recursion to one level, since a compound contact's own call
		// does not look for a further compound.
		if (linkedContactDescriptor != null) {
			//////////////////////////////////////////////////
			// Send a filtered list notification for all filtered lists linked to this contact
			for (FilteredContactList<?> linkedFilteredList: linkedContactDescriptor.getLinkedFilteredLists()) {
				linkedFilteredList.notifyListContentChanged(linkedContactDescriptor.getContact(), changeType);
			}
		}

		//////////////////////////////////////////////////////////////////////////////////////
		// If the contact is now a part of a compound contact, the compound contact must also send notification to its filtered lists
		if (linkedContactDescriptor.getContact().getType_doNotTestResult() != UniversalContactType.COMPOUND_CONTACT) {
			CompoundContactDescriptor compoundContact = linkedContactDescriptor.getAssociatedCompoundContact();
			if (compoundContact != null) {
				notifyFilteredListsOfChange(getLinkedContactDescriptor(compoundContact), changeType);
			}
		}
	}

	/**
	 * Populates the supplied filtered list with contacts that are in the master list and suitable for the list.
	 * Also marks them as linked so they can receive notifications from the master list when something about them changes in
	 * a way that may affect their suitability for the list.
	 * @param list is the filtered list in question.
	 */
	private void populateFilteredList(FilteredContactList<? extends UniversalContactDescriptorWrapper> list) {
		// The list is emptied and every stale link to it is dropped before re-adding, so
		// afterwards the links match what the list holds. A sub-contact offers its compound
		// instead, so a compound with three sub-contacts is offered four times; linkToFilteredList
		// ignores the repeated links.
		list.clearList();
		for (LinkedUniversalContactDescriptor linkedContact: mAllContactsMap.values()) {
			// Remove the link from the contact for this list (just in case the link was previously there)
			// and add the contact to the list if it's suitable.
			linkedContact.getLinkedFilteredLists().remove(list);
			addContactToFilteredListIfSuitable(linkedContact, list);
		}
	}

	/**
	 * Create a compound contact from a collection of pre-linked contacts.
	 * This is invoked during compound contact detection.
	 *
	 * @param primaryContact is a contact that must be a part of the resulting compound contact.
	 * @param secondaryContacts is a collection of contacts that should be rolled up into the compound contact.
	 * @return the newly created compound contact.
	 */
	private CompoundContactDescriptor createCompoundContactFromUniversalContactDescriptors(UniversalContactDescriptor primaryContact, Collection<UniversalContactDescriptor> secondaryContacts) {
		// The primary contact is added first. A null primary or a null collection is simply
		// skipped.
		CompoundContactDescriptor compoundContact = new CompoundContactDescriptor();

		//////////////////////////////////////////////////////////////////////////////
		// Add the primary contact to the compound contact first
		if (primaryContact != null) {
			addContactToCompoundContact(primaryContact, compoundContact);
		}

		//////////////////////////////////////////////////////////////////////////////
		// Add all secondary contacts to the compound contact
		if (secondaryContacts != null) {
			for (UniversalContactDescriptor secondaryContact: secondaryContacts) {
				addContactToCompoundContact(secondaryContact, compoundContact);
			}
		}

		return compoundContact;
	}

	/**
	 * Create a compound contact from a collection of equivalent contact descriptors.
	 * This is invoked during compound contact detection.
	 *
	 * @param primaryContact is a contact that must be a part of the resulting compound contact.
	 * @param equivalentContacts is a collection of contacts that should be rolled up into the compound contact.
	 * @return the newly created compound contact.
	 */
	private CompoundContactDescriptor createCompoundContactFromEquivalentContacts(UniversalContactDescriptor primaryContact, Collection<EquivalentContact> equivalentContacts) {
		CompoundContactDescriptor compoundContact = new CompoundContactDescriptor();
		Log.d("ScsCommander", "createCompoundContactFromEquivalentContacts: created compound contact " + compoundContact.toString());

		//////////////////////////////////////////////////////////////////////////////
		// Add the primary contact to the compound contact first
		if (primaryContact != null) {
			addContactToCompoundContact(primaryContact, compoundContact);
		}

		//////////////////////////////////////////////////////////////////////////////
		// Add all secondary contacts to the compound contact
		if (equivalentContacts != null) {
			for (EquivalentContact equivalentContact: equivalentContacts) {
				// Secondary contacts are looked up in the master list; an equivalent without an
				// entry is skipped with an error log.
				UniversalContactDescriptor secondaryContact = getContactByUniqueKey(equivalentContact.getContactUniqueKey());
				if (secondaryContact != null) {
					addContactToCompoundContact(secondaryContact, compoundContact);
				}
				else {
					Log.e("ScsCommander", "createCompoundContactFromEquivalentContacts could not find contact for unique key " + equivalentContact.getContactUniqueKey().toString());
				}
			}
		}

		return compoundContact;
	}

	/**
	 * The contact is detached from any compound it belongs to before joining this one. Detaching
	 * takes the non-skipping path, so the contact is put back on suitable filtered lists, and its
	 * old compound is dissolved if fewer than 2 sub-contacts remain. A contact without a
	 * master-list entry is not added to the compound.
	 */
	private void addContactToCompoundContact(UniversalContactDescriptor contact, CompoundContactDescriptor compoundContact) {
		// First get the LinkedUniversalContactDescriptor for the contact to link it to the new compound contact
		LinkedUniversalContactDescriptor linkedContactDescriptor = getLinkedContactDescriptor(contact.getUniqueKey());
		if (linkedContactDescriptor != null) {
			// Detach the contact from any compound contact it currently belongs to
			removeContactFromCompoundContact(contact);
			compoundContact.addSubContact(contact);
			linkedContactDescriptor.setAssociatedCompoundContact(compoundContact);
		}
		else {
			Log.e("ScsCommander", "addContactToCompoundContact: no linked contact descriptor for " + contact.getUniqueKey().toString());
		}
	}

	/**
	 * Add a compound contact to the master list and update all subscribing filtered contact lists.
	 * @param newCompoundContact is the compound contact being added.
	 */
	private void addCompoundContact(CompoundContactDescriptor newCompoundContact) {
		// Add the compound contact to the master list and get its linked descriptor
		add(newCompoundContact);
		// add() has already filtered the new compound onto its lists and submitted it to compound
		// detection. Each sub-contact is then taken off exactly those lists, so a list shows the
		// compound in place of its parts. If add() rejected the compound, this lookup is null and
		// the sub-contacts stay where they are.
		LinkedUniversalContactDescriptor linkedCompoundContactDescriptor = getLinkedContactDescriptor(newCompoundContact.getUniqueKey());
		if (linkedCompoundContactDescriptor != null) {
			Collection<UniversalContactDescriptor> subContacts = newCompoundContact.getSubContacts();
			if (subContacts != null) {
				// This walks the compound's links while unlinking only the sub-contacts' links, so
				// the list being iterated is not modified.
				for (FilteredContactList<? extends UniversalContactDescriptorWrapper> filteredList: linkedCompoundContactDescriptor.getLinkedFilteredLists()) {

					// Remove each of the compound contact's sub-contacts from the filtered list the compound contact is on
					for (UniversalContactDescriptor subContact: subContacts) {
						removeContactFromFilteredList(getLinkedContactDescriptor(subContact.getUniqueKey()), filteredList);
					}
				}
			}
		}
	}

	/**
	 * A contact that was inside the supplied compound contact has changed to be something different - it's sub-contact has been updated.
	 * Thus the compound contact must be updated to reflect the change.
	 * @param newContact is the new contact which must be inserted into the existing compound contact.
	 */
	private void updateContactInCompoundContact(LinkedUniversalContactDescriptor oldLinkedContact, UniversalContactDescriptor oldContact, UniversalContactDescriptor newContact) {
		// The compound swaps the old descriptor object for the new one, so its sub-contacts refer
		// to the stored version. Nothing happens when the contact belongs to no compound.
		CompoundContactDescriptor compoundContact = oldLinkedContact.getAssociatedCompoundContact();
		if (compoundContact != null) {
			compoundContact.removeSubContact(oldContact);
			compoundContact.addSubContact(newContact);
		}
	}

	/**
	 * Remove the supplied compound contact from the master list and update all subscribing filtered contact lists.
	 * @param compoundContactToRemove
	 */
	private void removeCompoundContact(CompoundContactDescriptor compoundContactToRemove) {
		// Dissolves the compound. Every sub-contact loses its association and is offered back to
		// the lists the compound was linked to. The compound itself is then removed through
		// remove(), which also unlinks it from its lists and notifies detection. A compound with
		// no entry is still passed to remove(), which only logs.
		LinkedUniversalContactDescriptor linkedContactDescriptor = getLinkedContactDescriptor(compoundContactToRemove.getUniqueKey());
		if (linkedContactDescriptor != null) {
			// Get the collection of filtred lists to which the compound contact currently belongs
			ArrayList<FilteredContactList<? extends UniversalContactDescriptorWrapper>> linkedFilteredLists = linkedContactDescriptor.getLinkedFilteredLists();

			// Now re-add all of the compound contact's sub-contacts to all of the filtered lists to which the compound contact was previously linked
			Collection<UniversalContactDescriptor> subContacts = compoundContactToRemove.getSubContacts();
			if (subContacts != null) {
				for (UniversalContactDescriptor subContact: subContacts) {

					// The sub-contact will be on its own from now on, so clear its associated compound contact.
					LinkedUniversalContactDescriptor subContactLink = getLinkedContactDescriptor(subContact);
					if (subContactLink != null) {
						// The association is cleared before the sub-contact is offered to the
						// lists below. Otherwise addContactToFilteredListIfSuitable would swap in
						// this compound again and the sub-contact would never appear on its own.
						subContactLink.setAssociatedCompoundContact(null);
					}

					// Only the lists the compound was linked to are tried here.
					for (FilteredContactList<? extends UniversalContactDescriptorWrapper> filteredList: linkedFilteredLists) {
						// Add the sub-contact back to the filtered list.
						addContactToFilteredListIfSuitable(getLinkedContactDescriptor(subContact.getUniqueKey()), filteredList);
					}
				}
			}
		}

		// Delete the compoundContact from the master list of contacts.
		remove(compoundContactToRemove.getKey(), compoundContactToRemove.getType_doNotTestResult());
	}

	/**
	 * Remove the supplied contact descriptor from any compound contact it may be a part of.
	 * This also unlinks the contact from any associated compound contact
	 * @param linkedContactDescriptor is the contact descriptor to be removed.
	 * @param skipAddingToFilteredLists is a boolean which indicates whether the code below should add the contact being removed back to any filtered
	 * 		  lists to which the compound contact it's being removed from belongs.  This value is true when the code is being used to completely
	 * 		  remove the contact (e.g. remove is being called), but not when the contact is being moved from one compound contact to another as
	 * 		  a part of processing brand new compound contact notification.
	 */
	private void removeContactFromCompoundContact(LinkedUniversalContactDescriptor linkedContactDescriptor, boolean skipAddingToFilteredLists) {
		// Does nothing but log for a null link, and nothing at all for a contact outside any
		// compound. A surviving compound keeps at least 2 sub-contacts and is taken off and
		// re-offered to every list, since its data may have changed.
		if (linkedContactDescriptor != null) {
			UniversalContactDescriptor contact = linkedContactDescriptor.getContact();

			CompoundContactDescriptor compoundContact = linkedContactDescriptor.getAssociatedCompoundContact();
			if (compoundContact != null) {
				Log.d("ScsCommander", "removeContactFromCompoundContact: " + contact.getUniqueKey().toString());

				compoundContact.removeSubContact(contact);
				linkedContactDescriptor.setAssociatedCompoundContact(null);

				// Now that the contact is removed from the compound contact, it may have a compound contact with less than 2 sub-contacts.
				// If that's the case, we need to break the compound contact apart and add the compound contact's sub-contact to the filtered lists properly.
				if (compoundContact.getSubContactCount() < 2) {
					// With 2 sub-contacts before the removal, 1 remains. The compound is dissolved
					// and that last sub-contact returns to the compound's lists as a standalone
					// contact.
					removeCompoundContact(compoundContact);

				}
				else {
					// the compound contact is still active with at least 2 subcontacts.
					LinkedUniversalContactDescriptor linkedCompoundContact = getLinkedContactDescriptor(compoundContact.getUniqueKey());
					if (linkedCompoundContact != null) {

						// Since the compound contact may have had its title and other descriptive info updated when it gained and dropped
						// some of its sub-contacts, we need to make sure to take its current info and add it to any filter list on which
						// it is still supposed to be (this may have changed while the compound contact lost one of its sub-contacts).
						// First remove linked contact from filtered lists.
						removeContactFromFilteredLists(linkedCompoundContact);

						// Next re-add the linked contact to the filtered lists for which it's suitable.
						addContactToFilteredListsIfSuitable(linkedCompoundContact);
					}
				}

				// Now that the contact is no longer a part of any compound contact, add the contact back to any
				// filtered lists for which it may be suitable.
				if (skipAddingToFilteredLists == false) {
					// Add linked contact to filtered lists.
					addContactToFilteredListsIfSuitable(linkedContactDescriptor);
				}
			}
		}
		else {
			Log.e("ScsCommander", "removeContactFromCompoundContact: no linked contact");
		}
	}

	/**
	 * Add a Universal Contact Descriptor to the list, or replace the existing one with the same unique key.
	 *
	 * @param contactToAdd is the contact being added.
	 * @return true when it was added to the list, false if it wasn't added.
	 */
	synchronized boolean add(UniversalContactDescriptor contactToAdd) {
		Log.d("ScsCommander", "add: " + contactToAdd);
		return addOrReplace(contactToAdd);
	}

	/**
	 * Replace a Universal Contact Descriptor in the list if it already exist in it, otherwise add it.
	 *
	 * @param contactToAdd is the contact being replaced.
	 * @return true when it was replaced in the list, false if it wasn't.
	 */
	synchronized boolean replace(UniversalContactDescriptor contactToAdd) {
		Log.d("ScsCommander", "replace: " + contactToAdd);
		return addOrReplace(contactToAdd);
	}

	/**
	 * Both add() and replace() end up here. An existing key is always replaced and returns true.
	 * The display-name check applies only to new keys, so false is returned only when a new
	 * contact lacks a usable display name.
	 */
	private boolean addOrReplace(UniversalContactDescriptor contactToAdd) {
		boolean added = true;

		UniqueKey uniqueKey = contactToAdd.getUniqueKey();
		LinkedUniversalContactDescriptor existingContact = mAllContactsMap.get(uniqueKey);

		// If a contact with this unique key already exists, replace it.
		// Don't invoke remove, since that will also invoke compound notifications.
		if (existingContact != null) {
			// Order matters on replace. The contact is taken off its lists while the old
			// descriptor is still stored, because the lists remove it by that object. The compound
			// then swaps old for new, the link points to the new descriptor, the lists are offered
			// it again, and detection receives both versions.
			UniversalContactDescriptor existingUniversalContact = existingContact.getContact();
			Log.d("ScsCommander", "addOrReplace is replacing: old contact is " + existingUniversalContact);

			// Remove the existing contact from filtered lists and update it with the supplied contact
			// for simplicity of implementation.
			removeContactFromFilteredLists(existingContact);

			// Now update the compound contacts for the new contact
			updateContactInCompoundContact(existingContact, existingUniversalContact, contactToAdd);

			// Now replace the contact
			existingContact.setContact(contactToAdd);

			// Now add the existing contact back to any filtered lists for whom the existing
			// contact is suitable.
			addContactToFilteredListsIfSuitable(existingContact);

			// Check the updated contact for compound contact detection.
			detectCompoundContactForUpdatedContact(existingUniversalContact, contactToAdd);
		}
		else {
			Log.d("ScsCommander", "addOrReplace is adding: " + contactToAdd);

			// Check here whether the contact is properly set up to be added to a master contact list.
			// This means checking parameters like whether the contact has a proper display name, etc.
			if (isContactSuitableForAddition(contactToAdd) == false) {
				Log.i("ScsCommander", "addOrReplace() rejected unsuitable contact" + contactToAdd.toString());
				added = false;
			}
			else {
				// Add newly added contact to the unfiltered master list and process for filtered lists and compound contacts
				LinkedUniversalContactDescriptor newContactLinkedDescriptor = new LinkedUniversalContactDescriptor(contactToAdd);
				// The entry is stored before filtering and detection, so any lookup by this key
				// made during those steps finds it.
				mAllContactsMap.put(uniqueKey, newContactLinkedDescriptor);

				// Filter the newly added contact into other filtered lists for which it's suitable
				addContactToFilteredListsIfSuitable(newContactLinkedDescriptor);

				// Check the added contact for compound contact detection.
				detectCompoundContactForAddedContact(contactToAdd);
			}
		}

		return added;
	}

	/**
	 * Remove a contact with specific known uniqueKey from the list of contacts.
	 * Also removes it from any filtered lists to which it was linked.
	 *
	 * @param uniqueKey is the contactKey of the contact to be removed.
	 * @return true when the contact was removed, false when it wasn't found to be removed.
	 */
	synchronized boolean remove(String uniqueKey, UniversalContactType contactType) {
		return remove(new UniqueKey(uniqueKey, contactType));
	}

	synchronized boolean remove(UniqueKey uniqueKey) {
		Log.d("ScsCommander", "remove " + uniqueKey.toString());
		boolean removed = false;

		// The entry leaves the map first. Its compound is then updated with
		// skipAddingToFilteredLists set to true, so the departing contact is not put back on any
		// list. Its remaining links are removed next, and only then is the detection engine told.
		LinkedUniversalContactDescriptor oldContact = mAllContactsMap.remove(uniqueKey);
		if (oldContact != null) {
			removed = true;

			// If the contact was part of a compound contact, then the compound contact must be dissolved.
			removeContactFromCompoundContact(oldContact, true);

			// Let its filtered lists know about it
			removeContactFromFilteredLists(oldContact);

			// Notify the compound contact detection engine about a pending contact removal.
			notifyContactRemovedForCompoundContactDetection(oldContact.getContact());
		}
		else {
			Log.e("ScsCommander", "remove didn't find pre-existing contact for " + uniqueKey.toString());
		}
		return removed;
	}

	/**
	 * Remove contacts of the specified type from the list of contacts.
	 * Also removes it from any filtered lists to which it was linked.
	 * The unique keys of the matching contacts are collected first, then each of them is removed.
	 * @param contactType is the UniversalContactType of the contacts to be unconditionally removed from the list and all filtered lists.
	 */
	synchronized void removeAll(UniversalContactType contactType) {
		Log.d("ScsCommander", "removeAll " + contactType.toString());

		// Keys are collected first and removed afterwards because remove() changes mAllContactsMap
		// and can also remove a dissolved compound contact. Changing the map inside this iteration
		// would throw ConcurrentModificationException. A key whose entry is already gone by its
		// turn is only logged by remove().
		Iterator<Map.Entry<UniqueKey, LinkedUniversalContactDescriptor>> iterator = mAllContactsMap.entrySet().iterator();
		ArrayList<UniqueKey> keysToRemove = new ArrayList<UniqueKey>();
		while (iterator.hasNext()) {
			Map.Entry<UniqueKey, LinkedUniversalContactDescriptor> entry = iterator.next();
			LinkedUniversalContactDescriptor contactDescriptor = entry.getValue();
			if (contactDescriptor.getContact().getType_doNotTestResult() == contactType) {
				Log.d("ScsCommander", "removeAll will remove " + contactDescriptor.getContact().getUniqueKey().toString());
				keysToRemove.add(entry.getKey());
			}
		}

		// Now remove all the entries from the master list that have been enumerated above
		for (UniqueKey key: keysToRemove) {
			remove(key);
		}
	}

	/**
	 * Create a FilteredContactList with specified Comparator for sorting/comparison, and filters to which
	 * members must belong to be added/removed.
	 *
	 * @param listener is a UniversalContactListListener for listening to events of the resulting FilteredContactList.
	 * @param comparator is a comparator used for sorting the contacts of the FilteredContactList.
	 * @param addFilter is a UniversalContactFilter to be used for filtering new contacts as they are added to the list.
	 * @param removeFilter is a UniversalContactFilter to be used for filtering contacts that are to be removed from the list.
	 * @param wrapperBuilder is a Builder for UniversalContactDescriptorWrappers which will wrap individual UniversalContactDescriptors
	 * 		  as they are added to this FilteredContactList.
	 * @return the FilteredContactList constructed with the specified parameters.
	 */
	synchronized <T extends UniversalContactDescriptorWrapper> FilteredContactList<T> createFilteredContactList(
			FilteredContactList.UniversalContactListListener<T> listener,
			Comparator<UniversalContactDescriptor> comparator,
			UniversalContactFilter addFilter,
			UniversalContactFilter removeFilter,
			Builder<T> wrapperBuilder) {
		// The list gets this object as its owner. It is registered before it is populated.
		FilteredContactList<T> filteredContactList = new FilteredContactList<T>(listener, comparator, addFilter, removeFilter, wrapperBuilder, this);
		mFilteredContactLists.add(filteredContactList);

		// Go through the master list of contacts and add all of them to this filtered list which are suitable for the filter
		populateFilteredList(filteredContactList);

		return filteredContactList;
	}

	/**
	 * Destroy the FilteredContactList supplied.
	 * @param filteredList is the FilteredContactList to be destroyed.
	 */
	synchronized void destroyFilteredContactList(FilteredContactList<? extends UniversalContactDescriptorWrapper> filteredList) {
		// Only a registered list is unlinked. Each contact it holds is looked up by key. A missing
		// entry makes the call on the null link throw, which is logged and reported silently, so
		// the remaining contacts are still unlinked.
		if (mFilteredContactLists.remove(filteredList)) {
			// Now walk the list of contacts in the filtered list supplied and remove all links to that filtered list
			for (UniversalContactDescriptorWrapper wrapper: filteredList) {
				UniversalContactDescriptor contact = wrapper.getUniversalContactDescriptor();
				UniqueKey uniqueKey = contact.getUniqueKey();

				LinkedUniversalContactDescriptor linkedContact = mAllContactsMap.get(uniqueKey);

				try {
					linkedContact.unlinkFromFilteredList(filteredList);
				} catch (Exception e) {
					Log.e("ScsCommander", "destroyFilteredContactList: linkedContact for " + uniqueKey + " not found", e);
					ScsCommander.getInstance().generateSilentReportAsync(e);
				}
			}
		}
		else {
			Log.i("ScsCommander", "destroyFilteredContactList didn't find list");
		}
	}

	/**
	 * Update presence and status based on contact key
	 * @param contactKey
	 * @param presence
	 * @param status
	 * @param isProviderEnabled
	 * @param isCalendarInfo
	 * @param onThePhone
	 */
	synchronized void updatePresenceAndStatus(String contactKey, UniversalContactType contactType,
			XmppPresence presence, String status, boolean isProviderEnabled, boolean isCalendarInfo,
			boolean onThePhone) {
		// The stored descriptor is changed in place, then handleContactDataUpdate re-checks the
		// lists, using the compound when the contact is part of one. An unknown key is only
		// logged.
		UniqueKey uniqueKey = new UniqueKey(contactKey, contactType);
		// Get the contact from the master list
		LinkedUniversalContactDescriptor linkedContactDescriptor = getLinkedContactDescriptor(uniqueKey);
		if (linkedContactDescriptor != null) {
			UniversalContactDescriptor contact = linkedContactDescriptor.getContact();
			Log.d("ScsCommander", "updatePresenceAndStatus for " + contact.toString());
			contact.setPresence(presence);					// Update presence
			contact.setStatusMessage(status);				// Update status message
			contact.setLocationProviderStatus(isProviderEnabled);
			contact.setCalendarInfoStatus(isCalendarInfo);
			contact.setOnThePhoneStatus(onThePhone);

			handleContactDataUpdate(linkedContactDescriptor);
		}
		else {
			Log.d("ScsCommander", "updatePresenceAndStatus: no contact for " + uniqueKey.toString());
		}
	}

	/**
	 * Get a contact given its unique key
	 */
	synchronized UniversalContactDescriptor getContactByUniqueKey(UniqueKey uniqueKey) {
		UniversalContactDescriptor contact = null;

		LinkedUniversalContactDescriptor linkedContact = mAllContactsMap.get(uniqueKey);
		if (linkedContact != null) {
			contact = linkedContact.getContact();
		}

		return contact;
	}

	/**
	 * Linear scan over the whole map; compound contacts are counted under COMPOUND_CONTACT.
	 */
	synchronized int getContactCount(UniversalContactType contactType) {
		int count = 0;

		Collection<LinkedUniversalContactDescriptor> values = mAllContactsMap.values();
		for (LinkedUniversalContactDescriptor contactDescriptor: values) {
			if (contactDescriptor.getContact().getType_doNotTestResult() == contactType) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Private inner class that represents a director that links a UniverslUniversalContactDescriptor with its linked filtered lists
	 * and associated compound contact descriptor.  This is used instead of storing the list of linked filtered lists inside the UniversalContactDescriptor
	 * in order not to "pollute" it with linking information, and
	 * keep the descriptor itself a pure representation of the contact whifh is visible publicly by clients of UniversalContactProvider.
	 */
	private class LinkedUniversalContactDescriptor {
		// ******** CLASS FIELDS ********
		private UniversalContactDescriptor mContact;
		/**
		 * The lists this contact is linked to; linkToFilteredList keeps it free of duplicates.
		 */
		private ArrayList<FilteredContactList<? extends UniversalContactDescriptorWrapper>> mLinkedFilteredLists = new ArrayList<FilteredContactList<? extends UniversalContactDescriptorWrapper>>();
		private CompoundContactDescriptor mAssociatedCompoundContact;

		// ******** CODE ********
		public LinkedUniversalContactDescriptor(UniversalContactDescriptor descriptor) {
			mContact = descriptor;
		}

		public UniversalContactDescriptor getContact() {
			return mContact;
		}

		/**
		 * Returns the live list, so callers that unlink while iterating must copy it first.
		 */
		public ArrayList<FilteredContactList<? extends UniversalContactDescriptorWrapper>> getLinkedFilteredLists() {
			return mLinkedFilteredLists;
		}

		/**
		 * The lock is this link object, separate from the outer list's lock.
		 */
		public synchronized void linkToFilteredList(FilteredContactList<? extends UniversalContactDescriptorWrapper> list) {
			if (mLinkedFilteredLists.contains(list) == false) {
				// Prepare the list to receive one more item before inserting it into the list.
				mLinkedFilteredLists.ensureCapacity(mLinkedFilteredLists.size()+1);
				mLinkedFilteredLists.add(list);
			}
		}

		public synchronized boolean unlinkFromFilteredList(FilteredContactList<? extends UniversalContactDescriptorWrapper> list) {
			boolean unlinked = mLinkedFilteredLists.remove(list);
			// Capacity is trimmed after every removal and grown by one before every insertion,
			// keeping the backing array at the number of links.
			mLinkedFilteredLists.trimToSize();

			return unlinked;
		}

		public synchronized boolean isLinkedToFilteredList(FilteredContactList<? extends UniversalContactDescriptorWrapper> list) {
			return mLinkedFilteredLists.contains(list);
		}

		void setContact(UniversalContactDescriptor contact) {
			mContact = contact;
		}

		public CompoundContactDescriptor getAssociatedCompoundContact() {
			return mAssociatedCompoundContact;
		}

		public void setAssociatedCompoundContact(CompoundContactDescriptor mAssociatedCompoundContact) {
			this.mAssociatedCompoundContact = mAssociatedCompoundContact;
		}
	}
}
