package com.jaltatia.ScsCommander.ContactGroupManager;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.utils.db.DatabaseCommandExecutor;
import com.jaltatia.ScsCommander.utils.db.DbTable;
import com.jaltatia.ScsCommander.utils.db.DbTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * 
 * Database Table that stores information about contact groups.
 * 
 * This table contains a union of fields for both ContactGroup and GroupMember data. Currently
 * the removal of a group via a call to removeGroup() also removes the group members.
 *
 */
public class ContactGroupDbTable extends DbTable
{
	/**
	 * Column names and cursor indexes for a group row. Each index is the position of its data
	 * column in the create statement (_id is 0, rowtype is 1, data1 is 2), so it only holds for
	 * queries that select all columns.
	 */
	class GroupRow
	{
	    public static final String TYPE_NAME     		= "group";
	    public static final String KEY_ID               = "data1";
	    public static final String KEY_NAME              = "data2";
	    public static final String KEY_GROUP_TYPE           = "data3";
	    public static final int INDEX_ID   = 2;
	    public static final int INDEX_NAME = 3;
	    public static final int INDEX_GROUP_TYPE = 4;
	}
	
	/**
	 * Column names and cursor indexes for a member row. These share the data1 to data5 columns
	 * with group rows. data1 holds the member's contact key here, not a group id, so every lookup
	 * by data1 must also filter on rowtype.
	 */
	class MemberRow
	{
	    public static final String TYPE_NAME     			= "member";
	    public static final String KEY_CONTACT_KEY         = "data1";
	    public static final String KEY_DISPLAY_NAME        = "data2";
	    public static final String KEY_CONTACT_TYPE        = "data3";
	    public static final String KEY_PARENT_GROUP_ID     = "data4";
	    public static final String KEY_ASSOCIATION_ID      = "data5";
	    public static final int INDEX_CONTACT_KEY     = 2;
	    public static final int INDEX_DISPLAY_NAME    = 3;
	    public static final int INDEX_CONTACT_TYPE    = 4;
	    public static final int INDEX_PARENT_GROUP_ID = 5;
	    public static final int INDEX_ASSOCIATION_ID = 6;
	}
	
    private static final String TABLE_NAME = "contactgroups";
    protected static final String KEY_ID = "_id";
    protected static final String KEY_ROW_TYPE = "rowtype";
    /**
     * The shared column names are the row-type keys themselves, so these must stay equal to
     * "data1" to "data5". data6 to data10 are created but are not used by either row type.
     */
    protected static final String KEY_DATA1 = GroupRow.KEY_ID;
    protected static final String KEY_DATA2 = GroupRow.KEY_NAME;
    protected static final String KEY_DATA3 = GroupRow.KEY_GROUP_TYPE;
    protected static final String KEY_DATA4 = MemberRow.KEY_PARENT_GROUP_ID;
    protected static final String KEY_DATA5 = MemberRow.KEY_ASSOCIATION_ID;
    protected static final String KEY_DATA6 = "data6";
    protected static final String KEY_DATA7 = "data7";
    protected static final String KEY_DATA8 = "data8";
    protected static final String KEY_DATA9 = "data9";
    protected static final String KEY_DATA10 = "data10";
    /**
     * These indexes must follow the column order in getCreateStatement. Reordering or inserting a
     * column there shifts every INDEX_ constant, including those in GroupRow and MemberRow.
     */
    protected static final int INDEX_ID = 0;
    protected static final int INDEX_ROW_TYPE = 1;
    protected static final int INDEX_DATA1 = 2;
    protected static final int INDEX_DATA2 = 3;
    protected static final int INDEX_DATA3 = 4;
    protected static final int INDEX_DATA4 = 5;
    protected static final int INDEX_DATA5 = 6;
    protected static final int INDEX_DATA6 = 7;
    protected static final int INDEX_DATA7 = 8;
    protected static final int INDEX_DATA8 = 9;
    protected static final int INDEX_DATA9 = 10;
    protected static final int INDEX_DATA10 = 11;
	/**
	 * Preference key holding the next group id to issue. The counter starts at 0 when the key is
	 * absent.
	 */
	private static final String NEXT_CONTACT_GROUP_ID_PREF = "nextCGID";
	private static ScsLog Log = new ScsLog(ContactGroupDbTable.class);
    
