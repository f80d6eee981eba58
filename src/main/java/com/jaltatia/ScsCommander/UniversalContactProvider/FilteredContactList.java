/*
 * Keeps a sorted, filtered view of contact descriptors, each wrapped by a builder into a T.
 * Contacts that pass the composition filter are held either in a sorted visible list or in an
 * invisible store keyed by UniqueKey, depending on the visibility filter. The owner adds and
 * removes contacts through the package-private methods. A composition filter change is handed back
 * to the owner's refilter, while a visibility filter change is handled here by moving wrappers
 * between the list and the store. Each change notifies the listener at once and posts at most one
 * pending REFRESH_LIST to the UI thread; the public List view is read-only.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.UnmodifiableIterator;
import com.jaltatia.ScsCommander.utils.UnmodifiableListIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * FilteredContactList is a list of UniversalContactDescriptorWrapper items sorted by custom criteria
 * and filtered up to UniversalContactFilters
 * 
 * The list can listen for changes in its UniversalContactFilters and can notify via UniversalContactListListener
 * on changes in the list itself
 * 
 * @see UniversalContactDescriptorWrapper
 * @see UniversalContactFilter
 * @see UniversalContactListListener
 *
 * @param <T> the type of UniversalContactDescriptorWrapper
 */
public class FilteredContactList<T extends UniversalContactDescriptorWrapper> implements Iterable<T>, List<T> {
	private static ScsLog Log = new ScsLog(FilteredContactList.class);

	/**
	 * In this class LIST_RESORTED, LIST_CLEARED, LIST_REFILTERED and REFRESH_LIST are sent with a
	 * null wrapper, while the per-contact types carry the affected wrapper.
	 */
	public enum NotificationType {
		CONTACT_ADDED,
		CONTACT_UPDATED,
		CONTACT_REMOVED,
		LIST_RESORTED,
		LIST_CLEARED,
		LIST_REFILTERED,
		REFRESH_LIST,
	}
	
	/**
	 * Set under the list lock in notifyListContentChanged and cleared on the UI thread without the
	 * lock, so volatile makes the clear visible to the next notifying thread; while it is true, no
	 * further refresh Runnable is posted.
	 */
	private volatile boolean mbUiThreadRefreshNotificationPending;
	
	/**
	 * Visible contacts in mSortingCriteria order; the binary searches in findIndexFor and
	 * addContactWrapperToList depend on this order being kept on every insert and re-sort.
	 */
	private ArrayList<T> mContactList = new ArrayList<T>();
	
	/**
	 * Contacts that passed the composition filter but fail the visibility filter, kept with their
	 * wrappers so they can be moved back into the visible list without rebuilding.
	 */
	private HashMap<UniqueKey,T> mInvisibleContactsStore = new HashMap<UniqueKey, T>();
	
	public interface UniversalContactListListener<T> {
		public void notifyListContentChanged(T contactWrapper, NotificationType ntype);
	}

	/**
	 * Null display names sort first and two nulls compare equal; otherwise names compare
	 * case-insensitively through toLowerCase, e.g. "Alice" vs "bob" compares "alice" to "bob" and
	 * gives a negative result.
	 */
	public static class AlphabeticalSorter implements Comparator<UniversalContactDescriptor> {
		public int compare(UniversalContactDescriptor lhs, UniversalContactDescriptor rhs) {
			if(lhs.getDisplayName() == null) 
				if(rhs.getDisplayName() == null) {
					return 0;
				} else {
					return -1;
				}
			if(rhs.getDisplayName() == null) return 1;
			return (lhs.getDisplayName().toLowerCase().compareTo(rhs.getDisplayName().toLowerCase()));
		}

	}
	
	/**
	 * Shared default used whenever a null comparator is supplied.
	 */
	private static AlphabeticalSorter sAlphabeticalSorter = new AlphabeticalSorter();

	private Builder<T> mWrapperBuilder;
	
	private UniversalContactFilter mCompositionFilter;
	private UniversalContactFilter mVisibilityFilter;
	
