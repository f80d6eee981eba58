/*
 * Shows a detailed card for one contact, found by the UniqueKey in the "c_unique_key" intent
 * extra, first as a compound contact and then as a simple one. onCreate seeds mContactDescriptor,
 * looks up the views, attaches click handlers and calls populateWholeScreen, whose populate
 * methods each fill one area of the screen, several of them inside AsyncResultHandler callbacks. A
 * receiver registered in onCreate and unregistered in onDestroy repaints only the affected areas
 * when presence, avatar, observer, follow or roster broadcasts name this contact's bare JID.
 * Calls, roster edits and location queries go through the agent binder with mResultListener, whose
 * callbacks show feedback or add location lines. Several actions hand off to other screens by
 * intent or broadcast and then finish the card.
 */
package com.jaltatia.ScsCommander.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ScsCommander.ContactGroupManager.GroupMember;
import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsFollowManager;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniqueKey;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactProvider;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserAddress;
import com.jaltatia.ScsCommander.tools.AndroidFacilityLocalizer;
import com.jaltatia.ScsCommander.tools.FriendlyDateFormatter;
import com.jaltatia.ScsCommander.ui.custom.PresenceIconSelector;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;
import com.jaltatia.ScsCommander.utils.AsyncContactImageAndNameLoader;
import com.jaltatia.ScsCommander.utils.EmailHelper;
import com.jaltatia.ScsCommander.utils.ToStringHelper;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.jivesoftware.smack.util.StringUtils;

/***
 * Activity used to show complete information about a remote contact.
 * 
 * The upper section shows the contact's name, avatar and rich presence
 * (on the phone, calendar, location observing).
 * 
 * The lower section shows the available actions (call, IM, e-mail, follow,
 * roster edit, observe location), followed by the contact information and
 * the latest known location of the contact.
 */
public class DetailedContactCardActivity extends ApplicationKillableActivity {

    /**
     * Logger shared by every instance of the card; each message in this class is tagged
     * "ScsCommander".
     */
    private static ScsLog Log = new ScsLog(DetailedContactCardActivity.class);

    /***
     * Unifying Universal Contact that this card represents
     */
    private UniversalContactDescriptor mContactDescriptor;

    /***
     * Avatar Image
     */
    private ImageView mAvatarImage;

    /***
     * Presence Image
     */
    private ImageView mPresenceImage;

    /***
     * On the Phone Image
     */
    private ImageView mOnThePhoneImage;

    /***
     * On the Phone Text
     */
    private TextView mOnThePhoneText;

    /***
     * Calendar Image
     */
    private ImageView mCalendarImage;

    /***
     * Calendar Text
     */
    private TextView mCalendarText;

    /***
     * Observer Image
     */
    private ImageView mObserverImage;

    /***
     * Observer Text
     */
    private TextView mObserverText;

    /***
     * Contact Name
     */
    private TextView mDisplayName;

    /***
     * Status Message
     */
    private TextView mStatusMessage;

    /***
     * The call button label
     */
    private TextView mCallLabel;

    /**
     * Chooses which localizer showTypeSelectionPopup uses for item titles, and which primary-type
     * preference a tapped item updates.
     */
    private enum DataType {
        PHONE_NUMBER,
        EMAIL_ADDRESS
    }
    
    /***
     * The call button edit button
     */
    private LinearLayout mCallEditButton;

    /***
     * The email button label
     */
    private TextView mEmailLabel;
    
    /***
     * The email edit button
     */
    private LinearLayout mEmailEditButton;

    /***
     * Area to add and remove from Roster
     */
    private LinearLayout mRosterEditArea;

    /***
     * Area with Follow controls
     */
    private LinearLayout mFollowArea;

    /***
     * Image used in Follow area
     */
    private ImageView mFollowImage;

    /***
     * Text used in Follow area
     */
    private TextView mFollowText;

    /***
     * Whether the contact is currently being followed
     */
    private boolean mIsBeingFollowed;

    /***
     * Observe location area
     */
    private LinearLayout mObserveLocationArea;

    /***
     * Area with send IM link
     */
    private LinearLayout mSendImArea;

    /***
     * Area with email button
     */
    private LinearLayout mEmailArea;

    /***
     * Layout enclosing variable contact info, internal layout is flushed when
     * use case starts
     */
    private LinearLayout mContactInfoSection;

    /***
     * Layout enclosing variable location info lines, internal layout is flushed
     * when use case starts.
     */
    private LinearLayout mLocationInfoSection;
    
    /***
     * handy reference to the ScsCommander singleton instance
     */
    private ScsCommander mApp;
    
    /**
     * Order matters here: the result listener is started and the receiver registered before the
     * contact is seeded, views are looked up only after a successful seed, and populateWholeScreen
     * runs last because every populate method reads both mContactDescriptor and the view fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ScsCommander", "onCreate this=" + this);
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.detailed_contact_screen);
        
        // Started here and stopped in onDestroy, so the listener stays active for the whole time
        // this card can pass it to makeCall, addToRoster, deleteFromRoster or queryLocation.
        mResultListener.start(this);
        
        // fetch singleton instance
        mApp = ScsCommander.getInstance();
        
        /***
         * Register the receiver here since the info in the detailed contact
         * screen may need to be refreshed when presence, avatar, follow or
         * roster state changes.
         */
        IntentFilter filter = new IntentFilter();
        // Each action added here is matched by exact string in mReceiver.onReceive; an action
        // without a matching branch there would be delivered and then ignored.
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_ADDED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_REMOVED");
        filter.addAction("com.jaltatia.ScsCommander.AvatarCacheManager.AVATAR_CHANGED_ACTION");
        filter.addAction("com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_STATE_UPDATED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_ADDED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_REMOVED");
        // The flags argument to registerReceiver exists from API 33 (TIRAMISU);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }

        // get the universal contact
        if (!seedContactDescriptor((UniqueKey) getIntent().getParcelableExtra("c_unique_key"), true)) {
            // When no contact is found, seedContactDescriptor has already called finish(). When no
            // provider exists, it returns false without finishing, so the card is finished here.
            // Either way, no view is looked up and no listener is attached.
            finish();
            return;
        }

