/*
 * Feeds the ongoing-conference list. Each ActiveConferenceParticipant becomes a row with a section
 * header, a speaker-state icon, a name and an avatar, plus an expandable row of mute, alias and
 * disconnect buttons. Rows are recycled through a view holder stored as the row's tag. Every bind
 * re-tags the row and its buttons with the current participant, and three click listeners shared
 * by all rows read that tag to find the participant to act on. The actions themselves are passed
 * to the ConferenceScreen, which also supplies the inflater and scrolling.
 */
package com.jaltatia.ScsCommander.ui.ConferenceScreen.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactProvider;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsSpeakerState;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.ConferenceScreen;
import com.jaltatia.ScsCommander.ui.FramedAvatarBitmap;
import com.jaltatia.ScsCommander.ui.custom.multiselection.ExpandableViewMultiSelectionListAdapter;
import com.jaltatia.ScsCommander.utils.AsyncContactImageAndNameLoader;
import com.jaltatia.ScsCommander.utils.CachingAsyncContactImageAndNameLoader;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class OngoingConferenceListViewAdapter extends ExpandableViewMultiSelectionListAdapter<ActiveConferenceParticipant>
{
	private static ScsLog Log = new ScsLog(OngoingConferenceListViewAdapter.class);
	
	/**
	 * Filled once when a row is inflated and kept as the row's default tag, so a recycled row
	 * skips the findViewById lookups.
	 */
	public static class ActiveParticipantViewHolder
	{
		public TextView listHeaderText;
		public ImageView rowSeparator;
		public TextView participantName;
		public TextView participantStatus;
		public ImageView avatarImageView;
		public LinearLayout button1;
		public ImageView button1Image;
		
		public LinearLayout disconnectButton;
		public LinearLayout muteButton;
		public TextView muteButtonLabel;
		
		public LinearLayout aliasButton;
		public TextView aliasButtonLabel;
		
		public Object callButton;
	}

	private ConferenceScreen mContext;
	/**
	 * Used only for remote participants, looked up by extension; the local user goes through the
	 * contact provider and the shared AsyncContactImageAndNameLoader instead.
	 */
	private CachingAsyncContactImageAndNameLoader mImageAndNameLoader;
    
	public OngoingConferenceListViewAdapter( ConferenceScreen aContext, List<ActiveConferenceParticipant> data, CachingAsyncContactImageAndNameLoader aImageAndNameLoader )
	{
		super( aContext, data );

		mContext = aContext;
        mImageAndNameLoader = aImageAndNameLoader;

        Log.d( "ScsCommander", "ctor create " + data.size() );
	}

    @Override
    public View doGetView (int position, View convertView, ViewGroup parent)
    {
        //References to controls, needed when toggling visibility
        TextView listHeaderText;
        ImageView rowSeparator;
        TextView participantName; 
        TextView participantStatus;
        ImageView avatarImageView;
        LinearLayout button1;
        ImageView button1Image;
        ActiveParticipantViewHolder viewHolder;
            
        //Create the appropriate row
        ActiveConferenceParticipant listItem = getItem( position );

        // If holder not exist then locate all view from UI file.
        if ( convertView == null )
        {
            // Inflate UI from XML file.
            convertView = mContext.getLayoutInflater().inflate( R.layout.confparticipant_row, null, true );
             
            // A holder, and the click listeners below, are created only when a row is inflated. A
            // recycled row keeps both, and only its tags are updated further down.
            viewHolder = new ActiveParticipantViewHolder();
        
            // Cache views into tag, for reuse.
            listHeaderText = (TextView) convertView.findViewById( R.id.list_header_text );
            viewHolder.listHeaderText = listHeaderText;
            
            rowSeparator = (ImageView) convertView.findViewById( R.id.list_header_separator );
            viewHolder.rowSeparator = rowSeparator;
            
            participantName = (TextView) convertView.findViewById( R.id.participant_name );
            viewHolder.participantName = participantName;

            participantStatus = (TextView) convertView.findViewById( R.id.participant_status );
            viewHolder.participantStatus = participantStatus;

            avatarImageView = (ImageView) convertView.findViewById( R.id.conf_avatar );
            viewHolder.avatarImageView = avatarImageView;
            
            // cache the views of the speaker state button
            button1 =  (LinearLayout) convertView.findViewById( R.id.button_1 );
            viewHolder.button1 = button1;

            button1Image = (ImageView) convertView.findViewById( R.id.button_1_image );
            viewHolder.button1Image = button1Image;
            
            // Cache disconnect button
            viewHolder.disconnectButton = (LinearLayout) convertView.findViewById( R.id.disconnect_button );
            // The listener is bound once per inflated row, but the row may later show a different
            // participant, so the tag set on the button on every bind is what identifies the
            // target.
            viewHolder.disconnectButton.setOnClickListener( mUniversalOnDisconnectButtonClickListener );
            
            // Cache alias button
            viewHolder.aliasButton = (LinearLayout) convertView.findViewById( R.id.alias_button );
            viewHolder.aliasButton.setOnClickListener( mUniversalOnAliasButtonClickListener );
            
            // Cache mute button
            viewHolder.muteButton = (LinearLayout) convertView.findViewById( R.id.mute_button );
            viewHolder.muteButton.setOnClickListener( mUniversalOnMuteButtonClickListener );
          
            // Uses the unkeyed tag for the holder; the participant goes under the keyed tag
            // tag_id_active_conf_participant further down, so the two never overwrite each other.
            convertView.setTag( viewHolder );
        }
        else
        {
            // View is already exists, get views from tag.
            viewHolder = (ActiveParticipantViewHolder) convertView.getTag();
            listHeaderText = viewHolder.listHeaderText;
            rowSeparator = viewHolder.rowSeparator;
            participantName = viewHolder.participantName;
            participantStatus = viewHolder.participantStatus;
            avatarImageView = viewHolder.avatarImageView;
            button1 = viewHolder.button1;
            button1Image = viewHolder.button1Image; 
        }
        
		//Now after building up the new row (or updating the pre-existing one) 
		//Update dynamic row view and data representation attributes
        showListHeaderIfRequired( listItem, position, viewHolder );
		// Left-the-call rows hide the speaker icon. For active rows, muted takes priority over
		// speaker state: a muted participant whose state is IS_SPEAKING still shows the muted
		// icon, and WAS_SPEAKING is checked only after IS_SPEAKING.
		if ( listItem.isActive() )
		{
			button1.setVisibility( View.VISIBLE );			
			if ( listItem.getDetails().isMuted() )
		    {
				button1Image.setImageResource( R.drawable.muted );
	        }
		    else if ( listItem.getDetails().getSpeakerState() == ScsSpeakerState.IS_SPEAKING )
		    {
		    	button1Image.setImageResource( R.drawable.unmuted_active_speaker );
		    }
		    else if ( listItem.getDetails().getSpeakerState() == ScsSpeakerState.WAS_SPEAKING )
		    {
		    	button1Image.setImageResource( R.drawable.unmuted_was_active_speaker );
		    }
			else
		    {
				button1Image.setImageResource( R.drawable.unmuted );
		    }
		}
		else
		{
			button1.setVisibility( View.GONE );
		}

		// Re-tagged on every bind, fresh or recycled, so the click handlers always see the
		// participant now shown in this row.
		convertView.setTag( R.id.tag_id_active_conf_participant, listItem );
		viewHolder.muteButton.setTag( listItem );
		viewHolder.aliasButton.setTag( listItem );
		viewHolder.disconnectButton.setTag( listItem );
		viewHolder.button1.setTag( listItem );
		
	    //Display the name of the conference participant on the List
	    //If there's an alias use it, and don't extract the name from the URI.
	    if ( listItem.getDetails().hasAnAlias() )
	    {
	    	// When an alias exists it is written here, and neither name path below writes the
	    	// name: the local branch checks hasAnAlias, and the remote branch passes null instead
	    	// of the name view.
	    	viewHolder.participantName.setText( listItem.getDetails().getAlias() );
	    }
	    
		// For the local user, the display name comes from the contact found by jid. It falls back
		// to the participant's own display name when the jid is null or no contact matches, and in
		// that case the avatar stays the null_image placeholder set just below.
		if ( listItem.getDetails().isLocaluser() )
        {
			UniversalContactDescriptor contactDescriptor;
			
			UniversalContactProvider contactProvider = ScsCommander.getInstance().getUniversalContactProvider();
			String jid = listItem.getDetails().getJid();
			String displayName = null;
			
			//reset the imageview, in case this view object is being recycled.
            avatarImageView.setImageResource( R.drawable.null_image );
			
			if ( jid != null &&
				 ( contactDescriptor = contactProvider.getContactDescriptorByJid( jid ) ) != null )
			{
				displayName = contactDescriptor.getDisplayName();
				AsyncContactImageAndNameLoader imageLoader = AsyncContactImageAndNameLoader.getInstance();
				imageLoader.paintAvatarForContact( contactDescriptor, avatarImageView, 
						FramedAvatarBitmap.FrameType.NONE, "", null );
			}
			else
			{
				 displayName = listItem.getDetails().getDisplayName();
			}
				
		    if ( !listItem.getDetails().hasAnAlias() )
		    {
		    	participantName.setText( displayName );
		    }
        }
		else
		{
            // Smack's parseName keeps the part before the '@' of an address. The participant's
            // display name and a default drawable go to the loader with it, and the name view is
            // passed only when there is no alias.
            String participantExtension = StringUtils.parseName( listItem.getDetails().getExtension() );

            mImageAndNameLoader.paintDisplayNameAndAvatarForExtension( participantExtension,
                    !listItem.getDetails().hasAnAlias() ? participantName : null,
		            avatarImageView,
		            listItem.getDetails().getDisplayName(),
		            R.drawable.telephone_pole_active, FramedAvatarBitmap.FrameType.WHITE_FRAME );
		}

        return convertView;
	}
    
    @Override
    public void setViewBackground( View rowView, boolean isSelected )
    {
        // Only the participant info section is recoloured, not the whole row, so the expandable
        // button area keeps its own background.
        LinearLayout layoutWithBackgroundToAdjust = (LinearLayout) rowView.findViewById(R.id.participant_info_section);

        if( isSelected )
        {
            layoutWithBackgroundToAdjust.setBackgroundResource(R.color.very_light_grey);
        }
        else
        {
            layoutWithBackgroundToAdjust.setBackgroundResource(android.R.color.transparent);
        }
    }

    @Override
    public boolean isExpandable( ActiveConferenceParticipant a )
    {
        // Only active participants expand, so rows in the "left the call" section never show mute,
        // alias or disconnect buttons.
        return a.isActive();
    }
    
    @Override
    public int getExpandableSectionResourceId()
    {
        return R.id.action_button_rows;
    }

    @Override
    public void populateExpansionButtonRow( ActiveConferenceParticipant conferenceParticipant, ViewGroup parent )
    {
        ImageView muteButtonImage = (ImageView) parent.findViewById(R.id.mute_button_image);
        TextView muteButtonLabel  = (TextView)  parent.findViewById(R.id.mute_button_label);

        // Labels show the action a tap will perform: a muted participant gets "unmute" and an
        // aliased one gets "clear alias". This matches the branches in onMuteButtonClicked and
        // onAliasButtonClicked.
        if ( conferenceParticipant.getDetails().isMuted() )
        {
            muteButtonImage.setImageResource( R.drawable.list_item_unmute );
            muteButtonLabel.setText(R.string.unmute);
        }
        else
        {
            muteButtonImage.setImageResource( R.drawable.list_item_mute );
            muteButtonLabel.setText(R.string.mute);
        }
        
        ImageView aliasButtonImage = (ImageView) parent.findViewById(R.id.alias_button_image);
        TextView aliasButtonLabel  = (TextView)  parent.findViewById(R.id.alias_button_label);
        
        if ( conferenceParticipant.getDetails().hasAnAlias() )
        {
        	aliasButtonImage.setImageResource( R.drawable.list_item_clear_alias );
        	aliasButtonLabel.setText(R.string.clear_alias);
        }
        else
        {
        	aliasButtonImage.setImageResource( R.drawable.list_item_set_alias );
        	aliasButtonLabel.setText(R.string.assign_alias);
        }
    }

    @Override
    public void doSmoothScrollIfRowInVisible (View rowView)
    {
        mContext.doSmoothScrollIfRowInVisible(rowView);
    }
    
    /**
     * The three listeners are created once per adapter and shared by every row; they carry no
     * state and rely entirely on the view's tag.
     */
    private View.OnClickListener mUniversalOnDisconnectButtonClickListener = 
            new View.OnClickListener() {
                    public void onClick(View v) {
                            onDisconnectButtonClicked(v);
                    }
            };
            
    private View.OnClickListener mUniversalOnMuteButtonClickListener = 
	        new View.OnClickListener() {
                    public void onClick(View v) {
            	            onMuteButtonClicked(v);
                    }
	        };    
            
    private View.OnClickListener mUniversalOnAliasButtonClickListener = 
            new View.OnClickListener() {
                    public void onClick(View v) {
                    	onAliasButtonClicked(v);
                    }
            };
            
    protected void onAliasButtonClicked( View v )
    {
    	// The tag was set in doGetView, so this is whichever participant the row showed at the
    	// last bind. Its current alias state decides between clearing and setting.
    	ActiveConferenceParticipant participantToAssignAlias = (ActiveConferenceParticipant)v.getTag();
    	
    	if ( participantToAssignAlias.getDetails().hasAnAlias() )
    	{
    		mContext.onClearAliasButtonClicked( participantToAssignAlias );
    	}
    	else
    	{
    		mContext.onSetAliasButtonClicked( participantToAssignAlias );
    	}
    }
    
    protected void onMuteButtonClicked( View aMuteButton )
    {
    	ActiveConferenceParticipant participantToMute = (ActiveConferenceParticipant) aMuteButton.getTag();
    	
    	// The direction follows the snapshot held at click time, so a state change applied through
    	// update() flips what the tap does even if the row was not redrawn.
    	if ( participantToMute.getDetails().isMuted() )
	    {
    		mContext.onUnmuteButtonClicked( participantToMute );
	    }
	    else
	    {
	    	mContext.onMuteButtonClicked( participantToMute );
	    }
    }
            
    protected void onDisconnectButtonClicked( View aDisconnectButton )
	{
    	ActiveConferenceParticipant participantToDisconnect = (ActiveConferenceParticipant) aDisconnectButton.getTag();
    	// No confirmation or state check is done here; the screen receives the participant
    	// directly.
    	mContext.onDisconnectedButtonClicked( participantToDisconnect );
	}
    
    // Shows a section header on the first row, and on every row whose section
    // (on the call / left the call) differs from the one of the row above it.
    private void showListHeaderIfRequired(ActiveConferenceParticipant currentItem,
            int position, ActiveParticipantViewHolder viewHolder) {

        String currentRowSectionHeaderContent = currentItem
                .getListHeaderTag();

		// A header shows whenever the tag differs from the previous row's. For rows [active,
		// active, inactive], positions 0 and 2 get headers and position 1 does not; with [active,
		// inactive, active], all three would.
		boolean bShowListHeader = position == 0 ||
		  	 ( getItem( position - 1 ).getListHeaderTag()
			 	   	                  .equals( currentRowSectionHeaderContent ) == false );
		if ( bShowListHeader )
		{
			viewHolder.listHeaderText.setVisibility( View.VISIBLE );
			viewHolder.listHeaderText.setText( currentRowSectionHeaderContent );
			// Header rows get the blue divider and the others the light grey one; both branches
			// set it, because a recycled row may carry either.
			viewHolder.rowSeparator.setImageResource( R.drawable.divider_ics_blue );
		}
		else
		{
			viewHolder.listHeaderText.setVisibility( View.GONE );
			viewHolder.rowSeparator.setImageResource( R.drawable.divider_ics_light_grey );
		}
	}

}