	/**
	 * Composition changes go to the owner's refilter, because contacts that failed the old
	 * composition filter are not kept here; locking the outer list serializes this with its
	 * synchronized methods.
	 */
	private UniversalContactFilterChangeListener mCompositionFilterChangeListener = 
			new UniversalContactFilterChangeListener() {
		
		@Override
		public void notifyUniversalContactFilterChanged() {
			synchronized(FilteredContactList.this) {
				Log.d("composition filter changed");
				mOwner.refilter(FilteredContactList.this);
			}
		}
		
	};
	
	/**
	 * Visibility changes can be applied locally, since both visible and invisible wrappers are
	 * already held by this list.
	 */
	private UniversalContactFilterChangeListener mVisibilityFilterChangeListener = 
			new UniversalContactFilterChangeListener() {
				
		@Override
		public void notifyUniversalContactFilterChanged() {
			synchronized(FilteredContactList.this) {
				Log.d("visibility filter changed");
				handleVisibilityFilterChange();
			}
		}
	
	};
	
	/**
	 * Adapts a descriptor comparator to wrappers by comparing their descriptors; a single instance
	 * is kept so setSortingCriteria can swap the comparator in place.
	 */
	private class SortingCriteriaAdapter implements Comparator<T> {
		private Comparator<UniversalContactDescriptor> mContactComparator = sAlphabeticalSorter;
		
		public SortingCriteriaAdapter(Comparator<UniversalContactDescriptor> contactComparator) {
			setContactComparator(contactComparator);
		}
		
		public void setContactComparator(Comparator<UniversalContactDescriptor> contactComparator) {
			if(contactComparator != null) {
				mContactComparator = contactComparator;
			} else {
				mContactComparator = sAlphabeticalSorter;
			}
		}
		
		@Override
		public int compare(T lhs, T rhs) {
			return mContactComparator.compare(lhs.getUniversalContactDescriptor(), rhs.getUniversalContactDescriptor());
		}
		
		/**
		 * Lets findIndexFor compare a bare descriptor with its neighbours without building
		 * wrappers.
		 */
		Comparator<UniversalContactDescriptor> getContactComparator() {
			return mContactComparator;
		}

	}
	
	private SortingCriteriaAdapter mSortingCriteria;
	
	private UniversalContactListListener<T> mListener;
	
	private FilteredContactListOwner mOwner;

	/**
	 * Package-private constructor - FilteredContactLists are created by their owner
	 */
	FilteredContactList(UniversalContactListListener<T> listener, Comparator<UniversalContactDescriptor> sortingCriteria, 
			UniversalContactFilter compositionFilter, UniversalContactFilter visibilityFilter, 
			Builder<T> wrapperBuilder, FilteredContactListOwner owner) {
		mSortingCriteria = new SortingCriteriaAdapter(sortingCriteria);
		mWrapperBuilder = wrapperBuilder;
		mOwner = owner;
		mListener = listener;
		mVisibilityFilter = visibilityFilter;
		
		// Both filters must be non-null here, since doSetCompositionFilter and
		// doSetVisibilityFilter call a method on the new filter.
		doSetCompositionFilter(compositionFilter);
		doSetVisibilityFilter(visibilityFilter);
	}
	
	/**
	 * The whole list is re-sorted because the binary searches need the new order; the invisible
	 * store is unordered and needs no change.
	 */
	public synchronized void setSortingCriteria(Comparator<UniversalContactDescriptor> sortingCriteria) {
		mSortingCriteria.setContactComparator(sortingCriteria);
		
		Collections.sort(mContactList, mSortingCriteria);
		
		notifyListContentChanged((T) null, NotificationType.LIST_RESORTED);
	}
	
	/**
	 * Only the owner holds the contacts that failed the old filter, so rebuilding the content is
	 * left to its refilter.
	 */
	public synchronized void setCompositionFilter(UniversalContactFilter compositionFilter) {
		doSetCompositionFilter(compositionFilter);
		
		mOwner.refilter(this);
	}
	
	public synchronized void setVisibilityFilter(UniversalContactFilter visibilityFilter) {
		doSetVisibilityFilter(visibilityFilter);
		
		handleVisibilityFilterChange();
	}
	
	public synchronized T getContactByKeyAndType(String key, UniversalContactType type) {
		return getContactByUniqueKey(new UniqueKey(key, type));
	}
	
