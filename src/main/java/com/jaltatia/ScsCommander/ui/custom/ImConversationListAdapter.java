/*
 * Renders the message history of one conversation from a database cursor using two row layouts: a
 * chat row and a multi-user presence row. getItemViewType classifies each cursor row by its packet
 * type and stores the result in mIsPresenceView. newView and bindView then read that flag to
 * choose the layout and the fill method, so each position must be classified before its view is
 * created or bound. Chat rows that carry a file transfer show status text, progress and action
 * buttons. Button taps read the row's holder from the button tag and send cancel, accept or reject
 * requests to the chat manager, or open a completed file with a view intent.
 */
package com.jaltatia.ScsCommander.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsChatManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.im.ImConversation;
import com.jaltatia.ScsCommander.im.ImConversationManager;
import com.jaltatia.ScsCommander.im.InstantMessageDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.smack.FileTransfer;
import com.jaltatia.ScsCommander.utils.EmoticonTextMaker;

import java.io.File;
import java.net.URLConnection;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

public class ImConversationListAdapter extends CursorAdapter {

	private Activity mContext;
	ImConversation mImConversation;
	/**
	 * The view-type values must lie in the range 0 to getViewTypeCount() minus one, which is 0 or
	 * 1 here.
	 */
	private final int PRESENCE_VIEW = 0;
	private final int IM_VIEW = 1;
	/**
	 * Shared state between the classifier and the view methods: written by getItemViewType for the
	 * last position it classified, and read by newView and bindView.
	 */
	private boolean mIsPresenceView;
	private static ScsLog Log = new ScsLog(ImConversationListAdapter.class);
	/**
	 * Takes cancel, accept and reject requests; each transfer is named by its file path, the
	 * far-end JID and the message timestamp.
	 */
	ScsChatManager mChatMgr;

	public ImConversationListAdapter(Activity context, Cursor cursor, ImConversation aImConversation) {

		super(context, cursor);
		mContext       = context;
		mImConversation = aImConversation;
		// The far-end JID passed with every transfer request comes from this conversation.
		mChatMgr = ScsCommander.getInstance().getChatManager();

	}
	
	public Activity getContext() {
		return mContext;
	}
	
	public ImConversation getImConversation() {
		return mImConversation;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The holder was attached in newView, and its populated fields match the layout that was
		// chosen there.
		ImConvViewHolder uiHolder = (ImConvViewHolder) view.getTag();
		
		//  In the Team Engagement/MUC Chat Messages, we show two different Views, 
		//  1) for the Instance Messages from other conversation participants and also messages which user sent 
		//  2) Presence messages for the MUC/Team Engagement chats
		
		if (mIsPresenceView == false) {
			setViewHolderFromCursor(cursor,uiHolder, view);
		} else {
			setViewHolderFromCursorForPresenceView(cursor,uiHolder, view);	
		}
	}

	@Override
	public int getItemViewType(int position) {
		// CursorAdapter.getItem moves the cursor to the position and returns it, so the type is
		// read from that row.
		return getItemViewType((Cursor) getItem(position));
	}
	
	private int getItemViewType(Cursor cursor) {

		int viewType = IM_VIEW;
		String packetType = ImConversationManager.getPacketType(cursor);
		// Available and unavailable presence packets, and messages of type normal, are shown as
		// presence rows. Every other packet type, for example chat or groupchat, is shown as an IM
		// row.
		if ( packetType.equals(Presence.Type.available.name().toString())||
			packetType.equals(Presence.Type.unavailable.name().toString()) ||
			packetType.equals(Message.Type.normal.name().toString())) {
			mIsPresenceView = true;
		} else {
			mIsPresenceView = false;
		}
		
		viewType= (mIsPresenceView == true) ? PRESENCE_VIEW : IM_VIEW; 
		
		return viewType ;
	}

	/* 
	 * We keep two different views, One for  Instant Messaging/Chat and Another for conference Presence Update views
	 */
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		View MsgListRowView;
		LayoutInflater mLayoutInflater = mContext.getLayoutInflater();
		ImConvViewHolder uiHolder = new ImConvViewHolder();

		// The presence layout fills only presenceMessage and time, and leaves the chat fields
		// null. That is why bindView must use the same flag to pick the fill method.
		if (mIsPresenceView == false) {
			MsgListRowView = mLayoutInflater.inflate(R.layout.im_row, null, true);
			uiHolder.originator    = (TextView)          MsgListRowView.findViewById(R.id.im_originator_name);
			uiHolder.time          = (TextView)          MsgListRowView.findViewById(R.id.im_time_info);
			uiHolder.message       = (TextView)          MsgListRowView.findViewById(R.id.im_text);
			uiHolder.progress      = (ProgressBar)       MsgListRowView.findViewById(R.id.im_progress);
			uiHolder.actionButton  = (Button)            MsgListRowView.findViewById(R.id.im_action);
			uiHolder.secondaryActionButton  = (Button)   MsgListRowView.findViewById(R.id.im_secondary_action);
			uiHolder.fileDetails   = (TextView)          MsgListRowView.findViewById(R.id.im_file_details);
			uiHolder.file_frame= (LinearLayout)          MsgListRowView.findViewById(R.id.im_file_transfer_frame);
		} else {
			MsgListRowView = mLayoutInflater.inflate(R.layout.muc_presence_row, null, true);
			uiHolder.presenceMessage 		= (TextView)   MsgListRowView.findViewById(R.id.presence_message);
			uiHolder.time                   = (TextView)   MsgListRowView.findViewById(R.id.presence_message_date);
		}
		
