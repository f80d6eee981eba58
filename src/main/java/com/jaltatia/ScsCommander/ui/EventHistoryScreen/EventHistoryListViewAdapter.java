/*
 * Binds a list of call-log and voicemail history entries to rows of one shared row layout, and
 * routes taps on each row's action buttons back to the owning screen. doGetView inflates a row
 * once and caches its child views in a ViewHolder. It tags the action buttons with the entry and
 * draws either call-log or voicemail content; both paths meet in drawRowCommonContent. That method
 * resolves the caller to a contact, either at once by JID or through a callback by extension, and
 * uses a per-bind update id so late callbacks never paint a recycled row.
 * populateExpansionButtonRow shows one of three button-row pairs per entry, and the click
 * listeners forward the tagged entry to the screen. The mIsOperational flag, set from outside,
 * gates the rich presence icons.
 */
package com.jaltatia.ScsCommander.ui.EventHistoryScreen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.ObserverManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsFollowManager;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactProvider;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.VoicemailManager.ScsVoicemailManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.CallLogEntry;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;
import com.jaltatia.ScsCommander.ui.FramedAvatarBitmap;
import com.jaltatia.ScsCommander.ui.custom.PresenceIconSelector;
import com.jaltatia.ScsCommander.ui.custom.multiselection.ExpandableViewMultiSelectionListAdapter;
import com.jaltatia.ScsCommander.utils.AsyncContactImageAndNameLoader;
import com.jaltatia.ScsCommander.utils.CachingExtensionMapper;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Rows come from the call_log_row layout; the base class expands the section returned by
 * getExpandableSectionResourceId and asks this class to fill it through
 * populateExpansionButtonRow.
 */
public class EventHistoryListViewAdapter extends ExpandableViewMultiSelectionListAdapter<SelectableHistoryEventEntry>
{
	private static final ScsLog Log		= new ScsLog(EventHistoryListViewAdapter.class);

	/**
	 * Looks up contact descriptors by caller extension and reports them through an
	 * AsyncResultHandler callback; clearCache forwards to its own clearCache.
	 */
	CachingExtensionMapper mExtensionMapper = new CachingExtensionMapper();

	/**
	 * The owning screen: it supplies the layout inflater, the resources and the voicemail fetch
	 * state, and it receives every button action from the rows.
	 */
	private EventHistoryScreen mContext;

	/**
	 * Source of the update ids stamped on rows; it is only read and advanced inside the
	 * synchronized getNextUpdateId.
	 */
	private int mNextUpdateId = 0;

	/**
	 * Starts false, so location-watcher, follow, calendar, on-the-phone and geo icons stay hidden
	 * until setIsOperational(true) is called.
	 */
	private boolean mIsOperational;


	/**
	 * Holds the child views of one inflated row so that findViewById runs only when the row is
	 * first created; it is stored as the row view's tag and read back when the row is recycled.
	 */
	public static class ViewHolder
	{
		// List header
		public TextView listHeaderText;
		public ImageView listHeaderSeparator;

		// Call log entry content
		// call type icon + contact presence + contact name + num of calls
		public ImageView callLogTypeIcon;
		public ImageView presenceIcon;
		public TextView contactName;
		public TextView numberOfCalls;
		// Extra rich presence icons
		public ImageView isLocationWatcherIcon;
		public ImageView hasCalendarInfoIcon;
		public ImageView hasGeoPresenceIcon;
		public ImageView isFollowedIcon;
		public ImageView isOnThePhoneIcon;
		// Status row content
		public TextView statusText;

		public ImageView avatar;
		
		// Action buttons
		public ViewGroup callRichContactButton;
		public ViewGroup notifyMeButton;
		public ViewGroup sendImButton;
		public ViewGroup sendEmailButton;
		public ViewGroup conferenceRichContactButton;
		public ViewGroup detailsButton;

		/**
		 * Buttons shown for a call log entry with no associated contact; the call and conference
		 * buttons here share listeners with their rich-contact counterparts.
		 */
		public ViewGroup callPlainContactButton;
		public ViewGroup conferencePlainContactButton;
		public ViewGroup createContactButton;
		public ViewGroup addToContactButton;
		
		/**
		 * Buttons shown for voicemail entries; each carries the SelectableVoicemailEntry as its
		 * tag.
		 */
		public ViewGroup callVoicemailSenderButton;
		public ViewGroup playVoicemailButton;
		public ViewGroup emailVoicemailButton;
		public ViewGroup remarkVoicemailButton;
		public ViewGroup deleteVoicemailButton;
		public ViewGroup moveVoicemailButton;
	}	// end class ViewHolder


	public EventHistoryListViewAdapter(EventHistoryScreen context, List<SelectableHistoryEventEntry> list)
	{
		super(context, list);

		mContext = context;

		// The list must be non-null, because its size is read here for the log line.
		Log.d("ScsCommander", "ctor create " + list.size());
	}	// end ctor()


	/**
	 * Empties the extension mapper's cache, so that rows bound afterwards repeat the extension
	 * lookup instead of reusing earlier results.
	 */
	public void clearCache()
	{
		mExtensionMapper.clearCache();
	}	// end clearCache()


	/**
	 * Only stores the flag; rows already on screen keep their icons until they are bound again
	 * through doGetView.
	 */
	public void setIsOperational(boolean isOperational) {
		mIsOperational = isOperational;
	}


