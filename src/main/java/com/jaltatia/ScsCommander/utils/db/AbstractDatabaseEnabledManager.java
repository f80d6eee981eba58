/*
 * Gives manager components a SQLite database whose writes run one at a time on a worker DbThread.
 * The database is opened on an XMPP reconnect and closed on XMPP disconnect or on application
 * shutdown. Callers pass DbCommand objects to executeDbCommand, which puts them on the current
 * worker's blocking queue. When a command returns true, the worker posts notifyDatabaseChanged to
 * the registered listeners on the UI thread; opened and closed notices reach listeners the same
 * way. Each reopen starts a new DbThread that first joins the previous one if it is still running.
 * Subclasses supply the database name, version, tables and the handleOn... hooks.
 */
package com.jaltatia.ScsCommander.utils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * abstract base class for all Commander manager components that need a database backend
 * manages (and implements) database commands - executing them on a separate thread 
 */
public abstract class AbstractDatabaseEnabledManager implements CommanderMgrComponentIf, DatabaseCommandExecutor {

	private static final String DATABASE_NAME_EXCLUSION_REPLACEMENT = "_";
	/**
	 * Every '.' or '-' in the composed database name becomes '_'.
	 */
	private static final String DATABASE_NAME_EXCLUSION_PATTERN = "[.-]";
	private static final String NAME_SEPARATOR = "_";
	//
	// Members
	//

	private static ScsLog Log = new ScsLog(AbstractDatabaseEnabledManager.class);
	/**
	 * define the mode by which we separate the databases by
	 */
	public enum SeparationMode {
		/**
		 * The database file name is getDatabaseName() with no suffix.
		 */
		NONE,
		/**
		 * Appends "_" plus the user-entered server name, so each server gets its own database
		 * file.
		 */
		BY_SERVER,
		/**
		 * Appends "_" plus the user name, then "_" plus the server name, so each user and server
		 * pair gets its own file.
		 */
		BY_USERNAME_AND_SERVER
	}
	
	/**
	 * handler for transactions
	 */
	public interface DbTransactionHandler {
		/**
		 * Implemented by DbThread. A call made on the worker thread acts at once; a call from any
		 * other thread is queued, so that begin, set-successful and end run in order with other
		 * queued commands. Each method returns SCS_INVALID_STATE while the database is not open.
		 */
		public ScsResult beginDbTransaction();
		public ScsResult setDbTransactionSuccessful();
		public ScsResult endDbTransaction();
	}
	
	private final Context mContext;
	
	/**
	 * Set only in the constructor; it is read each time a DatabaseHelper composes the file name.
	 */
	private SeparationMode mSeparationMode;

	/**
	 * listeners (clients)
	 */
	private HashSet<DatabaseManagerListener> mClients;
	

	/**
	 * manages the database and the database commands queue while executing them on a separate thread
	 */
	private boolean mIsOpened;
	/**
	 * The current worker. It is null before the first open and after closeDatabase.
	 */
	private DbThread mDbThread;
	private DbThread mFormerDbThread = null; // used by new DB thread to wait for the former DB thread to finish execution before proceeding
	
	/**
	 * ctor
	 */
	public AbstractDatabaseEnabledManager(final Context context, final SeparationMode separationMode) {
		Log.d ("ScsCommander", "ctor");
		mClients = new HashSet<DatabaseManagerListener>();
		mContext = context;
		mSeparationMode = separationMode;
	}

    /**
     * The file name is built at each open, so it uses the user and server that are current at that
     * moment. For example, "contacts" with BY_USERNAME_AND_SERVER, user "bob" and server "srv.a-1"
     * gives "contacts_bob_srv.a-1", which becomes "contacts_bob_srv_a_1". The replacement covers
     * the base name too.
     */
    private String getKeyedDatabaseCompatibleName(final String databaseName) {
    	final StringBuilder databaseNameBuilder = new StringBuilder(databaseName);
    	if (SeparationMode.BY_USERNAME_AND_SERVER == mSeparationMode) {
    		databaseNameBuilder.append(NAME_SEPARATOR);
    		databaseNameBuilder.append(ScsCommander.getInstance().getUserName());
    	}
    	if (SeparationMode.BY_USERNAME_AND_SERVER == mSeparationMode ||
    		SeparationMode.BY_SERVER == mSeparationMode) {
			databaseNameBuilder.append(NAME_SEPARATOR);
    		databaseNameBuilder.append(ScsCommander.getInstance().getUserEnteredServerName());
    	}
		final String nonExcludedDatabaseName = databaseNameBuilder.toString().replaceAll(DATABASE_NAME_EXCLUSION_PATTERN, DATABASE_NAME_EXCLUSION_REPLACEMENT);
		return nonExcludedDatabaseName;
    }
    
    	
	//
	// Public access
	//
    
