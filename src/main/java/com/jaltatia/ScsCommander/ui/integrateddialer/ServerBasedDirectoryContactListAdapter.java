/*
 * Feeds the integrated dialer list from a server based directory of the given ScsDirectoryType
 * instead of the phone's contacts. Filtering builds the same three glob patterns as the phone
 * adapter. It hands them to the directory manager together with a where clause on the _dispname
 * and _num columns and a sort clause, and the base adapter binds the cursor that comes back. Rows
 * show no contact image.
 */
package com.jaltatia.ScsCommander.ui.integrateddialer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsDirectoryType;

public class ServerBasedDirectoryContactListAdapter extends AbstractIntegratedDialerListAdapter {

    /**
     * Set once in the constructor, and both runQuery and markAsContacted send their requests to
     * this directory.
     */
    private ScsDirectoryType mDirType;

    /* Our 'glob constraint' for a case-insensitive contact name search.  UPPER() is database
     * lingo for "upper-case." */
    private static final String whereClause =
            "(UPPER(_dispname) GLOB ? " +
                    "OR UPPER(_dispname) GLOB ? " +
                    "OR REPLACE(REPLACE(REPLACE(REPLACE( _num,'-', ''), '(', ''),')', ''),' ', '') GLOB ?" +
                    ")";

    private static final String upperDisplayName =
            "UPPER(_dispname)";

    /**
     * Most recently contacted records come first, then display name in ascending locale order.
     */
    private static final String sortClause =
            "_last_contact DESC, _dispname COLLATE LOCALIZED ASC";


    public ServerBasedDirectoryContactListAdapter(ScsDirectoryType dirType, Activity activity, Context context, Cursor cursor) {
        super(activity, context, cursor);
        mDirType = dirType;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {

        String globConstraint = getGlobbingConstraintFromDialString(constraint);

        String contactBeginningWithTerm = globConstraint + "*";
        String contactContainingTerm = "*[ ]" + globConstraint + "*";
        String phoneNbrContianingTerm = "*" + globConstraint + "*";

       return ScsCommander.getInstance().getDirectoryManager().getDirectoryRecords(mDirType, whereClause,
                new String[]{contactBeginningWithTerm, contactContainingTerm,
                        phoneNbrContianingTerm}, sortClause);
    }

    @Override
    public void markAsContacted(String contactId, int timesContacted) {
        ScsCommander.getInstance().getDirectoryManager().markAsContacted(mDirType, contactId, timesContacted);
    }

    /**
     * These fixed positions must match the columns of the cursor returned by getDirectoryRecords:
     * 1 is the name, 2 the phone type, 3 the number, 6 the image lookup key and 7 the contact id.
     */
    @Override
    protected int getContactIdColumnIndex() { return 7; }

    @Override
    protected int getDisplayNameColumnIndex() {
        return 1;
    }

    @Override
    protected int getImageLookupKeyColumnIndex() {
        return 6;
    }

    @Override
    protected int getPhoneNumberColumnIndex() {
        return 3;
    }

    @Override
    protected int getPhoneTypeColumnIndex() {
        return 2;
    }

    @Override
    protected Drawable getContactImage(final AbstractIntegratedDialerListAdapter.ViewCache viewCache, final String lookupKey) {
        // With no drawable, bindView sets a null image, which leaves the avatar empty.
        return null;
    }
}