	/**
	 * Builds or reuses the row for the given position, then tags the buttons, draws the content
	 * and finally sets the list header. The entry must be either a SelectableCallLogEntry or a
	 * SelectableVoicemailEntry, otherwise isCallLogEntry throws.
	 */
	@Override
	public View doGetView(int position, View convertView, ViewGroup parent)
	{
		View view;
		ViewHolder viewHolder;

		SelectableHistoryEventEntry selectableEntry	= getItem(position);

		// A null convertView means the list has no recycled row to offer, so a new row is inflated
		// and every button gets its listener once here, not on each bind.
		if (convertView == null)
		{
			LayoutInflater inflater = mContext.getLayoutInflater();

			// inflate a new view and store a reference of the child UI elements to the view holder
			view				= inflater.inflate(R.layout.call_log_row, null, true);
			// A new holder is created only for a freshly inflated row; recycled rows reuse the
			// holder stored in their tag.
			viewHolder			= new ViewHolder();

			// List header
			viewHolder.listHeaderText		= (TextView)view.findViewById(R.id.list_header_text);
			viewHolder.listHeaderSeparator	= (ImageView)view.findViewById(R.id.list_header_separator);

			// Call log entry content
			// call type icon + contact presence + contact name + num of calls
			viewHolder.callLogTypeIcon		= (ImageView)view.findViewById(R.id.call_log_type_icon);
			viewHolder.presenceIcon			= (ImageView)view.findViewById(R.id.presence_icon);
			viewHolder.contactName			= (TextView)view.findViewById(R.id.contact_name);
			viewHolder.numberOfCalls		= (TextView)view.findViewById(R.id.num_calls);
			// Extra rich presence icons
			viewHolder.isLocationWatcherIcon= (ImageView)view.findViewById(R.id.rich_presence_is_watcher);
			viewHolder.hasCalendarInfoIcon	= (ImageView)view.findViewById(R.id.rich_presence_calendar);
			viewHolder.hasGeoPresenceIcon	= (ImageView)view.findViewById(R.id.rich_presence_geo_presence);
			viewHolder.isFollowedIcon 		= (ImageView)view.findViewById(R.id.rich_presence_follow);
			viewHolder.isOnThePhoneIcon		= (ImageView)view.findViewById(R.id.rich_presence_on_the_phone);
			// Status row content
			viewHolder.statusText			= (TextView)view.findViewById(R.id.contact_status);
			viewHolder.avatar				= (ImageView)view.findViewById(R.id.avatar);

			// Action buttons
			viewHolder.callRichContactButton		= (ViewGroup)view.findViewById(R.id.call_rich_contact_button);
			// The rich and plain call buttons share mOnCallBackCallerButtonClickListener; the
			// entry they act on comes from the button's tag, set on each bind.
			viewHolder.callRichContactButton.setOnClickListener        (mOnCallBackCallerButtonClickListener);

			viewHolder.notifyMeButton				= (ViewGroup)view.findViewById(R.id.notify_me_button);
			viewHolder.notifyMeButton.setOnClickListener               (mOnNotifyMeButtonClickListener);

			viewHolder.sendImButton					= (ViewGroup)view.findViewById(R.id.send_im_button);
			viewHolder.sendImButton.setOnClickListener                 (mOnSendImButtonClickListener);

			viewHolder.sendEmailButton				= (ViewGroup)view.findViewById(R.id.send_email_button);
			viewHolder.sendEmailButton.setOnClickListener              (mOnSendEmailButtonClickListener);

			viewHolder.conferenceRichContactButton	= (ViewGroup)view.findViewById(R.id.conference_rich_contact_button);
			// Both conference buttons (rich and plain) share one listener, just as the two call
			// buttons do.
			viewHolder.conferenceRichContactButton.setOnClickListener  (mOnAddToConferenceButtonClickListener);

			viewHolder.detailsButton				= (ViewGroup)view.findViewById(R.id.details_button);
			viewHolder.detailsButton.setOnClickListener                (mOnDetailsButtonClickListener);


			viewHolder.callPlainContactButton		= (ViewGroup)view.findViewById(R.id.call_plain_contact_button);
			viewHolder.callPlainContactButton.setOnClickListener       (mOnCallBackCallerButtonClickListener);

			viewHolder.conferencePlainContactButton	= (ViewGroup)view.findViewById(R.id.add_to_conf_plain_contact_button);
			viewHolder.conferencePlainContactButton.setOnClickListener (mOnAddToConferenceButtonClickListener);

			viewHolder.createContactButton			= (ViewGroup)view.findViewById(R.id.create_contact_button);
			viewHolder.createContactButton.setOnClickListener          (mOnCreateContactButtonClickListener);

			viewHolder.addToContactButton			= (ViewGroup)view.findViewById(R.id.add_to_contact_button);
			viewHolder.addToContactButton.setOnClickListener           (mOnAddToContactButtonClickListener);
			
			viewHolder.callVoicemailSenderButton	= (ViewGroup)view.findViewById(R.id.call_voicemail_button);
			viewHolder.callVoicemailSenderButton.setOnClickListener(mCallVoicemailSenderButtonClickListener);

			viewHolder.playVoicemailButton			= (ViewGroup)view.findViewById(R.id.play_voicemail_button);
			viewHolder.playVoicemailButton.setOnClickListener(mOnPlayVoicemailButtonClickListener);

			viewHolder.emailVoicemailButton			= (ViewGroup)view.findViewById(R.id.send_voicemail_via_email_button);
			viewHolder.emailVoicemailButton.setOnClickListener(mOnEmailVoicemailButtonClickListener);

			viewHolder.remarkVoicemailButton		= (ViewGroup)view.findViewById(R.id.remark_voicemail_button);
			viewHolder.remarkVoicemailButton.setOnClickListener(mOnRemarkVoicemailButtonClickListener);

			viewHolder.deleteVoicemailButton		= (ViewGroup)view.findViewById(R.id.delete_voicemail_button);
			viewHolder.deleteVoicemailButton.setOnClickListener(mOnDeleteVoicemailButtonClickListener);

			viewHolder.moveVoicemailButton		= (ViewGroup)view.findViewById(R.id.move_voicemail_button);
			viewHolder.moveVoicemailButton.setOnClickListener(mOnMoveVoicemailButtonClickListener);
			

			// Storing the holder as the tag is what allows the else branch below to recover it
			// when this view comes back as convertView.
			view.setTag(viewHolder);
		}	// end if
		else
		{
			// view already defined, retrieve view holder
			view		= convertView;
			// This assumes every convertView was produced by this adapter and so carries a
			// ViewHolder tag.
			viewHolder	= (ViewHolder)view.getTag();
		}	// end else


		// Only the buttons of this entry's kind are retagged with the current entry;
		// populateExpansionButtonRow hides the other kind's rows for this entry.
		if (isCallLogEntry(selectableEntry))
		{
			viewHolder.callRichContactButton.setTag(selectableEntry);
			viewHolder.notifyMeButton.setTag(selectableEntry);
			viewHolder.sendImButton.setTag(selectableEntry);
			viewHolder.sendEmailButton.setTag(selectableEntry);
			viewHolder.conferenceRichContactButton.setTag(selectableEntry);
			viewHolder.detailsButton.setTag(selectableEntry);
			viewHolder.callPlainContactButton.setTag(selectableEntry);
			viewHolder.conferencePlainContactButton.setTag(selectableEntry);
			viewHolder.createContactButton.setTag(selectableEntry);
			viewHolder.addToContactButton.setTag(selectableEntry);

			// The cast cannot fail here, because isCallLogEntry returned true only for
			// SelectableCallLogEntry.
			drawCallLogRowSpecificContent(viewHolder, (SelectableCallLogEntry) selectableEntry);
		}	// end if
		else
		{
			viewHolder.callVoicemailSenderButton.setTag(selectableEntry);
			viewHolder.playVoicemailButton.setTag(selectableEntry);
			viewHolder.emailVoicemailButton.setTag(selectableEntry);
			viewHolder.remarkVoicemailButton.setTag(selectableEntry);
			viewHolder.deleteVoicemailButton.setTag(selectableEntry);
			viewHolder.moveVoicemailButton.setTag(selectableEntry);

			// Reaching this branch means isCallLogEntry confirmed a SelectableVoicemailEntry,
			// since any other type throws.
			drawVoicemailRowSpecificContent(viewHolder, (SelectableVoicemailEntry)selectableEntry);
		}	// end else

		// The header is drawn for every bind, because a recycled row may carry the previous
		// position's header state.
		showListHeaderIfRequired(selectableEntry, position, viewHolder);

		return view;
	}	// end doGetView()


