package com.jaltatia.ScsCommander.ui.integrateddialer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.tools.AndroidFacilityLocalizer;

/**
 * Cursor adapter for the dialer's contact list that is also its own filter query provider, so each
 * filter request runs the subclass's runQuery. Subclasses map cursor columns by position through
 * the getters below.
 */
public abstract class AbstractIntegratedDialerListAdapter extends CursorAdapter implements FilterQueryProvider {

    private static ScsLog Log = new ScsLog(AbstractIntegratedDialerListAdapter.class);

    protected Activity mActivity;
    protected Context mContext;

    // Base class cache of some of the views in contact list
    public class ViewCache {
        public final ImageView contactImage;
        public final TextView contactName;
        public final TextView contactPhoneNumber;
        public String contactId;
        public int phoneType;

        /**
         * Finds the row's child views once so bindView doesn't search the view tree on every bind.
         * A null contactId and phoneType -1 mean nothing has been bound yet.
         */
        public ViewCache(View view) {
            contactImage = (ImageView) view.findViewById(R.id.avatar);
            contactName = (TextView) view.findViewById(R.id.contact_name);
            contactPhoneNumber = (TextView) view.findViewById(R.id.contact_phone);
            contactId=null;
            phoneType=-1;
        }
    }

    public AbstractIntegratedDialerListAdapter(Activity activity, Context context, Cursor c) {
        super(context, c);
        mActivity = activity;
        mContext = context;
        // Registering this adapter sends every filter constraint to runQuery.
        setFilterQueryProvider(this);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Base class implementation.
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialable_contact_row, null);
        ViewCache viewCache = new ViewCache(v);
        // bindView skips any view without this tag, so every row it binds must come from here.
        v.setTag(viewCache);
        return v;
    }

    protected abstract int getDisplayNameColumnIndex();
    protected abstract int getImageLookupKeyColumnIndex();
    protected abstract int getContactIdColumnIndex();
    protected abstract int getPhoneNumberColumnIndex();
    protected abstract int getPhoneTypeColumnIndex();
    /**
     * Returns the image to show now. An implementation that loads later must first check that the
     * image view's tag still equals lookupKey, because rows are recycled.
     */
    protected abstract Drawable getContactImage(final ViewCache viewCache, final String lookupKey);

    public abstract void markAsContacted(String contactId, int phoneType);

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Base class implementation.

        // Get the ViewHolder in the view.  It should never be null - if it is NULL, we're done
        final ViewCache viewCache = (ViewCache) view.getTag();
        if (viewCache == null) {
            return;
        }

        // Bind the name to the TextView
        String name = cursor.getString(getDisplayNameColumnIndex());
        if (name == null) name = "";
        viewCache.contactName.setText(name);

        viewCache.contactId = cursor.getString(getContactIdColumnIndex());
        viewCache.phoneType = cursor.getInt(getPhoneTypeColumnIndex());

        // Bind the phone type to a TextView
        String phoneTypeDesc = context.getResources().getString(AndroidFacilityLocalizer.getStringResourceForPhoneType(viewCache.phoneType));
        // Bind the phone number
        String phoneNumber = cursor.getString(getPhoneNumberColumnIndex());
        viewCache.contactPhoneNumber.setText(phoneTypeDesc + ": " + phoneNumber);

        // Bind the contact image
        String lookupKey = cursor.getString(getImageLookupKeyColumnIndex());
        if (lookupKey == null) {
            // A null key becomes "" so image callbacks always compare against a non-null tag.
            lookupKey = "";
        }
        // The tag records which contact this possibly recycled row now shows, so a late image load
        // for an earlier contact can be discarded.
        viewCache.contactImage.setTag(lookupKey);
        Drawable contactImage = getContactImage(viewCache, lookupKey);
        viewCache.contactImage.setImageDrawable(contactImage);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Read before super.changeCursor replaces it. The old cursor must then be released from
        // the activity's management.
        Cursor old = getCursor();
        super.changeCursor(cursor);
        // Stop managing the previous cursor once it has been replaced
        if (old != null && old != cursor) {
            Log.d("ScsCommander", "changeCursor");
            mActivity.stopManagingCursor(old);
        }
        mActivity.startManagingCursor(cursor);
    }

    /**
     * Given a dial string, return a glob constraint for the database FILTER.  If a character in
     * the input dial string is a number from zero through 9, it is replaced by the matching
     * entry of the t9 lookup table; '+', '#' and '*' are kept as they are, and any other
     * character is matched in upper case.
     */
    protected String getGlobbingConstraintFromDialString(CharSequence cs) {
        final String filter = cs.toString();
        StringBuilder sb = new StringBuilder();

        String[] lookup = mContext.getResources().getStringArray(R.array.t9lookup);
        // Each digit expands to lookup[digit], so the t9lookup array needs at least ten entries.
        // Example: "5a" becomes lookup[5] followed by "[A]".
        for (int i = 0, len = filter.length(); i < len; i++) {
            char ch = filter.charAt(i);
            if (ch >= '0' && ch <= '9') {
                sb.append(lookup[ch - '0']);
            } else if (ch == '+' || ch == '#' || ch == '*') {
                // '*' stays a glob wildcard.
                sb.append(ch);
            } else {
                // Brackets make the character match literally. Upper case matches the UPPER()
                // columns in the where clause.
                sb.append("[" + Character.toUpperCase(ch) + "]");
            }
        }
        return sb.toString();
    }
}