    //------------------------------------------------------------
    // constructor
    //------------------------------------------------------------
	/**
	 * @param dbCmdExecutor The DatabaseCommandExecutor that is responsible for serialized access
	 * to this table
	 */
	public ContactGroupDbTable(DatabaseCommandExecutor dbCmdExecutor)
	{
		super(dbCmdExecutor);
	}
	
	//------------------------------------------------------------
    // overridden DbTable methods
    //------------------------------------------------------------
    @Override
    /**
     * Returns the SQLiteDatabase table name
     * @return the table name used in the SQLiteDatabase
     */
	public String getTableName()
	{
		return TABLE_NAME;
	}

    @Override
    /**
     * Returns the SQLite statement to create the table
     * @return The SQLite create statement which is used to create the table within the SQLiteDatabase
     */
	public String getCreateStatement() 
	{
		// Every data column is text, so ordinals and association ids are stored as their decimal
		// strings. getInt converts them back when reading. rowtype holds "group" or "member" even
		// though it is declared integer.
		String result = "";
		result += "create table ";
		result += getTableName();
		result +=  " (";
		result += KEY_ID + " integer primary key autoincrement, ";
		result += KEY_ROW_TYPE + " integer, ";
		result += KEY_DATA1 + " text, ";
		result += KEY_DATA2 + " text, ";
		result += KEY_DATA3 + " text, ";
		result += KEY_DATA4 + " text, ";
		result += KEY_DATA5 + " text, ";
		result += KEY_DATA6 + " text, ";
		result += KEY_DATA7 + " text, ";
		result += KEY_DATA8 + " text, ";
		result += KEY_DATA9 + " text, ";
		result += KEY_DATA10 + " text";
		result += ");";		
		return result;
	}

	/**
	 * Called when the database has been opened
	 */
	@Override
	public void notifyDatabaseOpened() 
	{		
	}

	/**
	 * Called when the database has been closed
	 */
	@Override
	public void notifyDatabaseClosed() 
	{		
	}
	