	/**
	 * Highlights only the upper info section of a selected row; the expandable action rows below
	 * it keep their own background.
	 */
	@Override
	public void setViewBackground(View view, boolean isSelected)
	{
		LinearLayout upperContentLayout = (LinearLayout) view.findViewById(R.id.call_log_info_section);

		if (isSelected)
		{
			upperContentLayout.setBackgroundResource(R.color.very_light_grey);
		}
		else
		{
			upperContentLayout.setBackgroundResource(android.R.color.transparent);
		}
	}	// end setViewBackground()


	@Override
	public int getExpandableSectionResourceId()
	{
		// This is the container that the base class shows and hides when a row is expanded or
		// collapsed.
		return R.id.action_button_rows;
	}	// end getExpandableSectionResourceId()


	/**
	 * Exactly one of three row pairs is made visible: rich-contact rows for a call log entry with
	 * an associated contact, unknown-contact rows for a call log entry without one, and voicemail
	 * rows for anything else.
	 */
	@Override
	public void populateExpansionButtonRow(SelectableHistoryEventEntry selectableEntry, ViewGroup expandableSubView)
	{
		ViewGroup richContactButtonRow1 = (ViewGroup) expandableSubView.findViewById(R.id.rich_contact_button_row_1);
		ViewGroup richContactButtonRow2 = (ViewGroup) expandableSubView.findViewById(R.id.rich_contact_button_row_2);

		ViewGroup unknownContactButtonRow1 = (ViewGroup) expandableSubView.findViewById(R.id.unknown_contact_button_row_1);
		ViewGroup unknownContactButtonRow2 = (ViewGroup) expandableSubView.findViewById(R.id.unknown_contact_button_row_2);
		
		ViewGroup voicemailButtonRow1 = (ViewGroup) expandableSubView.findViewById(R.id.voicemail_button_row_1);
		ViewGroup voicemailButtonRow2 = (ViewGroup) expandableSubView.findViewById(R.id.voicemail_button_row_2);

		if (selectableEntry instanceof SelectableCallLogEntry) {
		UniversalContactDescriptor associatedUniversalContact = selectableEntry.getAssociatedUniversalContact();

		// The association is set in drawRowCommonContent and may arrive later through the
		// extension callback; until then, and when no contact matched, the create/add-contact rows
		// are shown.
		if (associatedUniversalContact == null)
		{
			richContactButtonRow1.setVisibility(View.GONE);
			richContactButtonRow2.setVisibility(View.GONE);
			unknownContactButtonRow1.setVisibility(View.VISIBLE);
			unknownContactButtonRow2.setVisibility(View.VISIBLE);
			voicemailButtonRow1.setVisibility(View.GONE);
			voicemailButtonRow2.setVisibility(View.GONE);
		}	// end if
		else
		{
			richContactButtonRow1.setVisibility(View.VISIBLE);
			richContactButtonRow2.setVisibility(View.VISIBLE);
			unknownContactButtonRow1.setVisibility(View.GONE);
			unknownContactButtonRow2.setVisibility(View.GONE);
			voicemailButtonRow1.setVisibility(View.GONE);
			voicemailButtonRow2.setVisibility(View.GONE);

			// Set follow button image and label, depending on whether the address entry is now being followed.
			TextView followTextView = (TextView) expandableSubView.findViewById(R.id.follow_button_label);
			ImageView followImageView = (ImageView) expandableSubView.findViewById(R.id.follow_button_image);

			// The label is the opposite of the current state: a followed contact shows dont_notify
			// with the enabled notify image, and an unfollowed one shows notify_me.
			if (associatedUniversalContact.isFollowOperationSupported())
			{
				boolean isFollowed = isFollowed(associatedUniversalContact);

				if (isFollowed)
				{
					followTextView.setText(R.string.dont_notify);
					followImageView.setImageResource(R.drawable.action_notify_enabled);
				}	// end if
				else
				{
					followTextView.setText(R.string.notify_me);
					followImageView.setImageResource(R.drawable.action_notify);
				}	// end else
			}	// end if
			else
			{
				// When the contact does not support following, the notify button shows the
				// disabled image and an empty label.
				followImageView.setImageResource(R.drawable.action_notify_disabled);
				followTextView.setText("");
			}	// end else


			// Set send im button image and label.
			TextView sendImTextView = (TextView) expandableSubView.findViewById(R.id.send_im_button_label);
			ImageView sendImImageView = (ImageView) expandableSubView.findViewById(R.id.send_im_button_image);

			// The IM button follows the same pattern: a label and the normal image when supported,
			// otherwise an empty label and the disabled image.
			if (associatedUniversalContact.isSendImOperationSupported())
			{
				sendImTextView.setText(R.string.send_im);
				sendImImageView.setImageResource(R.drawable.action_im);
			}	// end if
			else
			{
				sendImTextView.setText("");
				sendImImageView.setImageResource(R.drawable.action_im_disabled);
			}	// end else
		}	// end else
		} else {
		
			// Every entry that is not a SelectableCallLogEntry is treated as voicemail and cast
			// below.
			richContactButtonRow1.setVisibility(View.GONE);
			richContactButtonRow2.setVisibility(View.GONE);
			unknownContactButtonRow1.setVisibility(View.GONE);
			unknownContactButtonRow2.setVisibility(View.GONE);
			voicemailButtonRow1.setVisibility(View.VISIBLE);
			voicemailButtonRow2.setVisibility(View.VISIBLE);
			
			SelectableVoicemailEntry voicemailEntry = (SelectableVoicemailEntry)selectableEntry;
			// A null manager is handled like a non-operational one: the else branch shows disabled
			// images for all voicemail actions except play.
			ScsVoicemailManager voicemailMngr = ScsCommander.getInstance().getVoicemailManager();
			
			ImageView callVoicemailSenderButtonImage = (ImageView) expandableSubView.findViewById(R.id.call_voicemail_button_image);
			ImageView playVoicemailButtonImage = (ImageView) expandableSubView.findViewById(R.id.play_voicemail_button_image);
			ImageView sendVoicemailViaEmailButtonImage = (ImageView) expandableSubView.findViewById(R.id.send_voicemail_via_email_button_image);
			ImageView remarkVoicemailButtonImage = (ImageView) expandableSubView.findViewById(R.id.remark_voicemail_button_image);
			ImageView deleteVoicemailButtonImage = (ImageView) expandableSubView.findViewById(R.id.delete_voicemail_button_image);
			ImageView moveVoicemailButtonImage = (ImageView) expandableSubView.findViewById(R.id.move_voicemail_button_image);
			

			if (voicemailMngr != null && voicemailMngr.IsOperational()) {
				callVoicemailSenderButtonImage.setImageResource(R.drawable.action_call);
				playVoicemailButtonImage.setImageResource(R.drawable.action_play);
				sendVoicemailViaEmailButtonImage.setImageResource(R.drawable.action_mail);
				remarkVoicemailButtonImage.setImageResource(R.drawable.action_select);
				deleteVoicemailButtonImage.setImageResource(R.drawable.action_delete);
				
				// Moving needs a folder to move to, so the move image is enabled only when the
				// manager reports more than one folder name; with exactly one name it is disabled.
				if (voicemailMngr.getVoicemailFolderNames().size() > 1)
					moveVoicemailButtonImage.setImageResource(R.drawable.action_move);
				else 
					moveVoicemailButtonImage.setImageResource(R.drawable.action_move_disabled);

				// The remark label is updated only in this branch; when the manager is not
				// operational, the label keeps whatever text the view held before.
				TextView remarkVoicemailButtonText = (TextView)expandableSubView.findViewById(R.id.remark_voicemail_button_text);
				
				// A read message offers mark_as_unheard and an unread one offers mark_as_heard, so
				// the button always proposes the opposite state.
				if (voicemailEntry.getDetails().isRead())
					remarkVoicemailButtonText.setText(R.string.mark_as_unheard);
				else 
					remarkVoicemailButtonText.setText(R.string.mark_as_heard);
				
			} 
			else {
				callVoicemailSenderButtonImage.setImageResource(R.drawable.action_call_disabled);
				// The play image stays in its normal form even when the manager is not
				// operational.
				playVoicemailButtonImage.setImageResource(R.drawable.action_play);
				sendVoicemailViaEmailButtonImage.setImageResource(R.drawable.action_mail_disabled);
				remarkVoicemailButtonImage.setImageResource(R.drawable.action_select_disabled);
				deleteVoicemailButtonImage.setImageResource(R.drawable.action_delete_disabled);
				moveVoicemailButtonImage.setImageResource(R.drawable.action_move_disabled);		
			}
		}
	}	// end populateExpansionButtonRow()


