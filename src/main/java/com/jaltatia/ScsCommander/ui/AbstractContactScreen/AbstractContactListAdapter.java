/*
 * Builds each row of the contact list view from a filtered contact list, reusing recycled row
 * views. For each position it sets the section header, name, status, presence icon and avatar.
 * Selection styling and scrolling go back to the multi-selection base class and the list's owner.
 * The contact list passed in serves both the base adapter and the key-and-type lookup in
 * selectContactByKeyAndType.
 */
package com.jaltatia.ScsCommander.ui.AbstractContactScreen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.UniversalContactProvider.FilteredContactList;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.ui.FramedAvatarBitmap;
import com.jaltatia.ScsCommander.ui.custom.PresenceIconSelector;
import com.jaltatia.ScsCommander.ui.custom.multiselection.ExpandableViewMultiSelectionListAdapter;
import com.jaltatia.ScsCommander.ui.custom.multiselection.SelectableEntry;
import com.jaltatia.ScsCommander.utils.AsyncContactImageAndNameLoader;

import java.util.ArrayList;

/**
 * Paints one row per contact of a filtered contact list: the section header, avatar, presence,
 * name and status message. Subclasses add the row's buttons and its expansion section.
 */
public abstract class AbstractContactListAdapter extends ExpandableViewMultiSelectionListAdapter<SelectableContact> {

    private Activity mActivity;
    private FilteredContactList<SelectableContact> mContactList;
    private int mRowLayoutResourceId;
    private ContactListViewOwner mContactListViewOwner;

    public AbstractContactListAdapter(Activity activity, FilteredContactList<SelectableContact> contactList, int rowLayoutResourceId, ContactListViewOwner contactListViewOwner) {
        super(activity, contactList);
        mActivity = activity;
        mContactList = contactList;
        mRowLayoutResourceId = rowLayoutResourceId;
        mContactListViewOwner = contactListViewOwner;
    }

    @Override
    public View doGetView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old contents, so every view below must be set on every call,
        // including hiding views. Otherwise a row would show the previous contact's values.
        View view = convertView;
        if (view == null) {
            view = mActivity.getLayoutInflater().inflate(mRowLayoutResourceId, parent, false);
        }
        SelectableContact contact = getItem(position);
        UniversalContactDescriptor descriptor = contact.getUniversalContactDescriptor();

        showListHeaderIfRequired(contact, position, view);

        ((TextView) view.findViewById(R.id.contact_name)).setText(descriptor.getDisplayName());
        ((TextView) view.findViewById(R.id.contact_status)).setText(descriptor.getStatusMessage());

        // Only roster contacts have a presence.
        ImageView presenceIcon = (ImageView) view.findViewById(R.id.presence_icon);
        // Both branches set the visibility, because a recycled row may come from a roster contact
        // whose icon was visible.
        if (descriptor.isOfType(UniversalContactType.ROSTER_CONTACT)) {
            presenceIcon.setImageResource(PresenceIconSelector.getDrawableFromPresenceState(descriptor.getPresence()));
            presenceIcon.setVisibility(View.VISIBLE);
        } else {
            presenceIcon.setVisibility(View.GONE);
        }

        AsyncContactImageAndNameLoader.getInstance().paintAvatarForContact(descriptor, (ImageView) view.findViewById(R.id.avatar), FramedAvatarBitmap.FrameType.WHITE_FRAME, "", null);
        return view;
    }

    /**
     * A header shows on the first row and wherever the tag differs from the previous row's.
     */
    private void showListHeaderIfRequired(SelectableContact contact, int position, View view) {
        String tag = contact.getListHeaderTag();
        // Rows with tags A, A, B show headers on rows 0 and 2 only, and a null tag never shows a
        // header. Each row is compared only with the row just before it, so a section gets a
        // single header only while the list stays ordered by tag.
        boolean showHeader = tag != null && (position == 0 || !tag.equals(getItem(position - 1).getListHeaderTag()));

        TextView headerText = (TextView) view.findViewById(R.id.list_header_text);
        ImageView headerSeparator = (ImageView) view.findViewById(R.id.list_header_separator);
        if (showHeader) {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(tag);
            headerSeparator.setImageResource(R.drawable.divider_ics_blue);
        } else {
            headerText.setVisibility(View.GONE);
            headerSeparator.setImageResource(R.drawable.divider_ics_light_grey);
        }
    }

    @Override
    public void setViewBackground(View view, boolean selected) {
        view.setBackgroundResource(selected ? R.drawable.contact_row_bk_selected : R.drawable.contact_row_bk_unselected);
    }

    @Override
    public void doSmoothScrollIfRowInVisible(View listItemView) {
        mContactListViewOwner.doSmoothScrollIfRowInVisible(listItemView);
    }

    public void selectContact(SelectableContact contact) {
        selectEntry(contact);
    }

    public void selectContactByKeyAndType(String key, UniversalContactType type) {
        SelectableContact contact = mContactList.getContactByKeyAndType(key, type);
        // An unknown key and type is ignored, with no selection change and no error.
        if (contact != null) {
            selectEntry(contact);
        }
    }

    /**
     * Selected entries are appended to the caller's list without clearing it, and each is cast
     * back to SelectableContact, the adapter's entry type.
     */
    public void getSelectedContacts(ArrayList<SelectableContact> selectedContacts) {
        for (SelectableEntry entry : getSelectedEntries()) {
            selectedContacts.add((SelectableContact) entry);
        }
    }
}
