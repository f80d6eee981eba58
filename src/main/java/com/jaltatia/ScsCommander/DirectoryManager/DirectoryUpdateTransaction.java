/*
 * Applies one directory update from a server response to a local directory table inside one
 * database transaction, and reports progress, success and failure back to the DirectoryManager.
 * The constructor chosen decides the command: a deltas response yields DirectoryDeltasDbCommand,
 * and a personal response yields PersonalDirectoryDbCommand. Each command's constructor also sets
 * the operation counters held on this outer object. execute() hands the command to the
 * DatabaseCommandExecutor, whose call to execute(SQLiteDatabase) writes the records, then the
 * version row, then marks the transaction successful. cancel() raises a flag that the next counted
 * operation turns into an exception, so the transaction ends without being marked successful.
 */
package com.jaltatia.ScsCommander.DirectoryManager;

import android.database.sqlite.SQLiteDatabase;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsDirectoryType;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.utils.db.AbstractDatabaseEnabledManager;
import com.jaltatia.ScsCommander.utils.db.DatabaseCommandExecutor;

import org.renratro.commons.paucparser.messages.DirectoryDeltasResponse;
import org.renratro.commons.paucparser.messages.PersonalDirectoryResponse;
import org.renratro.commons.paucparser.messages.complextypes.DirectoryRecord;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

/**
 * Class that holds the information needed to process a personal or enterprise directory update
 */
public class DirectoryUpdateTransaction
{
	private static ScsLog Log = new ScsLog(DirectoryUpdateTransaction.class);
	
	private DirectoryManager mDirectoryManager = null;
	private DatabaseCommandExecutor mDatabaseCommandExecutor = null;
	private DirectoryDbTable mDirectoryDbTable = null;
	private DirectoryVersioningDbTable mDirectoryVersioningDbTable = null;
	private ScsDirectoryType mDirectoryType = null;
	
	/**
	 * Passed unchanged into every progress, success and failure report, so the DirectoryManager
	 * can tell which transaction a report belongs to.
	 */
	private int mHandle = -1;
	
	/**
	 * Set only after beginDbTransaction returns SCS_OK, so the finally blocks call
	 * endDbTransaction only for a transaction that was actually begun. The flag lives on the outer
	 * object and is shared by whichever command runs.
	 */
	private boolean mbTransactionInProgress = false;
	
	/**
	 * Built by the constructor and submitted unchanged by execute().
	 */
	private DatabaseCommandExecutor.DbCommand mDbCommandToExecute = null;
	
	// total number of individual operations that have to be done to fulfill this transaction
	private int mTotalOperationsCount;
	
	// number of operations completed
	private int mOperationsCompleted;
	
	// flag for cancelling this transaction mid-way
	private boolean mbCancelTransaction = false;
	
	/**
	 * The directory type passed in is used only for reports and getDirectoryType. The deltas
	 * command always writes its version row under ENTERPRISE.
	 */
	public DirectoryUpdateTransaction(
			DirectoryManager directoryManager,
			DirectoryDeltasResponse directoryDeltasResponse,
			DatabaseCommandExecutor databaseCommandExecutor,
			DirectoryVersioningDbTable directoryVersioningDbTable,
			DirectoryDbTable directoryDbTableToUse,
			ScsDirectoryType directoryTypeToUse,
			int handle)
	{
		mDirectoryManager = directoryManager;
		mDatabaseCommandExecutor = databaseCommandExecutor;
		mDirectoryDbTable = directoryDbTableToUse;
		mDirectoryVersioningDbTable = directoryVersioningDbTable;
		mHandle = handle;
		
		mDbCommandToExecute = new DirectoryDeltasDbCommand(directoryDeltasResponse);
		mDirectoryType = directoryTypeToUse;
	}
	
