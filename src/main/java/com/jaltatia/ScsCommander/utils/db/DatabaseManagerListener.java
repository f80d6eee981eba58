/*
 * Receives the manager's database opened, closed and changed notices, delivered on the UI thread.
 */
package com.jaltatia.ScsCommander.utils.db;

public interface DatabaseManagerListener {
	public abstract void notifyDatabaseOpened();
	public abstract void notifyDatabaseClosed();
	public abstract void notifyDatabaseChanged();
}
