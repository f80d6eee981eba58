/*
 * Turns a list of ChatParticipant objects into list rows showing the nick, a framed avatar and a
 * badge for moderators. The adapter holds the caller's list reference, so removals made by the
 * info screen show up after notifyDataSetChanged.
 */
package com.jaltatia.ScsCommander.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.im.ChatParticipant;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class  MultiUserChatParticipantAdapter extends BaseAdapter {

	private List<ChatParticipant>  mParticipantList;
	private Context mContext;

	public MultiUserChatParticipantAdapter(Context context,
			List<ChatParticipant> list) {
		mParticipantList = list;
		mContext = context;

	}
	@Override
	public int getCount() {
		return mParticipantList.size();
	}

	@Override
	public Object getItem(int position) {
		return mParticipantList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when earlier participants are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ParticipantViewHolder holder;
		// The inflater comes from the application context, not the context passed to the
		// constructor.
		LayoutInflater Inflater = (LayoutInflater) ScsCommander.getInstance()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		// Rows are inflated once and then recycled; the holder stored in the tag saves repeated
		// findViewById calls.
		if (convertView == null) {
			convertView = Inflater.inflate(R.layout.muc_participant_listrow,
					null);
			holder = new ParticipantViewHolder();
			holder.contactImage = (ImageView) convertView
					.findViewById(R.id.muc_contact_image);
			holder.moderatorImage = (ImageView) convertView
					.findViewById(R.id.muc_contact_moderator);
			holder.participantName = (TextView) convertView
					.findViewById(R.id.muc_contact_name_text);
			convertView.setTag(holder);
		} else {
			// get holder back..much faster than inflate
			holder = (ParticipantViewHolder) convertView.getTag();
		}
		holder.participantName.setText(mParticipantList.get(position).getNick());
		// The avatar is looked up by the bare address of the participant's full address.
		BitmapDrawable framedAvatar = FramedAvatarBitmap.getFramedAvatar(StringUtils.parseBareAddress(mParticipantList.get(position).getJid()), FramedAvatarBitmap.FrameType.WHITE_FRAME_WITH_SHADOW);
		holder.contactImage.setImageDrawable(framedAvatar);
		// Visibility is set in both branches because a recycled row keeps the badge state of the
		// participant it showed before.
		if( mParticipantList.get(position).getRole().equals("moderator") ) {
			holder.moderatorImage.setVisibility(View.VISIBLE);
		} else {
			holder.moderatorImage.setVisibility(View.GONE);
		}
		// Resets the background on every bind, which overwrites any selected highlight the info
		// screen put on a recycled row.
		convertView.setBackgroundResource(R.drawable.listview_row_bk);
		return convertView;
		
	}
	
	/**
	 * Caches the three child views of one row.
	 */
	private static class  ParticipantViewHolder{
		TextView participantName;
		ImageView contactImage;
		ImageView moderatorImage;
	}

}