	/**
	 * The owner resolves the key to a descriptor, which is then located among the visible contacts
	 * only; a contact held in the invisible store gives null.
	 */
	public synchronized T getContactByUniqueKey(UniqueKey uniqueKey) {
		UniversalContactDescriptor contact = mOwner.getContactByUniqueKey(uniqueKey, this);
		if(contact != null) {
			int index = findIndexFor(contact);
			if(index != -1) {
				return mContactList.get(index);
			}
		}
		return null;
	}
	
	@Override
	public synchronized Iterator<T> iterator() {
		// Iterates over a snapshot copied under the lock, so later changes to the list don't
		// affect an iteration in progress.
		return new UnmodifiableIterator<T>(new ArrayList<T>(mContactList).iterator());
	}

	@Override
	public synchronized boolean contains(Object object) {
		// Matches by descriptor equality through findIndexFor, not by wrapper identity.
		return indexOf(object) != -1;
	}

	@Override
	public synchronized boolean containsAll(Collection<?> collection) {
		for(Object object : collection) {
			if(!contains(object)) return false;
		}
		return true;
	}

	@Override
	public synchronized int indexOf(Object object) {
		// Descriptors and wrappers are both located by descriptor; any other object, including
		// null, gives -1.
		if(object instanceof UniversalContactDescriptor) {
			return findIndexFor((UniversalContactDescriptor)object);
		} else if(object instanceof UniversalContactDescriptorWrapper) {
			return findIndexFor((UniversalContactDescriptorWrapper)object);
		}
		return -1;
	}

	@Override
	public synchronized boolean isEmpty() {
		return mContactList.isEmpty();
	}

	@Override
	public synchronized ListIterator<T> listIterator() {
		// Unlike iterator(), this walks the live list rather than a snapshot.
		return new UnmodifiableListIterator<T>(mContactList.listIterator());
	}

	@Override
	public synchronized ListIterator<T> listIterator(int location) {
		return new UnmodifiableListIterator<T>(mContactList.listIterator(location));
	}

	@Override
	public synchronized int size() {
		return mContactList.size();
	}

	@Override
	public synchronized T get(int location) {
		return mContactList.get(location);
	}

