/*
 * Builds the rows of the contact list on top of AbstractContactListAdapter. doGetView takes the
 * base row, attaches one shared listener per action button and tags each button with the row's
 * SelectableContact. populateExpansionButtonRow decides, from the contact's
 * UniversalContactDescriptor, which button of each pair to show: call or locate, notify or email,
 * and IM or add-to-roster. Every click handler reads the contact back from the view tag and
 * forwards it to the OnContactEntryClickListener, if one is set. The call label is filled in
 * asynchronously from the contact's primary phone number type, and an update-id tag drops results
 * that arrive after the label was reused.
 */
package com.jaltatia.ScsCommander.ui.ContactScreen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.UniversalContactProvider.FilteredContactList;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.tools.AndroidFacilityLocalizer;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.AbstractContactListAdapter;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.ContactListViewOwner;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.SelectableContact;

public class ContactListAdapter extends AbstractContactListAdapter {

    private static ScsLog Log = new ScsLog(ContactListAdapter.class);

    /**
     * Kept so the asynchronous call-label callback can look up string resources.
     */
    private final Activity mContext;

    private OnContactEntryClickListener mContactEntryClickListener;
    /**
     * Source of update ids for call-label requests; each request takes the next value, starting at
     * 0.
     */
    private int mNextUpdateId;