	//------------------------------------------------------------
    // public methods
    //------------------------------------------------------------
	/**
	 * Retrieves the ContactGroup from the database with the group id
	 * @param groupId String representing the unique group ID to retreive from the database
	 * @param asyncResultHandler AsyncResultHandler to return the result to
	 * @return ScsResult of the database command request
	 */
	public ScsResult getGroup(final String groupId, final AsyncResultHandler<ContactGroup> asyncResultHandler) 
	{
		DatabaseCommandExecutor.DbCommand dbCommand = new DatabaseCommandExecutor.DbCommand()
		{
			@Override
			public boolean execute(SQLiteDatabase database) 
			{
				ContactGroup contactGroup = null;
				Cursor cursor = null;
				Cursor memberCursor = null;
				try
				{
					Log.d("ScsCommander", "getGroup " + groupId);
					// The rowtype filter keeps a member row whose contact key equals groupId from
					// being taken as the group.
					String[] whereArgs = new String[] {GroupRow.TYPE_NAME, groupId};
					cursor = database.query(getTableName(), 
							null, 
							KEY_ROW_TYPE + " = ? and " + KEY_DATA1 + " = ?", 
							whereArgs, 
							null, null, null);
					// If no group row matches, contactGroup stays null. A missing group is
					// therefore reported as SCS_INTERNAL_ERROR, the same result as a read failure.
					if (cursor != null && cursor.moveToFirst())
					{
						String id = cursor.getString(ContactGroupDbTable.INDEX_DATA1);
						String name = cursor.getString(ContactGroupDbTable.INDEX_DATA2);
						int typeValue = cursor.getInt(ContactGroupDbTable.INDEX_DATA3);
						// The type is stored as an enum ordinal, so reordering ContactGroup.Type
						// changes the meaning of stored rows. An out-of-range value throws and
						// lands in the catch below.
						ContactGroup.Type type = ContactGroup.Type.values()[typeValue];
						contactGroup = new ContactGroup();
						contactGroup.setId(id);
						contactGroup.setName(name);
						contactGroup.setType(type);
						
						// Members point at their group through data4 (parent group id), matched
						// against the id read from the group row.
						String[] whereMemberArgs = new String[] {MemberRow.TYPE_NAME, id};
						memberCursor = database.query(getTableName(), 
								null, 
								KEY_ROW_TYPE + " = ? and " + KEY_DATA4 + " = ?", 
								whereMemberArgs, 
								null, null, null);
						
						if (memberCursor != null && memberCursor.moveToFirst())
						{
							do 
							{
								String contactKey = memberCursor.getString(
										MemberRow.INDEX_CONTACT_KEY);
								String displayName = memberCursor.getString(
										MemberRow.INDEX_DISPLAY_NAME);
								UniversalContactType universalContactType = UniversalContactType.values()[
								                       memberCursor.getInt(MemberRow.INDEX_CONTACT_TYPE)];
								int associationId = memberCursor.getInt(MemberRow.INDEX_ASSOCIATION_ID);
								GroupMember groupMember = new GroupMember(universalContactType, contactKey, displayName, associationId);
								contactGroup.addMember(groupMember);
							} while(memberCursor.moveToNext());
						}
					}
				}
				catch(Exception ex)
				{
					Log.e("ScsCommander", "getGroup " + groupId + " caught exception", ex);
					// a partially read group is not returned
					contactGroup = null;
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
					if (memberCursor != null)
					{
						memberCursor.close();
					}
				}
				
				Log.d("ScsCommander", "getGroup returninng " + (contactGroup != null ? contactGroup.toDetailedString() : null));
				asyncResultHandler.postResult(contactGroup !=  null ? ScsResult.SCS_OK : ScsResult.SCS_INTERNAL_ERROR, contactGroup);
				return false;
			}
		};
		return getDatabaseCommandExecutor().executeDbCommand(dbCommand);
	}
	