	/**
	 * Returns true for any argument; the bareJid parameter is not consulted.
	 */
	public boolean containsRosterContact(String bareJid)
	{
		return true;
	}	// end containsRosterContact()


	/**
	 * Every entry is reported as expandable.
	 */
	@Override
	public boolean isExpandable(SelectableHistoryEventEntry selectableLogEntry)
	{
		// TODO:  enhance when you want to prevent rows from expanding for some reason
		return true;
	}	// end isExpandable()


	@Override
	public void doSmoothScrollIfRowInVisible(View view)
	{
		// Scrolling is delegated to the screen, which owns the list view.
		mContext.doSmoothScrollIfRowInVisible(view);
	}	// end doSmoothScrollIfRowInVisible()


	/**
	 * A header is shown on the first row and on every row whose header tag differs from the
	 * previous row's. Example: tags A, A, B at positions 0, 1 and 2 show the header at 0 and 2,
	 * while position 1 gets only the grey divider.
	 */
	private void showListHeaderIfRequired(SelectableHistoryEventEntry selectableEntry, int position, ViewHolder viewHolder)
	{
		String listHeaderTag = selectableEntry.getListHeaderTag();
		boolean setListHeaderTop;

		// Position 0 has no predecessor, so it always shows its header.
		if (position != 0)
		{
			SelectableHistoryEventEntry previousEntry = getItem(position - 1);
			String previousListHeaderTag = previousEntry.getListHeaderTag();

			// The comparison calls equals on the previous entry's tag, so that tag must be
			// non-null.
			if (previousListHeaderTag.equals(listHeaderTag))
			{
				setListHeaderTop = false;
			}
			else {
				setListHeaderTop = true;
			}
		}
		else {
			setListHeaderTop = true;
		}

		if (setListHeaderTop)
		{
			viewHolder.listHeaderText.setVisibility(View.VISIBLE);
			viewHolder.listHeaderText.setText(listHeaderTag);
			// A header row gets the blue divider, and a row continuing a group gets the light grey
			// one.
			viewHolder.listHeaderSeparator.setImageResource(R.drawable.divider_ics_blue);
		}
		else {
			viewHolder.listHeaderText.setVisibility(View.GONE);
			viewHolder.listHeaderSeparator.setImageResource(R.drawable.divider_ics_light_grey);
		}
	}


