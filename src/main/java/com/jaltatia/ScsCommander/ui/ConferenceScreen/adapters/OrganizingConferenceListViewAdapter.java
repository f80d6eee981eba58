/*
 * Binds each UniversalContactToInvite in the Organizing-Conference list to a row that shows the
 * contact's name, the phone type the call will use, a button for choosing another phone type and a
 * button for removing the contact. getView fills the name at once, but the phone type and the list
 * of available types come from asynchronous AsyncResultHandler callbacks that update the row
 * later. Those callbacks also write the results back onto the UniversalContactToInvite, so later
 * calls to getView can use the stored type directly. Choosing a phone type and removing a contact
 * are both handed to the owning ConferenceScreen.
 */
package com.jaltatia.ScsCommander.ui.ConferenceScreen.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.tools.AndroidFacilityLocalizer;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.ConferenceScreen;

import java.util.List;

/**
 * ArrayAdapter used for populating the list of participant to be invited, in the Organizing-Conference mode of the
 * {@link ConferenceScreen}.
 *
 */
public class OrganizingConferenceListViewAdapter extends ArrayAdapter<UniversalContactToInvite>
{
    private static ScsLog                           Log = new ScsLog(OrganizingConferenceListViewAdapter.class);
    /**
     * The screen supplies the layout inflater and the strings, and it owns the invite list that
     * the remove and phone-type actions change.
     */
    private ConferenceScreen mConferenceScreen;


    /**
     * The screen is passed to ArrayAdapter as its Context, and the given list becomes the
     * adapter's backing data.
     */
    public OrganizingConferenceListViewAdapter(ConferenceScreen screen, int id,
            List<UniversalContactToInvite> ContactsToInvite)
    {
        super(screen, 0, ContactsToInvite);
        
        mConferenceScreen = screen;
        
    }

    /**
     * the getView method that maps the contacts to the GUI elements
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = null;
        
        try
        {
            // Every row is inflated fresh and captures this contact, so each listener and callback
            // below acts on the item at this position.
            final UniversalContactToInvite contactToInvite = getItem(position);
            final UniversalContactDescriptor contactDescriptor = contactToInvite.getUniversalContactDescriptor();
            
            row = mConferenceScreen.getLayoutInflater().inflate(R.layout.confparticipant_to_invite_row, null, true);
            
            TextView participantNameTextView = ((TextView)row.findViewById(R.id.participant_name));
            // name
            participantNameTextView.setText(contactDescriptor.getDisplayName());
            
            // call facility
            final TextView callFacility = ((TextView)row.findViewById(R.id.participant_call_facility));
            // A dialed number, or a contact whose phone type was already stored, is labelled at
            // once from getPhoneTypeToCall with no asynchronous lookup.
            if (    contactToInvite.getUniversalContactDescriptor().isOfType(UniversalContactType.DIALED_NUMBER_CONTACT) ||
                    contactToInvite.isPhoneTypeToCallSet() )
            {
                // dialed number or phone type already chosen
                callFacility.setText(mConferenceScreen.getString( R.string.call_with_facility_name,
                                                                      mConferenceScreen.getString(AndroidFacilityLocalizer.getStringResourceForPhoneType(contactToInvite.getPhoneTypeToCall()))));
            }
            else
            {
                // The callback can run after getView has returned, so it writes into the captured
                // callFacility view instead of using a return value.
                contactDescriptor.getPrimaryPhoneNumberType(new AsyncResultHandler<Integer>()
                {

                    @Override
                    public void processResult(ScsResult result, Integer primaryPhoneTypeFacilityId)
                    {
                        String    facilityName=null;
                        if (result == ScsResult.SCS_OK)
                        {   
                            // Storing the primary type makes isPhoneTypeToCallSet true, so the
                            // next getView for this contact takes the direct branch above.
                            if (primaryPhoneTypeFacilityId != null)
                            {
                                contactToInvite.setPhoneTypeToCall(primaryPhoneTypeFacilityId);
                                facilityName = mConferenceScreen.getString(AndroidFacilityLocalizer.getStringResourceForPhoneType(primaryPhoneTypeFacilityId));
                            }
                        }
                        else
                        {
                            // A failed lookup takes the contact off the invite list through the
                            // screen, not just out of this row.
                            Log.e(   "ScsCommander",
                                     "getView: no primary phone type for contact to invite, remove it: " + contactDescriptor);
                            removeContact(contactToInvite);
                        }
                        // The label is left as the layout default when the result was SCS_OK but
                        // carried no type, or when the localized name is empty.
                        if (facilityName != null && facilityName.length() != 0)
                        {
                            callFacility.setText(mConferenceScreen.getString( R.string.call_with_facility_name,
                                                                                  facilityName));
                        }
                    }
                });
            }
            
            // available call facilities and their corresponding button
            final ViewGroup changeCallFacilityButton = ((ViewGroup)row.findViewById(R.id.button_1));
            // The change button is shown only when there is a real choice; for example, two
            // available types show it, while one type hides it.
            contactDescriptor.getAvailablePhoneNumberTypes(new AsyncResultHandler<List<Integer>>()
            {
                @Override
                public void processResult(ScsResult result, List<Integer> phoneNumberTypes)
                {
                    if (result == ScsResult.SCS_OK && phoneNumberTypes != null)
                    {
                        if (phoneNumberTypes.size() > 1)
                        {
                            // The list is kept on the contact before the click listener is
                            // attached, so it is already set when the popup is requested.
                            contactToInvite.setAvailablePhoneNumberTypes(phoneNumberTypes);
                            changeCallFacilityButton.setVisibility(View.VISIBLE);
                            changeCallFacilityButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    onCallFacilityButtonClicked(view, contactToInvite);
                                }                                                   
                            });
                        }
                        else
                        {
                            // On failure or a null list the visibility is not touched and stays as
                            // the layout defines it.
                            changeCallFacilityButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
            
            ViewGroup removeContactButton = ((ViewGroup)row.findViewById(R.id.button_2));
            removeContactButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    removeContact(contactToInvite);
                }                                                   
            });
            
            
        }
        catch (Exception e)
        {
            // Any exception while building the row is only logged, and the row built so far is
            // returned, which is null if inflation had not yet succeeded.
            Log.e("ScsCommander", "getView: caught exception", e);
        }

        return row;
    }
    
    private void onCallFacilityButtonClicked(View button, UniversalContactToInvite contactToInvite)
    {
        mConferenceScreen.setCallFacilityViaPopup(button, contactToInvite);
    }
    
    
    private void removeContact(UniversalContactToInvite contactToInvite)
    {
        mConferenceScreen.removeParticipantFromInviteList(contactToInvite);
    }


}