	/**
	 * The directory type is fixed to PERSONAL here, and the command built here replaces the whole
	 * table on each run.
	 */
	public DirectoryUpdateTransaction(
			DirectoryManager directoryManager,
			PersonalDirectoryResponse personalDirectoryResponse,
			DatabaseCommandExecutor databaseCommandExecutor,
			DirectoryVersioningDbTable directoryVersioningDbTable,
			DirectoryDbTable directoryDbTableToUse,
			int handle)
	{
		mDirectoryManager = directoryManager;
		mDatabaseCommandExecutor = databaseCommandExecutor;
		mDirectoryDbTable = directoryDbTableToUse;
		mDirectoryVersioningDbTable = directoryVersioningDbTable;
		mHandle = handle;
		
		mDbCommandToExecute = new PersonalDirectoryDbCommand(personalDirectoryResponse);
		mDirectoryType = ScsDirectoryType.PERSONAL;
	}
	
	public int getHandle()
	{
		return mHandle;
	}
	
	/**
	 * Failures inside the command body are reported by the command itself. This method reports
	 * failure only when the executor returns something other than SCS_OK.
	 */
	public void execute()
		throws Exception
	{	
		ScsResult result = mDatabaseCommandExecutor.executeDbCommand(mDbCommandToExecute);
		
		if (result != ScsResult.SCS_OK)
		{
			Log.e("ScsCommander", "execute: call to mDatabaseCommandExecutor.executeDbCommand failed with " + result);
			
			mDirectoryManager.reportTransactionFailure(mHandle, mDirectoryType);
		}
	}
	
	/**
	 * Checks cancellation before counting, so a cancelled run throws out of the record loop into
	 * the command's catch block, and failure is reported. Progress is sent on every tenth
	 * operation. For example, 25 operations give reports at 10 and 20, in addition to the report
	 * at 0 sent when the command starts.
	 */
	private void incrementOperationsCompletedIfNotCancelled()
		throws Exception
	{
		if (mbCancelTransaction)
		{
			throw new Exception("DirectoryUpdateTransaction transaction stopped due to cancellation");
		}
		
		++mOperationsCompleted;
		
		if (mOperationsCompleted % 10 == 0)
		{
			mDirectoryManager.reportTransactionProgress(mOperationsCompleted, mTotalOperationsCount, mHandle);	
		}
	}
	
	/**
	 * Only sets the flag. It takes effect when the next operation is counted, so a cancel arriving
	 * after the last counted operation lets the version write and commit go ahead.
	 */
	public void cancel()
	{
		mbCancelTransaction = true;
	}
	
	/**
	 * Runs on whatever thread the executor uses, which passes in the open database.
	 */
	private class DirectoryDeltasDbCommand extends DatabaseCommandExecutor.DbCommand
	{
		private DirectoryDeltasResponse mDirectoryDeltasResponse = null;
		
		DirectoryDeltasDbCommand(DirectoryDeltasResponse directoryDeltasResponse)
		{
			// Collect response details
			if (directoryDeltasResponse != null)
			{
				mDirectoryDeltasResponse = directoryDeltasResponse;
				
				// The total counts each record to add plus each id to delete. For example, 25
				// records and 5 deletions give 30. With a null response, the counters keep their
				// previous values and mDirectoryDeltasResponse stays null.
				mTotalOperationsCount = mDirectoryDeltasResponse.getDirectoryRecords().size() + mDirectoryDeltasResponse.getRecordsToDeletes().size();
				mOperationsCompleted = 0;
			}
		}	

