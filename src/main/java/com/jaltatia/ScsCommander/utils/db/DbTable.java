/*
 * Base for one table of a manager's database. Subclasses give the table name and the CREATE
 * statement that the manager runs when creating the database; the default upgrade drops the table
 * by name. Each table holds the executor used to queue work on the DB thread.
 * deleteAllRecordsAsync queues a delete, while deleteAllRecords runs at once on a database it is
 * given.
 */
package com.jaltatia.ScsCommander.utils.db;

import android.database.sqlite.SQLiteDatabase;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.DirectoryManager.DirectoryDbTable;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;

/**
 * Base class for classes that represent particular tables of a database
 */
public abstract class DbTable {
	private static ScsLog Log = new ScsLog(DirectoryDbTable.class);

	private DatabaseCommandExecutor mDatabaseCommandExecutor;
	
	public DbTable(final DatabaseCommandExecutor databaseCommandExecutor) {
		mDatabaseCommandExecutor = databaseCommandExecutor;
	}
	
	public abstract String getTableName();
	public abstract String getCreateStatement();
	public abstract void notifyDatabaseOpened();
	public abstract void notifyDatabaseClosed();
	public DatabaseCommandExecutor getDatabaseCommandExecutor() {
		return mDatabaseCommandExecutor;
	}
	
	/**
	 * Returns the executor's result; when the database is not open this is SCS_INVALID_STATE, the
	 * command never runs and asyncResult gets nothing.
	 */
	public ScsResult deleteAllRecordsAsync(final AsyncResultHandler<Void> asyncResult /* in */) throws Exception {
		DatabaseCommandExecutor.DbCommand dbCommand = new DatabaseCommandExecutor.DbCommand() {

			@Override
			public boolean execute(final SQLiteDatabase db) {
				try {
	    			Log.d("ScsCommander", "deleteAllRecordsAsync for " + getTableName());
					// A null WHERE clause removes every row and returns how many were deleted.
					int deletedRows = db.delete(getTableName(), null, null);
	    			Log.d("ScsCommander", "deleteAllRecordsAsync deleted " + deletedRows + " records");
					if (null != asyncResult) {
						asyncResult.postResult(ScsResult.SCS_OK, null);
					}
				} catch (Exception e) {
	    			Log.e("ScsCommander", "deleteAllRecordsAsync: caught exception: " + e.getMessage(), e);
					if (null != asyncResult) {
						asyncResult.postResult(ScsResult.SCS_INTERNAL_ERROR, null);
					}
				}
				// Returns true even after a failure, so listeners are told of a change either way.
				return true;
			}
			
		};
		return getDatabaseCommandExecutor().executeDbCommand(dbCommand);
	}
	
	/**
	 * Runs synchronously on the caller's thread against the given database, for instance inside a
	 * DbCommand. No listener is notified, and any failure becomes SCS_INTERNAL_ERROR.
	 */
	public ScsResult deleteAllRecords(final SQLiteDatabase db) {
		ScsResult result = ScsResult.SCS_OK;
		try {
			Log.d("ScsCommander", "deleteAllRecords");
			int deletedRows = db.delete(getTableName(), null, null); 
			Log.d("ScsCommander", "deleteAllRecords deleted " + deletedRows + " records");
		} catch (Exception e) {
			Log.e("ScsCommander", "deleteAllRecords caught exception: " + e, e);
			result = ScsResult.SCS_INTERNAL_ERROR;
		}
		return result;
	}

}