	/**
	 * Sorts an entry into call log (true) or voicemail (false) and throws a RuntimeException for
	 * any other subclass. A new entry type therefore has to be handled here and in the doGetView
	 * branches.
	 */
	private boolean isCallLogEntry(SelectableHistoryEventEntry selectableEntry)
	{
		boolean isCallLogEntry;

		if (selectableEntry instanceof SelectableCallLogEntry)
		{
			isCallLogEntry = true;
		}	// end if
		else if (!(selectableEntry instanceof SelectableVoicemailEntry))
		{
			Log.e("ScsCommander", "drawHistoryEventRowContent: " +
					"bad class type: " + selectableEntry.getClass().getName());
			throw new RuntimeException("drawHistoryEventRowContent: bad class type: " +
					selectableEntry.getClass().getName());
		}	// end else if
		else
		{
			isCallLogEntry = false;
		}	// end else

		return isCallLogEntry;
	}	// end isCallLogEntry()


	/**
	 * Draws voicemail-specific parts: the read/urgent icon, the message duration in the
	 * numberOfCalls field and the fetch-progress state of the play button. The common caller
	 * details then go through drawRowCommonContent.
	 */
	private void drawVoicemailRowSpecificContent(ViewHolder viewHolder, SelectableVoicemailEntry selectableEntry)
	{
		ScsVoicemailMessage scsVoicemailMessage = selectableEntry.getDetails();
		viewHolder.callLogTypeIcon.setImageResource(getImageResourceForVoicemail(scsVoicemailMessage));
		viewHolder.numberOfCalls.setText(scsVoicemailMessage.getDurationAsString());
		ImageView im = (ImageView) viewHolder.playVoicemailButton.findViewById(R.id.play_voicemail_button_image);
		ProgressBar pb = (ProgressBar) viewHolder.playVoicemailButton.findViewById(R.id.play_voicemail_button_fetch_progress);

		// While the screen reports that this message is being fetched, the progress bar replaces
		// the play image. INVISIBLE instead of GONE keeps the button's layout size unchanged
		// between the two states.
		if (mContext.isVoicemailBeingFetched(scsVoicemailMessage)) {
			im.setVisibility(View.INVISIBLE);
			pb.setVisibility(View.VISIBLE);
		}
		else {
			im.setVisibility(View.VISIBLE);
			pb.setVisibility(View.INVISIBLE);
		}
		// The extension passed on is Smack's parseName of the sender SIP id, that is, the part
		// before the '@'; for "1234@host" that gives "1234".
		drawRowCommonContent(viewHolder, selectableEntry, scsVoicemailMessage.getSenderJid(), 
				StringUtils.parseName(scsVoicemailMessage.getSenderSipId()),
				scsVoicemailMessage.getSenderName());
	}	// end drawVoicemailRowSpecificContent()


	/**
	 * Draws call-log-specific parts, the call direction icon and the repeat count, then hands the
	 * caller's JID, number and name to drawRowCommonContent.
	 */
	private void drawCallLogRowSpecificContent(ViewHolder viewHolder, SelectableCallLogEntry selectableEntry)
	{
		CallLogEntry callLogEntry = selectableEntry.getDetails();

		viewHolder.callLogTypeIcon.setImageResource(getImageResourceForCallLogType(callLogEntry.getType()));

		// The count appears only when the entry merges more than one call. For 3 calls,
		// getQuantityString picks the plural form of n_times for 3 and formats it with 3; a single
		// call leaves the field empty.
		if (callLogEntry.getNumOfCalls() > 1)
		{
			String numOfCallsString = mContext.getResources().
					getQuantityString(R.plurals.n_times, callLogEntry.getNumOfCalls(), callLogEntry.getNumOfCalls());
			viewHolder.numberOfCalls.setText(numOfCallsString);
		}
		else {
			viewHolder.numberOfCalls.setText("");
		}

		drawRowCommonContent(viewHolder, selectableEntry, callLogEntry.getCallerJid(),
				callLogEntry.getCallerNumber(), callLogEntry.getCallerName());
	}	// end drawCallLogRowSpecificContent()


