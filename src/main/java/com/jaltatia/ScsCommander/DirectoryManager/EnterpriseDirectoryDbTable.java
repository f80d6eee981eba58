/*
 * Supplies the enterprise directory's table name to the record handling inherited from
 * DirectoryDbTable. Its database open and close notifications do nothing.
 */
package com.jaltatia.ScsCommander.DirectoryManager;

import com.jaltatia.ScsCommander.utils.db.DatabaseCommandExecutor;

/**
 * Database table to Enterprise Directory records held in local storage
 */
public class EnterpriseDirectoryDbTable extends DirectoryDbTable
{	
	/**
	 * Returned by getTableName, so this is the table every inherited record operation reads and
	 * writes.
	 */
	private static final String ENTERPRISE_DIRECTORY_TABLE_NAME = "enterprisedir";
	
	public EnterpriseDirectoryDbTable(DatabaseCommandExecutor databaseCommandExecutor)
	{
		super(databaseCommandExecutor);
	}
	
	@Override
	public String getTableName() 
	{
		return ENTERPRISE_DIRECTORY_TABLE_NAME;
	}
	
	@Override
	public void notifyDatabaseOpened()
	{
	}

	@Override
	public void notifyDatabaseClosed()
	{
	}
}
