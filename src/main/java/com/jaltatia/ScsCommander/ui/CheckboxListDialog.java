package com.jaltatia.ScsCommander.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.List;

/**
 * A generic AlertDialog with a list view. 
 * 
 * Features optional checkboxes and title/description rows, OK/Cancel (you set the respective on click listeners).
 */
public class CheckboxListDialog
{
    /**
     * Class-wide logger shared by every dialog instance.
     */
    static private ScsLog Log = new ScsLog(CheckboxListDialog.class);

    private AlertDialog.Builder mBuilder;
    private DialogInterface.OnClickListener mPositiveButtonClickListener;
    private DialogInterface.OnClickListener mNegativeButtonClickListener;
    private int mNumEntries;
    private boolean mShowCheckbox;

    /**
     * Constructor.
     * 
     * @param context The parent Activity.
     * @param entries Array of items, each item has optional title, description, and check box.
     * @param showCheckbox If true, check box will be shown.
     * @param noEntriesId string id to show if there are no entries in list.
     * @param titleId Title.
     * @param iconId Title icon.
     * @param positiveButtonId Positive button string id.
     * @param positiveButtonClickListener Positive button click listener.
     * @param negativeButtonId Negative button string id.
     * @param negativeButtonClickListener Negative button click listener.
     */
    public CheckboxListDialog (Context context, 
                               List<CheckboxListEntry> entries, 
                               boolean showCheckbox,
                               int noEntriesId,
                               int titleId,
                               int iconId, 
                               int positiveButtonId, 
                               DialogInterface.OnClickListener positiveButtonClickListener, 
                               int negativeButtonId, 
                               DialogInterface.OnClickListener negativeButtonClickListener)
    {
        mShowCheckbox = showCheckbox;
        mPositiveButtonClickListener = positiveButtonClickListener;
        mNegativeButtonClickListener = negativeButtonClickListener;
        // Taken once at construction. An empty list shows the noEntriesId message instead of a
        // list, and adding entries later does not switch modes.
        mNumEntries = entries.size();

        Log.d("ScsCommander", "CheckboxListDialog entries:" + entries);

        if (mNumEntries > 0) {
            mBuilder = new AlertDialog.Builder(context);

            // The click listener is null, so tapping a row does nothing. Selection happens only
            // through the checkbox.
            mBuilder.setAdapter(
                                new ArrayAdapter<CheckboxListEntry>(context, R.layout.checkbox_listview_row, R.id.entry_title, entries)
                                {
                                    public View getView (final int position, View convertView, ViewGroup parent)
                                    {
                                        View row;

                                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        row = inflater.inflate(R.layout.checkbox_listview_row, null);

                                        TextView title = (TextView)row.findViewById(R.id.entry_title);
                                        TextView details = (TextView)row.findViewById(R.id.entry_details);
                                        CheckBox checkBox = (CheckBox)row.findViewById(R.id.entry_checkbox);
                                        // The listener is attached before setChecked below, so the
                                        // initial setChecked fires it. That only writes the
                                        // entry's own value back into it.
                                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) 
                                                {
                                                    // Writes into the caller's own entry objects. That
                                                    // is how the caller learns the selection once OK is
                                                    // pressed.
                                                    entries.get(position).setChecked(isChecked);

                                                    Log.d("ScsCommander", "onCheckedChanged for position " + position + "; " + isChecked + "; " + entries.get(position).getTitle());
                                                }
                                            });

                                        if (mShowCheckbox) {
                                            checkBox.setVisibility(View.VISIBLE);
                                            checkBox.setChecked(entries.get(position).isChecked());
                                        } else {
                                            // With checkboxes hidden, each entry keeps the checked
                                            // state it was created with.
                                            checkBox.setVisibility(View.GONE);
                                        }
                                        
                                        title.setText(entries.get(position).getTitle());
                                        details.setText(entries.get(position).getDetails());


                                        return row;
                                    }
                                }, 

                                null);
        } else {
            mBuilder = new AlertDialog.Builder(context);
            mBuilder.setMessage(noEntriesId);
        }

        mBuilder.setTitle(titleId);

        // -1 is the "not set" marker for the icon and for each button. An omitted button is simply
        // not shown.
        if (iconId != -1) {
            mBuilder.setIcon(iconId);
        }

        if (positiveButtonId != -1) {
            mBuilder.setPositiveButton(positiveButtonId, mPositiveButtonClickListener);
        }

        if (negativeButtonId != -1) {
            mBuilder.setNegativeButton(negativeButtonId, mNegativeButtonClickListener);
        }
    }

    /**
     * Shows the dialog.
     */
    public void show()
    {
        // Builds and shows a new dialog on each call.
        mBuilder.show();
    }

    /**
     * Class holding data item to be used in list view.
     */
    static public class CheckboxListEntry
    {
        /**
         * Title and details may be null, as they are optional.
         */
        private String  mTitle;
        private String  mDetails;
        private boolean mbIsChecked;

        /**
         * Constructor.
         * 
         * @param title Optional Title (bold).
         * @param details Optional Description (regular font, can be multiline).
         * @param isChecked If true, check box is checked.
         */
        public CheckboxListEntry (String title, String details, boolean isChecked)
        {
            mTitle = title;
            mDetails = details;
            mbIsChecked = isChecked;
        }

        public String getTitle ()
        {
            return mTitle;
        }
        
        public void setTitle (String title)
        {
            mTitle = title;
        }
        
        public String getDetails ()
        {
            return mDetails;
        }

        public void setDetails (String details)
        {
            mDetails = details;
        }

        public boolean isChecked ()
        {
            return mbIsChecked;
        }

        public void setChecked (boolean isChecked)
        {
            mbIsChecked = isChecked;
        }

        /**
         * To string.
         */
        @Override
        public String toString() 
        {
            return "Title=" + mTitle + "; Details=" + mDetails + "; isChecked=" + mbIsChecked;
        }

    }
}
