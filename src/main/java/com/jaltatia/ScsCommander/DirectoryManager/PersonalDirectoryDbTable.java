/*
 * Binds the generic directory table logic of DirectoryDbTable to the "personaldir" table and
 * ignores database open and close notifications.
 */
package com.jaltatia.ScsCommander.DirectoryManager;

import com.jaltatia.ScsCommander.utils.db.DatabaseCommandExecutor;

/**
 * Personal directory database table class.
 *
 */
public class PersonalDirectoryDbTable extends DirectoryDbTable {

	/**
	 * Personal directory table name.
	 */
	private final static String PERSONAL_DIRECTORY_TABLE_NAME = "personaldir";
	
	public PersonalDirectoryDbTable(DatabaseCommandExecutor executor) {
		super(executor);
	}
	
	@Override
	public String getTableName() {
		return PERSONAL_DIRECTORY_TABLE_NAME;
	}

    /**
     * Both notifications are no-ops because this subclass holds no per-connection state of its
     * own.
     */
    @Override
    public void notifyDatabaseClosed() {
        // n/a
    }

    @Override
    public void notifyDatabaseOpened() {
        // n/a
    }
}
