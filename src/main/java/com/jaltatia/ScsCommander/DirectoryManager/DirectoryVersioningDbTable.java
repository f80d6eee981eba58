package com.jaltatia.ScsCommander.DirectoryManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsDirectoryType;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.utils.db.DatabaseCommandExecutor;
import com.jaltatia.ScsCommander.utils.db.DbTable;

/**
 * Database table to hold the versions of the locally stored directories
 */
public class DirectoryVersioningDbTable extends DbTable
{
	private static ScsLog Log = new ScsLog(DirectoryVersioningDbTable.class);
	
	private static final String DIRECTORY_VERSIONING_TABLE_NAME = "dirversioning";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_DIR_NAME = "dirname";
	public static final String KEY_VERSION = "ver";
	
	/**
	 * These indices are positions in mColumnStrings, the projection passed to query. Reordering
	 * that array changes what cursor.getInt(COLUMN_VERSION) reads.
	 */
	public static final int COLUMN_KEY_ID = 0;
	public static final int COLUMN_DIR_NAME = 1;
	public static final int COLUMN_VERSION = 2;
	
	private String[] mColumnStrings = new String[] {
			KEY_ID, KEY_DIR_NAME, KEY_VERSION
	};
	
	/**
	 * Stored in dirname to identify each directory's row. Changing a value leaves rows written
	 * under the old name unmatched.
	 */
	public static final String ENTERPRISE_DIR_NAME = "enterpriseDir";
	public static final String PERSONAL_DIR_NAME = "personalDir";
	
	public DirectoryVersioningDbTable(DatabaseCommandExecutor databaseCommandExecutor)
	{
		super(databaseCommandExecutor);
	}
	
	@Override
	public String getTableName() 
	{
		return DIRECTORY_VERSIONING_TABLE_NAME;
	}

	@Override
	public String getCreateStatement()
	{
		// dirname is not declared unique. setDirectoryVersion keeps one row per name by updating
		// when a row already exists.
		String createStatement = "create table " + getTableName() + " (" +
				KEY_ID + " integer primary key autoincrement, " +
				KEY_DIR_NAME + " text not null, " +
				KEY_VERSION + " integer" +
				");";
		
		return createStatement;
	}

	@Override
	public void notifyDatabaseOpened()
	{
	}

	@Override
	public void notifyDatabaseClosed()
	{
	}

	/**
	 * Gets the current version of a directory from the database asynchronously.
	 * 
	 * @param directoryType The directory type whose version is wanted
	 * @param asyncResult A handler for sending the result of the db read back to the calling code
	 * @return The result of submitting the db command to the executor
	 * @throws Exception
	 */
	public ScsResult getDirectoryVersionAsync(ScsDirectoryType directoryType, final AsyncResultHandler<Integer> asyncResult) 
			throws Exception
	{
		// Resolved before the command is built, so an unknown type throws to the caller
		// synchronously rather than on the executor.
		final String finalDirName = getDirectoryName(directoryType);
		
		DatabaseCommandExecutor.DbCommand dbCommand = new DatabaseCommandExecutor.DbCommand()
		{
	        @Override
	        public boolean execute(SQLiteDatabase database)
	        {
	    		Cursor cursor = null;
	    		
	    		try
	    		{
	    			String selection = KEY_DIR_NAME + "=" + "'" + finalDirName + "'";
	    			cursor = database.query(DIRECTORY_VERSIONING_TABLE_NAME, mColumnStrings, selection, null, null, null, null);
	    			
	    			// With no row for the directory, -1 is posted with SCS_OK. The error path also
	    			// posts -1, but with SCS_INTERNAL_ERROR, so callers must check the status, not
	    			// the value.
	    			int version = -1;
	    			
	    			if (cursor.moveToFirst())
	    			{
	    				// a row for the directory was found in the directory version table
	    				version = cursor.getInt(COLUMN_VERSION);
	    				Log.d("ScsCommander", "getDirectoryVersionAsync got version " + version + " for directory " + finalDirName);
	    			}
	    			
	    			asyncResult.postResult(ScsResult.SCS_OK, version);
	    		}
	    		catch (Exception e)
	    		{
	    			Log.e("ScsCommander", "getDirectoryVersionAsync: caught exception: " + e.getMessage(), e);
	    			
	        		asyncResult.postResult(ScsResult.SCS_INTERNAL_ERROR, -1);

	        		return false;
	    		}
	    		finally
	    		{
	    			Log.d("ScsCommander", "getDirectoryVersionAsync done execute()");
	    			
	    			if (cursor != null)
	    			{
	    				cursor.close();
	    			}
	    		}
	    		
	        	return false;
	        }
		};
		
		// this call return immediately but the db command executes asynchronously
		return getDatabaseCommandExecutor().executeDbCommand(dbCommand);
	}
	
