package com.jaltatia.ScsCommander.utils.db;

import android.database.sqlite.SQLiteDatabase;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;

/**
 * interface for database commands to be executed on a helper thread other than the UI thread
 */
public interface DatabaseCommandExecutor {

	/**
	 *  function handler that executes in the context of the DB thread - handler return argument indicates whether or not a database content change could have occurred
	 *  (so that manager may optionally notify its clients about it)
	 */
	abstract class DbCommand {
		/**
		 * Runs on the DB thread. Return true only if content may have changed, because true makes
		 * the manager notify every client.
		 */
		public abstract boolean execute(final SQLiteDatabase db);
	}

	public ScsResult executeDbCommand(final DbCommand dbCommand);
	public AbstractDatabaseEnabledManager.DbTransactionHandler getDbTransactionHandler();
}