	/**
	 * Retrieves the complete list of ContactGroups from the database
	 * @param asyncResultHandler AsyncResultHandler to return the result to;  If "no groups" are
	 * available, then a successful result is returned with an empty list (not null)
	 * @return ScsResult of the database command request
	 */
	public ScsResult getAllGroups(final AsyncResultHandler<Collection<ContactGroup>> asyncResultHandler) 
	{
		DatabaseCommandExecutor.DbCommand dbCommand = new DatabaseCommandExecutor.DbCommand()
		{
			@Override
			public boolean execute(SQLiteDatabase database) 
			{				
				// The map is keyed by group id, so each group appears once however many member
				// rows it has.
				HashMap<String, ContactGroup> contactGroups = new HashMap<String, ContactGroup>();
				Cursor cursor = null;
				
				try
				{
					// A single pass over every row of both types. Member rows may come before
					// their group row, which is why both branches create the group on first sight.
					cursor = database.query(getTableName(), 
																			null, 
																			null, 
																			null, 
																			null, 
																			null, 
																			null);
					if (cursor != null && cursor.moveToFirst())
					{
						do 
						{
							String rowType = cursor.getString(INDEX_ROW_TYPE);
							if (rowType == null)
							{
								// Inside do-while, continue jumps to the moveToNext() condition,
								// so the row is skipped rather than re-read.
								continue;
							}
							if (rowType.equals(GroupRow.TYPE_NAME))
							{
								try
								{
									String id = cursor.getString(GroupRow.INDEX_ID);
									String name = cursor.getString(GroupRow.INDEX_NAME);
									int typeValue = cursor.getInt(GroupRow.INDEX_GROUP_TYPE);
									ContactGroup.Type type = ContactGroup.Type.values()[typeValue];
									
									// A group first created by one of its member rows gets its id,
									// name and type filled in here.
									ContactGroup contactGroup = contactGroups.get(id);
									if (contactGroup == null)
									{
										contactGroup = new ContactGroup();
										contactGroups.put(id, contactGroup);
									}
									contactGroup.setId(id);
									contactGroup.setName(name);
									contactGroup.setType(type);
								}
								catch(Exception ex)
								{
									// A bad row is logged and skipped, and the remaining rows are
									// still read.
									Log.e("ScsCommander", "Caught exception obtaining ContactGroup", ex);
								}
							}
							else if (rowType.equals(MemberRow.TYPE_NAME))
							{
								try
								{
									String contactKey = cursor.getString(MemberRow.INDEX_CONTACT_KEY);
									String displayName = cursor.getString(MemberRow.INDEX_DISPLAY_NAME);
									String groupId = cursor.getString(MemberRow.INDEX_PARENT_GROUP_ID);
									UniversalContactType universalContactType = UniversalContactType.values()[
									                       cursor.getInt(MemberRow.INDEX_CONTACT_TYPE)];
									int associationId = cursor.getInt(MemberRow.INDEX_ASSOCIATION_ID);
									GroupMember groupMember = new GroupMember(universalContactType, contactKey, displayName, associationId);
									// If no group row with this id exists, the returned group has
									// members but no id, name or type set.
									ContactGroup contactGroup = contactGroups.get(groupId);
									if (contactGroup == null)
									{
										contactGroup = new ContactGroup();
										contactGroups.put(groupId, contactGroup);
									}
									contactGroup.addMember(groupMember);
								}
								catch(Exception ex)
								{
									Log.e("ScsCommander", "Caught exception obtaining ContactGroup", ex);
								}
							}
							else
							{
								Log.e("ScsCommander", "Unknown row type: " + rowType);
							}

						} while(cursor.moveToNext());
					}
				}
				catch(Exception ex)
				{
					Log.e("ScsCommander", "getDirectoryVersion: caught exception: " + ex.getMessage(), ex);
					asyncResultHandler.postResult(ScsResult.SCS_INTERNAL_ERROR, null);
					return false;
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
				// With no rows, the map is empty, so success comes with an empty collection rather
				// than null.
				asyncResultHandler.postResult(ScsResult.SCS_OK, contactGroups.values());
				return false;
			}		
		};
		return getDatabaseCommandExecutor().executeDbCommand(dbCommand);
	}
	
	/**
	 * Immediately add the ContactGroup and members to the database.  The group is always stored
	 * under a newly issued group id.
	 * This method posts a result to the AsyncResultHandler.
	 * @param contactGroup ContactGroup to add to the database
	 * @param asyncResultHandler AsyncResultHandler to post the result to; result will be the
	 * ContactGroupID issued.
	 * @return ScsResult of the database command request
	 */
	public ScsResult addGroup(ContactGroup contactGroup, final AsyncResultHandler<String> asyncResultHandler) 
	{	
		// Force a new group id 
		Log.d("ScsCommander", "adding group " + contactGroup.toDetailedString());
		// The group is copied so the caller's object keeps its id. The new id is assigned before
		// queuing so it can be posted with the result. The id is consumed even if the insert
		// fails.
		final ContactGroup groupToAdd = new ContactGroup(contactGroup);
		groupToAdd.setId(getNextGroupId());
		DatabaseCommandExecutor.DbCommand dbCommand = new DatabaseCommandExecutor.DbCommand()
		{
			@Override
			public boolean execute(SQLiteDatabase database) 
			{				
				ScsResult result = new DbTransaction()
				{
					@Override
					public ScsResult doWork(SQLiteDatabase database) 
					{
						return doAddGroupBlocking(groupToAdd, database);
					}				
				}.start(database, getDatabaseCommandExecutor().getDbTransactionHandler());
				asyncResultHandler.postResult(result, groupToAdd.getId());
				return true;
			}		
		};
		return getDatabaseCommandExecutor().executeDbCommand(dbCommand);
	}
	
	/**
	 * Immediately update the ContactGroup and members to the database.  If the group already exists
	 * in the database, all existing group/members will deleted and the group is stored again.
	 * A group without an id is rejected with SCS_INVALID_PARAMS.
	 * This method posts a result to the AsyncResultHandler.
	 * @param contactGroup ContactGroup to add to the database
	 * @param asyncResultHandler asyncResultHandler to post the result to
	 * @return ScsResult of the database command request
	 */
	public ScsResult updateGroup(ContactGroup contactGroup, final AsyncResultHandler<Void> asyncResultHandler) 
	{		
		// The group is copied when the call is made, so later changes by the caller do not affect
		// what is written.
		final ContactGroup groupToUpdate = new ContactGroup(contactGroup);
		DatabaseCommandExecutor.DbCommand dbCommand = new DatabaseCommandExecutor.DbCommand()
		{
			@Override
			public boolean execute(SQLiteDatabase database) 
			{
				// This check runs on the executor thread, so the rejection arrives only through
				// the handler. The returned ScsResult covers only the queuing.
				if (groupToUpdate.getId() == null)
				{
					Log.e("ScsCommander", "updateGroup is not a valid group (no id): " + groupToUpdate.toDetailedString());
					asyncResultHandler.postResult(ScsResult.SCS_INVALID_PARAMS, null);
					return false;
				}
				ScsResult result = new DbTransaction()
				{
					@Override
					public ScsResult doWork(SQLiteDatabase database) 
					{
						// Remove then add inside one DbTransaction, so the group keeps its id and
						// its member rows are replaced as a set. Removing an id that is not stored
						// succeeds, so updating an unknown id inserts it.
						ScsResult result = doRemoveGroupBlocking(groupToUpdate.getId(), database);
						if (result == ScsResult.SCS_OK)
						{
							result = doAddGroupBlocking(groupToUpdate, database);
						}
						return result;
					}				
				}.start(database, getDatabaseCommandExecutor().getDbTransactionHandler());
				
				asyncResultHandler.postResult(result, null);
				return true;
			}		
		};
		return getDatabaseCommandExecutor().executeDbCommand(dbCommand);
	}
	
	/**
	 * Immediately remove the group specified by <code>groupId</code> from the database.  This method
	 * will also remove any group members of the group from the database.  If the group does not
	 * exist in the database, success is returned.
	 * This method posts a result to the AsyncResultHandler.
	 * @param groupId String of the ContactGroup to remove from the database
	 * @param asyncResultHandler asyncResultHandler to post the result to
	 * @return ScsResult of the database command request
	 */
	public ScsResult removeGroup(final String groupId, final AsyncResultHandler<Void> asyncResultHandler) 
	{
		Log.d("ScsCommander", "removing group " + groupId);
		DatabaseCommandExecutor.DbCommand dbCommand = new DatabaseCommandExecutor.DbCommand()
		{
			@Override
			public boolean execute(SQLiteDatabase database) 
			{
				ScsResult result = new DbTransaction()
				{
					@Override
					public ScsResult doWork(SQLiteDatabase database) 
					{
						return doRemoveGroupBlocking(groupId, database);
					}				
				}.start(database, getDatabaseCommandExecutor().getDbTransactionHandler());
				asyncResultHandler.postResult(result, null);
				return true;
			}		
		};
		return getDatabaseCommandExecutor().executeDbCommand(dbCommand);
	}
	
	/**
	 * Immediately remove all contact groups and members from the database
	 * @param asyncResultHandler asyncResultHandler to post the result to; the result will be the
	 * integer record count that was removed
	 * @return ScsResult of the database command request
	 */
	public ScsResult removeAll(final AsyncResultHandler<Integer> asyncResultHandler) 
	{
		DatabaseCommandExecutor.DbCommand dbCommand = new DatabaseCommandExecutor.DbCommand()
		{
			int removedRecords = 0;

			@Override
			public boolean execute(SQLiteDatabase database) 
			{
				// deleteAllBlocking returns 0 when the delete throws, so a failure is posted as
				// SCS_OK with 0 records.
				removedRecords = deleteAllBlocking(database);
				asyncResultHandler.postResult(ScsResult.SCS_OK, Integer.valueOf(removedRecords));
				return true;
			}		
		};
		return getDatabaseCommandExecutor().executeDbCommand(dbCommand);
	}

	/**
	 * Asynchronously requests an ArrayList of Strings for all contact group names.
	 * @param asyncResultHandler AsyncResultHandler to return the list of strings
	 * @return ScsResult of the database command request
	 */
	public ScsResult getContactGroupNames(final AsyncResultHandler<ArrayList<String>> asyncResultHandler) 
	{
		DatabaseCommandExecutor.DbCommand dbCommand = new DatabaseCommandExecutor.DbCommand() 
		{
			@Override
			public boolean execute(SQLiteDatabase database) 
			{
				ArrayList<String> results = null;
				Cursor cursor = null;
				try 
				{
					// The selection uses a fixed literal, so no arguments are bound. No order is
					// requested.
					cursor = database.query(getTableName(),
												null,
												KEY_ROW_TYPE + "='" + GroupRow.TYPE_NAME + "'",
												null,
												null,
												null,
												null);
					// With no group rows, results stays null rather than empty, unlike
					// getAllGroups.
					if (cursor != null && cursor.moveToFirst()) 
					{
						results = new ArrayList<String>(cursor.getCount());
						do 
						{
							String name = cursor.getString(INDEX_DATA2);
							results.add(name);
						} 
						while (cursor.moveToNext());
					}
				}
				catch (Exception ex) 
				{
					Log.e("ScsCommander", "getDirectoryVersion: caught exception: " + ex.getMessage(), ex);
					asyncResultHandler.postResult(ScsResult.SCS_INTERNAL_ERROR, null);
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
				}
				asyncResultHandler.postResult(ScsResult.SCS_OK, results);
				return false;
			}
		};
		return getDatabaseCommandExecutor().executeDbCommand(dbCommand);
	}

	//------------------------------------------------------------
    // private methods
    //------------------------------------------------------------	
	/**
	 * Gets and increments the next ID the will be used as a group key
	 * @return unique key to be assigned as a group id
	 */
	private synchronized String getNextGroupId()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
																	ScsCommander.getInstance().getApplicationContext());
		int nextId = preferences.getInt(NEXT_CONTACT_GROUP_ID_PREF, 0);
		preferences.edit().putInt(NEXT_CONTACT_GROUP_ID_PREF, nextId + 1).commit();
		Log.d("ScsCommander", "getNextGroupId: " + nextId);
		return Integer.toString(nextId);
	}
	
	/**
	 * Blocking method (should only be called by DatabaseCommandExecutor) to add a group to the database
	 * @param groupToAdd ContactGroup to add to the database
	 * @param database the database object that the group will be added to
	 * @return SCS_OK on success; SCS_INTERNAL_ERROR on failure
	 */
	private ScsResult doAddGroupBlocking(ContactGroup groupToAdd, SQLiteDatabase database)
	{
		try
		{		
			ContentValues contentValues = new ContentValues();

			// 1) Store this group in the database
			contentValues.put(KEY_ROW_TYPE, GroupRow.TYPE_NAME);
			contentValues.put(KEY_DATA1, groupToAdd.getId());
			contentValues.put(KEY_DATA2, groupToAdd.getName());
			contentValues.put(KEY_DATA3, groupToAdd.getType().ordinal());
			// SQLiteDatabase.insert returns -1 on failure instead of throwing.
			long result = database.insert(getTableName(), null, contentValues);
			if (result != -1)
			{
				// 2) Now add each group member
				for (GroupMember groupMember : groupToAdd.getMembers())
				{
					// The same ContentValues is reused, so it is cleared to keep each member row
					// to its own values.
					contentValues.clear();
					contentValues.put(KEY_ROW_TYPE, MemberRow.TYPE_NAME);
					contentValues.put(KEY_DATA1, groupMember.getUniversalContactKey());
					contentValues.put(KEY_DATA2, groupMember.getDisplayName());
					contentValues.put(KEY_DATA3, groupMember.getUniversalContactType().ordinal());
					// Every member row records the group's id in data4. getGroup, getAllGroups and
					// doRemoveGroupBlocking find members through this value.
					contentValues.put(KEY_DATA4, groupToAdd.getId());
					contentValues.put(KEY_DATA5, groupMember.getAssociationId());
					
					result = database.insert(getTableName(), null, contentValues);
					if (result == -1)
					{
						Log.e("ScsCommander", "doAddGroupBlocking failed to insert member");
						// Rows already inserted by this call are not removed here.
						return ScsResult.SCS_INTERNAL_ERROR;
					}
				}
			}
			else
			{
				Log.e("ScsCommander", "doAddGroupBlocking failed to insert group");
				return ScsResult.SCS_INTERNAL_ERROR;
			}
		}
		catch(Exception ex) 
		{
			Log.e("ScsCommander", "doAddGroupBlocking caught exception", ex);
			return ScsResult.SCS_INTERNAL_ERROR;
		}
		return ScsResult.SCS_OK;
	}
	
	/**
	 * Removes the contact group and all respective group members from the database
	 * @param groupId String of the ContactGroup to remove from the database
	 * @param database the database object that the group will be removed from
	 * @return SCS_OK on success; SCS_INTERNAL_ERROR on failure
	 */
	private ScsResult doRemoveGroupBlocking(String groupId, SQLiteDatabase database)
	{
		try
		{
			String[] whereArgs = new String[] { GroupRow.TYPE_NAME, groupId };
			// Deleting zero rows is still SCS_OK, so removing an absent group succeeds.
			int count = database.delete(getTableName(), 
					KEY_ROW_TYPE + " = ? and " + KEY_DATA1 + " = ?", 
					whereArgs);
			Log.d("ScsCommander", "deleted group row: count is " + count);
			
			// The same argument array is reused for the member rows, which are matched on data4
			// instead of data1.
			whereArgs[0] = MemberRow.TYPE_NAME;
			whereArgs[1] = groupId;
			count = database.delete(getTableName(),
					KEY_ROW_TYPE + "= ? and " + KEY_DATA4 + "= ?", 
					whereArgs);
			Log.d("ScsCommander", "deleted member row(s): count is " + count);
		}
		catch (Exception ex)
		{
			Log.e("ScsCommander", "doRemoveGroupBlocking caught exception", ex);
			return ScsResult.SCS_INTERNAL_ERROR;
		}
		return ScsResult.SCS_OK;
	}
	
	/**
	 * Private method to delete all contact group data from the database.  This method should
	 * only be invoked synchronously by the database executor thread.
	 * @param database the database object that the groups will be removed from
	 * @return the number of removed records
	 */
	private int deleteAllBlocking(SQLiteDatabase database) 
	{
		int numRecords = 0;
		try 
		{
			Log.d("ScsCommander", "deleteAllBlocking");
			// A null where clause deletes every row of both types and returns how many were
			// removed.
			numRecords = database.delete(getTableName(), null, null);
			Log.d("ScsCommander", "deleteAllBlocking deleted " + numRecords + " records");
		} 
		catch (Exception ex) 
		{
			Log.e("ScsCommander", "deleteAllRecords caught exception: " + ex, ex);
		}
		return numRecords;
	}

	/**
	 * Blocking method call that tests whether a given group exists in the database
	 * @param contactGroupId String of the group to check against the database
	 * @param database the database object that the group exist check will be performed in
	 * @return boolean indicating whether the group exists in the database
	 */
	private boolean doesGroupExistsBlocking(String contactGroupId,
			SQLiteDatabase database) 
	{
		Cursor cursor = null;
		try
		{
			boolean result = false;
			String[] whereArgs = new String[] {GroupRow.TYPE_NAME, contactGroupId};
			cursor = database.query(getTableName(), 
					null, 
					KEY_ROW_TYPE + " = ? and " + KEY_DATA1 + " = ?", 
					whereArgs, 
					null, null, null);
			// Returns false both when the group is absent and when the query fails.
			if (cursor != null)
			{
				result = cursor.getCount() > 0;
			}
			return result;
		}
		catch(Exception ex)
		{
			Log.e("ScsCommander", "doRemoveGroupBlocking caught exception", ex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return false;
	}
}