	/**
	 * Sets the status text and resolves the caller to a contact. A JID lookup is tried first and
	 * answers immediately; failing that, the extension mapper is asked and answers through a
	 * callback. Either way, drawContactDetails paints the name, avatar and icons.
	 */
	private void drawRowCommonContent(final ViewHolder viewHolder, final SelectableHistoryEventEntry selectableEntry,
			final String callerJid, final String callerExtension, final String callerDefaultDisplayName)
	{
		// Each bind takes a new id and stores it on the contactName tag; the callback below
		// compares against it to know whether the row still shows this entry.
		final int updateId = getNextUpdateId();
		viewHolder.contactName.setTag(R.id.tag_id_update_id, updateId);

		// The status text is reset on every bind, so the extension that drawContactDetails appends
		// never accumulates across binds of a recycled row.
		viewHolder.statusText.setText(selectableEntry.getTimeSpanString());

		UniversalContactProvider ucp = ScsCommander.getInstance().getUniversalContactProvider();

		// A null JID skips the provider lookup and goes straight to the extension path.
		if (callerJid != null)
		{
			UniversalContactDescriptor associatedUniversalContact =
					ucp.getContactDescriptorByJid(callerJid);

			// On a hit, the contact is attached to the entry and drawn, and the early return skips
			// the extension lookup entirely.
			if (associatedUniversalContact != null)
			{
				Log.d("ScsCommander", "drawRowCommonContent: " +
						"jid " + callerJid + " resolved to contact: " + associatedUniversalContact.getUniqueKey());

				selectableEntry.setAssociatedUniversalContact(associatedUniversalContact);

				drawContactDetails(viewHolder, selectableEntry,
						associatedUniversalContact, callerExtension, callerDefaultDisplayName);

				return;
			}	// end if
		}	// end if


		// The name is cleared while the lookup is pending, so a recycled row does not keep showing
		// the previous caller's name.
		viewHolder.contactName.setText("");

		// the row may have been recycled by the time the result arrives; only draw if the update id still matches
		mExtensionMapper.getContactDescriptor(callerExtension, new AsyncResultHandler<UniversalContactDescriptor>()
		{
			// Runs when the extension mapper has a result, which may be after the row has been
			// rebound to another entry.
			@Override
			public void processResult(ScsResult result, UniversalContactDescriptor associatedUniversalContact)
			{
				// The tag is unboxed to int and compared with the id captured at bind time.
				// Example: the row is bound for entry A with id 5 and then rebound for B with id
				// 6; when A's result arrives, the tag reads 6, and the result is dropped.
				if ((Integer) viewHolder.contactName.getTag(R.id.tag_id_update_id) == updateId)
				{
					// The result is stored even when it is null, which leaves the entry without an
					// association, so the expansion rows show the unknown-contact buttons.
					selectableEntry.setAssociatedUniversalContact(associatedUniversalContact);

					drawContactDetails(viewHolder, selectableEntry,
							associatedUniversalContact, callerExtension, callerDefaultDisplayName);
				}	// end if
			}	// end processResult()
		});
	}	// end drawRowCommonContent()


	/**
	 * Paints the avatar, presence, name and rich presence icons for a resolved contact, or neutral
	 * placeholders when there is none. It then appends the extension to the status text whenever
	 * the shown name is not the extension itself.
	 */
	private void drawContactDetails(ViewHolder viewHolder, SelectableHistoryEventEntry selectableEntry, UniversalContactDescriptor associatedUniversalContact,
			String callerExtension, String callerDefaultDisplayName) {
		// With no contact, all five rich presence icons are hidden and the name becomes the
		// caller's default display name if non-empty, otherwise the extension.
		if (associatedUniversalContact == null)
		{
			viewHolder.avatar.setImageResource(R.drawable.telephone_pole_active);				
			viewHolder.presenceIcon.setImageResource(R.drawable.presence_unknown);
			viewHolder.contactName.setText(callerExtension);
			viewHolder.isLocationWatcherIcon.setVisibility(View.GONE);
			viewHolder.hasCalendarInfoIcon.setVisibility(View.GONE);
			viewHolder.hasGeoPresenceIcon.setVisibility(View.GONE);
			viewHolder.isFollowedIcon.setVisibility(View.GONE);
			viewHolder.isOnThePhoneIcon.setVisibility(View.GONE);
			if (callerDefaultDisplayName!=null && callerDefaultDisplayName.length()!=0)
				viewHolder.contactName.setText(callerDefaultDisplayName);
			else
				viewHolder.contactName.setText(callerExtension);
		}
		else
		{
			// The placeholder is set first, so a recycled row does not show the previous contact's
			// avatar while the loader paints this one.
			viewHolder.avatar.setImageResource(R.drawable.null_image);

			AsyncContactImageAndNameLoader.getInstance().paintAvatarForContact(associatedUniversalContact,
					viewHolder.avatar, FramedAvatarBitmap.FrameType.NONE, "", null);

			viewHolder.presenceIcon.setImageResource(PresenceIconSelector.getDrawableFromPresenceState(associatedUniversalContact.getPresence()));
			viewHolder.contactName.setText(associatedUniversalContact.getDisplayName());

			// The watcher and follow icons are only considered for roster contacts while
			// operational; in every other case both are hidden.
			if(mIsOperational && associatedUniversalContact.isOfType(UniversalContactType.ROSTER_CONTACT))
			{
				ObserverManager observerManager = ScsCommander.getInstance().getObserverManager();
				// Without an observer manager the watcher icon is hidden rather than left in its
				// recycled state.
				if (observerManager != null)
				{
					if(observerManager.isObserver(associatedUniversalContact.getBareJid()))
					{
						viewHolder.isLocationWatcherIcon.setVisibility(View.VISIBLE);
					}
					else
					{
						viewHolder.isLocationWatcherIcon.setVisibility(View.GONE);
					}
				}
				else
				{
					viewHolder.isLocationWatcherIcon.setVisibility(View.GONE);
				}

				if (isFollowed(associatedUniversalContact))
				{
					viewHolder.isFollowedIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.isFollowedIcon.setVisibility(View.GONE);
				}
			}
			else
			{
				viewHolder.isLocationWatcherIcon.setVisibility(View.GONE);
				viewHolder.isFollowedIcon.setVisibility(View.GONE);
			}

			// These checks compare against Trit.TRUE, so any other value of the three-valued
			// result hides the icon, and all three icons need mIsOperational as well.
			if (associatedUniversalContact.hasCalendarInfo() == UniversalContactDescriptor.Trit.TRUE && mIsOperational)
			{
				viewHolder.hasCalendarInfoIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.hasCalendarInfoIcon.setVisibility(View.GONE);
			}
			if (associatedUniversalContact.isOnThePhone() == UniversalContactDescriptor.Trit.TRUE && mIsOperational)
			{
				viewHolder.isOnThePhoneIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.isOnThePhoneIcon.setVisibility(View.GONE);
			}
			if (associatedUniversalContact.isLocationProvider() == UniversalContactDescriptor.Trit.TRUE && mIsOperational)
			{
				viewHolder.hasGeoPresenceIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.hasGeoPresenceIcon.setVisibility(View.GONE);
			}

		} // end else
		
		// Example: with status text S, a shown name that differs from the extension, and extension
		// 1234, the status becomes "S  --  1234". When the name equals the extension, or the
		// extension is null or empty, nothing is appended.
		if (!viewHolder.contactName.getText().toString().equals(callerExtension) && callerExtension != null && callerExtension.length() > 0){
			String currentText = viewHolder.statusText.getText().toString();
			viewHolder.statusText.setText(currentText + "  --  " + callerExtension);
		}
		
	}

