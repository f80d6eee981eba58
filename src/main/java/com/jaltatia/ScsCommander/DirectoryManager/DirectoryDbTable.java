/*
 * Keeps a SQLite table of directory contacts in which each contact owns up to four rows, one per
 * phone type, each found by the pair of _contact_id and _type. addOrUpdateRecord goes through the
 * work, home, other and mobile parts of a DirectoryRecord in that order. For each part it either
 * upserts a row through insertOrUpdateRow or removes a stale one through deleteRowIfPresent, and
 * deleteRecord removes all four. markAsContacted later stamps one row's last-contact time, which
 * later updates leave untouched. Every method that reads or writes rows takes its SQLiteDatabase
 * from the caller, and the two private row helpers report failures as ScsResult values instead of
 * throwing.
 */
package com.jaltatia.ScsCommander.DirectoryManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.utils.db.DatabaseCommandExecutor;
import com.jaltatia.ScsCommander.utils.db.DbTable;

import org.renratro.commons.paucparser.messages.complextypes.DirectoryRecord;

public abstract  class DirectoryDbTable extends DbTable {
    public static final String KEY_ID = "_id";
    public static final String KEY_DISPLAY_NAME = "_dispname";
    public static final String KEY_TYPE = "_type";
    public static final String KEY_NUMBER = "_num";
    public static final String KEY_EMAIL = "_email";
    public static final String KEY_LAST_TIME_CONTACTED = "_last_contact";
    public static final String KEY_IMAGE_LOOKUP_KEY = "_img_key";
    public static final String KEY_CONTACT_ID = "_contact_id";
    public static final String KEY_XMPP_IDS = "_xmpp_ids";
    /**
     * These indexes follow the column order in getCreateStatement, so _id is 0 and _xmpp_ids is 8;
     * they match a cursor only when it selects every column in table order.
     */
    public static final int COLUMN_DISPLAY_NAME = 1;
    public static final int COLUMN_TYPE = 2;
    public static final int COLUMN_NUMBER = 3;
    public static final int COLUMN_EMAIL = 4;
    public static final int COLUMN_LAST_TIME_CONTACTED = 5;
    public static final int COLUMN_IMAGE_LOOKUP_KEY = 6;
    public static final int COLUMN_CONTACT_ID = 7;
    public static final int COLUMN_KEY_ID = 0;
    public static final int COLUMN_XMPP_IDS = 8;
    private static ScsLog Log = new ScsLog(DirectoryDbTable.class);

    public DirectoryDbTable(DatabaseCommandExecutor databaseCommandExecutor) {
        super(databaseCommandExecutor);
    }

    @Override
    public String getCreateStatement() {
        // _contact_id is a text column, so contact IDs are passed as decimal strings; both display
        // name and contact id reject null.
        return "create table " + getTableName() + " (" +
                KEY_ID + " integer primary key autoincrement, " +
                KEY_DISPLAY_NAME + " text not null, " +
                KEY_TYPE + " integer, " +
                KEY_NUMBER + " text, " +
                KEY_EMAIL + " text, " +
                KEY_LAST_TIME_CONTACTED + " integer, " +
                KEY_IMAGE_LOOKUP_KEY + " text, " +
                KEY_CONTACT_ID + " text not null, " +
                KEY_XMPP_IDS + " text);";
    }

    // Phone types used for rows: 3 = work, 1 = home, 7 = other, 2 = mobile.
    public void addOrUpdateRecord(SQLiteDatabase sqliteDb, DirectoryRecord record) throws Exception {
        Log.d("ScsCommander", "addOrUpdateRecord for " + record.getFullName() + " is being executed on thread " + Thread.currentThread().getName()); 
        ScsResult result;
        String displayname = record.getFullName();
        // The null check runs before any row is touched, so a record without a full name leaves
        // the table unchanged.
        if (null == displayname) {
            throw new Exception("addOrUpdateRecord could not add or update record: display name is null");
        }
        // The integer record id becomes the text key, e.g. id 42 gives "42", which is the form
        // every row query below matches against.
        String contactId = Integer.toString(record.getId());
        Log.d("ScsCommander", "addOrUpdateRecord contact id is  " + contactId); 

        // A type gets a row when its phone or its email is non-empty, and otherwise any existing
        // row for that type is removed, so the table mirrors the record. A failure throws at once,
        // after the rows for the preceding types have already been written or deleted.
        if (isWorkInformationAvailable(record)) {
            result = insertOrUpdateRow(sqliteDb, contactId, 3, record.getWorkPhone(), displayname,
                    record.getWorkEmail(), makeImageLookupKey(record), record.getXmppIds());
            if (result != ScsResult.SCS_OK) {
                throw new Exception("addOrUpdateRecord failed to insert work number for " + displayname + " with error " + result);
            }
        }
        else {
            deleteRowIfPresent(sqliteDb, contactId, 3);
        }

        if (isHomeInformationAvailable(record)) {
            result = insertOrUpdateRow(sqliteDb, contactId, 1, record.getHomePhone(), displayname,
                    record.getHomeEmail(), makeImageLookupKey(record), record.getXmppIds());
            if (result != ScsResult.SCS_OK) {
                throw new Exception("insertOrUpdateRow failed to insert home number for " + displayname + " with error " + result);
            }
        }
        else {
            deleteRowIfPresent(sqliteDb, contactId, 1);
        }

        if (isOtherInformationAvailable(record)) {
            result = insertOrUpdateRow(sqliteDb, contactId, 7, record.getOtherPhone(), displayname,
                    record.getOtherEmail(), makeImageLookupKey(record), record.getXmppIds());
            if (result != ScsResult.SCS_OK) {
                throw new Exception("addOrUpdateRecord failed to insert other number for " + displayname + " with error " + result);
            }
        }
        else {
            deleteRowIfPresent(sqliteDb, contactId, 7);
        }

        // Mobile is judged by the phone number alone, and its row always stores a null email.
        if (isMobileInformationAvailable(record)) {
            result = insertOrUpdateRow(sqliteDb, contactId, 2, record.getMobilePhone(), displayname,
                    null, makeImageLookupKey(record), record.getXmppIds());
            if (result != ScsResult.SCS_OK) {
                throw new Exception("addOrUpdateRecord failed to insert other number for " + displayname + " with error " + result);
            }
        }
        else {
            deleteRowIfPresent(sqliteDb, contactId, 2);
        }
    }