        @Override
        public boolean execute(SQLiteDatabase database)
        {
        	// Without a handler no transaction can be begun, so the else branch reports failure
        	// and returns false.
        	AbstractDatabaseEnabledManager.DbTransactionHandler dbTransactionHandler = mDatabaseCommandExecutor.getDbTransactionHandler();
        	ScsResult result = ScsResult.SCS_OK;
        	
        	if (dbTransactionHandler != null)
        	{
        		try
        		{
        			Log.d("ScsCommander", "Executing DirectoryDeltasDbCommand inside " + Thread.currentThread().getName());
        			
                	result = dbTransactionHandler.beginDbTransaction();
                	
                	if (result != ScsResult.SCS_OK)
                	{
                		// Thrown before mbTransactionInProgress is set, so the finally block skips
                		// endDbTransaction, and the catch block turns the outcome into
                		// SCS_INTERNAL_ERROR.
                		Exception exception = new Exception("execute() failed to begin transaction: " + result);
                		Log.e("ScsCommander", exception.getMessage());
        				throw exception;
                	}
                	
                	mbTransactionInProgress = true;
                	
                	// Tells the manager the total before any work, so progress starts at 0 of the
                	// total.
                	mDirectoryManager.reportTransactionProgress(0, mTotalOperationsCount, mHandle);
                	
                	// if full resync requested, delete the existing contents of the database table
                	if (mDirectoryDeltasResponse.getFullResync())
                	{
                		// Runs inside the transaction, so the table is emptied only if the whole
                		// update commits.
                		mDirectoryDbTable.deleteAllRecords(database);
                	}
                	
                	//Add or update all provided records.
                	for (DirectoryRecord record : mDirectoryDeltasResponse.getDirectoryRecords())
                	{
                		mDirectoryDbTable.addOrUpdateRecord(database, record);
                		incrementOperationsCompletedIfNotCancelled();
                	}
                	
                	//Delete all records listed for deletion.
                	for (PullParsableIntType recordIdToDelete : mDirectoryDeltasResponse.getRecordsToDeletes())
                	{
                		// Deletions run after the additions, so an id that appears in both lists
                		// ends up deleted.
                		mDirectoryDbTable.deleteRecord(database, recordIdToDelete.getValue());
                		incrementOperationsCompletedIfNotCancelled();
                	}
                	
                	// Written in the same transaction as the records, so the stored version moves
                	// forward only together with them.
                	mDirectoryVersioningDbTable.setDirectoryVersion(database, mDirectoryDeltasResponse.getCurrentVersion(), ScsDirectoryType.ENTERPRISE);
                	
                	// This is the last step before returning. Any exception thrown earlier leaves
                	// the transaction unmarked when endDbTransaction runs.
                	dbTransactionHandler.setDbTransactionSuccessful();
                	
                	// The finally block still runs after this return, so the transaction is ended
                	// and success is reported before the caller sees true.
                	return true;
        		}
                    
                catch (Exception e)
                {
                	Log.e("ScsCommander", e.getMessage());
                	
                	// Makes the finally block report failure instead of success.
                	result = ScsResult.SCS_INTERNAL_ERROR;
                	
                	return false;
                }
        		
                finally
                {
                	// Clearing the flag before ending keeps a later run on this object from ending
                	// a transaction it never began.
                	if (mbTransactionInProgress)
                	{
                		mbTransactionInProgress = false;
                		ScsResult endResult = dbTransactionHandler.endDbTransaction();
                		if (result == ScsResult.SCS_OK)
                		{
                			result = endResult;
                		}
                	}
                    
                	// When a transaction was begun and nothing failed, the reported outcome is the
                	// result of endDbTransaction. Otherwise it is the error already recorded.
                	if (result == ScsResult.SCS_OK)
                	{
                		mDirectoryManager.reportTransactionSuccess(mHandle, mDirectoryType);
                	}
                    else
                    {
                    	mDirectoryManager.reportTransactionFailure(mHandle, mDirectoryType);
                    }
                }
        	}
            else
            {
                Log.e("ScsCommander", "DirectoryDeltasDbCommand failed to get db transaction handler");
                
            	mDirectoryManager.reportTransactionFailure(mHandle, mDirectoryType);
            	
            	return false;
            }
        }
	}
	
	/**
	 * Rebuilds the personal directory from scratch. It always clears the table and inserts every
	 * record in the response.
	 */
	private class PersonalDirectoryDbCommand extends DatabaseCommandExecutor.DbCommand
	{
		private PersonalDirectoryResponse mPersonalDirectoryResponse = null;
		