	/**
	 * Follow state is keyed by the contact's bare JID.
	 */
	private boolean isFollowed(UniversalContactDescriptor associatedUniversalContact)
	{
		return isFollowed(associatedUniversalContact.getBareJid());
	}	// end isFollowed()


	/**
	 * A missing follow manager counts as not followed.
	 */
	private boolean isFollowed(String bareJidOfAddressEntry)
	{
		ScsFollowManager followManager = ScsCommander.getInstance().getFollowManager();
		return (followManager != null && followManager.isUserFollowed(bareJidOfAddressEntry));
	}	// end isFollowed()


	/**
	 * Each click handler reads the entry from the clicked button's tag and forwards it to the
	 * screen only if the tag has the expected entry type; any other tag, or none, makes the click
	 * do nothing.
	 */
	private void onAddToContactButtonClicked(View view)
	{
		Object taggedObject= view.getTag();
		if (taggedObject instanceof SelectableCallLogEntry)
		{
			SelectableCallLogEntry selectableEntry =  (SelectableCallLogEntry) taggedObject;
			mContext.onAddToContactButtonClicked(selectableEntry);
		}
	}	// end onAddToContactButtonClicked()


	private void onCreateContactButtonClicked(View view)
	{
		Object taggedObject= view.getTag();
		if (taggedObject instanceof SelectableCallLogEntry)
		{
			SelectableCallLogEntry selectableEntry =  (SelectableCallLogEntry) taggedObject;
			mContext.onCreateContactButtonClicked(selectableEntry);
		}
	}	// end onCreateContactButtonClicked()


	private void onDetailsButtonClicked(View view)
	{
		Object taggedObject = view.getTag();
		if (taggedObject instanceof SelectableCallLogEntry)
		{
			SelectableCallLogEntry selectableEntry = (SelectableCallLogEntry) taggedObject;
			mContext.onDetailsButtonClicked(selectableEntry);
		}
	}	// end onDetailsButtonClicked()


	private void onAddToConferenceButtonClicked(View view)
	{
		Object taggedObject = view.getTag();
		if (taggedObject instanceof SelectableCallLogEntry)
		{
			SelectableCallLogEntry selectableEntry = (SelectableCallLogEntry) taggedObject;
			mContext.onAddToConferenceButtonClicked(selectableEntry);
		}
	}	// end onAddToConferenceButtonClicked()


	private void onNotifyMeButtonClicked(View view)
	{
		Object taggedObject = view.getTag();
		if (taggedObject instanceof SelectableCallLogEntry)
		{
			SelectableCallLogEntry selectableEntry = (SelectableCallLogEntry) taggedObject;

			// The follow state is looked up by the associated contact, as the button label is, and
			// the click toggles it: following is stopped if active, otherwise started.
			UniversalContactDescriptor associatedUniversalContact = selectableEntry.getAssociatedUniversalContact();
			// Without an associated contact, the caller JID from the call log details is checked
			// instead, so the toggle direction can still be decided.
			if (associatedUniversalContact != null ? isFollowed(associatedUniversalContact)
					: isFollowed(selectableEntry.getDetails().getCallerJid()))
			{
				mContext.onStopNotifyingMeButtonClicked(selectableEntry);
			}	// end if
			else
			{
				mContext.onNotifyMeButtonClicked(selectableEntry);
			}	// end else
		}
	}	// end onNotifyMeButtonClicked()


	private void onSendImButtonClicked(View view)
	{
		Object taggedObject = view.getTag();
		if (taggedObject instanceof SelectableCallLogEntry)
		{
			SelectableCallLogEntry selectableEntry = (SelectableCallLogEntry) taggedObject;
			mContext.onSendImButtonClicked(selectableEntry);
		}
	}	// end onSendImButtonClicked()


	private void onSendEmailButtonClicked(View view)
	{
		Object taggedObject = view.getTag();
		if (taggedObject instanceof SelectableCallLogEntry)
		{
			SelectableCallLogEntry selectableEntry = (SelectableCallLogEntry) taggedObject;
			mContext.onSendEmailButtonClicked(selectableEntry);
		}
	}	// end onSendEmailButtonClicked()


	private void onCallBackCallerButtonClicked(View view)
	{
		Object taggedObject = view.getTag();
		if (taggedObject instanceof SelectableCallLogEntry)
		{
			SelectableCallLogEntry selectableEntry = (SelectableCallLogEntry) taggedObject;
			mContext.onCallBackCallerButtonClicked(selectableEntry);
		}
	}	// end onCallBackCallerButtonClicked()
	
	/**
	 * The voicemail handlers follow the same pattern, accepting only SelectableVoicemailEntry
	 * tags.
	 */
	private void onMoveVoicemailButtonClicked(View view)
	{
		Object taggedObject= view.getTag();
		if (taggedObject instanceof SelectableVoicemailEntry)
		{
			SelectableVoicemailEntry selectableEntry =  (SelectableVoicemailEntry) taggedObject;
			mContext.onMoveVoicemailButtonClicked(selectableEntry);
		}
	}	// end onMoveVoicemailButtonClicked()