    /**
     * Any error inside deleteRowIfPresent is already turned into a result that is ignored here, so
     * a missing row or a failed delete never reaches the caller.
     */
    public void deleteRecord(SQLiteDatabase sqliteDb, int contactId) throws Exception {
        Log.d("ScsCommander", "deleteRecord for contact id " + contactId + " is being executed on thread " + Thread.currentThread().getName()); 
        try {
            String contactIdStr = Integer.toString(contactId);
            deleteRowIfPresent(sqliteDb, contactIdStr, 3);
            deleteRowIfPresent(sqliteDb, contactIdStr, 1);
            deleteRowIfPresent(sqliteDb, contactIdStr, 7);
            deleteRowIfPresent(sqliteDb, contactIdStr, 2);
        }
        catch (Exception e) {
            Log.e("ScsCommander", "deleteRecord caught exception " + e, e);
        }
    }

    /**
     * Queries for the row first and updates it if found, else inserts it. An update rewrites only
     * name, number, email, image key and XMPP ids, keeping type, contact id and last-contact time,
     * while an insert starts last-contact at 0. Any exception becomes SCS_INTERNAL_ERROR.
     */
    private ScsResult insertOrUpdateRow(SQLiteDatabase sqliteDb, String contactId, int phoneType, String phone, String displayname,
            String email, String imageLookupKey, String xmppIds) {
        ScsResult result = ScsResult.SCS_OK;
        Cursor cursor = null;
        try {
            Log.d("ScsCommander", "insertOrUpdateRow starting for contact id " + contactId + " for phone type " + phoneType + " (" + displayname + ")"); 
            String[] columns = new String[] { KEY_ID };
            String[] selectionArgs = new String[] { contactId, Integer.toString(phoneType) };

            cursor = sqliteDb.query(getTableName(), columns, "_contact_id = ? and _type = ?", selectionArgs, null, null, null);

            // If row is already there, update it, otherwise insert a new entry.
            if (cursor.moveToFirst()) {
                Log.d("ScsCommander", "insertOrUpdateRow updating record" + xmppIds); 
                ContentValues updateValues = new ContentValues();
                updateValues.put(KEY_DISPLAY_NAME, displayname);
                updateValues.put(KEY_NUMBER, phone);
                updateValues.put(KEY_EMAIL, email);
                updateValues.put(KEY_IMAGE_LOOKUP_KEY, imageLookupKey);
                updateValues.put(KEY_XMPP_IDS, xmppIds);
                int count = sqliteDb.update(getTableName(), updateValues, "_contact_id = ? and _type = ?", selectionArgs);
                // Exactly one row is expected to match; with duplicate rows for the pair, count
                // exceeds 1 and an error is reported even though the rows were changed.
                if (count != 1) {
                    throw new Exception("insertOrUpdateRow failed to update existing row");
                }
            }
            else {
                Log.d("ScsCommander", "insertOrUpdateRow inserting new record: " + xmppIds); 
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_DISPLAY_NAME, displayname);
                initialValues.put(KEY_TYPE, phoneType);
                initialValues.put(KEY_NUMBER, phone);
                initialValues.put(KEY_EMAIL, email);
                initialValues.put(KEY_LAST_TIME_CONTACTED, 0); // Never contacted.
                initialValues.put(KEY_IMAGE_LOOKUP_KEY, imageLookupKey);
                initialValues.put(KEY_CONTACT_ID, contactId);
                initialValues.put(KEY_XMPP_IDS, xmppIds);
                long long_id = sqliteDb.insert(getTableName(), null, initialValues);
                // SQLiteDatabase.insert returns -1 when the row could not be inserted.
                if (long_id == -1) {
                    throw new Exception("insertOrUpdateRow failed to insert new row");
                }
            }
        }
        catch (Exception e) {
            Log.e("ScsCommander", "insertOrUpdateRow caught exception: " + e, e);
            result = ScsResult.SCS_INTERNAL_ERROR;
        }
        finally {
            Log.d("ScsCommander", "insertOrUpdateRow done execute()");

            // The cursor is closed on every path, including when the query or the write threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public ScsResult deleteAllRecords(SQLiteDatabase sqliteDb) {
        ScsResult result = ScsResult.SCS_OK;
        try {
            Log.d("ScsCommander", "deleteAllRecords"); 
            // A null where clause deletes every row in the table; the count is only logged.
            int numDeleted = sqliteDb.delete(getTableName(), null, null);
            Log.d("ScsCommander", "deleteAllRecords deleted " + numDeleted + " records"); 
        }
        catch (Exception e) {
            Log.e("ScsCommander", "deleteAllRecords caught exception: " + e, e);
            result = ScsResult.SCS_INTERNAL_ERROR;
        }
        return result;
    }

