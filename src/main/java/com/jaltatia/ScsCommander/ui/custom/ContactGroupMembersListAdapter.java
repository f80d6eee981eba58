/*
 * Shows the members of a contact group as rows that each have an avatar, a display name and a
 * delete control. Each row is inflated from scratch on every getView call. The row's descriptor is
 * stored as the tag of its delete control. A tap on that control reads the descriptor back from
 * the tag, removes it from the adapter's own item list, and then tells the listener given to the
 * constructor.
 */
package com.jaltatia.ScsCommander.ui.custom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.FramedAvatarBitmap;
import com.jaltatia.ScsCommander.utils.AsyncContactImageAndNameLoader;

public class ContactGroupMembersListAdapter extends ArrayAdapter<UniversalContactDescriptor> {

	private Activity mContext;
	/**
	 * Receives a callback only after the item has already been removed from this adapter, so the
	 * callee sees the list in its new state.
	 */
	private ContactGroupMembersListAdapterListener mListener;
	private static ScsLog Log = new ScsLog(ContactGroupMembersListAdapter.class);	
	
	public ContactGroupMembersListAdapter(Activity context,	ContactGroupMembersListAdapterListener listener) {
		// The resource ID passed to ArrayAdapter is never used, because getView inflates its own
		// row layout.
		super(context, -1); // we handle the layout ID ourselves.
		mContext = context;
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view=null;
		
		try {
			
			UniversalContactDescriptor contactDescriptor = getItem(position);

			// A new row is inflated on each call and convertView is not reused, so no state from
			// an earlier row can show up in this one.
			view = mContext.getLayoutInflater().inflate(R.layout.detailed_local_group_row, null, true);
			ImageView avatarImageView = (ImageView) view.findViewById(R.id.avatar);
			TextView   nameTextView   = (TextView)  view.findViewById(R.id.name);

			// extract the delete button, attach the listener and inject the UniversalContactDescriptor as the tag.
			LinearLayout deleteButton = (LinearLayout) view.findViewById(R.id.delete);
			// The click handler reads the member from this tag instead of from the enclosing
			// position, so it always deletes the member this particular row was built for.
			deleteButton.setTag(contactDescriptor);
			
			// Loads the avatar asynchronously into the image view using a white frame.
			AsyncContactImageAndNameLoader.getInstance().paintAvatarForContact(contactDescriptor, avatarImageView, FramedAvatarBitmap.FrameType.WHITE_FRAME, "", null);
			nameTextView.setText(contactDescriptor.getDisplayName());
			deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					UniversalContactDescriptor contactDescriptor = (UniversalContactDescriptor) v.getTag();
					
					if (contactDescriptor!=null) {
						// ArrayAdapter.remove drops the first equal item and refreshes the list;
						// the listener is called after that.
						remove(contactDescriptor);
						mListener.notifyGroupMemberDeleted(contactDescriptor);
					} else {
						Log.e("ScsCommander", "onClick: null tag");
					}
				}
			});
			
		} catch (Exception e) {
			
			// Any failure while building the row is logged, and whatever view exists at that point
			// is returned.
			Log.e("ScsCommander", "getView caught exception: ", e);
		}
		return view;
	}

	public interface ContactGroupMembersListAdapterListener {
		public void notifyGroupMemberDeleted(UniversalContactDescriptor ucd);
	}

}