	@Override
	public void clear() {
		// This and the following mutators throw, so the content changes only through the
		// package-private methods below; lastIndexOf, subList and toArray throw as well.
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public boolean add(T object) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public void add(int arg0, T arg1) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public boolean addAll(int arg0, Collection<? extends T> arg1) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public boolean addAll(Collection<? extends T> arg0) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public int lastIndexOf(Object arg0) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public T remove(int arg0) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public boolean remove(Object arg0) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public boolean removeAll(Collection<?> arg0) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public boolean retainAll(Collection<?> arg0) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public T set(int arg0, T arg1) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public List<T> subList(int arg0, int arg1) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public Object[] toArray() {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public <U> U[] toArray(U[] arg0) {
		throw new UnsupportedOperationException("operation not supported");
	}

	// package visibility methods
	synchronized boolean isSuitableForList(UniversalContactDescriptor contactDescriptor) {
		// A null composition filter admits every descriptor.
		return 		mCompositionFilter == null
				||	mCompositionFilter.matches(contactDescriptor);
	}
	
	/**
	 * The result reports suitability only; a failure inside addContactToList is logged there and
	 * not reflected here.
	 */
	synchronized boolean addContactIfSuitable(UniversalContactDescriptor contactDescriptor) {
		if(isSuitableForList(contactDescriptor)) {
			addContactToList(contactDescriptor);
			return true;
		}
		return false;
	}
	
	/* This function is the synchronized wrapper for the add contact to list.
	 * Any exception, if thrown, will be reported here. The addContactIfSuitable
	 * which calls this function would not attempt to report any further.
	 */
	synchronized boolean addContactToList(UniversalContactDescriptor contactToAdd) {
		try {
			Log.d("ScsCommander", "("+this+")addContactToList: " + contactToAdd.getDisplayName()+" UniqueKey:"+contactToAdd.getUniqueKey().toString());
	
			// A new wrapper is built on every call, even when the contact is already held, and it
			// replaces the old one.
			T contactWrapper = mWrapperBuilder.newInstance(contactToAdd);
			
			// For a visible contact, any stale entry in the invisible store is dropped before
			// insertion; addContactWrapperToList replaces an existing wrapper with an equal
			// descriptor.
			if(shouldBeVisible(contactToAdd)) {
				mInvisibleContactsStore.remove(contactToAdd.getUniqueKey());
				addContactWrapperToList(contactWrapper);
				notifyListContentChanged(contactWrapper, NotificationType.CONTACT_ADDED);
			} else {
				// Checked before doRemoveContact, because that call also takes entries from the
				// invisible store and returns a non-null wrapper; without this check, re-adding an
				// already invisible contact would report CONTACT_REMOVED.
				boolean wasVisible = findIndexFor(contactToAdd) != -1;
				T removedWrapper = doRemoveContact(contactToAdd);
				mInvisibleContactsStore.put(contactToAdd.getUniqueKey(), contactWrapper);
				if(wasVisible && removedWrapper != null) {
					notifyListContentChanged(removedWrapper, NotificationType.CONTACT_REMOVED);
				}
			}
			
			return true;
		} catch (Exception e) {
			// Any exception, for example from the wrapper builder, is logged here and turned into
			// false.
			Log.e("ScsCommander", "failed to addContactToList for contact " + contactToAdd.getUniqueKey().toString(), e);
			return false;
		}
	}
	
	synchronized boolean removeContact(UniversalContactDescriptor contactToRemove) {
		// Takes the contact from the visible list or, failing that, the invisible store; a wrapper
		// found in either leads to CONTACT_REMOVED.
		T contactWrapper = doRemoveContact(contactToRemove);
		
		if(contactWrapper != null) {
			Log.d("ScsCommander", "("+this+")RemoveContact: " + contactToRemove.getDisplayName()+" UniqueKey:"+contactToRemove.getUniqueKey().toString());
			notifyListContentChanged(contactWrapper, NotificationType.CONTACT_REMOVED);
		} else {
			// The new Exception is only passed to the log to record the caller's stack; nothing is
			// thrown.
			Log.d("ScsCommander", "RemoveContact: remove failed to remove contact " + contactToRemove.getUniqueKey().toString(), new Exception());
		}
		
		return (contactWrapper != null);
	}

	synchronized void clearList() {
		mContactList.clear();
		mInvisibleContactsStore.clear();
		notifyListContentChanged((T) null, NotificationType.LIST_CLEARED);
	}
	
	synchronized void notifyListContentChanged(UniversalContactDescriptor descriptor, NotificationType refreshOption) {
		// Re-applies the visibility filter to this one contact first, moving it between the list
		// and the store, and notifies only if it ends up visible and is found in the list.
		if(descriptor != null) {
			if(applyVisibilityFilterToContact(descriptor)) {
				int index = findIndexFor(descriptor);
				if(index != -1) {
					T wrapper = mContactList.get(index);
					notifyListContentChanged(wrapper, refreshOption);
				}
			}
		} else {
			// A null descriptor becomes a list-wide notification with a null wrapper.
			notifyListContentChanged((T) null, refreshOption);
		}
	}
	
	synchronized void notifyListContentChanged(T contactWrapper, NotificationType refreshOption) {
		// notify the listener directly, then schedule a single pending refresh on the UI thread
		mListener.notifyListContentChanged(contactWrapper, refreshOption);
		
		// Example: three adds in a row give three direct listener calls but only one posted
		// REFRESH_LIST, since the flag stays true until the Runnable runs.
		if(!mbUiThreadRefreshNotificationPending) {
			mbUiThreadRefreshNotificationPending = true;
			ScsCommander.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Cleared before the listener runs, so a change made during the refresh posts
					// a fresh one.
					mbUiThreadRefreshNotificationPending = false;
					mListener.notifyListContentChanged(null, NotificationType.REFRESH_LIST);
				}
			
			});
		}
		
	}
	