	private void onDeleteVoicemailButtonClicked(View view)
	{
		Object taggedObject= view.getTag();
		if (taggedObject instanceof SelectableVoicemailEntry)
		{
			SelectableVoicemailEntry selectableEntry =  (SelectableVoicemailEntry) taggedObject;
			mContext.onDeleteVoicemailButtonClicked(selectableEntry);
		}
	}	// end onDeleteVoicemailButtonClicked()


	private void onRemarkVoicemailButtonClicked(View view)
	{
		Object taggedObject= view.getTag();
		if (taggedObject instanceof SelectableVoicemailEntry)
		{
			SelectableVoicemailEntry selectableEntry =  (SelectableVoicemailEntry) taggedObject;
			mContext.onRemarkVoicemailButtonClicked(selectableEntry);
		}
	}	// end onRemarkVoicemailButtonClicked()
	
	private void onEmailVoicemailButtonClicked(View view)
	{
		Object taggedObject= view.getTag();
		if (taggedObject instanceof SelectableVoicemailEntry)
		{
			SelectableVoicemailEntry selectableEntry =  (SelectableVoicemailEntry) taggedObject;
			mContext.onEmailVoicemailButtonClicked(selectableEntry);
		}
	}	// end onEmailVoicemailButtonClicked()


	private void onPlayVoicemailButtonClicked(View view)
	{
		Object taggedObject= view.getTag();
		if (taggedObject instanceof SelectableVoicemailEntry)
		{
			SelectableVoicemailEntry selectableEntry =  (SelectableVoicemailEntry) taggedObject;
			mContext.onPlayVoicemailButtonClicked(selectableEntry);
		}
	}	// end onPlayVoicemailButtonClicked()


	private void onCallVoicemailSenderButtonClicked(View view)
	{
		Object taggedObject= view.getTag();
		if (taggedObject instanceof SelectableVoicemailEntry)
		{
			SelectableVoicemailEntry selectableEntry =  (SelectableVoicemailEntry) taggedObject;
			mContext.onCallVoicemailSenderButtonClicked(selectableEntry);
		}
	}	// end onCallVoicemailSenderButtonClicked()


	/**
	 * Synchronized, so two callers never get the same value. The post-increment wraps from
	 * Integer.MAX_VALUE to Integer.MIN_VALUE, and ids stay distinct until 2^32 binds have passed.
	 */
	private synchronized int getNextUpdateId()
	{
		return mNextUpdateId++;
	}	// end getNextUpdateId()


	//Private listeners
	private View.OnClickListener mOnCallBackCallerButtonClickListener = new View.OnClickListener()
	{
		// Each listener is a single instance shared by every row; which entry it acts on comes
		// from the clicked view's tag.
		@Override
		public void onClick(View view)
		{
			onCallBackCallerButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener


	private View.OnClickListener
	mOnSendEmailButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onSendEmailButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener

	private View.OnClickListener
	mOnSendImButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onSendImButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener


	private View.OnClickListener mOnNotifyMeButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onNotifyMeButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener


	private View.OnClickListener
	mOnAddToConferenceButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onAddToConferenceButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener


	private View.OnClickListener
	mOnDetailsButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onDetailsButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener


	private View.OnClickListener
	mOnCreateContactButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onCreateContactButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener


	private View.OnClickListener
	mOnAddToContactButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onAddToContactButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener
	
	private View.OnClickListener
	mCallVoicemailSenderButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onCallVoicemailSenderButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener

	private View.OnClickListener mOnPlayVoicemailButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onPlayVoicemailButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener

	private View.OnClickListener
	mOnEmailVoicemailButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onEmailVoicemailButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener


	private View.OnClickListener
	mOnRemarkVoicemailButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onRemarkVoicemailButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener
	
	private View.OnClickListener
	mOnDeleteVoicemailButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onDeleteVoicemailButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener

	private View.OnClickListener
	mOnMoveVoicemailButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onMoveVoicemailButtonClicked(view);
		}	// end onClick()
	};	// end inner class listener
	

	/**
	 * Maps the three known call directions to their icons; any other value is logged and shown
	 * with null_image, so the row still renders.
	 */
	private int getImageResourceForCallLogType(CallLogEntry.CallLogEntryType callLogEntryType)
	{
		int imageResourceId;

		switch (callLogEntryType)
		{
			case MISSED:
				imageResourceId = R.drawable.sym_call_missed;
				break;

			case INBOUND:
				imageResourceId = R.drawable.sym_call_incoming;
				break;

			case OUTBOUND:
				imageResourceId = R.drawable.sym_call_outgoing;
				break;

			default:
				Log.e("ScsCommander", "getImageResourceForCallLogType: " +
						"invalid call log type: " + callLogEntryType);
				imageResourceId = R.drawable.null_image;
				break;
		}	// end switch

		return imageResourceId;
	}	// end getImageResourceForCallLogType()
	
	/**
	 * Picks one of four icons from the read flag and the urgent flag; for example, an unread
	 * urgent message gets sym_voicemail_unheard_urgent.
	 */
	private int getImageResourceForVoicemail(ScsVoicemailMessage voicemail)
	{
		int imageResourceId;
		if (voicemail.isRead()) {
			if (voicemail.isUrgent())
				imageResourceId = R.drawable.sym_voicemail_heard_urgent;
			else
				imageResourceId = R.drawable.sym_voicemail_heard;
		}
		else {
			if (voicemail.isUrgent())
				imageResourceId = R.drawable.sym_voicemail_unheard_urgent;
			else
				imageResourceId = R.drawable.sym_voicemail_unheard;
		}
		return imageResourceId;
	}	// end getImageResourceForVoicemail()

}	// end class EventHistoryListViewAdapter