		MsgListRowView.setTag(uiHolder);
		return MsgListRowView;
	}

	/**
	 * The button whose tag holds the row's holder is passed in as v. Active transfer states cancel
	 * the transfer. An incoming transfer in the initial state is accepted. A completed transfer is
	 * opened. Every other state does nothing.
	 */
	private void onActionButtonClicked(View v) {
		
		ImConvViewHolder holder = (ImConvViewHolder) v.getTag();

		if (holder==null)
			return;
		
		if (FileTransfer.Status.in_progress == holder.status ||
			FileTransfer.Status.negotiating_stream == holder.status ||
			FileTransfer.Status.negotiated == holder.status ||
			FileTransfer.Status.negotiating_transfer == holder.status) {
			
			mChatMgr.cancelFileTransfer(holder.file, mImConversation.getFarEndBareJid(), holder.timeSinceEpoch); 
			
		} else if (FileTransfer.Status.initial == holder.status && holder.isIncoming) {

			mChatMgr.acceptFileTransfer(holder.file, mImConversation.getFarEndBareJid(), holder.timeSinceEpoch);
			
		} else if (FileTransfer.Status.complete == holder.status) {
			
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        File file = new File(holder.file);
	        // The MIME type is guessed from the file extension; for example, "photo.jpg" gives
	        // "image/jpeg".
	        intent.setDataAndType(Uri.fromFile(file), URLConnection.guessContentTypeFromName(holder.file));
	        try {
	            // If no installed activity can handle the intent, the exception is logged and the
	            // tap has no effect.
	            mContext.startActivity(intent);
	        } catch (Exception e) {
	            Log.w("ScsCommander", "onActionButtonClicked " + e.getMessage(), e);
	        }
        }
	}
	
	/**
	 * Reject is the only secondary action, and it applies only to an incoming transfer that has
	 * not yet been answered.
	 */
	private void onSecondaryActionButtonClicked(View v) {
		
		ImConvViewHolder holder = (ImConvViewHolder) v.getTag();

		if (holder==null)
			return;
		
		if (FileTransfer.Status.initial == holder.status && holder.isIncoming) {
			
			mChatMgr.rejectFileTransfer(holder.file, mImConversation.getFarEndBareJid(), holder.timeSinceEpoch);
		}
		
		
	}

	// View Holder which stores References to the UI elements
	static class ImConvViewHolder {
		public TextView  originator = null;
		public TextView  time = null;
		public TextView  message = null;
		public ProgressBar progress = null;
		public Button    actionButton = null;
		public Button    secondaryActionButton = null;
		public TextView  fileDetails = null;
		public LinearLayout  file_frame = null;
		public FileTransfer.Status status = null;
		public String file = null;
		/**
		 * Holds the message timestamp in milliseconds and is used as part of the key for the
		 * transfer.
		 */
		public long timeSinceEpoch = 0;
		public boolean isIncoming = false;
		public TextView 	presenceMessage = null;

	}
	/*
	 * fill the interim view holder and
	 * If the message is not an transfer , hide the Elements related to the file transfer
	 * If it is a file transfer,hide the elements related to Instant Messaging
	 */
	
	private void setViewHolderFromCursor(Cursor cursor, ImConvViewHolder uiHolder, View MsgListRowView) {
		
		// Automatic messages are always shown as plain text with their own author label and
		// background, even if the row also carries transfer data.
		if (ImConversationManager.getIsAuto(cursor)) {
			uiHolder.originator.setText(R.string.auto_author);
			MsgListRowView.setBackgroundColor(mContext.getResources().getColor(R.color.im_auto));
			uiHolder.message.setVisibility(View.VISIBLE);
			uiHolder.file_frame.setVisibility(View.GONE);
			uiHolder.message.setText(EmoticonTextMaker.getTextWithEmoticons(getContext(),ImConversationManager.getMessage(cursor)));
		} else if (ImConversationManager.getIsFileTransfer(cursor) == true) {
			uiHolder.message.setVisibility(View.GONE);
			// The secondary button is hidden by default. It is shown again only for an incoming
			// transfer in the initial state.
			uiHolder.secondaryActionButton.setVisibility(View.GONE);
			uiHolder.file_frame.setVisibility(View.VISIBLE);
			uiHolder.originator.setText(ImConversationManager.getSenderDisplayName(cursor));
			if (ImConversationManager.getIsOutgoing(cursor) == true) {
				MsgListRowView.setBackgroundColor(mContext.getResources().getColor(R.color.im_from_me));
				uiHolder.isIncoming = false;
			} else { 
				 MsgListRowView.setBackgroundColor(mContext.getResources().getColor(R.color.im_from_remote));
				 // isIncoming is what lets the initial state offer accept and reject, and what
				 // lets the click handlers accept or reject.
				 uiHolder.isIncoming = true;
			}
			
			int progress = ImConversationManager.getProgress(cursor);
			String message = ImConversationManager.getMessage(cursor);
			
			// filename : size
			if (message != null) {
				File file = new File(message);
				uiHolder.fileDetails.setText(file.getName() + ":" + Long.toString(file.length()));
			}
			uiHolder.progress.setProgress(progress);
			FileTransfer.Status status = ImConversationManager.getStatus(cursor);
			uiHolder.status = status;
			uiHolder.file = ImConversationManager.getMessage(cursor);
			// Progress is hidden unless the status is in_progress, which makes it visible and then
			// falls through to the Cancel label.
			uiHolder.progress.setVisibility(View.INVISIBLE);
			
			switch (status) {

			case complete:
				uiHolder.actionButton.setText(mContext.getResources().getString(R.string.open));
				break;
			case cancelled:
				uiHolder.actionButton.setText(mContext.getResources().getString(R.string.canceled));
				break;
			case rejected :
			case refused:
				uiHolder.actionButton.setText(mContext.getResources().getString(R.string.rejected));
				break;
			case error:
				uiHolder.actionButton.setText(mContext.getResources().getString(R.string.failed));
				break;
			case cancelled_by_peer:
				uiHolder.actionButton.setText(mContext.getResources().getString(R.string.canceled_remote));
				break;
			case in_progress:
				uiHolder.progress.setVisibility(View.VISIBLE);
			case negotiating_transfer:
			case negotiating_stream:
			case negotiated:
				uiHolder.actionButton.setText(mContext.getResources().getString(R.string.cancel));
				break;
			// An incoming initial transfer offers Accept and Reject; an outgoing one falls through
			// to the unknown label.
			case initial :
				if (uiHolder.isIncoming == true) {
					uiHolder.actionButton.setText(mContext.getResources().getString(R.string.do_accept));
					uiHolder.secondaryActionButton.setText(mContext.getResources().getString(R.string.do_reject));
					uiHolder.secondaryActionButton.setVisibility(View.VISIBLE);
					break;
				}
				// an outgoing transfer in its initial state falls through to unknown
			default:
				uiHolder.actionButton.setText(mContext.getResources().getString(R.string.unknown));
				break;
			}
			
			// Listeners and tags are attached again on every bind, so a recycled button always
			// points at its current row's holder.
			uiHolder.actionButton.setTag(uiHolder);
			uiHolder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onActionButtonClicked(v);
				}
			});
			
			uiHolder.secondaryActionButton.setTag(uiHolder);
			uiHolder.secondaryActionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSecondaryActionButtonClicked(v);
				}
			});
			
		} else {
		         uiHolder.file_frame.setVisibility(View.GONE);
		         uiHolder.message.setVisibility(View.VISIBLE);
    		     uiHolder.originator.setText(ImConversationManager.getSenderDisplayName(cursor));
    		
				if (ImConversationManager.getIsOutgoing(cursor) == true) {
					MsgListRowView.setBackgroundColor(mContext.getResources().getColor(R.color.im_from_me));
				} else { 
					 MsgListRowView.setBackgroundColor(mContext.getResources().getColor(R.color.im_from_remote));
				}
	       		uiHolder.message.setText(EmoticonTextMaker.getTextWithEmoticons(getContext(),ImConversationManager.getMessage(cursor)));
	     }
		
		Date messageTs = ImConversationManager.getMessageTimestamp(cursor);
		// The same timestamp is both shown as the row time and stored as timeSinceEpoch, which the
		// transfer requests use to identify the transfer.
		uiHolder.timeSinceEpoch = messageTs.getTime();
		uiHolder.time.setText(InstantMessageDescriptor.formatImTimestampForDate(messageTs));
	}

	/*
	 * Set the presence View Holder for the presence Message handling part in MUC chats
	 */
	private void setViewHolderFromCursorForPresenceView(Cursor cursor, ImConvViewHolder uiHolder, View MsgListRowView) {
		
		// Presence rows show only the time and the message text, with emoticons applied.
		Date messageTs = ImConversationManager.getMessageTimestamp(cursor);
		uiHolder.time.setText(InstantMessageDescriptor.formatImTimestampForDate(messageTs));
		uiHolder.presenceMessage.setText(EmoticonTextMaker.getTextWithEmoticons(getContext(),ImConversationManager.getMessage(cursor)));
		
	}
		
	@Override
	public int getViewTypeCount() {
		// This matches the two row types, PRESENCE_VIEW and IM_VIEW, so the list recycles rows
		// separately for each layout.
		return 2;
	}
}