	/**
	 * return database name (each manager needs a database - actual tables may be added later)
	 */
	public abstract String getDatabaseName();
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the next open run onUpgrade.
	 */
	public abstract int getDatabaseVersion();
	
	/**
	 * return Collection of all tables maintained by this database
	 */
	public abstract Collection<DbTable> getDataBaseTables();

	/**
	 * client management
	 */
	public synchronized void registerClient(final DatabaseManagerListener client /*in*/) {
		// Listeners are kept in a set, so registering the same one twice gives one callback per
		// event.
		mClients.add(client);
	}
	public synchronized void deregisterClient(final DatabaseManagerListener client /*in*/) {
		mClients.remove(client);
	}
	
	/**
	 * access the database for queries (called by clients)
	 */
	protected SQLiteDatabase getDb() {
		// Null until the worker's run has opened the database, and null again once closeDatabase
		// has cleared mDbThread.
		return (mDbThread != null) ? mDbThread.getDb() : null;
	}

	/**
	 * queue a db command to be executed
	 */
	@Override
	public synchronized ScsResult executeDbCommand(final DbCommand dbCommand /*in*/) {
		// SCS_INVALID_STATE is returned after a close, and also in the gap between openDatabase
		// starting the worker and the worker finishing getWritableDatabase.
		if (mDbThread != null && mDbThread.isDbOpened()) {
			return mDbThread.addDbCommand(dbCommand);
		}
		else {
			return ScsResult.SCS_INVALID_STATE;
		}
	}
	
	@Override
	public DbTransactionHandler getDbTransactionHandler() {
		// Returns the current worker, or null when no database is open.
		return (DbTransactionHandler)mDbThread;
	}
	
	//
	// from CommanderMgrComponentIf 
	//
	
	@Override
	public synchronized void onXmppConnected(ScsCommander app /*in*/, XmppConnection connection /*in*/, boolean reconnect /*in*/) {
		// The subclass hook runs first. The database is opened only when reconnect is true; a call
		// with reconnect false does not open it here.
		handleOnXmppConnected(app, connection, reconnect);
		if (reconnect == true) { 
			openDatabase();
		}
	}

	@Override
	public void onXmppDisconnected(ScsCommander app /*in*/) {
		// Closing runs handleOnDatabaseClosed and queues the close notices before the subclass's
		// disconnect hook runs.
		closeDatabase();
		handleOnXmppDisconnected(app);
	}

	/**
	 * Network and media events take no action in this class.
	 */
	@Override
	public void onNetworkConnected(ScsCommander app /*in*/) {
	}

	@Override
	public void onNetworkDisconnected(ScsCommander app /*in*/) {
	}

	@Override
	public void onMediaMounted(ScsCommander app /*in*/) {
	}

	@Override
	public void onMediaUnMounted(ScsCommander app /*in*/) {
	}

	@Override
	public synchronized boolean onApplicationSettingsChanged(ScsCommander app /*in*/) {
		return handleOnApplicationSettingsChanged(app);
	}

	@Override
	public void onApplicationRestarted(ScsCommander app /*in*/) {
		handleOnApplicationRestarted(app);
	}

	@Override
	public void onApplicationStarted(ScsCommander app /*in*/) {
		handleOnApplicationStarted(app);
	}

	@Override
	public void onApplicationReconnect(ScsCommander app /*in*/, ScsAgentService.LocalBinder binder /*in*/) {
		handleOnApplicationReconnect(app, binder);
	}

	@Override
	public void onScsAgentServiceBound(ScsCommander app /*in*/, ScsAgentService.LocalBinder binder /*in*/) {
		handleOnScsAgentServiceBound(app, binder);
	}