        // find views
        mPresenceImage = (ImageView) findViewById(R.id.presence);
        mOnThePhoneImage = (ImageView) findViewById(R.id.on_the_phone_image);
        mOnThePhoneText = (TextView) findViewById(R.id.on_the_phone_text);
        mCalendarImage = (ImageView) findViewById(R.id.calendar_image);
        mCalendarText = (TextView) findViewById(R.id.calendar_text);
        mObserverImage = (ImageView) findViewById(R.id.observer_image);
        mObserverText = (TextView) findViewById(R.id.observer_text);
        mDisplayName = (TextView) findViewById(R.id.display_name);
        mStatusMessage = (TextView) findViewById(R.id.status_message);
        mAvatarImage = (ImageView) findViewById(R.id.avatar);
        mCallLabel = (TextView) findViewById(R.id.call_label);
        // The two edit buttons are kept as fields because the asynchronous type-count callbacks
        // toggle their visibility and showTypeSelectionPopup anchors its popup on them.
        mCallEditButton = (LinearLayout) findViewById(R.id.call_edit_button);
        mEmailLabel = (TextView) findViewById(R.id.send_email_label);
        mEmailEditButton = (LinearLayout) findViewById(R.id.email_edit_button);
        mFollowImage = (ImageView) findViewById(R.id.follow_image);
        mFollowText = (TextView) findViewById(R.id.follow_text);
        // Both sections are emptied and hidden by their populate methods and become visible again
        // only when the first line is added to them.
        mContactInfoSection = (LinearLayout) findViewById(R.id.contact_info_section);
        mLocationInfoSection = (LinearLayout) findViewById(R.id.location_info_section);