	/**
	 * Stores the version of a directory in the database given the directory type, version and current database handle
	 * @param database The database to use.
	 * @param versionToSet The integer value to set the version to
	 * @param directoryType The type of directory that the version is for
	 * @throws Exception
	 */
	public void setDirectoryVersion(SQLiteDatabase database, int versionToSet, ScsDirectoryType directoryType) 
			throws Exception
	{	
		Log.d("ScsCommander", "setDirectoryVersion to " + versionToSet + " is being executed on thread " + Thread.currentThread().getName());
		
		Cursor cursor = null;
		
		try
		{
			String directoryName = getDirectoryName(directoryType);
			
			Log.d("ScsCommander", "setDirectoryVersion to " + versionToSet + " for directory " + directoryName);
			
			Log.d("ScsCommander", "setDirectoryVersion starting to execute");

			// The same selection is reused by the update, so the row found is the row changed.
			String selection = KEY_DIR_NAME + "=" + "'" + directoryName + "'";
			cursor = database.query(DIRECTORY_VERSIONING_TABLE_NAME, mColumnStrings, selection, null, null, null, null);

			if (cursor.moveToFirst())
			{
				// a row for the directory was found in the directory version table
				// set the new version
				ContentValues directoryVersionValues = new ContentValues();
				directoryVersionValues.put(KEY_VERSION, versionToSet);
				
				Log.d("ScsCommander", "updating directory version to " + versionToSet + " for " + directoryName);
				
				int numRowsAffected = database.update(DIRECTORY_VERSIONING_TABLE_NAME, directoryVersionValues, selection, null);

				// More than one row with this name also counts as a failure here.
				if (numRowsAffected != 1)
				{
					Exception exception = new Exception("setDirectoryVersion failed to update existing row");
					throw exception;
				}
			}
			else
			{
				Log.d("ScsCommander", "setDirectoryVersion creating version record to " + versionToSet + " for " + directoryName);

				// a row for the directory version being set was not found, create a new row in the table
				ContentValues directoryVersionValues = new ContentValues();
				directoryVersionValues.put(KEY_VERSION, versionToSet);
				directoryVersionValues.put(KEY_DIR_NAME, directoryName);

				long newRowId = database.insert(DIRECTORY_VERSIONING_TABLE_NAME, null, directoryVersionValues);

				// SQLiteDatabase.insert returns -1 when the row could not be inserted.
				if (newRowId == -1)
				{
					Exception exception = new Exception("setDirectoryVersion failed to insert new row");
					throw exception;
				}
			}
		}
		catch (Exception exception)
		{
			Log.e("ScsCommander", "setDirectoryVersion caught exception " + exception, exception);
			throw exception;
		}
		finally
		{
			Log.d("ScsCommander", "setDirectoryVersion done execute()");
			
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
	
	/**
	 * Only ENTERPRISE and PERSONAL map to a stored name. Any other type throws.
	 */
	private String getDirectoryName(ScsDirectoryType directoryType)
		throws Exception
	{
		String directoryName = null;
		
		if (directoryType == ScsDirectoryType.ENTERPRISE)
		{
			directoryName = ENTERPRISE_DIR_NAME;	
		}
		else if (directoryType == ScsDirectoryType.PERSONAL)
		{
			directoryName = PERSONAL_DIR_NAME;
		}
		else
		{
			Exception exception = new Exception("getDirectoryName: invalid dir type: " + directoryType.toString());
			Log.e("ScsCommander", exception.getMessage());
			throw exception;
		}
		
		return directoryName;
	}
}