    /**
     * One listener instance is shared by all rows, and the contact is told apart by the clicked
     * view's tag rather than by a listener made for each row.
     */
    private View.OnClickListener mUniversalOnCallButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onCallButtonClicked(v);
        }
    };

    private View.OnLongClickListener mUniversalOnCallButtonLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            return onCallButtonLongClicked(v);
        }
    };

    private View.OnClickListener mUniversalOnLocateButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onLocateButtonClicked(v);
        }
    };

    private View.OnClickListener mUniversalOnSendEmailButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onSendEmailButtonClicked(v);
        }
    };

    private View.OnClickListener mUniversalOnSelectButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onSelectButtonClicked(v);
        }
    };

    private View.OnClickListener mUniversalOnSendImButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onSendImButtonClicked(v);
        }

    };

    private View.OnClickListener mUniversalOnNotifyMeButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onNotifyMeButtonClicked(v);
        }
    };

    private View.OnClickListener mUniversalOnAddToConferenceButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onAddToConferenceButtonClicked(v);
        }
    };

    private View.OnClickListener mUniversalOnDetailsButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onDetailsButtonClicked(v);
        }
    };

    private View.OnClickListener mUniversalOnAddToRosterButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onAddToRosterButtonClicked(v);
        }
    };


    public ContactListAdapter(Activity context, FilteredContactList<SelectableContact> filteredContactList, int resource, ContactListViewOwner contactListViewOwner) {
        super(context, filteredContactList, resource, contactListViewOwner);
        mContext = context;
    }


    public void setContactEntryClickListener(
            OnContactEntryClickListener contactEntryClickListener) {
        mContactEntryClickListener = contactEntryClickListener;
    }


    @Override
    public View doGetView(int position, View convertView, ViewGroup parent) {
        // Listeners and tags are set again on every call because a recycled convertView may still
        // carry the contact of another position; nothing is bound if the base returns null.
        View view = super.doGetView(position, convertView, parent);
        if (view != null) {
            SelectableContact contact = getItem(position);

            View callButton = view.findViewById(R.id.call_button);
            callButton.setOnClickListener(mUniversalOnCallButtonClickListener);
            callButton.setOnLongClickListener(mUniversalOnCallButtonLongClickListener);
            callButton.setTag(contact);

            View selectButton = view.findViewById(R.id.select_button);
            selectButton.setOnClickListener(mUniversalOnSelectButtonClickListener);
            selectButton.setTag(contact);

            View locateButton = view.findViewById(R.id.locate_button);
            locateButton.setOnClickListener(mUniversalOnLocateButtonClickListener);
            locateButton.setTag(contact);

            View sendEmailButton = view.findViewById(R.id.send_email_button);
            sendEmailButton.setOnClickListener(mUniversalOnSendEmailButtonClickListener);
            sendEmailButton.setTag(contact);

            View sendImButton = view.findViewById(R.id.send_im_button);
            sendImButton.setOnClickListener(mUniversalOnSendImButtonClickListener);
            sendImButton.setTag(contact);

            View notifyMeButton = view.findViewById(R.id.notify_me_button);
            notifyMeButton.setOnClickListener(mUniversalOnNotifyMeButtonClickListener);
            notifyMeButton.setTag(contact);

            View addToConferenceButton = view.findViewById(R.id.conference_button);
            addToConferenceButton.setOnClickListener(mUniversalOnAddToConferenceButtonClickListener);
            addToConferenceButton.setTag(contact);

            View detailsButton = view.findViewById(R.id.details_button);
            detailsButton.setOnClickListener(mUniversalOnDetailsButtonClickListener);
            detailsButton.setTag(contact);

            View addToRosterButton = view.findViewById(R.id.add_to_roster_button);
            addToRosterButton.setOnClickListener(mUniversalOnAddToRosterButtonClickListener);
            addToRosterButton.setTag(contact);

        }
        return view;

    }


    @Override
    public void populateExpansionButtonRow(SelectableContact contact, ViewGroup actionButtonRow) {
        UniversalContactDescriptor descriptor = contact.getUniversalContactDescriptor();
        // Enable/Disable Call Button
        TextView callButtonLabel = (TextView) actionButtonRow.findViewById(R.id.call_button_label);
        // Runs before the branch below, even when the call button ends up hidden. With
        // isInitialSetting false, the label keeps its current text until the asynchronous result
        // arrives.
        setCallButtonLabel(callButtonLabel, contact, false);
        ImageView callButtonImage = (ImageView) actionButtonRow.findViewById(R.id.call_button_image);

        View callButton = actionButtonRow.findViewById(R.id.call_button);
        View locateButton = actionButtonRow.findViewById(R.id.locate_button);

        if (descriptor.isCallOperationSupported()) {
            locateButton.setVisibility(View.GONE);
            callButton.setVisibility(View.VISIBLE);
            callButtonImage.setImageResource(R.drawable.action_call);
            callButtonLabel.setVisibility(View.VISIBLE);
        } else if (descriptor.isLocationProvider() != UniversalContactDescriptor.Trit.NOT_SUPPORTED) {
            // locate button
            callButton.setVisibility(View.GONE);
            locateButton.setVisibility(View.VISIBLE);
        } else {
            locateButton.setVisibility(View.GONE);
            callButton.setVisibility(View.VISIBLE);
            callButtonImage.setImageResource(R.drawable.action_call_disabled);
            callButtonLabel.setVisibility(View.GONE);
        }

        // Enable/Disable Notify Button
        TextView followButtonLabel = (TextView) actionButtonRow.findViewById(R.id.follow_button_label);
        ImageView followButtonImage = (ImageView) actionButtonRow.findViewById(R.id.follow_button_image);

        View followButton = actionButtonRow.findViewById(R.id.notify_me_button);
        View sendEmailButton = actionButtonRow.findViewById(R.id.send_email_button);

        // Follow support takes precedence over email. A followed contact shows the dont_notify
        // text with the enabled image, so the same button reads as a toggle.
        if(descriptor.isFollowOperationSupported()){

            //  show only the follow button.
            sendEmailButton.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);

            followButtonLabel.setVisibility(View.VISIBLE);
            if (contact.isFollowed()) {
                followButtonLabel.setText(R.string.dont_notify);
                followButtonImage.setImageResource(R.drawable.action_notify_enabled);
            } else {
                followButtonLabel.setText(R.string.notify_me);
                followButtonImage.setImageResource(R.drawable.action_notify);
            }

        } else if(descriptor.isSendEmailOperationSupported()){

            //  show only the send email button.
            followButton.setVisibility(View.GONE);
            sendEmailButton.setVisibility(View.VISIBLE);
        } else{

            //  show only the follow button.
            sendEmailButton.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);

            followButtonLabel.setVisibility(View.GONE);
            followButtonImage.setImageResource(R.drawable.action_notify_disabled);
        }

        // Enable/Disable IM Button
        View sendImButton = actionButtonRow.findViewById(R.id.send_im_button);
        View addToRosterButton = actionButtonRow.findViewById(R.id.add_to_roster_button);
        TextView sendImButtonLabel = (TextView) actionButtonRow.findViewById(R.id.send_im_button_label);
        ImageView sendImButtonImage = (ImageView) actionButtonRow.findViewById(R.id.send_im_button_image);
        // IM support takes precedence. Add-to-roster appears only when IM is unsupported but a
        // non-empty bare JID exists, and otherwise the IM button is shown disabled and without a
        // label.
        if(descriptor.isSendImOperationSupported()){

            //  show only the IM button.
            addToRosterButton.setVisibility(View.GONE);
            sendImButton.setVisibility(View.VISIBLE);

            sendImButtonLabel.setVisibility(View.VISIBLE);
            sendImButtonImage.setImageResource(R.drawable.action_im);
        }
        else if(descriptor.getBareJid()!=null && descriptor.getBareJid().length()>0){

            //  show only the add to roster button.
            sendImButton.setVisibility(View.GONE);
            addToRosterButton.setVisibility(View.VISIBLE);
        }
        else{

            //  show only the IM button.
            addToRosterButton.setVisibility(View.GONE);
            sendImButton.setVisibility(View.VISIBLE);

            sendImButtonLabel.setVisibility(View.GONE);
            sendImButtonImage.setImageResource(R.drawable.action_im_disabled);
        }
    }


    /**
     * Every click handler below ignores the click when no listener is set or when the tag is not a
     * SelectableContact.
     */
    private void onDetailsButtonClicked(View v) {
        if (mContactEntryClickListener != null && v.getTag() instanceof SelectableContact ) {
            mContactEntryClickListener.onDetailsButtonClicked((SelectableContact) v.getTag());
        }
    }


    private void onAddToConferenceButtonClicked(View v) {
        if (mContactEntryClickListener != null && v.getTag() instanceof SelectableContact ) {
            mContactEntryClickListener.onAddToConferenceButtonClicked((SelectableContact) v.getTag());
        }
    }


    /**
     * The same button sends either a stop request or a start request, depending on the contact's
     * current isFollowed state.
     */
    private void onNotifyMeButtonClicked(View v) {
        if (mContactEntryClickListener!=null && v.getTag() instanceof SelectableContact) {
            SelectableContact selectableContact = (SelectableContact) v.getTag();
            if (selectableContact.isFollowed()) {
                mContactEntryClickListener.onStopNotifyingMeButtonClicked(selectableContact);
            } else {
                mContactEntryClickListener.onNotifyMeButtonClicked(selectableContact);
            }
        }
    }

    private void onSendImButtonClicked(View v) {
        if (mContactEntryClickListener != null && v.getTag() instanceof SelectableContact ) {
            mContactEntryClickListener.onSendImButtonClicked((SelectableContact) v.getTag());
        }
    }

    private void onAddToRosterButtonClicked(View v) {
        if (mContactEntryClickListener != null && v.getTag() instanceof SelectableContact ) {
            mContactEntryClickListener.onAddToRosterButtonClicked((SelectableContact) v.getTag());
        }
    }

    private void onSelectButtonClicked(View v) {
        if (mContactEntryClickListener!=null && v.getTag() instanceof SelectableContact) {
            mContactEntryClickListener.onSelectButtonClicked((SelectableContact) v.getTag());
        }
    }

    private void onCallButtonClicked(View v) {
        if (mContactEntryClickListener!=null && v.getTag() instanceof SelectableContact) {
            mContactEntryClickListener.onCallButtonClicked((SelectableContact) v.getTag());
        }
    }

    private void onLocateButtonClicked(View v) {
        if (mContactEntryClickListener!=null && v.getTag() instanceof SelectableContact) {
            mContactEntryClickListener.onLocateButtonClicked((SelectableContact) v.getTag());
        }
    }

    private void onSendEmailButtonClicked(View v) {
        if (mContactEntryClickListener!=null && v.getTag() instanceof SelectableContact) {
            mContactEntryClickListener.onSendEmailButtonClicked((SelectableContact) v.getTag());
        }
    }

    /**
     * Returns false when nothing handled the long click, so it is not consumed and normal click
     * handling can proceed.
     */
    private boolean onCallButtonLongClicked(View v) {
        if (mContactEntryClickListener!=null && v.getTag() instanceof SelectableContact) {
            return mContactEntryClickListener.onCallButtonLongClicked(v, (SelectableContact) v.getTag());
        }
        return false;
    }


    /**
     * Each call takes a fresh update id and stores it on the label view, and the callback updates
     * the label only if the id still matches. For example, a request with id 5 for contact A,
     * followed by reuse of the view with id 6 for contact B, means A's late result sees 6, not 5,
     * and is only logged.
     */
    private void setCallButtonLabel(final TextView callButtonLabel, final SelectableContact contact, boolean isInitialSetting) {
        if (isInitialSetting) {
            callButtonLabel.setText(R.string.call);
        }

        final int updateId = getNextUpdateId();
        callButtonLabel.setTag(R.id.tag_id_update_id, updateId);
        contact.getPrimaryPhoneNumberType(new AsyncResultHandler<Integer>() {

            @Override
            public void processResult(ScsResult result, Integer phoneNumberType) {
                if (((Integer)callButtonLabel.getTag(R.id.tag_id_update_id)).intValue() == updateId) {
                    String phoneNumberTypeDeterminedFacilityName = null;
                    // The phone type is turned into a facility name only on SCS_OK. Any other
                    // result, or an empty name, falls back to the plain call text.
                    if(result == ScsResult.SCS_OK) {
                        phoneNumberTypeDeterminedFacilityName = mContext.getResources().getString(
                                AndroidFacilityLocalizer.getStringResourceForPhoneType(phoneNumberType));
                    }
                    if(phoneNumberTypeDeterminedFacilityName != null && phoneNumberTypeDeterminedFacilityName.length() != 0) {
                        callButtonLabel.setText(mContext.getResources().getString(R.string.call_with_facility_name,
                                phoneNumberTypeDeterminedFacilityName));
                    } else {
                        callButtonLabel.setText(mContext.getResources().getString(R.string.call));
                    }
                } else {
                    Log.d("ScsCommander", "processResult: stale update id = not updating call button label");
                }

            }

        });

    }


    /**
     * Synchronized so concurrent callers get distinct ids; post-increment returns the current
     * value before advancing.
     */
    private synchronized int getNextUpdateId() {
        return mNextUpdateId++;
    }


    /**
     * Names the action-button rows container as the section of each row that expands.
     */
    public int getExpandableSectionResourceId() {
        return R.id.action_button_rows;
    }


    /**
     * Every contact counts as expandable, whatever its data.
     */
    public boolean isExpandable(SelectableContact selectableContact) {
        return true;
    }

}