        // attach call button behavior to the call button
        findViewById(R.id.call).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onCallButtonClicked();
            }
        });

        // attach call edit button behavior to the call edit button
        findViewById(R.id.call_edit_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onCallEditButtonClicked();
            }
        });

        // select (no-op)
        findViewById(R.id.select).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The handler body is empty, so a tap on select has no effect.
                onSelectButtonClicked();
            }
        });

        // add_to_group
        findViewById(R.id.add_to_group).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onAddToGroupButtonClicked();
            }
        });

        // conference
        findViewById(R.id.add_to_conference).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onAddToConferenceButtonClicked();
            }
        });

        // attach follow button behavior to the follow button
        mFollowArea = (LinearLayout) findViewById(R.id.follow);
        // The follow, IM, e-mail and observe areas are kept as fields because their populate
        // methods show or hide them depending on the contact's type and data.
        mFollowArea.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onFollowButtonClicked();
            }
        });

        // locate
        findViewById(R.id.locate).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // onLocateButtonClicked has an empty body, so this click does nothing.
                onLocateButtonClicked();
            }
        });

        // send im
        mSendImArea = (LinearLayout) findViewById(R.id.send_im);
        mSendImArea.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onSendImButtonClicked();
            }
        });

        // send email
        mEmailArea = (LinearLayout) findViewById(R.id.send_email);
        mEmailArea.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onSendEmailButtonClicked();
            }
        });
        
        // email edit button
        findViewById(R.id.email_edit_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onSendEmailEditButtonClicked();
            }
        });
       

        // observe location
        mObserveLocationArea = (LinearLayout) findViewById(R.id.observe);
        mObserveLocationArea.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onObserveLocationButtonClicked();
            }
        });

        // roster edit layout
        mRosterEditArea = (LinearLayout) findViewById(R.id.roster_edit);

        // set all fields
        populateWholeScreen();
    }

    @Override
    protected void onDestroy() {
        Log.d("ScsCommander", "onDestroy this=" + this);
        
        // The receiver is registered before seeding in onCreate, so it is unregistered here in
        // every case, including a card that finished because no contact was found; Android throws
        // IllegalArgumentException when unregistering a receiver that was never registered.
        mResultListener.stop(this);
        
        // unregister receiver
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /***
     * Populate all fields in the detailed contact card
     */
    private void populateWholeScreen() {
        // Repainting is split by area so the receiver can refresh single parts; this full pass
        // runs from onCreate and again after roster changes. The call, e-mail and contact info
        // areas take their final state inside AsyncResultHandler callbacks, and the location area
        // when mResultListener receives the query result.
        populateNameAndAvatar();
        populateRichPresence();
        populateCallButtonArea();
        populateSendImButtonArea();
        populateEmailButtonArea();
        populateFollowButtonArea();
        populateRosterEditButtonArea();
        populateObserveLocationButtonArea();
        // Both methods clear their section before requesting data, so a repaint starts from an
        // empty section instead of appending to the old lines.
        populateContactInfoArea();
        populateLocationInfoArea();
    }

    /**
     * Sets the display name and asks the shared AsyncContactImageAndNameLoader to paint the avatar
     * into mAvatarImage with no frame; the avatar branch of mReceiver calls this again on any
     * avatar change.
     */
    private void populateNameAndAvatar() {
        // display name
        mDisplayName.setText(mContactDescriptor.getDisplayName());

        // avatar
        AsyncContactImageAndNameLoader.getInstance().paintAvatarForContact(
        		mContactDescriptor,
                mAvatarImage, FramedAvatarBitmap.FrameType.NONE, "", null);
    }

    /**
     * Refreshes the status text, presence icon and three indicator rows. On-the-phone and calendar
     * use a Trit: NOT_SUPPORTED hides the row's text and image, TRUE shows them in black with the
     * enabled icon, and any other value shows them in light grey with the disabled icon. The
     * observer row is never hidden.
     */
    private void populateRichPresence() {
        // Status message
        mStatusMessage.setText(mContactDescriptor.getStatusMessage());

        // presence state
        mPresenceImage.setImageResource(PresenceIconSelector
                .getDrawableFromPresenceState(mContactDescriptor.getPresence()));

        // on the phone
        if (mContactDescriptor.isOnThePhone() == UniversalContactDescriptor.Trit.NOT_SUPPORTED) {
            // this user does not support on the phone reporting
            mOnThePhoneText.setVisibility(View.GONE);
            mOnThePhoneImage.setVisibility(View.GONE);
        } else {
            mOnThePhoneText.setVisibility(View.VISIBLE);
            mOnThePhoneImage.setVisibility(View.VISIBLE);
            // The Trit is read again here; any value other than TRUE falls to the grey
            // not-on-the-phone state.
            if (mContactDescriptor.isOnThePhone() == UniversalContactDescriptor.Trit.TRUE) {
                // on the phone
                mOnThePhoneText.setTextColor(Color.BLACK);
                mOnThePhoneText.setText(R.string.on_the_phone);
                mOnThePhoneImage.setImageResource(R.drawable.details_call_enabled);
            } else {
                // not on the phone
                mOnThePhoneText.setTextColor(getResources().getColor(R.color.light_grey));
                mOnThePhoneText.setText(R.string.not_on_the_phone);
                mOnThePhoneImage.setImageResource(R.drawable.details_call_disabled);
            }
        }

        // calendar info
        if (mContactDescriptor.hasCalendarInfo() == UniversalContactDescriptor.Trit.NOT_SUPPORTED) {
            // this user does not support calendar info reporting
            mCalendarText.setVisibility(View.GONE);
            mCalendarImage.setVisibility(View.GONE);
        } else {
            mCalendarText.setVisibility(View.VISIBLE);
            mCalendarImage.setVisibility(View.VISIBLE);
            // With an event, the text comes from the descriptor's own calendar string instead of
            // the fixed not_in_a_meeting resource.
            if (mContactDescriptor.hasCalendarInfo() == UniversalContactDescriptor.Trit.TRUE) {
                // calendar event
                mCalendarText.setTextColor(Color.BLACK);
                mCalendarText.setText(mContactDescriptor.getCalendarInfoAsString());
                mCalendarImage.setImageResource(R.drawable.details_meeting_enabled);
            } else {
                // no calendar event
                mCalendarText.setTextColor(getResources().getColor(R.color.light_grey));
                mCalendarText.setText(R.string.not_in_a_meeting);
                mCalendarImage.setImageResource(R.drawable.details_meeting_disabled);
            }
        }

        // observer
        if (mContactDescriptor.isOfType(UniversalContactType.ROSTER_CONTACT)
                && mApp.getObserverManager().isObserver(
                        mContactDescriptor.getBareJid())) {
            // observing
            mObserverText.setTextColor(Color.BLACK);
            // This branch needs both conditions; the && short-circuits, so a contact that is not a
            // roster contact never queries the observer manager and always shows the grey
            // not-observing state.
            mObserverText.setText(R.string.observing_location);
            mObserverImage.setImageResource(R.drawable.details_observing_enabled);
        } else {
            // not observing
            mObserverText.setTextColor(getResources().getColor(R.color.light_grey));
            mObserverText.setText(R.string.not_observing_location);
            mObserverImage.setImageResource(R.drawable.details_observing_disabled);
        }
    }

    /***
     * Populate the call button label and the visibility of the call edit button
     */
    private void populateCallButtonArea() {

        // The label request and the type-count request below are independent callbacks that each
        // touch only their own view, so their completion order does not affect the result.
        mContactDescriptor.getPrimaryPhoneNumberType(new AsyncResultHandler<Integer>() {
            public void processResult(ScsResult result, Integer phoneNumberType) {
                String facilityName = null;
                if (result == ScsResult.SCS_OK && phoneNumberType != null) {
                    // The integer type is mapped to a string resource id by
                    // AndroidFacilityLocalizer, then resolved by getString.
                    facilityName = getString(AndroidFacilityLocalizer.getStringResourceForPhoneType(phoneNumberType));
                }
                // The plain "Call" label is used when the result is not SCS_OK, the type is null,
                // or the localized name is empty; otherwise the name is formatted into
                // call_with_facility_name, e.g. a type localized as "Work" gives that template
                // filled with "Work".
                if (facilityName == null || facilityName.length() == 0) {
                    mCallLabel.setText(getString(R.string.call));
                } else {
                    mCallLabel.setText(getString(R.string.call_with_facility_name, facilityName));
                }
            }
        });
        
        mContactDescriptor.getAvailablePhoneNumberTypes(new AsyncResultHandler<List<Integer>>() {
            public void processResult(ScsResult result, List<Integer> advertisedPhoneTypes) {
                // The edit button appears only when more than one phone type exists, because with
                // one type there is nothing to choose between: two types show it, one or zero hide
                // it. A failed result or null list leaves its visibility unchanged.
                if (result == ScsResult.SCS_OK && advertisedPhoneTypes != null) {
                    if (advertisedPhoneTypes.size() > 1) {
                        mCallEditButton.setVisibility(View.VISIBLE);
                    } else {
                        mCallEditButton.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    /**
     * The IM action and its divider are shown only when the contact has a non-empty bare JID; a
     * null or empty JID hides both.
     */
    private void populateSendImButtonArea() {
        ImageView divider = (ImageView) findViewById(R.id.send_im_divider);
        if (mContactDescriptor.getBareJid() != null && mContactDescriptor.getBareJid().length() > 0) {
            mSendImArea.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            mSendImArea.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    private void populateEmailButtonArea() {

        mContactDescriptor.getPrimaryEmailAddressType(new AsyncResultHandler<Integer>() {
            public void processResult(ScsResult result, Integer type) {
                // The divider is looked up inside the callback, each time a result arrives.
                ImageView divider = (ImageView) findViewById(R.id.send_email_divider);
                // Unlike the call label, a failed result or null primary type hides the whole
                // e-mail area and divider instead of falling back to a generic label; only an
                // empty localized name falls back to send_email_full.
                if (result == ScsResult.SCS_OK && type != null) {
                    mEmailArea.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    String destinationLabel = getString(AndroidFacilityLocalizer.getStringResourceForEmailType(type));
                    if (destinationLabel == null || destinationLabel.length() == 0) {
                        mEmailLabel.setText(getString(R.string.send_email_full));
                    } else {
                        mEmailLabel.setText(getString(R.string.send_email_to_destination, destinationLabel));
                    }
                } else {
                    mEmailArea.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                }
            }
        });
        
        mContactDescriptor.getAvailableEmailAddressTypes(new AsyncResultHandler<List<Integer>>() {
            public void processResult(ScsResult result, List<Integer> availableTypes) {
                if (result == ScsResult.SCS_OK && availableTypes != null) {
                    // Zero or one available type hides the edit button and two or more show it; a
                    // failed result or null list leaves it unchanged.
                    if (availableTypes.size() > 1) {
                        mEmailEditButton.setVisibility(View.VISIBLE);
                        Log.d("ScsCommander", "available email types: " + ToStringHelper.toString(availableTypes));
                    } else {
                        Log.d("ScsCommander", "no e-mail types available");
                        mEmailEditButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Three cases: roster contacts get a remove action, other contacts with a non-empty bare JID
     * get an add action, and contacts without a JID have the area and divider hidden. The click
     * listener is set again on each call, so after a repaint a tap runs the handler that matches
     * the current contact type.
     */
    private void populateRosterEditButtonArea() {
        ImageView divider = (ImageView) findViewById(R.id.roster_edit_divider);
        // The image and text are looked up inside mRosterEditArea rather than across the whole
        // window.
        ImageView rosterEditImage = (ImageView) mRosterEditArea.findViewById(R.id.roster_edit_image);
        TextView rosterEditText = (TextView) mRosterEditArea.findViewById(R.id.roster_edit_text);
        if (mContactDescriptor.isOfType(UniversalContactType.ROSTER_CONTACT)) {
            // we do have a roster contact -> provide "Delete from Roster"
            // button
            rosterEditText.setText(R.string.remove_from_roster);
            rosterEditImage.setImageResource(R.drawable.action_delete);
            mRosterEditArea.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    onRemoveFromRosterButtonClicked();
                }
            });
        } else {
            if (mContactDescriptor.getBareJid() != null && mContactDescriptor.getBareJid().length() > 0) {
                // not an entry in the roster yet, but we have JID
                rosterEditText.setText(R.string.add_to_roster);
                rosterEditImage.setImageResource(R.drawable.action_add_to_group);
                mRosterEditArea.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        onAddToRosterButtonClicked();
                    }
                });
            } else {
                mRosterEditArea.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only roster contacts show the follow area. mIsBeingFollowed caches the follow manager's
     * answer here, and onFollowButtonClicked reads that cache to choose between unfollow and
     * follow, so the FOLLOW_STATE_UPDATED branch of mReceiver calls this method again to keep the
     * cache current.
     */
    private void populateFollowButtonArea() {
        ImageView divider = (ImageView) findViewById(R.id.follow_divider);
        if (mContactDescriptor.isOfType(UniversalContactType.ROSTER_CONTACT)) {
            // show follow area
            mFollowArea.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            mIsBeingFollowed = mApp.getFollowManager().isUserFollowed(
                    mContactDescriptor.getBareJid());
            // While followed, the text offers to stop notifications and the icon shows the enabled
            // state; otherwise the text offers to start them with the plain icon.
            if (mIsBeingFollowed) {
                // stop tracking
                mFollowText.setText(R.string.dont_notify_me_when_available);
                mFollowImage.setImageResource(R.drawable.action_notify_enabled);
            } else {
                // track
                mFollowText.setText(R.string.notify_me_when_available);
                mFollowImage.setImageResource(R.drawable.action_notify);
            }
        } else {
            mFollowArea.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    private void populateObserveLocationButtonArea() {
        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();

        ImageView divider = (ImageView) findViewById(R.id.observe_divider);
        // The area shows only for roster contacts when the agent binder exists and reports the
        // bare JID as a location provider; the null test comes first, so a missing binder hides
        // the area without calling isLocationProvider.
        if (mContactDescriptor.isOfType(UniversalContactType.ROSTER_CONTACT)
                && (scsAgent != null && scsAgent.isLocationProvider(mContactDescriptor.getBareJid()))) {
            // show observe location area
            mObserveLocationArea.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            mObserveLocationArea.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    /***
     * Populate the contact info section with phone numbers, e-mail addresses
     * and postal addresses
     */
    private void populateContactInfoArea() {
        // The section is hidden and emptied first; addContactInformationLine makes it visible
        // again, so a contact with no phone, e-mail or postal data leaves it hidden.
        mContactInfoSection.setVisibility(View.GONE);
        mContactInfoSection.removeAllViews();

        // Three independent chains follow, for phones, e-mails and postal addresses; each lists
        // the available types, fetches the values for each type, and adds one line per value
        // labeled with the localized type name. Lines are appended in the order the callbacks
        // deliver them.
        mContactDescriptor.getAvailablePhoneNumberTypes(new AsyncResultHandler<List<Integer>>() {
            public void processResult(ScsResult result, List<Integer> availableTypes) {
                if (result == ScsResult.SCS_OK && availableTypes != null) {
                    for (Integer availableType : availableTypes) {
                        // The label is computed once per type and held in a final local so the
                        // nested callback for that type can read it.
                        final String phoneNumberTypeLabel = getString(AndroidFacilityLocalizer.getStringResourceForPhoneType(availableType));
                        mContactDescriptor.getPhoneNumberForType(availableType, false, new AsyncResultHandler<List<String>>() {
                            public void processResult(ScsResult result, List<String> phoneNumbers) {
                                if (result == ScsResult.SCS_OK && phoneNumbers != null) {
                                    for (String phoneNumber : phoneNumbers) {
                                        Log.d("ScsCommander", "phone number: " + phoneNumber + "; type: " + phoneNumberTypeLabel);
                                        addContactInformationLine(phoneNumber, phoneNumberTypeLabel);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        
        mContactDescriptor.getAvailableEmailAddressTypes(new AsyncResultHandler<List<Integer>>() {
            public void processResult(ScsResult result, List<Integer> availableTypes) {
                if (result == ScsResult.SCS_OK && availableTypes != null) {
                    for (Integer availableType : availableTypes) {
                        // Same pattern as the phone chain: one localized label per e-mail type,
                        // captured for the nested callback.
                        final String emailTypeLabel = getString(AndroidFacilityLocalizer.getStringResourceForEmailType(availableType));
                        mContactDescriptor.getEmailAddressesForType(availableType, new AsyncResultHandler<List<String>>() {
                            public void processResult(ScsResult result, List<String> addresses) {
                                if (result == ScsResult.SCS_OK && addresses != null) {
                                    for (String emailAddress : addresses) {
                                        Log.d("ScsCommander", "email address: " + emailAddress + "; type: " + emailTypeLabel);
                                        addContactInformationLine(emailAddress, emailTypeLabel);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        
        
        mContactDescriptor.getPostalAddressTypes(new AsyncResultHandler<List<Integer>>() {
            public void processResult(ScsResult result, List<Integer> advertisedTypes) {
                if (result == ScsResult.SCS_OK && advertisedTypes != null) {
                    for (Integer addressType : advertisedTypes) {
                        final String addressTypeLabel = getString(AndroidFacilityLocalizer.getStringResourceForPostalAddressType(addressType));
                        mContactDescriptor.getPostalAddressByType(addressType, new AsyncResultHandler<List<ScsUserAddress>>() {
                            public void processResult(ScsResult result, List<ScsUserAddress> addresses) {
                                if (result == ScsResult.SCS_OK && addresses != null) {
                                    for (ScsUserAddress address : addresses) {
                                        // Addresses whose isSet reports false are skipped; each
                                        // kept address is shown in its multi-line string form
                                        // under the postal type label.
                                        if (address.isSet()) {
                                            String rawAddress = address.toMultilineString();
                                            Log.d("ScsCommander", "postal address: " + rawAddress + "; type: " + addressTypeLabel);
                                            addContactInformationLine(rawAddress, addressTypeLabel);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Clears the location section and, for roster contacts with an agent binder, sends a location
     * query tagged with a fresh handle. The answer arrives in
     * mResultListener.onQueryCurrentLocationResult, which adds one line per location; for other
     * contacts or without a binder the section stays hidden.
     */
    private void populateLocationInfoArea() {
        mLocationInfoSection.setVisibility(View.GONE);
        mLocationInfoSection.removeAllViews();
        if (mContactDescriptor.isOfType(UniversalContactType.ROSTER_CONTACT)) {
            ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
            if (scsAgent != null) {
                scsAgent.queryLocation(
                        mContactDescriptor.getBareJid(), mResultListener, mApp.getNextHandle());
            }
        }
    }

    /***
     * Add a text line in the contact information box.
     * 
     * @param top
     *            the text on the top row
     * @param smallerJustifiedBottom
     *            the label on the bottom row, shown in upper case
     */
    private void addContactInformationLine(String top, String smallerJustifiedBottom) {
        // The line is inflated with no parent, so the layout params passed to addView below set
        // its size: full width and content height.
        View infoLineView = ((LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.detailed_contact_info_line,
                null);
        TextView textTop = (TextView) infoLineView.findViewById(R.id.text);
        textTop.setText(top);
        TextView labelBottom = (TextView) infoLineView.findViewById(R.id.label);
        // toUpperCase() uses the default locale, so a label such as "home" is shown as "HOME".
        labelBottom.setText(smallerJustifiedBottom.toUpperCase());
        mContactInfoSection.addView(infoLineView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Making the section visible on each add undoes the GONE set in populateContactInfoArea as
        // soon as the first line exists.
        mContactInfoSection.setVisibility(View.VISIBLE);
    }

    /***
     * Add a line in the location information box; clicking it opens the map
     * screen for that location.
     * 
     * @param loc
     *            the location whose text and date are shown
     */
    private void addLocationInformationLine(ScsLocation loc) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View locationInfoLineView = inflater.inflate(R.layout.detailed_contact_location_info_line,
                null);

        TextView textTop = (TextView) locationInfoLineView.findViewById(R.id.location_info_text);
        textTop.setText(loc.getAsText());
        TextView labelBottom = (TextView) locationInfoLineView.findViewById(R.id.location_info_date);

        // The location's date is turned into display text by FriendlyDateFormatter with the card's
        // resources and both boolean options set to true.
        labelBottom.setText(FriendlyDateFormatter.getFriendlyDateString(loc.getDate(), getResources(), true, true));
        locationInfoLineView.setBackgroundResource(R.drawable.default_button_bk_selector);
        mLocationInfoSection.addView(locationInfoLineView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mLocationInfoSection.setVisibility(View.VISIBLE);

        // add onclick handling code which will launch the map screen showing
        // this location

        View locationInfoRow = locationInfoLineView.findViewById(R.id.location_info_row);
        // The map intent is built once per line with a one-element list holding only this location
        // and is_live set to false; it is stored as the row's tag and read back by the click
        // listener.
        ArrayList<ScsLocation> mapPoints = new ArrayList<ScsLocation>();
        mapPoints.add(loc);
        Intent showMapScreenIntent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_MAP_SCREEN");
        showMapScreenIntent.putParcelableArrayListExtra("locations", mapPoints);
        showMapScreenIntent.putExtra("is_live", false);
        // The intent is started through the application object mApp, not this activity, and
        // Android generally requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
        // non-activity context.
        showMapScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        locationInfoRow.setTag(showMapScreenIntent);
        locationInfoRow.setOnClickListener(new OnClickListener() {
            public void onClick(View clickedView) {
                Intent intent = (Intent) locationInfoRow.getTag();
                mApp.startActivity(intent);
                // The card finishes right after handing off to the map screen.
                finish();
            }
        });
    }

    /***
     * Click handler for call button
     */
    private void onCallButtonClicked() {
        // Asks for the primary phone numbers with true as the first argument and, on success,
        // places one call per number returned, each tagged with a call context naming this screen
        // and the contact's type. The final outcome of each call comes later to onMakeCallResult;
        // with no agent binder, or an empty list, nothing happens and no feedback is shown.
        mContactDescriptor.getPrimaryPhoneNumbers(true, new AsyncResultHandler<List<String>>() {
            public void processResult(ScsResult result, List<String> phoneNumbers) {
                if (result == ScsResult.SCS_OK && phoneNumbers != null) {
                    ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
                    if (scsAgent != null) {
                        Log.i("ScsCommander", "onCallButtonClicked::processResult: calling: " + phoneNumbers);
                        for (String phoneNumber : phoneNumbers) {
                            ScsResult ret = scsAgent.makeCall(phoneNumber, false, new ScsCallContext(ScsCallContext.CallOrigination.DetailedContactScreen, 
                                    mContactDescriptor.getType_doNotTestResult()), mResultListener, mApp.getNextHandle());
                            // A non-OK value returned at once gives feedback for that number, and
                            // the loop goes on with the next number.
                            if (ret != ScsResult.SCS_OK) {
                                UiUtils.showOperationFailedFeedback(ret);
                                Log.e("ScsCommander", "onCallButtonClicked failed " + ret);
                            }
                        }
                    }
                } else {
                    UiUtils.showOperationFailedFeedback();
                }
            }
        });
    }

    /***
     * Click handler for call edit button
     */
    private void onCallEditButtonClicked() {
        mContactDescriptor.getAvailablePhoneNumberTypes(new AsyncResultHandler<List<Integer>>() {
            public void processResult(ScsResult result, List<Integer> availablePhoneTypes) {
                // The popup needs at least one type; a failed result, null list or empty list
                // shows failure feedback with the result instead.
                if (result == ScsResult.SCS_OK && availablePhoneTypes != null && availablePhoneTypes.size() > 0) {
                    showTypeSelectionPopup(
                        mCallEditButton, 
                        mContactDescriptor, 
                        availablePhoneTypes, 
                        DataType.PHONE_NUMBER);
                } else {
                    UiUtils.showOperationFailedFeedback(result);
                }
            }
        });
    }
    
    /***
     * Click handler for add to group button
     */
    private void onAddToGroupButtonClicked() {
        // start activity to save as group

    	Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_SAVE_TO_GROUP_SCREEN");
    	// The save-to-group screen receives a one-member list built from the contact's type, key
    	// and display name, the extra "mode" set to 1, and request code 0.
    	ArrayList<GroupMember> member = new ArrayList<GroupMember>();
    	member.add(new GroupMember(
    			mContactDescriptor.getType_doNotTestResult(),
    			mContactDescriptor.getKey(),
    			mContactDescriptor.getDisplayName()
    		));

    	intent.putExtra("mode", 
    			1);
    	intent.putParcelableArrayListExtra("member", member);

        startActivityForResult(intent, 0);
    }

    /***
     * Click handler for add to conference button
     */
    private void onAddToConferenceButtonClicked() {
        Log.d("ScsCommander", "onAddToConferenceButtonClicked: ");

        // broadcast intent to switch to conference tab and add this contact
        final ArrayList<UniqueKey> c2i = new ArrayList<UniqueKey>();
        // The contact is passed by UniqueKey in the "c2i" list of an app-wide broadcast, and the
        // card finishes immediately without waiting for any receiver.
        c2i.add(mContactDescriptor.getUniqueKey());
        
        Intent intent = new Intent();
        intent.setAction("com.jaltatia.ScsCommander.ui.SWITCH_TO_CONFERENCE_TAB_INTENT");
        intent.putParcelableArrayListExtra("c2i", c2i);
        mApp.getApplicationContext().sendBroadcast(intent);
        
        finish();
    }

    /***
     * Click handler for follow button
     */
    private void onFollowButtonClicked() {
        ScsResult ret;

        // The choice uses the cached mIsBeingFollowed from populateFollowButtonArea; the follow
        // area itself is not changed here but when FOLLOW_STATE_UPDATED arrives for this JID. Only
        // a non-OK returned result gives feedback.
        if (mIsBeingFollowed) {
            ret = unfollow();
        } else {
            ret = follow();
        }
        if (ret != ScsResult.SCS_OK){
            UiUtils.showOperationFailedFeedback(ret);
        }
    }

    /***
     * Click handler for observe location button
     */
    private void onObserveLocationButtonClicked() {
        // We need to show the map screen, asking it to track the single remote
        // contact
        Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_MAP_SCREEN");
        // The map screen gets a one-element "jids" list with the bare JID, unlike a location line,
        // which passes ScsLocation objects under "locations" with is_live false.
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(mContactDescriptor.getBareJid());
        intent.putStringArrayListExtra("jids", ids);       
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mApp.startActivity(intent);
        finish();
    }

    /***
     * Click handler for locate button; does nothing.
     */
    private void onLocateButtonClicked() {
     
    }

    /***
     * Click handler for select button.
     */
    private void onSelectButtonClicked() {
    	/* no handler action for now, just stay here */
    }

    /***
     * Click handler for send im button
     */
    private void onSendImButtonClicked() {
        // The IM screen opens with the bare JID and display name only when the agent reports
        // operational; otherwise, including when the binder is null, feedback reports
        // SCS_XMPP_NOT_CONNECTED.
        if (applicationIsOperational()) {
            Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_IM_CONTACT_SCREEN");

            intent.putExtra("bare_jid", mContactDescriptor.getBareJid());
            intent.putExtra("display_name", mContactDescriptor.getDisplayName());

            startActivity(intent);
            finish();
        } else {
            UiUtils.showOperationFailedFeedback(ScsResult.SCS_XMPP_NOT_CONNECTED);
        }
    }

    /***
     * Click handler for add to Roster button
     */
    private void onAddToRosterButtonClicked() {
        editRoster(true);
    }

    /***
     * Click handler for remove from Roster button
     */
    private void onRemoveFromRosterButtonClicked() {
        editRoster(false);
    }

    /***
     * Add or remove the current entry from the Roster.
     * 
     * @param add
     *            true to add, false to remove
     */
    private void editRoster(boolean add) {
        Log.d("ScsCommander", "editRoster: " + add + "; " + mContactDescriptor);
        // A null or empty JID fails with generic feedback before the agent is touched.
        if (mContactDescriptor.getBareJid() == null || mContactDescriptor.getBareJid().length() <= 0) {
            Log.d("ScsCommander", "Invalid JID: " + mContactDescriptor.getBareJid());
            UiUtils.showFeedback(R.string.operation_failed);
            return;
        }

        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
        // Without an agent binder the method returns with no feedback.
        if (scsAgent == null) {
            // no SCS Agent; nothing to do
            return;
        }

        if (scsAgent.isOperational()) {
            ScsResult result;
            if (add) {
                // Both branches pass mResultListener and a fresh handle; the final outcome arrives
                // in onAddToRosterResult or onDeleteFromRosterResult, while a non-OK value
                // returned here is reported at once.
                result = scsAgent.addToRoster(mContactDescriptor.getBareJid(), mResultListener, mApp.getNextHandle());
            } else {
                result = scsAgent.deleteFromRoster(mContactDescriptor.getBareJid(), mResultListener, mApp.getNextHandle());
            }
            if (result != ScsResult.SCS_OK) {
                Log.e("ScsCommander", "onAddToRosterButtonClicked addToRoster failed " + result);
                UiUtils.showOperationFailedFeedback(result);
            }
            // after adding, we'll get a roster change notification which
            // will update the UI
        } else {
            Log.d("ScsCommander", "onAddToRosterButtonClicked app not operational");
            UiUtils.showFeedback(R.string.app_not_operational);
        }
    }

    /***
     * Click handler for send email button
     */
    private void onSendEmailButtonClicked() {
        // The whole list of primary addresses is handed to EmailHelper with this activity as
        // context; a failed result or null list shows generic failure feedback.
        mContactDescriptor.getPrimaryEmailAddresses(new AsyncResultHandler<List<String>>() {
            public void processResult(ScsResult result, List<String> addresses) {
                if (result == ScsResult.SCS_OK && addresses != null) {
                    EmailHelper emailHelper = new EmailHelper(DetailedContactCardActivity.this, addresses);
                    emailHelper.sendEmail();
                } else {
                    UiUtils.showOperationFailedFeedback();
                }
            }
        });
    }
    
    /**
     * Mirrors onCallEditButtonClicked for e-mail types, anchoring the popup on mEmailEditButton.
     */
    private void onSendEmailEditButtonClicked() {
        mContactDescriptor.getAvailableEmailAddressTypes(new AsyncResultHandler<List<Integer>>() {
            public void processResult(ScsResult result, List<Integer> availableEmailTypes) {
                if (result == ScsResult.SCS_OK && availableEmailTypes != null && availableEmailTypes.size() > 0) {
                    showTypeSelectionPopup(
                        mEmailEditButton, 
                        mContactDescriptor, 
                        availableEmailTypes, 
                        DataType.EMAIL_ADDRESS);
                } else {
                    UiUtils.showOperationFailedFeedback(result);
                }
            }
        });
    }
    
    /**
     * Adds one ActionItem per type in list order, so the position pos given to the click listener
     * indexes back into availableTypes; for types [A, B], tapping the second item selects B. The
     * chosen type is stored as the contact's primary phone or e-mail type under its UniqueKey, and
     * the matching button area is repainted.
     */
    private void showTypeSelectionPopup(
            final View anchor, 
            final UniversalContactDescriptor contact, 
            final List<Integer> availableTypes,
            final DataType dataType) {
        final QuickAction qa = new QuickAction(this); 
        for (Integer availableType : availableTypes) {
            ActionItem ai = new ActionItem();
            if (dataType == DataType.PHONE_NUMBER) {
                ai.setTitle(getString(AndroidFacilityLocalizer.getStringResourceForPhoneType(availableType)));
            } else if (dataType == DataType.EMAIL_ADDRESS) {
                ai.setTitle(getString(AndroidFacilityLocalizer.getStringResourceForEmailType(availableType)));
            } else {
                // An item without a title is still added here, which keeps item positions aligned
                // with availableTypes.
                Log.e("ScsCommander", "showTypeSelectionPopup: invalid type: " + dataType);
            }
            qa.addActionItem(ai);
        }
        qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){
            public void onItemClick(int pos, Object next) {
                // Any exception in this block, for example from get(pos), is caught and logged
                // with the contact and position, so it never propagates out of the listener.
                try {
                    Log.d("ScsCommander", "showTypeSelectionPopup new primary type for " + contact.getUniqueKey().toString() + " is " + availableTypes.get(pos));
                    // change primary type
                    if (dataType == DataType.PHONE_NUMBER) {
                        ScsSharedPreferences.getInstance().setPrimaryPhoneNumberType(
                                contact.getUniqueKey(), availableTypes.get(pos));
                        // Repainting fetches the primary type again after the new one has been
                        // stored, so the call label follows the selection.
                        populateCallButtonArea();
                    } else if (dataType == DataType.EMAIL_ADDRESS) {
                        ScsSharedPreferences.getInstance().setPrimaryEmailType(
                                contact.getUniqueKey(), availableTypes.get(pos));
                        populateEmailButtonArea();
                    }
                } catch (Exception e) {
                    Log.e("ScsCommander", "showTypeSelectionPopup for " + contact.toString() + " " + pos);
                }
            } 
        });
        // The popup is shown attached to the edit button that opened it.
        qa.show(anchor);
    }

    /***
     * Stop following remote user
     * 
     * @return the result of the operation
     */
    private ScsResult unfollow() {
        // A null follow manager gives SCS_INTERNAL_ERROR, which onFollowButtonClicked turns into
        // feedback; otherwise the manager's own result is returned, with false as second argument
        // and this card named as the command source.
        final ScsFollowManager followManager = mApp.getFollowManager();
        if (followManager == null) {
            Log.e("ScsCommander", "unfollow ScsFollowManager is null");
            return ScsResult.SCS_INTERNAL_ERROR;
        } 
        return followManager.unfollowUser(mContactDescriptor.getBareJid(), false, ScsFollowManager.FollowCommandSource.DetailedContactCard);
    }

    /***
     * Follow remote user
     * 
     * @return the result of the operation
     */
    private ScsResult follow() {
        // Same as unfollow, but asks the manager to follow the bare JID.
        final ScsFollowManager followManager = mApp.getFollowManager();
        if (followManager == null) {
            Log.e("ScsCommander", "followUser ScsFollowManager is null");
            return ScsResult.SCS_INTERNAL_ERROR;
        } 
        return followManager.followUser(mContactDescriptor.getBareJid(), false, ScsFollowManager.FollowCommandSource.DetailedContactCard);
    }

    /***
     * Check if the application is fully operational by querying the SCS Agent
     * 
     * @return true if operational, false otherwise
     */
    private boolean applicationIsOperational() {
        // A missing binder counts as not operational.
        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
        if (scsAgent != null) {
            return scsAgent.isOperational();
        }
        return false;
    }

    /***
     * Seed the contact descriptor used in this class
     * 
     * @param unifyingCategory
     *            the unifying category to be looked up
     * @param bareJidOrExtensionOrEndpoint
     *            bare JID or endpoint identifier
     * @param finishOnFailure
     *            if an failure occurs, should we finish this activity or not
     * @return true if a contact was found
     */
    private boolean seedContactDescriptor(UniversalContactType unifyingCategory,
            String bareJidOrExtensionOrEndpoint, boolean finishOnFailure) {
        // Builds a UniqueKey with the identifier first and the category second, then delegates;
        // the roster-added branch of mReceiver uses this form to look the contact up again as a
        // roster contact.
        return seedContactDescriptor(new UniqueKey(bareJidOrExtensionOrEndpoint, unifyingCategory), finishOnFailure);
    }

    /***
     * Seed the contact descriptor used in this class
     * 
     * @param key
     *            the unique key of the contact to be looked up
     * @param finishOnFailure
     *            if an failure occurs, should we finish this activity or not
     * @return true if a contact was found
     */
    private boolean seedContactDescriptor(UniqueKey key,
            boolean finishOnFailure) {
        // key.toString() runs before any check, so a null key, such as when the intent has no
        // "c_unique_key" extra, throws NullPointerException here.
        Log.d("ScsCommander", "seedContactDescriptor " + key.toString());

        // look up the compound contact first, then the simple contact
        UniversalContactProvider contactProvider = mApp.getUniversalContactProvider();
        if (contactProvider != null) {
            // A compound contact wins over a simple one: the simple lookup runs only when
            // getCompoundContactFor returns null.
            mContactDescriptor = contactProvider.getCompoundContactFor(key);
            if (mContactDescriptor == null) {
                Log.d("ScsCommander", "no compound contact, look for simple contact");
                mContactDescriptor = contactProvider.getContactDescriptor(key);
                if (mContactDescriptor != null) {
                    Log.d("ScsCommander", "contact is " + mContactDescriptor);
                } else {
                    Log.e("ScsCommander", "seedContactDescriptor failed to get universal contact for " + key.toString());
                    // finish() only requests that the activity close; the caller still receives
                    // false and must not use the descriptor, which is now null.
                    if (finishOnFailure) {
                        finish();
                    }
                    return false;
                }
            } else {
                Log.d("ScsCommander", "contact is " + mContactDescriptor);
            }
        } else {
            Log.e("ScsCommander", "contactProvider is null");
            // Without a provider the method returns false without finishing, even when
            // finishOnFailure is true, and mContactDescriptor keeps whatever value it had before.
            return false;
        }
        return true;
    }

    /***
     * Broadcast receiver used to handle backend changes and force a reload of
     * fields.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // The null check covers a card whose seed failed but whose receiver stays registered until
        // onDestroy. Each branch acts only when the broadcast's "jid" extra equals this contact's
        // bare JID, except the avatar branch, which repaints on any avatar change.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ScsCommander", "onReceive intent: " + intent);
            if (mContactDescriptor == null) {
                return;
            }
            // Presence broadcasts may carry a full JID, so Smack's parseBareAddress drops any
            // resource part before comparing, e.g. "user@host/res" becomes "user@host"; the other
            // branches compare the extra as given.
            if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED")) {
                // check if this is about us, repopulate if needed
                String bareJid = StringUtils.parseBareAddress(intent.getStringExtra("jid"));
                if (bareJid != null && bareJid.equals(mContactDescriptor.getBareJid())) {
                    populateRichPresence();
                }
            } else if (intent.getAction().equals("com.jaltatia.ScsCommander.AvatarCacheManager.AVATAR_CHANGED_ACTION")) {
                populateNameAndAvatar();
            } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_ADDED") 
                    || intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_REMOVED")) {
                // The observer row is painted by populateRichPresence, so that whole method reruns
                // for an observer added or removed for this JID.
                String bareJid = intent.getStringExtra("jid");
                if (bareJid != null && bareJid.equals(mContactDescriptor.getBareJid())) {
                    populateRichPresence();
                }
            } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_STATE_UPDATED")) {
                // update follow state
                String bareJid = intent.getStringExtra("jid");
                if (bareJid != null && bareJid.equals(mContactDescriptor.getBareJid())) {
                    populateFollowButtonArea();
                }
            } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_ADDED")) {
                String bareJid = intent.getStringExtra("jid");
                if (bareJid != null && bareJid.equals(mContactDescriptor.getBareJid())) {
                    // The contact is looked up again as a roster contact so the card switches to
                    // its roster areas; if none is found the card finishes, and if the provider is
                    // missing nothing is repainted.
                    if (seedContactDescriptor(UniversalContactType.ROSTER_CONTACT, bareJid, true)) {
                        populateWholeScreen();
                    }
                }
            } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_REMOVED")) {
                String bareJid = intent.getStringExtra("jid");
                if (bareJid != null && bareJid.equals(mContactDescriptor.getBareJid())) {
                    // A card showing a roster-type contact closes when that entry is removed; a
                    // card showing any other type stays open and repaints.
                    if (mContactDescriptor.getType_doNotTestResult() == UniversalContactType.ROSTER_CONTACT) {
                        Log.d("ScsCommander", "contact removed from roster -=> exit");
                        finish();
                    } else {
                    	populateWholeScreen();
                    }
                }
            }
        }
    };
    
    /***
     * Result listener used to handle the conclusion of roster operations, calls and remote location requests
     */
    private ScsResultListener mResultListener = new ScsResultListener(this.toString()) {
        @Override
        public void onAddToRosterResult(ScsResult result, String sipResponseCode,
                int applicationCookie) {
            // The roster callbacks only report success or failure; repainting the card for the
            // change is left to the roster broadcasts handled in mReceiver.
            Log.d("ScsCommander", "onAddToRosterResult(" + result + "; nl resp=" + sipResponseCode);
            if (result != ScsResult.SCS_OK) {
                UiUtils.showOperationFailedFeedback(result);
            } else {
                UiUtils.showFeedback(R.string.SCS_OK);
            }
        }
        @Override
        public void onDeleteFromRosterResult(ScsResult result, String sipResponseCode,
                int applicationCookie) {
            // Same feedback rule as the add case; closing or repainting the card is left to the
            // ROSTER_ENTRY_REMOVED branch of mReceiver.
            Log.d("ScsCommander", "onDeleteFromRosterResult(" + result + "; nl resp=" + sipResponseCode);
            if (result != ScsResult.SCS_OK) {
                UiUtils.showOperationFailedFeedback(result);
            } else {
                UiUtils.showFeedback(R.string.SCS_OK);
            }
        }
        @Override
        public void onQueryCurrentLocationResult(ScsResult result, String sipResponseCode, ArrayList<ScsLocation> location, int applicationCookie) {
            // A failed result or null list leaves the location section hidden as
            // populateLocationInfoArea left it; otherwise each location becomes its own clickable
            // line, and an empty list adds none.
            if (result != ScsResult.SCS_OK || location == null) {
                Log.i("ScsCommander", "onQueryCurrentLocationResult: " + result);
                // no results or error
                return;
            }
            
            if (location != null) {
                // add a line for each reported location
                for (ScsLocation loc : location) {
                    addLocationInformationLine(loc);
                }
            }
            
        }
        @Override
        public void onMakeCallResult(ScsResult result, String sipResponseCode, int applicationCookie) {
            Log.d("ScsCommander", "onMakeCallResult(" + applicationCookie + "):" + result + "; nl resp=" + sipResponseCode);
            // SCS_CALL_FACILITY_NOT_SET produces no feedback here. For other results, a failure
            // with a null or empty response code shows the generic operation_failed text; every
            // other case, success included, shows the sipResponseCode text as given.
            if (result != ScsResult.SCS_CALL_FACILITY_NOT_SET) {
                if (result != ScsResult.SCS_OK && (sipResponseCode == null || sipResponseCode.length() == 0)) {
                    mApp.getScsUserFeedbackRenderer().provideUserFeedback(
                            DetailedContactCardActivity.this.getResources().getString(R.string.operation_failed), 
                            ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, 
                            null);
                } else {
                    mApp.getScsUserFeedbackRenderer().provideUserFeedback(
                            sipResponseCode, 
                            ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, 
                            null);
                }
            }
        }
    };
}