/*******************************************************************************************
 * private methods
 *******************************************************************************************/
	
	private boolean shouldBeVisible(T contactWrapper) {
		return shouldBeVisible(contactWrapper.getUniversalContactDescriptor());
	}
	
	/**
	 * A null visibility filter makes every contact visible.
	 */
	private boolean shouldBeVisible(UniversalContactDescriptor descriptor) {
		return 		mVisibilityFilter == null
				||	mVisibilityFilter.matches(descriptor);
	}
	
	/**
	 * Returns the visibility decision; a visible contact that is in neither the store nor the list
	 * is not added.
	 */
	private boolean applyVisibilityFilterToContact(UniversalContactDescriptor contactDescriptor) {
		boolean visible = shouldBeVisible(contactDescriptor);
		UniqueKey contactKey = contactDescriptor.getUniqueKey();
		if(visible) {
			// make the contact visible - move it from invisible store to visible list if needed
			T contactWrapper = mInvisibleContactsStore.remove(contactKey);
			if(contactWrapper != null) {
				addContactWrapperToList(contactWrapper);
			}
		} else {
			// make the contact invisible - move it from visible list to invisible store if needed
			int index = findIndexFor(contactDescriptor);
			if(index != -1) {
				T contactWrapper = mContactList.remove(index);
				if(contactWrapper != null) {
					mInvisibleContactsStore.put(contactKey, contactWrapper);
				} else {
					Log.e("ScsCommander", "applyVisibilityFilterToContact: Unexpected null contact " + index,  new Exception());
				}
			}
		}
		return visible;
	}
	
	/**
	 * Looks in the visible list first and in the invisible store only if the contact is not found
	 * there; it sends no notification.
	 */
	private T doRemoveContact(UniversalContactDescriptor contactToRemove) {
		T contactWrapper = null;
		int index = findIndexFor(contactToRemove);
		if(index != -1) {
			contactWrapper = mContactList.remove(index);
		} else {
			// maybe the contact is invisible - try to remove from invisibles too
			contactWrapper = mInvisibleContactsStore.remove(contactToRemove.getUniqueKey());
		}
		return contactWrapper;
	}

	private void doSetCompositionFilter(UniversalContactFilter compositionFilter) {
		// The old filter is detached first, so its later changes no longer reach this list.
		if(mCompositionFilter != null) {
			mCompositionFilter.setUniversalContactFilterChangeListener(null);
		}
		
		mCompositionFilter = compositionFilter;
		mCompositionFilter.setUniversalContactFilterChangeListener(mCompositionFilterChangeListener);
	}

	private void doSetVisibilityFilter(UniversalContactFilter visibilityFilter) {
		if(mVisibilityFilter != null) {
			mVisibilityFilter.setUniversalContactFilterChangeListener(null);
		}
		
		mVisibilityFilter = visibilityFilter;
		mVisibilityFilter.setUniversalContactFilterChangeListener(mVisibilityFilterChangeListener);
	}
	
	private void handleVisibilityFilterChange() {
		// scan visible contacts
		List<T> contactsToDeposit = new ArrayList<T>();
		Iterator<T> it = mContactList.iterator();
		
		while(it.hasNext()) {
			T contactWrapper = it.next();
			
			if(!shouldBeVisible(contactWrapper)) {
				// queue up for deposit to invisible store
				it.remove();
				contactsToDeposit.add(contactWrapper);
			}
		} 
		
		// scan invisible contacts
		Iterator<Map.Entry<UniqueKey, T>> it2 = mInvisibleContactsStore.entrySet().iterator();
		while(it2.hasNext()) {
			Map.Entry<UniqueKey, T> entry = it2.next();
			if(shouldBeVisible(entry.getValue())) {
				it2.remove();
				// Re-inserted through the binary-search insert, so the sorted order is preserved.
				addContactWrapperToList(entry.getValue());
			}
		}
		
		// now put the no longer visible contacts to invisible store
		for (T contactToDeposit : contactsToDeposit) {
			mInvisibleContactsStore.put(contactToDeposit.getUniversalContactDescriptor().getUniqueKey(), contactToDeposit);
		}
		
		// One list-wide notification covers every move made by this scan.
		notifyListContentChanged((T) null, NotificationType.LIST_REFILTERED);
	}
	
	/**
	 * Inserts at the binary-search insertion point; a sort-equal match triggers the duplicate
	 * handling below.
	 */
	private void addContactWrapperToList(T contactWrapper) {
		UniversalContactDescriptor contactToAdd = contactWrapper.getUniversalContactDescriptor();
		
		Log.d("ScsCommander", "("+this+")addContactToList");
		if(mSortingCriteria == null) {
			Log.d("ScsCommander", "addContactToList[1]");
			mContactList.add(contactWrapper);
		} else {
			int found = Collections.binarySearch(mContactList, contactWrapper, mSortingCriteria);
			if(found < 0) {
				Log.d("ScsCommander", "addContactToList[2]");
				/*
				 * if there's no perfect match - the returned value is -(insertion point)-1.
				 * got to adjust when calculating insertion point now
				 */
				mContactList.add(-found-1, contactWrapper);
			} else {
				Log.d("ScsCommander", "addContactToList[3]");
				// addContactToList doesn't allow duplicates - so we need to remove an existing contact and then add the new one
				T duplicateWrapper = doRemoveContact(contactToAdd);
				if(duplicateWrapper != null) {
					Log.i("ScsCommander", "addContactToList found a duplicate contact - dealing with situation: "+contactToAdd.getDisplayName());
					notifyListContentChanged(duplicateWrapper, NotificationType.CONTACT_REMOVED);
					// The removal shifted the list, so the search is run again rather than reusing
					// found.
					addContactWrapperToList(contactWrapper);
				} else {
					// No equal descriptor was held, so the new wrapper sits beside the sort-equal
					// neighbour that was found.
					mContactList.add(found, contactWrapper);
				}
			}
		}
	}
	
	/*
	 * Find exact match... Handle problem with having similar displayName (several contacts comparing equal)
	 */
	private int findIndexFor(UniversalContactDescriptor contactToFind) {
		try {
			// A temporary wrapper is built only because binarySearch needs a T for the wrapper
			// comparator.
			T contactWrapper = mWrapperBuilder.newInstance(contactToFind);
			
			// Binary search stops on any element that sorts equal, not necessarily the same
			// contact, so the run of equal neighbours is scanned for a descriptor that equals()
			// it.
			int found = Collections.binarySearch(mContactList, contactWrapper, mSortingCriteria);
			if(found < 0) return -1;
			
			if (contactToFind.equals(mContactList.get(found).getUniversalContactDescriptor()))
				return found;
			
			int firstEquality = -1;
			
			// Example: with [Ann#1, Ann#2, Ann#3] and the search landing on index 1 while looking
			// for Ann#3, this rightward scan finds it at 2; the scan stops at the first neighbour
			// that no longer compares equal.
			for(int ix=found+1;ix<mContactList.size() && mSortingCriteria.getContactComparator().compare(contactToFind, mContactList.get(ix).getUniversalContactDescriptor())==0;++ix) {
				// compare the descriptors themselves, not just the sort key
				if (contactToFind.equals(mContactList.get(ix).getUniversalContactDescriptor())) {
					firstEquality = ix;
					break;
				}
			}
			
			// The leftward scan runs only when the rightward one found nothing; if neither finds
			// an equal descriptor, -1 is returned.
			if(firstEquality==-1)
				for(int ix=found-1;ix>=0 && mSortingCriteria.getContactComparator().compare(contactToFind, mContactList.get(ix).getUniversalContactDescriptor())==0;--ix) {
					if (contactToFind.equals(mContactList.get(ix).getUniversalContactDescriptor())) {
						firstEquality = ix;
						break;
					}
				}
			
			return firstEquality;
		} catch (Exception e) {
			// Any exception, for example from the builder, is logged and reported as not found.
			Log.e("ScsCommander", "failed to findIndexFor for contact " + contactToFind.getUniqueKey().toString(), e);
			return -1;
		}
	}
	
	/**
	 * Wrappers are located by their descriptor, the same way as a bare descriptor.
	 */
	private int findIndexFor(UniversalContactDescriptorWrapper contactWrapper) {
		return findIndexFor(contactWrapper.getUniversalContactDescriptor());
	}

}
