/*
 * Exposes a contact from the Android contacts provider through the asynchronous descriptor API.
 * Each public lookup runs a blocking ContactsContract query on a background task, then posts
 * SCS_OK with the data or SCS_NOT_FOUND to the caller's handler. Rows are matched on LOOKUP_KEY
 * equal to getKey(). The chosen primary phone and email types are cached in ScsSharedPreferences
 * under getUniqueKey(), with -1 meaning no type. A cached primary type is checked against the
 * current data before use; when no value of that type remains, the cache is reset to -1 and the
 * type is derived again from the database.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.jaltatia.ScsCommander.BackgroundTaskExecuter.BackgroundTask;
import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserAddress;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NativePhoneContactDescriptor extends UniversalContactDescriptor
{
    private static ScsLog Log = new ScsLog(NativePhoneContactDescriptor.class);

    /**
     * Phone rows are filtered in SQL only by the contact's lookup key. The type match is done in
     * Java by blockingGetStringListForTypeFromDb, which reads TYPE and NUMBER by name, so both
     * must stay in this projection.
     */
    public static final String sPhoneNumberWhereClause = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?";
    public static final String[] sPhoneNumberProjection = new String[] { ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER };

    /**
     * The same scheme for email rows, where DATA holds the address. TYPE and DATA must stay
     * projected because they are read by column name.
     */
    public static final String sEmailAddressWhereClause = ContactsContract.CommonDataKinds.Email.LOOKUP_KEY + " = ?";
    public static final String[] sEmailAddressProjection = new String[] { ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.DATA };

    /**
     * Used only by blockingGetPrimaryEmailAddressTypeFromDb, which reads column 0, so TYPE must
     * remain the first projected column. The ascending sort makes the first row carry the lowest
     * email type code.
     */
    public static final String sPrimaryEmailAddressTypeWhereClause = ContactsContract.CommonDataKinds.Email.LOOKUP_KEY + " = ?";
    public static final String[] sPrimaryEmailAddressTypeProjection = new String[] { ContactsContract.CommonDataKinds.Email.TYPE };
    public static final String sPrimaryEmailAddressTypeSortClause = ContactsContract.CommonDataKinds.Email.TYPE + " ASC";

    /**
     * Feeds blockingGetAvailableTypesFromDb for phones. Sorting by TYPE ascending is what makes
     * the first listed available type the lowest type code that has a number.
     */
    public static final String sAllPhoneTypesWhereClause = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?";
    public static final String[] sAllPhoneTypesProjection = new String[] { ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER };
    public static final String sAllPhoneTypesSortClause = ContactsContract.CommonDataKinds.Phone.TYPE + " ASC";

    /**
     * The email counterpart of the phone type query above, with the same ascending type order.
     */
    public static final String sAllEmailAddressTypesWhereClause = ContactsContract.CommonDataKinds.Email.LOOKUP_KEY + " = ?";
    public static final String[] sAllEmailAddressTypesProjection = new String[] { ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.DATA };
    public static final String sAllEmailAddressTypesSortClause = ContactsContract.CommonDataKinds.Email.TYPE + " ASC";

    /**
     * TYPE must stay at index 0 because blockingGetAvailablePostalAddressTypesFromDb reads it with
     * getInt(0). The address columns are read by name in createScsUserAgentFromCursor.
     */
    public static final String sAllPostalAddressTypesWhereClause = StructuredPostal.LOOKUP_KEY + " = ?";
    public static final String[] sAllPostalAddressTypesProjection = new String[] { StructuredPostal.TYPE,
        StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.COUNTRY, StructuredPostal.POSTCODE};
    public static final String sAllPostalAddressTypesSortClause = StructuredPostal.TYPE + " ASC";

    /**
     * The two placeholders take the lookup key and then the type rendered as a decimal string, as
     * built in blockingGetPostalAddress.
     */
    public static final String sGetPostalAddressForTypeWhereClause = StructuredPostal.LOOKUP_KEY + " = ? and " + StructuredPostal.TYPE + " = ?";
    public static final String[] sGetPostalAddressForTypeProjection = new String[] { StructuredPostal.TYPE,
        StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.COUNTRY, StructuredPostal.POSTCODE};
    /**
     * No sort is requested, so when several addresses share a type, the one returned is whichever
     * the provider yields first.
     */
    public static final String sGetPostalAddressForTypeSortClause = null;

    /**
     * All arguments go to the superclass unchanged; this class adds no instance state of its own.
     */
    public NativePhoneContactDescriptor(UniversalContactType type, String contactKey,  String displayName, XmppPresence ourPresence, String bareJid,
            Trit phoneCallSupport, Trit followSupport, Trit imSupport, List<String> groups )
    {
        super(type, contactKey, displayName, ourPresence, bareJid, phoneCallSupport, followSupport, imSupport, groups);
    }

    /**
     * Resolves the primary type (cached or from the database), takes the first number of that
     * type, and posts it as a one-element list. Dial-plan conversion, when requested, runs before
     * the emptiness test, so a number that converts to empty is reported as SCS_NOT_FOUND.
     */
    @Override
    public void getPrimaryPhoneNumbers(final boolean shouldCheckDialplan, final AsyncResultHandler<List<String> > resultHandler)
    {
        runInBackground(new BackgroundTask<List<String> >(resultHandler) {
            @Override
            public void run()
            {
                String primaryPhoneNumber = blockingGetPrimaryPhoneNumber();

                if (shouldCheckDialplan)
                    primaryPhoneNumber = makePhoneNumberDialable(primaryPhoneNumber);

                if (primaryPhoneNumber != null && primaryPhoneNumber.length() > 0)
                {
                    List<String> singlePhoneNumberList = new ArrayList<String>();
                    singlePhoneNumberList.add(primaryPhoneNumber);
                    postResult(ScsResult.SCS_OK, singlePhoneNumberList);
                }
                else
                {
                    // On failure a null list is posted, not an empty one.
                    postResult(ScsResult.SCS_NOT_FOUND, null);
                }
            }
        });
    }

    /**
     * Posts every distinct number of the given type in provider order, each optionally passed
     * through makePhoneNumberDialable. A type of -1, or a type with no numbers, yields
     * SCS_NOT_FOUND and a null list.
     */
    @Override
    public void getPhoneNumberForType(final int phoneNumberType, final boolean shouldCheckDialplan, final AsyncResultHandler<List<String> > resultHandler)
    {
        Log.d("ScsCommander", "getPhoneNumberForType: from prefs: " + phoneNumberType);
        runInBackground(new BackgroundTask<List<String> >(resultHandler) {
            @Override
            public void run()
            {
                List<String> phoneNumbers = blockingGetPhoneNumbers(phoneNumberType);

                // A null list comes only from type -1. It is left null so the check below reports
                // not found.
                if (shouldCheckDialplan && phoneNumbers != null)
                {
                    List<String> dialablePhoneNumbers = new ArrayList<String>();

                    for (String number : phoneNumbers)
                    {
                        dialablePhoneNumbers.add(makePhoneNumberDialable(number));
                    }

                    phoneNumbers = dialablePhoneNumbers;
                }

                // SCS_OK always carries a non-empty list, which getPrimaryPhoneNumberType relies
                // on when it calls size() on the result.
                if (phoneNumbers != null && phoneNumbers.size() > 0)
                {
                    postResult(ScsResult.SCS_OK, phoneNumbers);
                }
                else
                {
                    postResult(ScsResult.SCS_NOT_FOUND, null);
                }
            }
        });
    }

    /**
     * Resolves the contact's primary phone type asynchronously. A cached type is confirmed by
     * fetching its numbers without dial-plan conversion. The database path stores whatever it
     * finds, including -1 when the contact has no usable number, and posts that value alongside
     * SCS_NOT_FOUND.
     */
    @Override
    public void getPrimaryPhoneNumberType(final AsyncResultHandler<Integer> resultHandler)
    {
        /* First check the cached prefs and if exists, use it to avoid any disk access. */
        final int primaryPhoneType = ScsSharedPreferences.getInstance()
        .getPrimaryPhoneNumberType(getUniqueKey(), -1);

        Log.d("ScsCommander", "getPrimaryPhoneNumberType: from prefs: " + primaryPhoneType);

        if (primaryPhoneType != -1)
        {
            getPhoneNumberForType(primaryPhoneType, false, new AsyncResultHandler<List<String> >() {
                @Override
                public void processResult(ScsResult result, List<String> phoneNumbers)
                {
                    // if the prefs type is no longer valid (e.g. the contact has changed), then re-seed
                    if (result == ScsResult.SCS_OK && phoneNumbers.size() > 0)
                    {
                        // The cached type still has at least one number, so it is confirmed
                        // without touching the preference.
                        resultHandler.postResult(ScsResult.SCS_OK, primaryPhoneType);
                    }
                    else
                    {
                        Log.d("ScsCommander", "primaryPhoneType no longer valid - reseeding it");

                        // Clearing the cache to -1 before recursing makes the recursive call skip
                        // this branch and derive the type from the database, instead of validating
                        // the same stale value again.
                        ScsSharedPreferences.getInstance().setPrimaryPhoneNumberType(
                            getUniqueKey(), -1);

                        getPrimaryPhoneNumberType(resultHandler);
                    }
                }
            });
        }
        else
        {
            runInBackground(new BackgroundTask<Integer>(resultHandler) {
                @Override
                public void run()
                {
                    // This is the lowest phone type code that has a non-empty number, or -1; see
                    // blockingGetPrimaryPhoneNumberTypeFromDb.
                    int primaryPhoneType = blockingGetPrimaryPhoneNumberTypeFromDb();

                    Log.d("ScsCommander", "getPrimaryPhoneNumberType saving pref " + primaryPhoneType);

                    // Stored even when it is -1, which the cache treats as unset, so the next call
                    // queries the database again.
                    ScsSharedPreferences.getInstance().setPrimaryPhoneNumberType(
                        getUniqueKey(), primaryPhoneType);

                    postResult((primaryPhoneType != -1)
                                    ? ScsResult.SCS_OK
                                    : ScsResult.SCS_NOT_FOUND,
                                    primaryPhoneType);
                }
            });
        }
    }

    /**
     * Posts the distinct phone types of the contact, lowest first. A null or empty list gives
     * SCS_NOT_FOUND, but the list itself is still passed to the handler.
     */
    @Override
    public void getAvailablePhoneNumberTypes(final AsyncResultHandler<List<Integer> > resultHandler)
    {
        runInBackground(new BackgroundTask<List<Integer> > (resultHandler) {
            @Override
            public void run()
            {
                List<Integer> availableNumberTypes = blockingGetAvailablePhoneNumberTypesFromDb();

                postResult((availableNumberTypes == null || availableNumberTypes.size() <= 0)
                                ? ScsResult.SCS_NOT_FOUND
                                : ScsResult.SCS_OK,
                           availableNumberTypes);
            }
        });
    }

    /**
     * The email counterpart of getPrimaryPhoneNumbers, without dial-plan handling: it posts the
     * first address of the primary email type as a one-element list.
     */
    @Override
    public void getPrimaryEmailAddresses(final AsyncResultHandler<List<String> > resultHandler)
    {
        runInBackground(new BackgroundTask<List<String> >(resultHandler) {
            @Override
            public void run()
            {
                String primaryEmailAddress = blockingGetPrimaryEmailAddress();

                if (primaryEmailAddress != null && primaryEmailAddress.length() > 0)
                {
                    List<String> singleEmailAddress = new ArrayList<String>();
                    singleEmailAddress.add(primaryEmailAddress);
                    postResult(ScsResult.SCS_OK, singleEmailAddress);
                }
                else
                {
                    postResult(ScsResult.SCS_NOT_FOUND, null);
                }
            }
        });
    }

    /**
     * Posts the distinct addresses whose TYPE equals emailType, in provider order. A type of -1,
     * or no match, gives SCS_NOT_FOUND with a null list.
     */
    @Override
    public void getEmailAddressesForType(final int emailType, final AsyncResultHandler<List<String> > resultHandler)
    {
        Log.d("ScsCommander", "getEmailAddressesForType: from prefs: " + emailType);

        runInBackground(new BackgroundTask<List<String> > (resultHandler) {
            @Override
            public void run()
            {
                List<String> emailAddresses = blockingGetEmailAddresses(emailType);
                if (emailAddresses != null && emailAddresses.size() > 0)
                {
                    postResult(ScsResult.SCS_OK, emailAddresses);
                }
                else
                {
                    postResult(ScsResult.SCS_NOT_FOUND, null);
                }
            }
        });
    }

    /**
     * Follows the same cache, validate and reseed flow as getPrimaryPhoneNumberType. The database
     * fallback, however, takes TYPE from the first email row in ascending type order instead of
     * going through the available-types list.
     */
    @Override
    public void getPrimaryEmailAddressType(final AsyncResultHandler<Integer> resultHandler)
    {
        /* First check the cached prefs and if exists, use it to avoid any disk access. */
        final int primaryEmailAddressType = ScsSharedPreferences.getInstance()
        .getPrimaryEmailType(getUniqueKey(), -1);

        Log.d("ScsCommander", "getPrimaryEmailAddressType: from prefs: " + primaryEmailAddressType);

        if (primaryEmailAddressType != -1)
        {
            getEmailAddressesForType(primaryEmailAddressType, new AsyncResultHandler<List<String> >() {
                @Override
                public void processResult(ScsResult result, List<String> emailAddresses)
                {
                    // if the prefs type is no longer valid (e.g. the contact has changed), then re-seed
                    if (result == ScsResult.SCS_OK && emailAddresses.size() > 0)
                    {
                        // getEmailAddressesForType posts SCS_OK only with a non-empty list, so
                        // emailAddresses is non-null when its size is checked.
                        resultHandler.postResult(ScsResult.SCS_OK, primaryEmailAddressType);
                    }
                    else
                    {
                        Log.d("ScsCommander", "getPrimaryEmailAddressType no longer valid - reseeding it");

                        // Resetting to -1 sends the recursive call to the database branch below.
                        ScsSharedPreferences.getInstance().setPrimaryEmailType(
                            getUniqueKey(), -1);

                        getPrimaryEmailAddressType(resultHandler);
                    }
                }
            });
        }
        else
        {
            runInBackground(new BackgroundTask<Integer>(resultHandler) {
                @Override
                public void run()
                {
                    int primaryEmailAddressType = blockingGetPrimaryEmailAddressTypeFromDb();

                    Log.d("ScsCommander", "getPrimaryEmailAddressType saving pref " + primaryEmailAddressType);

                    // -1 is stored when the contact has no email rows, leaving the cache
                    // effectively unset.
                    ScsSharedPreferences.getInstance().setPrimaryEmailType(
                        getUniqueKey(), primaryEmailAddressType);

                    postResult((primaryEmailAddressType != -1)
                                    ? ScsResult.SCS_OK
                                    : ScsResult.SCS_NOT_FOUND,
                                    primaryEmailAddressType);
                }
            });
        }
    }

    /**
     * The same contract as getAvailablePhoneNumberTypes, applied to the email rows.
     */
    @Override
    public void getAvailableEmailAddressTypes(final AsyncResultHandler<List<Integer> > resultHandler)
    {
        runInBackground(new BackgroundTask<List<Integer> > (resultHandler) {
            @Override
            public void run()
            {
                List<Integer> availableEmailAddressTypes = blockingGetAvailableEmailAddressTypesFromDb();

                postResult((availableEmailAddressTypes == null || availableEmailAddressTypes.size() <= 0)
                                ? ScsResult.SCS_NOT_FOUND
                                : ScsResult.SCS_OK,
                           availableEmailAddressTypes);
            }
        });
    }

    /**
     * The helper never returns null, so only an empty list leads to SCS_NOT_FOUND. The types come
     * in no defined order because they are read out of a HashMap.
     */
    @Override
    public void getPostalAddressTypes(AsyncResultHandler<List<Integer>> resultHandler)
    {
        runInBackground(new BackgroundTask<List<Integer>>(resultHandler) {
            @Override
            public void run()
            {
                List<Integer> postalTypes = blockingGetAvailablePostalAddressTypesFromDb();

                postResult((postalTypes == null || postalTypes.size() <= 0)
                                ? ScsResult.SCS_NOT_FOUND
                                : ScsResult.SCS_OK,
                                postalTypes);
            }
        });
    }

    /**
     * Posts one address of the requested type as a one-element list. A missing row, an all-empty
     * row or an address whose isSet() is false gives SCS_NOT_FOUND with a null list.
     */
    @Override
    public void getPostalAddressByType(final int type, AsyncResultHandler<List<ScsUserAddress> > resultHandler)
    {
        runInBackground(new BackgroundTask<List<ScsUserAddress> >(resultHandler) {
            @Override
            public void run()
            {
                ScsUserAddress primaryAddress = blockingGetPostalAddress(type);

                if (primaryAddress != null && primaryAddress.isSet())
                {
                    List<ScsUserAddress> singleAddressList = new ArrayList<ScsUserAddress>();
                    singleAddressList.add(primaryAddress);
                    postResult(ScsResult.SCS_OK, singleAddressList);
                }
                else
                {
                    postResult(ScsResult.SCS_NOT_FOUND, null);
                }
            }
        });
    }

    /**
     * The synchronous path used by getPrimaryPhoneNumbers. The primary type is resolved and
     * revalidated first, then the first number of that type in provider order is taken; null is
     * returned when no type or number exists.
     */
    private String blockingGetPrimaryPhoneNumber()
    {
        List<String> numbers = blockingGetPhoneNumbers(blockingGetPrimaryPhoneNumberType());
        if (numbers != null && numbers.size() > 0)
            return numbers.get(0);
        else
            return null;
    }

    /**
     * The email counterpart of blockingGetPrimaryPhoneNumber, returning the first address of the
     * primary email type, or null.
     */
    private String blockingGetPrimaryEmailAddress()
    {
        List<String> emailAddresses = blockingGetEmailAddresses(blockingGetPrimaryEmailAddressType());
        if (emailAddresses != null && emailAddresses.size() > 0)
            return emailAddresses.get(0);
        else
            return null;
    }

    /**
     * The blocking form of getPrimaryPhoneNumberType, with the same cache rules. A -1 in the cache
     * triggers a database lookup whose result is stored. A cached type with no numbers left is
     * cleared and resolved again by one recursive call that takes the database path. Example: the
     * cache holds 3 but the contact now has only type 2 numbers, so the cache is cleared, the
     * recursion finds 2, stores it and returns it.
     */
    private int blockingGetPrimaryPhoneNumberType()
    {
        /* First check the cached prefs and if exists, use it to avoid any db access. */
        int primaryPhoneType = ScsSharedPreferences.getInstance()
            .getPrimaryPhoneNumberType(getUniqueKey(), -1);

        Log.d("ScsCommander", "blockingGetPrimaryPhoneNumberType: from prefs: " + primaryPhoneType);

        if (primaryPhoneType == -1)
        {
            primaryPhoneType = blockingGetPrimaryPhoneNumberTypeFromDb();

            Log.d("ScsCommander", "blockingGetPrimaryPhoneNumberType: new prefs: " + primaryPhoneType);

            ScsSharedPreferences.getInstance().setPrimaryPhoneNumberType(
                getUniqueKey(), primaryPhoneType);
        }
        // if the prefs type is no longer valid (e.g. the contact has changed), then re-seed
        else if (blockingGetPhoneNumbers(primaryPhoneType).size() == 0)
        {
            // blockingGetPhoneNumbers returns a non-null list for any type other than -1, so the
            // size check above never meets null.
            Log.d("ScsCommander", "primaryPhoneType no longer valid - reseeding it");

            ScsSharedPreferences.getInstance().setPrimaryPhoneNumberType(
                getUniqueKey(), -1);

            primaryPhoneType = blockingGetPrimaryPhoneNumberType();
        }

        return primaryPhoneType;
    }

    /**
     * The same logic as blockingGetPrimaryPhoneNumberType, applied to email types. On reseed it
     * returns the recursive result directly, so the final log line is written by the innermost
     * call only.
     */
    private int blockingGetPrimaryEmailAddressType()
    {
        /* First check the cached prefs and if exists, use it to avoid any db access. */
        int primaryEmailAddressType = ScsSharedPreferences.getInstance()
             .getPrimaryEmailType(getUniqueKey(), -1);

        Log.d("ScsCommander", "blockingGetPrimaryEmailAddressType: from prefs: " + primaryEmailAddressType);

        if (primaryEmailAddressType == -1)
        {
            primaryEmailAddressType = blockingGetPrimaryEmailAddressTypeFromDb();

            Log.d("ScsCommander", "blockingGetPrimaryEmailAddressType: new prefs: " + primaryEmailAddressType);

            ScsSharedPreferences.getInstance().setPrimaryEmailType(
                getUniqueKey(), primaryEmailAddressType);
        }
        // if the prefs type is no longer valid (e.g. the contact has changed), then re-seed
        else if (blockingGetEmailAddresses(primaryEmailAddressType).size() == 0)
        {
            Log.d("ScsCommander", "primaryEmailAddressType no longer valid - reseeding it");

            ScsSharedPreferences.getInstance().setPrimaryEmailType(
                getUniqueKey(), -1);

            return blockingGetPrimaryEmailAddressType();
        }

        Log.d("ScsCommander", "blockingGetPrimaryEmailAddressType: returning: " + primaryEmailAddressType);
        return primaryEmailAddressType;
    }

    /**
     * Returns null for type -1. Otherwise it returns a list, possibly empty, of the distinct
     * NUMBER values whose TYPE equals type; the SQL selects all phone rows of the contact by
     * lookup key.
     */
    private List<String> blockingGetPhoneNumbers(int type)
    {
        List<String> phoneNumbers = null;

        if (type != -1)
        {
            String[] sqlSelectionArgs = new String[] { getKey() };

            phoneNumbers = blockingGetStringListForTypeFromDb(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    sPhoneNumberProjection, sPhoneNumberWhereClause, sqlSelectionArgs,
                    type, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE);
        }

        return phoneNumbers;
    }

    /**
     * The email counterpart, returning the distinct DATA values of the given type, or null for -1.
     */
    private List<String> blockingGetEmailAddresses(int type)
    {
        List<String> emailAddresses = null;

        if (type != -1)
        {
            String[] sqlSelectionArgs = new String[] { getKey() };

            emailAddresses = blockingGetStringListForTypeFromDb(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    sEmailAddressProjection, sEmailAddressWhereClause, sqlSelectionArgs,
                    type, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE);
        }

        return emailAddresses;
    }

    /**
     * Reads at most the first StructuredPostal row matching both the lookup key and the type.
     * Returns null for type -1, a null cursor, no matching row, or a row with every address field
     * empty.
     */
    private ScsUserAddress blockingGetPostalAddress(int type)
    {
        ScsUserAddress address = null;

        if (type != -1)
        {
            String[] sqlSelectionArgs = new String[] { getKey(), String.valueOf(type) };

            ContentResolver contentResolver = ScsCommander.getInstance().getApplicationContext().getContentResolver();

            Cursor c = contentResolver.query(StructuredPostal.CONTENT_URI,
                    sGetPostalAddressForTypeProjection, sGetPostalAddressForTypeWhereClause,
                    sqlSelectionArgs, sGetPostalAddressForTypeSortClause);

            if (c != null)
            {
                try
                {
                    // Only the first match is used; further addresses of the same type are
                    // ignored.
                    if (c.moveToFirst())
                    {
                        address = createScsUserAgentFromCursor(c);
                    }
                }
                finally
                {
                    if (c != null)
                    {
                        c.close();
                    }
                }
            }
        }

        return address;
    }

    /**
     * Takes the first entry of the available-types list, which with the ascending type sort is the
     * lowest type code that has a non-empty number. Example: rows (1,""), (2,"555"), (7,"888")
     * give available types [2,7], so 2 is chosen. No rows, or only empty numbers, give -1.
     */
    private int blockingGetPrimaryPhoneNumberTypeFromDb()
    {
        int primaryPhoneType = -1;

        List<Integer> availableNumbers = blockingGetAvailablePhoneNumberTypesFromDb();
        if (availableNumbers != null && availableNumbers.size() != 0)
        {
            primaryPhoneType = availableNumbers.get(0);
        }

        return primaryPhoneType;
    }

    /**
     * Unlike the phone path, the first row's type is taken directly, without looking at its DATA.
     * Example: rows of types 2 and 1 come back as 1, 2 under the ascending sort, so 1 is chosen. A
     * null cursor or no rows leaves -1.
     */
    private int blockingGetPrimaryEmailAddressTypeFromDb()
    {
        int primaryEmailType = -1;

        String[] sqlSelectionArgs = new String[] { getKey() };

        ContentResolver contentResolver = ScsCommander.getInstance().getApplicationContext().getContentResolver();

        Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                sPrimaryEmailAddressTypeProjection, sPrimaryEmailAddressTypeWhereClause,
                sqlSelectionArgs, sPrimaryEmailAddressTypeSortClause);

        if (emailCursor != null)
        {
            try
            {
                if (emailCursor.moveToNext())
                {
                    // Column 0 is TYPE, the only projected column.
                    primaryEmailType = emailCursor.getInt(0);
                }
            }
            finally
            {
                if (emailCursor != null)
                {
                    emailCursor.close();
                }
            }
        }

        return primaryEmailType;
    }

    /**
     * Scans every row of the contact and keeps the contentProviderColumnForSelectedString value of
     * each row whose contentProviderColumnForType equals type, skipping repeats so each value
     * appears once, in provider order. Both columns are looked up with getColumnIndexOrThrow, so
     * they must be in the projection or an IllegalArgumentException is thrown. A null cursor gives
     * an empty list, never null.
     */
    private List<String> blockingGetStringListForTypeFromDb(Uri uri, String sqlProjection[], String sqlWhereClause,
            String[] sqlSelectionArgs, int type, String contentProviderColumnForSelectedString,
            String contentProviderColumnForType)
    {
        List<String> result = new ArrayList<String>();

        ContentResolver contentResolver = ScsCommander.getInstance().getApplicationContext().getContentResolver();

        /* No particular order of numbers or email addresses is requested. */
        String sortOrder = null;

        Cursor cursor = contentResolver.query(uri,
                                                sqlProjection, sqlWhereClause,
                                                sqlSelectionArgs, sortOrder);

        if (cursor != null)
        {
            try
            {
                // On a fresh cursor, moveToNext lands on the first row, so this behaves like
                // moveToFirst, and an empty result skips the loop.
                if (cursor.moveToNext())
                {
                    do
                    {
                        int phoneNumberType = cursor.getInt(cursor.getColumnIndexOrThrow(contentProviderColumnForType));
                        // Filtering by type here rather than in SQL means every row of the contact
                        // is fetched. Example: rows (1,"555"), (2,"777"), (1,"555") with type 1
                        // give ["555"].
                        if (phoneNumberType == type)
                        {
                            String typeString = cursor.getString(cursor.getColumnIndexOrThrow(contentProviderColumnForSelectedString));
                            if (!result.contains(typeString))
                            {
                                result.add(typeString);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Returns the distinct phone types of the contact, via blockingGetAvailableTypesFromDb, in
     * ascending type order.
     */
    private List<Integer> blockingGetAvailablePhoneNumberTypesFromDb()
    {
        String[] sqlSelectionArgs = new String[] { getKey() };
        return blockingGetAvailableTypesFromDb(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                sAllPhoneTypesProjection, sAllPhoneTypesWhereClause, sqlSelectionArgs, sAllPhoneTypesSortClause,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER);
    }

    /**
     * Does the same for email rows, with DATA as the value column.
     */
    private List<Integer> blockingGetAvailableEmailAddressTypesFromDb()
    {
        String[] sqlSelectionArgs = new String[] { getKey() };
        return blockingGetAvailableTypesFromDb(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                sAllEmailAddressTypesProjection, sAllEmailAddressTypesWhereClause, sqlSelectionArgs, sAllEmailAddressTypesSortClause,
                ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.DATA);
    }

    /**
     * Get the list of available types of a contact data kind (e.g. phone numbers or email addresses).
     * Each non-empty value counts under the first type it appears with in query order;
     * each type is listed once. Returns null if the query gives no rows.
     */
    private List<Integer> blockingGetAvailableTypesFromDb(Uri uri, String sqlProjection[], String sqlWhereClause, String[] sqlSelectionArgs, String sortOrder,
                                                        String contentProviderColumnForType, String contentProviderColumnForSelectedString)
    {
        List<Integer> availableTypes = null;
        // Keyed by value so that one number or address listed under several types counts once.
        // LinkedHashMap keeps the values in first-seen order, which the final list relies on.
        LinkedHashMap<String, Set<Integer> > valueToTypeMap = new LinkedHashMap<String, Set<Integer> >();

        ContentResolver contentResolver =
            ScsCommander.getInstance().getApplicationContext().getContentResolver();

        Cursor cursor = contentResolver.query(uri,
                                                sqlProjection, sqlWhereClause,
                                                sqlSelectionArgs, sortOrder);

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    // The column indices are looked up once, on the first row, and reused for
                    // every row.
                    int typeColumnIndex =
                        cursor.getColumnIndex(contentProviderColumnForType);
                    int selectedStringColumnIndex =
                        cursor.getColumnIndex(contentProviderColumnForSelectedString);

                    /* Collect, for each value, the types it appears with, in query order. */
                    do
                    {
                        int type = cursor.getInt(typeColumnIndex);
                        String selectedString = cursor.getString(selectedStringColumnIndex);

                        // Null or empty values are skipped. A type whose values are all empty is
                        // therefore not listed, and a contact with only empty values yields an
                        // empty list rather than null.
                        if (selectedString != null && selectedString.length() > 0)
                        {
                            /* Add this type to the set of types of this value. */
                            Set<Integer> valuesPerType = valueToTypeMap.get(selectedString);
                            if (valuesPerType == null)
                            {
                                valuesPerType = new LinkedHashSet<Integer>();
                                valueToTypeMap.put(selectedString, valuesPerType);
                            }

                            valuesPerType.add(type);
                        }
                    } while (cursor.moveToNext());

                    /* Take the first type of each value into the list of available types. */
                    availableTypes = new ArrayList<Integer>();
                    // The list order follows the insertion order of the values, which with the
                    // TYPE ASC sort is ascending by type, so element 0 is the lowest type. Example:
                    // rows (1,"555"), (2,"555"), (3,"777") give sets {1,2} and {3}, hence [1,3].
                    // Type 2 is not listed because its only value already counts under type
                    // 1.
                    for (Set<Integer> value : valueToTypeMap.values())
                    {
                        if (value.size() > 0)
                        {
                            // A LinkedHashSet iterates in insertion order, so this is the first
                            // type the value appeared with.
                            int typeToAdd = value.iterator().next();
                            // Several values can share one type, so the type is added only once.
                            // Example: rows (1,"a"), (1,"b") give sets {1} and {1}, hence [1].
                            if (!availableTypes.contains(typeToAdd))
                            {
                                availableTypes.add(typeToAdd);
                            }
                        }
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        return availableTypes;
    }

    /**
     * Collects one type per distinct address of the contact. Rows are read in ascending type
     * order, and an address already seen keeps the type of its first row. The result is an empty
     * list, not null, when there are no rows or no cursor.
     */
    private List<Integer> blockingGetAvailablePostalAddressTypesFromDb()
    {
        HashMap<ScsUserAddress, Integer> availableTypes = new HashMap<ScsUserAddress, Integer>();
        String[] sqlWhereArgs = new String[] { getKey() };

        ContentResolver contentResolver =
                ScsCommander.getInstance().getApplicationContext().getContentResolver();

        Cursor cursor = contentResolver.query(StructuredPostal.CONTENT_URI,
                sAllPostalAddressTypesProjection, sAllPostalAddressTypesWhereClause,
                sqlWhereArgs, sAllPostalAddressTypesSortClause);

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        ScsUserAddress address = createScsUserAgentFromCursor(cursor);
                        // Index 0 is StructuredPostal.TYPE, the first column of the projection.
                        int type = cursor.getInt(0);

                        // Keeps the first type seen for an equal address; with the ascending sort,
                        // that is its lowest type.
                        if (!availableTypes.containsKey(address))
                        {
                            availableTypes.put(address, Integer.valueOf(type));
                        }

                    } while (cursor.moveToNext());
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        // HashMap values come back in no defined order, so the list is not sorted by type.
        return new ArrayList<Integer>(availableTypes.values());
    }

    /**
     * Builds an address from whichever of street, city, region, country and postcode the cursor
     * projects; getColumnIndex gives -1 for an absent column, which is skipped. Only non-null,
     * non-empty strings are copied, and the method returns null when none was. Example: a row with
     * only CITY set yields an address holding just the city, with numOfSetValues at 1.
     */
    private ScsUserAddress createScsUserAgentFromCursor(
                    Cursor cursor)
    {
        int streetIndex = cursor.getColumnIndex(StructuredPostal.STREET);
        int cityIndex = cursor.getColumnIndex(StructuredPostal.CITY);
        int stateIndex = cursor.getColumnIndex(StructuredPostal.REGION);
        int countryIndex = cursor.getColumnIndex(StructuredPostal.COUNTRY);
        int zipIndex = cursor.getColumnIndex(StructuredPostal.POSTCODE);

        ScsUserAddress address = new ScsUserAddress();
        int numOfSetValues = 0;

        String streetValue;
        if (streetIndex >= 0)
        {
            streetValue = cursor.getString(streetIndex);
            if (streetValue != null && streetValue.length() > 0)
            {
                address.setStreet(streetValue);
                ++numOfSetValues;
            }
        }

        if (cityIndex >= 0)
        {
            String cityValue = cursor.getString(cityIndex);
            if (cityValue != null && cityValue.length() > 0)
            {
                address.setCity(cityValue);
                ++numOfSetValues;
            }
        }

        // REGION is stored as the state, and POSTCODE below as the zip.
        if (stateIndex >= 0)
        {
            String stateValue = cursor.getString(stateIndex);
            if (stateValue != null && stateValue.length() > 0)
            {
                address.setState(stateValue);
                ++numOfSetValues;
            }
        }

        if (countryIndex >= 0)
        {
            String countryValue = cursor.getString(countryIndex);
            if (countryValue != null && countryValue.length() > 0)
            {
                address.setCountry(countryValue);
                ++numOfSetValues;
            }
        }

        if (zipIndex >= 0)
        {
            String zipValue = cursor.getString(zipIndex);
            if (zipValue != null && zipValue.length() > 0)
            {
                address.setZip(zipValue);
                ++numOfSetValues;
            }
        }

        // An address with no field set is returned as null rather than as an empty object, so
        // callers must check for null.
        if (numOfSetValues <= 0)
        {
            address = null;
        }

        return address;
    }


    /**
     * These are fixed capabilities of native contacts: calls and email are offered, while follow
     * and IM are not.
     */
    @Override
    public boolean isCallOperationSupported()
    {
        return true;
    }

    @Override
    public boolean isFollowOperationSupported()
    {
        return false;
    }

    @Override
    public boolean isSendEmailOperationSupported()
    {
        return true;
    }

    @Override
    public boolean isSendImOperationSupported()
    {
        return false;
    }

    /**
     * Native contacts have no calendar text, so null is returned.
     */
    @Override
    public String getCalendarInfoAsString()
    {
        return null;
    }
}
