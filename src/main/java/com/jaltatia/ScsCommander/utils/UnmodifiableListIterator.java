/*
 * Passes every navigation call straight to the wrapped list iterator, so both share one cursor:
 * moving either one moves the other, and both indices come from the wrapped iterator.
 */
package com.jaltatia.ScsCommander.utils;

import java.util.ListIterator;

/**
 * Read-only view of a list iterator: add(), set() and remove() throw
 * UnsupportedOperationException.
 */
public class UnmodifiableListIterator<T> implements ListIterator<T> {

	private final ListIterator<T> mIterator;

	public UnmodifiableListIterator(ListIterator<T> iterator) {
		mIterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return mIterator.hasNext();
	}

	@Override
	public T next() {
		return mIterator.next();
	}

	@Override
	public boolean hasPrevious() {
		return mIterator.hasPrevious();
	}

	@Override
	public T previous() {
		return mIterator.previous();
	}

	@Override
	public int nextIndex() {
		return mIterator.nextIndex();
	}

	@Override
	public int previousIndex() {
		return mIterator.previousIndex();
	}

	/**
	 * Blocking the three changing calls means the underlying list cannot be altered through this
	 * view.
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void set(T object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(T object) {
		throw new UnsupportedOperationException();
	}
}