	@Override
	public void onScsAgentServiceUnbound(ScsCommander app /*in*/) {
		handleOnScsAgentServiceUnbound(app);
	}

	@Override
	public void onAppOperational(ScsCommander app /*in*/, ServerInformation serverInfo /*in*/) {
		handleOnAppOperational(app);
	}

	@Override
	public void onApplicationShutdown(ScsCommander app /*in*/, ScsCommander.AppShutdownOrigin origin /*in*/) {
		// The shutdown hook runs while the database is still open; it is closed afterwards.
		handleOnApplicationShutdown(app);
		closeDatabase();
	}

	@Override
	public void onUserImInfoObtained(ScsCommander app, ScsUserImInfo info /*in*/) {
		handleOnUserImInfoObtained(app, info);
	}

	/*
	 * handlers for above events to be overridden by derivative
	 */
	public abstract void handleOnAppOperational(final ScsCommander m_scsCommander);
	public abstract void handleOnApplicationReconnect(final ScsCommander m_scsCommander, final ScsAgentService.LocalBinder m_scsAgentBinder);
	public abstract void handleOnApplicationRestarted(final ScsCommander m_scsCommander);
	public abstract void handleOnApplicationShutdown(final ScsCommander m_scsCommander);
	public abstract void handleOnApplicationStarted(final ScsCommander m_scsCommander);
	public abstract boolean handleOnApplicationSettingsChanged(final ScsCommander m_scsCommander);
	public abstract void handleOnDatabaseClosed();
	public abstract void handleOnDatabaseOpened();
	public abstract boolean handleOnDatabaseUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion);
	public abstract void handleOnMediaMounted(final ScsCommander m_scsCommander);
	public abstract void handleOnMediaUnMounted(final ScsCommander m_scsCommander);
	public abstract void handleOnNetworkConnected(final ScsCommander m_scsCommander);
	public abstract void handleOnNetworkDisconnected(final ScsCommander m_scsCommander);
	public abstract void handleOnScsAgentServiceBound(final ScsCommander m_scsCommander, final ScsAgentService.LocalBinder m_scsAgentBinder);
	public abstract void handleOnScsAgentServiceUnbound(final ScsCommander m_scsCommander);
	public abstract void handleOnUserImInfoObtained(final ScsCommander m_scsCommander, final ScsUserImInfo info);
	public abstract void handleOnXmppConnected(final ScsCommander m_scsCommander, final XmppConnection xmppConnection, final boolean isReconnect);
	public abstract void handleOnXmppDisconnected(final ScsCommander m_scsCommander);

	/*
	 * cursor management helpers
	 */
	public void closeCursor(final Cursor cursor /*in*/) {
		// The cursor is only handed to the worker, which closes it after its current command
		// finishes. When no worker exists, nothing is closed here.
		if (mDbThread != null) {
			mDbThread.addCursorToBeClosed(cursor);
		}
	}
	
	/**
	 * convenience wrapper for all cursors that implements close 
	 * by passing cursor itself to manager for "safe closing" the underlying Cursor
	 * simply do not call (close() on) the wrapped cursor directly
	 */
    public class SafeClosableCursor
         extends CursorWrapper {

		/**
		 * The wrapped cursor; close() forwards it to closeCursor so that the real close happens on
		 * the DB thread.
		 */
		private Cursor mCursor;
    	
        public SafeClosableCursor(final Cursor cursor /*in*/) {
             super(cursor);
             mCursor = cursor;
        }
        
        @Override
        public void close() {
            // When no worker exists, this close does nothing to the underlying cursor.
            closeCursor(mCursor);
         }
    }

    /*
     * helper thread that executes db commands on a separate thread
     */
    private class DbThread extends Thread implements DbTransactionHandler {
    	/**
    	 * The queue is unbounded, so put only throws if the caller is interrupted.
    	 */
    	private LinkedBlockingQueue<DbCommand> mDbCommandQueue = new LinkedBlockingQueue<DbCommand>();
    	/**
    	 * Written by terminate on another thread and read by the worker loop, hence volatile.
    	 */
    	private volatile boolean mbDone = false;
		private DatabaseHelper mDbHelper;
		private SQLiteDatabase mDb;
    	/**
    	 * Stays -1 until run starts. The transaction methods compare it with the calling thread's
    	 * id to choose between running at once and queuing.
    	 */
    	private long mThreadId = -1;
    	/**
    	 * Set true only after getWritableDatabase succeeds, and false once the command loop has
    	 * ended.
    	 */
    	private boolean mbDbOpened;
    	private HashSet<Cursor> mCursorsToBeClosed = new HashSet<Cursor>();
		
    	DbThread() {
    		// The thread is named after the concrete subclass, e.g. "ContactsManager_DbThread".
    		super(AbstractDatabaseEnabledManager.this.getClass().getSimpleName() + "_DbThread");
    		Log.d("ScsCommander", "DbThread c'tor");
    	}
    	
    	public DbThread(final DbThread formerDbThread /* in */) {
    		this();
    		// Assigns the outer manager's field rather than a field of this thread; run reads that
    		// shared field when it starts.
    		mFormerDbThread = formerDbThread;
    	}

    	@Override
    	public ScsResult beginDbTransaction() {
    		if (mbDbOpened) {
        		if (Thread.currentThread().getId() == mThreadId) {
        			Log.d("ScsCommander", "beginDbTransaction in DbThread - perform immediately");
        			// Runs directly because the call is already on the worker, for example from
        			// inside a DbCommand.
        			mDb.beginTransaction();
        		}
        		else {
        			Log.d("ScsCommander", "beginDbTransaction outside of DB thread - enqueue command");
        			addDbCommand(new DbCommand() {
						@Override
						public boolean execute(final SQLiteDatabase db) {
		        			Log.d("ScsCommander", "beginDbTransaction DB command executed");
		        			mDb.beginTransaction();
							// Starting a transaction changes no data, so no change notification is
							// sent.
							return false;
						}
					});
        		}
    			return ScsResult.SCS_OK;
    		}
    		else {
    			return ScsResult.SCS_INVALID_STATE;
    		}
    	}
    	
    	@Override
    	public ScsResult setDbTransactionSuccessful() {
    		if (mbDbOpened) {
        		if (Thread.currentThread().getId() == mThreadId) {
        			Log.d("ScsCommander", "setTransactionSuccessful in DbThread - perform immediately");
        			mDb.setTransactionSuccessful();
        		}
        		else {
        			Log.d("ScsCommander", "setTransactionSuccessful outside of DB thread - enqueue command");
        			addDbCommand(new DbCommand() {
						@Override
						public boolean execute(final SQLiteDatabase db) {
		        			Log.d("ScsCommander", "setTransactionSuccessful DB command executed");
		        			mDb.setTransactionSuccessful();
							// Marking success changes no data yet; the notification is left to
							// endDbTransaction.
							return false;
						}
					});
        		}
    			return ScsResult.SCS_OK;
    		}
    		else {
    			return ScsResult.SCS_INVALID_STATE;
    		}
    	}
    	
    	@Override
    	public ScsResult endDbTransaction() {
    		if (mbDbOpened) {
        		if (Thread.currentThread().getId() == mThreadId) {
        			Log.d("ScsCommander", "endTransaction in DbThread - perform immediately");
        			mDb.endTransaction();
        		}
        		else {
        			Log.d("ScsCommander", "endTransaction outside of DB thread - enqueue command");
        			addDbCommand(new DbCommand() {
						@Override
						public boolean execute(final SQLiteDatabase db) {
		        			Log.d("ScsCommander", "endTransaction DB command executed");
		        			mDb.endTransaction();
							return true; // transaction end may have changed database content
						}
					});
        		}
    			return ScsResult.SCS_OK;
    		}
    		else {
    			return ScsResult.SCS_INVALID_STATE;
    		}
    	}

		public SQLiteDatabase getDb() {
			return mDb;
		}
		
		public boolean isDbOpened() {
			return mbDbOpened;
		}
		
    	public ScsResult addDbCommand(final DbCommand dbCommand /* in */) {
    		try {
				mDbCommandQueue.put(dbCommand);
				return ScsResult.SCS_OK;
			} catch (InterruptedException e) {
				// The command is dropped if the calling thread is interrupted while enqueuing.
				return ScsResult.SCS_INTERNAL_ERROR;
			}
    	}
    	
    	@Override
    	public void run() {
    		// Recorded before anything else so that transaction calls made from queued commands
    		// run directly.
    		mThreadId = getId();
    		Log.d("ScsCommander", getName() + " id is " + mThreadId);
    		if (mFormerDbThread != null && mFormerDbThread.isAlive()) {
    			Log.d("ScsCommander", getName() + " needs to wait for former thread (" + mFormerDbThread.getId() + ") to finish before to proceed");
    			try {
					// The old worker closes its helper before it exits, so the new one opens the
					// file only after the old one has finished.
					mFormerDbThread.join();
				} catch (InterruptedException e) {
	    			Log.d("ScsCommander", getName() + " interrupted while waiting for former thread(" + mFormerDbThread.getId() + ") - terminating");
	    			// The thread exits without opening; mbDbOpened stays false, so
	    			// executeDbCommand keeps returning SCS_INVALID_STATE.
	    			return;
				}
    			Log.d("ScsCommander", getName() + " can proceed now as former thread(" + mFormerDbThread.getId() + ") finished");
    		}

    		mDbHelper = new DatabaseHelper(mContext);
    		// Runs on the worker thread; creating or upgrading the database through onCreate or
    		// onUpgrade happens inside this call.
    		mDb = mDbHelper.getWritableDatabase();
    		mbDbOpened = true;
    		// Notices are posted to the UI thread, with the subclass hook before the listeners.
    		ScsCommander.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleOnDatabaseOpened(); // first - give basic class a chance to do some custom DB handling
					for (DatabaseManagerListener client : mClients) {
						client.notifyDatabaseOpened();
					}
				}
			});
    		
    		// Once terminate sets mbDone, the loop exits after the current iteration, and any
    		// commands still queued are never executed.
    		while (!mbDone) {
    			DbCommand dbCommand = null;
    			try {
    				// Blocks until a command arrives or the thread is interrupted.
    				dbCommand = mDbCommandQueue.take();
    				Log.d("ScsCommander", getName() + " is executing command " + dbCommand.getClass().getSimpleName());
   					if (null != dbCommand && dbCommand.execute(mDb)) { // returns true if db manager is to be notified (and re-read data for its clients in turn...)
   						notifyClientsOfDatabaseChange();
   					}
    			} catch (InterruptedException e) {
    				Log.d("ScsCommander", "interrupted " + mThreadId);
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    				if (null != dbCommand) {
    	    			Log.e("ScsCommander", "exception " + e.getMessage() + " " + dbCommand);
    				}
    			}
    			// Pending cursors are closed after every command, so a cursor is never closed in
    			// the middle of a command.
    			closeCursorsToBeClosed();
    		}
    		// Closes cursors that were handed over during the last iteration.
    		closeCursorsToBeClosed();
    		
    		mbDbOpened = false;
			// The helper is closed on the worker, after every command has finished and every
			// pending cursor has been closed.
			mDbHelper.close();
			mDbHelper = null;
    		Log.d("ScsCommander", getName() + " (" + mThreadId + ") has terminated");
    	}

    	/**
    	 * Three steps make sure the loop ends: the flag stops it, the no-op wakes a take() that is
    	 * waiting, and the interrupt also ends a join on a former thread.
    	 */
    	public void terminate() {
    		mbDone = true;
    		addDbCommand(new DbCommand() {
				@Override
				public boolean execute(SQLiteDatabase db) {
					return false;
				}
			});
    		interrupt(); // in case we are waiting on queue
    	}
    	
    	/**
    	 * Synchronized with closeCursorsToBeClosed, so the set is not changed while the worker is
    	 * iterating over it.
    	 */
    	public synchronized void addCursorToBeClosed(final Cursor cursorToBeClosed) {
    		Log.d("ScsCommander", "adding cursor to be closed: " + cursorToBeClosed);
    		mCursorsToBeClosed.add(cursorToBeClosed);
   			// A no-op command wakes the worker so that the cursor is closed promptly.
   			addDbCommand(new DbCommand() { // wake up queue
				@Override
				public boolean execute(SQLiteDatabase db) {
					return false;
				}
			});
    	}

    	private synchronized void closeCursorsToBeClosed() {
    		for (Cursor cursorToBeClosed : mCursorsToBeClosed) {
    			Log.d("ScsCommander", "closing cursor to be closed: " + cursorToBeClosed);
    			cursorToBeClosed.close();
    		}
    		mCursorsToBeClosed.clear();
    	}
    }
	
    /*
     * helpers
     */
	private void openDatabase() throws SQLException {
		Log.d("ScsCommander", "openDatabase " + mIsOpened);
		// Closing first records the running worker as the former thread, so the new one will wait
		// for it.
		if (mIsOpened) {
			Log.d("ScsCommander", "openDatabase alredy opened, closing it first before re-opening");
			closeDatabase();
		}
		mIsOpened = true;
		// Passes the former thread only while it is still running; if it has already finished, the
		// new worker starts without waiting.
		if (mFormerDbThread != null && mFormerDbThread.isAlive()) {
			// use former Db thread info for new one
			mDbThread = new DbThread(mFormerDbThread);
		}
		else {
			mDbThread = new DbThread();
		}
		mDbThread.start();
	}

	private void closeDatabase() {
		Log.d("ScsCommander", "closeDatabase " + mIsOpened);
		if (!mIsOpened) {
			Log.e("ScsCommander", "closeDatabase but not opened");
			return;
		}

		// Runs on the caller's thread while the worker may still be executing commands.
		handleOnDatabaseClosed(); // first - give basic class a chance to do some custom DB handling
		// Cleared before termination, so a later openDatabase does not close again.
		mIsOpened = false;
		ScsCommander.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// second - notify clients
				for (DatabaseManagerListener client : mClients) {
					client.notifyDatabaseClosed();
				}
			}
		});

		if (mDbThread != null) {
			// Asynchronous: the worker finishes its current command and closes the helper later.
			mDbThread.terminate();
		}

		// new DB thread to await completion of closing of former thread before proceeding
		mFormerDbThread = mDbThread;
		// From here on, getDb returns null and executeDbCommand returns SCS_INVALID_STATE.
		mDbThread = null;
	}

    /**
     * Called on the worker thread; the callbacks run later on the UI thread.
     */
    void notifyClientsOfDatabaseChange() {
        ScsCommander.getInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			for (DatabaseManagerListener client : mClients) {
    				client.notifyDatabaseChanged();
    			}
    		}
    	});
    }

    /**
	 * database helper
     */
    private class DatabaseHelper
        extends SQLiteOpenHelper {
		
    	DatabaseHelper(final Context context) {
			// The keyed name and version are computed at each open, on the worker thread.
			super(context, getKeyedDatabaseCompatibleName(AbstractDatabaseEnabledManager.this.getDatabaseName()), null, getDatabaseVersion());
			Log.d("ScsCommander", "AbstractDatabaseUsingManager database ctor " + getDatabaseName());
		}


		@Override
		public void onCreate(final SQLiteDatabase db) {
			Log.d("ScsCommander", "AbstractDatabaseUsingManager database create " + getDatabaseName());
			// create tables
			Collection<DbTable> dbTables = getDataBaseTables();
			// Runs only when the file has no database yet; each table's own CREATE statement is
			// executed.
			for (DbTable dbTable : dbTables) {
				Log.d("ScsCommander", "AbstractDatabaseUsingManager creating table " + dbTable.getTableName());
				String createStatement = dbTable.getCreateStatement();
				db.execSQL(createStatement);
			};
		}
		
		/**
		 * upgrade the database
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			Log.w("ScsCommander",
					"AbstractDatabaseUsingManager Upgrading database from version " + oldVersion + " to "
							+ newVersion );
			// If the subclass returns true, its own migration stands and the tables are kept.
			if (handleOnDatabaseUpgrade(db, oldVersion, newVersion)) {
				// basic class had a chance to implement it's own custom approach for this 
				return;
			}
			
 			// drop tables
			Collection<DbTable> dbTables = getDataBaseTables();
			for (DbTable dbTable : dbTables) {
				Log.i("ScsCommander", "onUpgrade: dropping table " + dbTable.getTableName());
				// The default upgrade drops every table, losing all stored rows, and then
				// recreates the tables through onCreate.
				db.execSQL("drop table if exists " + dbTable.getTableName());
			};
			onCreate(db);
		}
	}
    
}
