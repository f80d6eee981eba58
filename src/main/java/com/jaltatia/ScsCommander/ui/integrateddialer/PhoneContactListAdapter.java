/*
 * Supplies the integrated dialer list with phone numbers from the Android contacts provider. It
 * fills in the column positions, image loading, filter query and contacted marking that the
 * abstract base adapter leaves open. The base adapter registers this object as its filter query
 * provider, so runQuery turns a typed dial string into glob patterns and returns a new Phone
 * cursor. The base then binds that cursor row by row through the column index getters below.
 * Contact photos arrive asynchronously and are applied only to a row that still shows the same
 * contact.
 */
package com.jaltatia.ScsCommander.ui.integrateddialer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.jaltatia.ScsCommander.ui.FramedAvatarBitmap;
import com.jaltatia.ScsCommander.utils.AsyncContactImageAndNameLoader;

public class PhoneContactListAdapter extends AbstractIntegratedDialerListAdapter {

    /**
     * Column order here fixes the cursor positions, so the COLUMN_ constants below and the index
     * getters read by the base bindView must stay in step with it.
     */
    public static final String[] PROJECTION =
            new String[]{
                    Phone._ID, //0
                    Phone.LOOKUP_KEY, //1
                    Phone.DISPLAY_NAME, //2
                    Phone.NUMBER, //3
                    Phone.TYPE,//4
                    Phone.LABEL, //5
                    Phone.LAST_TIME_CONTACTED, //6
                    Phone.CONTACT_ID //7
            };

    public static final int COLUMN_PHONE_ID = 0;
    public static final int COLUMN_LOOKUP_KEY = 1;
    public static final int COLUMN_DISPLAY_NAME = 2;
    public static final int COLUMN_NUMBER = 3;
    public static final int COLUMN_TYPE = 4;
    public static final int COLUMN_LABEL = 5;
    public static final int COLUMN_LAST_TIME_CONTACTED = 6;
    public static final int COLUMN_CONTACT_ID = 7;

    /* Our 'glob constraint' for a case-insensitive contact name search.  UPPER() is database
     * lingo for "upper-case." */
    private static final String whereClause =
            "(UPPER(" + Phone.DISPLAY_NAME + ") GLOB ? " +
                    "OR UPPER(" + Phone.DISPLAY_NAME + ") GLOB ? " +
                    "OR REPLACE(REPLACE(REPLACE(REPLACE( " + Phone.NUMBER + ",'-', ''), '(', ''),')', ''),' ', '') GLOB ?" +
                    ")";

    private static final String upperDisplayName =
            "UPPER(" + Phone.DISPLAY_NAME + ")";

    /**
     * Most recently contacted numbers come first, and ties fall back to the display name in
     * locale-aware ascending order.
     */
    private static final String sortClause =
            Phone.LAST_TIME_CONTACTED + " DESC, "+ Contacts.DISPLAY_NAME+ " COLLATE LOCALIZED ASC";

    public PhoneContactListAdapter(Activity activity, Context context, Cursor cursor) {
        super(activity, context, cursor);
    }

    @Override
    protected int getDisplayNameColumnIndex() {
        return COLUMN_DISPLAY_NAME;
    }

    @Override
    protected int getContactIdColumnIndex() { return COLUMN_CONTACT_ID; }

    @Override
    protected int getImageLookupKeyColumnIndex() {
        return COLUMN_LOOKUP_KEY;
    }

    @Override
    protected int getPhoneNumberColumnIndex() {
        return COLUMN_NUMBER;
    }

    @Override
    protected int getPhoneTypeColumnIndex() {
        return COLUMN_TYPE;
    }

    @Override
    protected Drawable getContactImage(final ViewCache viewCache, final String lookupKey) {
        return AsyncContactImageAndNameLoader.getInstance().loadDrawableForPhoneContact(lookupKey,
                        FramedAvatarBitmap.FrameType.NONE,
                        new AsyncContactImageAndNameLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Drawable imageDrawable, String callbackKey) {
                                // bindView tags the ImageView with the lookup key before asking
                                // for the image, so a row that has since been rebound to another
                                // contact carries a different tag and the late image is dropped.
                                if (callbackKey.equals(viewCache.contactImage.getTag())) {
                                    viewCache.contactImage.setImageDrawable(imageDrawable);
                                }
                            }
                        }, true);
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        String globConstraint = getGlobbingConstraintFromDialString(constraint);

        // The three patterns fill the where clause placeholders in order: the name starts with the
        // term, a later word of the name starts with it, or the number with dashes, brackets and
        // spaces stripped contains it. Typing "a" gives the glob "[A]", so the patterns are
        // "[A]*", "*[ ][A]*" and "*[A]*".
        String contactBeginningWithTerm = globConstraint + "*";
        String contactContainingTerm = "*[ ]" + globConstraint + "*";
        String phoneNbrContianingTerm = "*" + globConstraint + "*";

        Cursor result = mActivity.getContentResolver().query(Phone.CONTENT_URI, PROJECTION, whereClause,
                new String[]{contactBeginningWithTerm,
                        contactContainingTerm, phoneNbrContianingTerm},
                sortClause);
        return result;
    }

    @Override
    public void markAsContacted(String contactId, int phoneType) {
        ContentResolver cr = mActivity.getContentResolver();
        // Long.decode reads the contact id string as a long and throws NumberFormatException if it
        // is not a number.
        Contacts.markAsContacted(cr, Long.decode(contactId));
    }
}
