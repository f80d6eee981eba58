package com.jaltatia.ScsCommander.utils.db;

import android.database.sqlite.SQLiteDatabase;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;

/**
 * Runs doWork() inside a transaction opened and closed through the handler. The database passed in
 * is only handed to doWork(); opening and ending the transaction go through the handler.
 */
public abstract class DbTransaction {

	private static ScsLog Log = new ScsLog(DbTransaction.class);

	/**
	 * Starts a databse transaction and call abstract doWork() method.
	 * 
	 * @param db
	 *            Writeable database.
	 * @param handler
	 *            Db tranasctions handler.
	 */
	public ScsResult start(SQLiteDatabase db, AbstractDatabaseEnabledManager.DbTransactionHandler handler) {
		ScsResult overallResult = ScsResult.SCS_INTERNAL_ERROR;
		// Tracks whether begin succeeded, so endDbTransaction() is only called for a transaction
		// that was actually opened.
		boolean dbTransactionBegun = false;

		try {
			if (handler == null) {
				Log.e("ScsCommander", "failed to get db transaction handler");
				overallResult = ScsResult.SCS_INTERNAL_ERROR;
				return overallResult;
			}

			overallResult = handler.beginDbTransaction();
			if (overallResult != ScsResult.SCS_OK) {
				Log.e("ScsCommander", "failed to begin transaction: "
						+ overallResult);
				return overallResult;
			}
			dbTransactionBegun = true;

			overallResult = doWork(db);

			if (overallResult == ScsResult.SCS_OK) {
				// Only an SCS_OK result from doWork() marks the transaction successful. Any other
				// result, or an exception, leaves it unmarked before it is ended.
				handler.setDbTransactionSuccessful();
			}

		} catch (Exception e) {
			Log.e("ScsCommander", "Caught exception " + e.getMessage(), e);
			overallResult = ScsResult.SCS_INTERNAL_ERROR;

		} finally {
			// A failure to end the transaction replaces the work result, even when doWork()
			// returned SCS_OK.
			if (dbTransactionBegun) {
				ScsResult result = handler.endDbTransaction();
				if (result != ScsResult.SCS_OK) {
					Log.e("ScsCommander", "failed to end transaction: "
							+ overallResult);
					overallResult = result;
				}
			}
		}

		return overallResult;
	}

	/**
	 * Override this method with your custom work to be executed within a
	 * database transaction.
	 * 
	 * @param db
	 *            Writeable database.
	 */
	public abstract ScsResult doWork(SQLiteDatabase db);

}