		PersonalDirectoryDbCommand(PersonalDirectoryResponse personalDirectoryResponse)
		{
			// Collect response details
			if (personalDirectoryResponse != null)
			{
				mPersonalDirectoryResponse = personalDirectoryResponse;
				
				// The total is the number of records plus one. For example, 40 records give 41.
				// Only the record loop counts operations.
				mTotalOperationsCount = mPersonalDirectoryResponse.getDirectoryRecords().size() + 1;
				mOperationsCompleted = 0;
			}
		}
		
        @Override
        public boolean execute(SQLiteDatabase database)
        {
        	AbstractDatabaseEnabledManager.DbTransactionHandler dbTransactionHandler = mDatabaseCommandExecutor.getDbTransactionHandler();
        	ScsResult result = ScsResult.SCS_OK;
        	
        	if (dbTransactionHandler != null)
        	{
        		try
        		{
        			Log.d("ScsCommander", "Executing PersonalDirectoryDbCommand inside " + Thread.currentThread().getName());
        			
                	result = dbTransactionHandler.beginDbTransaction();
                	
                	if (result != ScsResult.SCS_OK)
                	{
                		Exception exception = new Exception("execute() failed to begin transaction: " + result);
                		Log.e("ScsCommander", exception.getMessage());
        				throw exception;
                	}
                	
                	mbTransactionInProgress = true;

                	// Reports 0 of the total before the table is cleared.
                	mDirectoryManager.reportTransactionProgress(0, mTotalOperationsCount, mHandle);
                	
                	// delete the existing contents of the database table
            		mDirectoryDbTable.deleteAllRecords(database);
                	
                	//Add or update all provided records.
                	for (DirectoryRecord record : mPersonalDirectoryResponse.getDirectoryRecords())
                	{
                		// Each record counts one operation, and the cancellation check comes after
                		// the record is written.
                		mDirectoryDbTable.addOrUpdateRecord(database, record);
                		incrementOperationsCompletedIfNotCancelled();
                	}
                	
                	// The version comes from getVersion and is stored under PERSONAL in the same
                	// transaction as the records.
                	mDirectoryVersioningDbTable.setDirectoryVersion(database, mPersonalDirectoryResponse.getVersion(), ScsDirectoryType.PERSONAL);
                	
                	// Reached only if every record and the version row were written without an
                	// exception.
                	dbTransactionHandler.setDbTransactionSuccessful();
                	
                	return true;
        		}
                    
                catch (Exception e)
                {
                	Log.e("ScsCommander", e.getMessage());
                	
                	result = ScsResult.SCS_INTERNAL_ERROR;
                	
                	return false;
                }
        		
                finally
                {
                	// Same ending as the deltas command. An error recorded earlier is kept, and
                	// endDbTransaction's result decides only when nothing failed before it.
                	if (mbTransactionInProgress)
                	{
                		mbTransactionInProgress = false;
                		ScsResult endResult = dbTransactionHandler.endDbTransaction();
                		if (result == ScsResult.SCS_OK)
                		{
                			result = endResult;
                		}
                	}
                    
                	// Exactly one of success or failure is reported for each run that obtained a
                	// handler.
                	if (result == ScsResult.SCS_OK)
                	{
                		mDirectoryManager.reportTransactionSuccess(mHandle, mDirectoryType);
                	}
                    else
                    {
                    	mDirectoryManager.reportTransactionFailure(mHandle, mDirectoryType);
                    }
                }
        	}
            else
            {
                Log.e("ScsCommander", "PersonalDirectoryDbCommand failed to get db transaction handler");
                
            	mDirectoryManager.reportTransactionFailure(mHandle, mDirectoryType);
            	
            	return false;
            }
        }
	}

	/**
	 * Returns PERSONAL for the personal constructor, or the caller's value for the deltas
	 * constructor.
	 */
	public ScsDirectoryType getDirectoryType() 
	{
		return mDirectoryType;
	}
}