    /**
     * Zero matches still return SCS_OK, so only an exception yields SCS_INTERNAL_ERROR.
     */
    private ScsResult deleteRowIfPresent(SQLiteDatabase sqliteDb, String contactId, int phoneType) {
        ScsResult result = ScsResult.SCS_OK;
        try {
            Log.d("ScsCommander", "deleteRowIfPresent starting for contact id " + contactId + " for phone type " + phoneType); 
            String[] selectionArgs = new String[] { contactId, Integer.toString(phoneType) };

            int count = sqliteDb.delete(getTableName(), "_contact_id = ? and _type = ?", selectionArgs);
            if (count == 1) {
                Log.d("ScsCommander", "deleteRowIfPresent deleted record"); 
                // Nothing to do - row is deleted.
            }
            else {
                Log.d("ScsCommander", "deleteRowIfPresent could not delete record"); 
            }
        }
        catch (Exception e) {
            Log.e("ScsCommander", "deleteRowIfPresent caught exception: " + e, e);
            result = ScsResult.SCS_INTERNAL_ERROR;
        }
        return result;
    }
    /**
     * Splits a semicolon-separated JID string, e.g. "a@x;b@y" gives two entries; null or an empty
     * string gives null rather than an empty array.
     */
    public static String[] makeJidArray(String jids) {
        String[] jidArray = null;
        if (jids != null && jids.length() != 0) {
            jidArray = jids.split(";");
        }
        return jidArray;
    }
    /**
     * Stamps the row with the current time in milliseconds; a missing row or an exception is only
     * logged, so the caller gets no signal of failure.
     */
    public void markAsContacted(SQLiteDatabase sqliteDb, String contactId, int phoneType) {
        try {
            Log.d("ScsCommander", "markAsContacted for contact id " + contactId + " for phone type " + phoneType); 
            String[] selectionArgs = new String[] { contactId, Integer.toString(phoneType) };
            
            ContentValues updateValues = new ContentValues();
            updateValues.put(KEY_LAST_TIME_CONTACTED, System.currentTimeMillis());

            int count = sqliteDb.update(getTableName(), updateValues, "_contact_id = ? and _type = ?", selectionArgs);
            if (count != 1) {
                Log.e("ScsCommander", "markAsContacted failed update for " + contactId + " and phone type " + phoneType); 
            }
        }
        catch (Exception e) {
            Log.e("ScsCommander", "markAsContacted caught exception: " , e);
        }
    }

    /**
     * The image lookup key is the record's XMPP ID string, so both columns of a row hold the same
     * value.
     */
    private String makeImageLookupKey(DirectoryRecord record) {
        return record.getXmppIds();
    }  
    
    /**
     * An empty string counts as absent, the same as null.
     */
    private boolean isWorkInformationAvailable(DirectoryRecord record) {
        return ((record.getWorkPhone() != null && record.getWorkPhone().length() > 0)
                || (record.getWorkEmail() != null && record.getWorkEmail().length() > 0));
    }

    private boolean isHomeInformationAvailable(DirectoryRecord record) {
        return ((record.getHomePhone() != null && record.getHomePhone().length() > 0)
                || (record.getHomeEmail() != null && record.getHomeEmail().length() > 0));
    }

    private boolean isOtherInformationAvailable(DirectoryRecord record) {
        return ((record.getOtherPhone() != null && record.getOtherPhone().length() > 0)
                || (record.getOtherEmail() != null && record.getOtherEmail().length() > 0));
    }

    private boolean isMobileInformationAvailable(DirectoryRecord record) {
        return ((record.getMobilePhone() != null && record.getMobilePhone().length() > 0));
    }


}
