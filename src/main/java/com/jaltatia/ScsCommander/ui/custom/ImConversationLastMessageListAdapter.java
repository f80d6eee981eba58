/*
 * Shows a list of instant-message conversations, one row each, with a title, the time of the
 * newest message, a type icon and an unread marker. It uses the view-holder pattern: a recycled
 * row keeps its looked-up child views in its tag. Each bind resets every field that a previous row
 * could have changed. Data is read by position from the same list that was handed to the
 * ArrayAdapter superclass.
 */
package com.jaltatia.ScsCommander.ui.custom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.im.ImConversation;
import com.jaltatia.ScsCommander.im.InstantMessageDescriptor;

import java.util.List;

public class ImConversationLastMessageListAdapter extends ArrayAdapter<ImConversation> {

	private Activity mContext;
	/**
	 * This is the same list object given to super, so changes made through the adapter and reads
	 * by position stay in step.
	 */
	private List<ImConversation> mConversations;

	/**
	 * Caches the child views of a message_row so that rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	static class ImConvLMViewHolder {
		public TextView  messageInfo  = null;
		public TextView  time = null;
		public ImageView icon = null;
		public ImageView isReadInd = null;
	}
	
	public ImConversationLastMessageListAdapter (Activity context, List<ImConversation> conversations) {
		super(context, R.layout.message_row, conversations);
		mContext      = context;
		mConversations = conversations;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View MsgListRowView = null;
		ImConvLMViewHolder uiHolder;

		if (convertView == null) {
			MsgListRowView = mContext.getLayoutInflater().inflate(R.layout.message_row, null, true);
			
			uiHolder = new ImConvLMViewHolder();
			uiHolder.messageInfo  = (TextView   )  MsgListRowView.findViewById(R.id.message_info_text);
			uiHolder.time         = (TextView   )  MsgListRowView.findViewById(R.id.message_date);
			uiHolder.icon         = (ImageView  )  MsgListRowView.findViewById(R.id.message_row_icon);
			uiHolder.isReadInd    = (ImageView  )  MsgListRowView.findViewById(R.id.message_row_red_indicator);
			
			// The holder is saved as the tag so the else branch below can get it back when Android
			// passes this row in again as convertView.
			MsgListRowView.setTag(uiHolder);
		}
		else {
			MsgListRowView = convertView;
			uiHolder =  (ImConvLMViewHolder) convertView.getTag();
		}
		
		ImConversation conv = mConversations.get(position);
		
		// The newest message supplies the timestamp, the unread state and an optional message
		// title for the row.
		InstantMessageDescriptor newestMessageInConvesation = conv.getLastOutstanding();
		
		if (newestMessageInConvesation == null) {
		
			// A conversation with no newest message is reported in the background instead of
			// crashing the list.
			ScsCommander.getInstance().generateSilentReportAsync(new Exception ("LastOutstanding is null for " + conv.getFarEndBareJid()));
			
			// A placeholder descriptor with an empty body, built from the conversation's own
			// fields, lets the rest of the method run unchanged.
			newestMessageInConvesation = new InstantMessageDescriptor(null, conv.getFarEndBareJid(), conv.getFarEndDisplayName(), false, "", null, false, false, null, conv.getTitle(), null, conv.isConversationActive(), conv.getChatModeratorJID(), null);
		}

		String convTitle = conv.getTitle();
		if (convTitle==null || convTitle.length()==0) {
			convTitle = conv.getFarEndBareJid();  // a fall back to lack of chat subject is the jid of the chat
		}
		
		uiHolder.messageInfo.setText(convTitle);
		uiHolder.time.setText(newestMessageInConvesation.formatImTimestamp());

		// A JID that contains "@conference" is shown with the group-chat icon. The icon is set on
		// every bind, so a recycled row never keeps the follow icon from an earlier row.
		if (conv.getFarEndBareJid().contains("@conference")) {
			uiHolder.icon.setImageResource(R.drawable.groupchat_icon);
		} else uiHolder.icon.setImageResource(R.drawable.im_icon);
		
		// An unread newest message that has a non-empty title replaces the row text with that
		// title and the icon with the follow icon. A read message keeps the conversation title.
		if (newestMessageInConvesation.getMessageTitle() !=null && newestMessageInConvesation.getMessageTitle().length()!=0) {
			if (newestMessageInConvesation.isUnread()) {
				uiHolder.messageInfo.setText(newestMessageInConvesation.getMessageTitle());
				uiHolder.icon.setImageResource(R.drawable.follow_icon_white);
			}
		}
			
		// Both branches set the indicator, so a recycled row always matches the current unread
		// state.
		if (newestMessageInConvesation.isUnread()) {
			uiHolder.isReadInd.setImageResource(R.drawable.red_indicator);
		} else {	
			uiHolder.isReadInd.setImageResource(R.drawable.no_red_indicator);
		}	
		
		return(MsgListRowView);
	}

}
