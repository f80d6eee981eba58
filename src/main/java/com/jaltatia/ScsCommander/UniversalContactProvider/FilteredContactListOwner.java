package com.jaltatia.ScsCommander.UniversalContactProvider;

/**
 * API for the owner of FilteredContactList
 * Supports refiltering and retrieving UniversalContactDescriptor according to UniqueKey
 */
interface FilteredContactListOwner {
	/**
	 * Re-applies the list's composition filter and repopulates the given list.
	 */
	public void refilter(FilteredContactList<? extends UniversalContactDescriptorWrapper> filteredContactList);
	/**
	 * Looks up a descriptor by key for the given list.
	 */
	public UniversalContactDescriptor getContactByUniqueKey(UniqueKey uniqueContactKey, FilteredContactList<? extends UniversalContactDescriptorWrapper> filteredContactList);
}
