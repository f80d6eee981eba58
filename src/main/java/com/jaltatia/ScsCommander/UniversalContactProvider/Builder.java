/*
 * Generic factory that turns a UniversalContactDescriptor into an instance of the type T chosen by
 * the implementer.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

public interface Builder<T> {

    T newInstance(UniversalContactDescriptor contact);
}
