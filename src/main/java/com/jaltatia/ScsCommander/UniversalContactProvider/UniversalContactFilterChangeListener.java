/*
 * Callback that UniversalContactFilter.notifyFilterChanged() invokes on its registered listener.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

public interface UniversalContactFilterChangeListener
{
    public void notifyUniversalContactFilterChanged();
}
