/*
 * Forwards hasNext and next to the wrapped iterator, so both share the same position and elements.
 * Only remove is blocked.
 */
package com.jaltatia.ScsCommander.utils;

import java.util.Iterator;

/**
 * Read-only view of an iterator: remove() throws UnsupportedOperationException.
 */
public class UnmodifiableIterator<T> implements Iterator<T> {

	private final Iterator<T> mIterator;

	public UnmodifiableIterator(Iterator<T> iterator) {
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
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
