package com.jaltatia.ScsCommander.ui.voip.incomingcall;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.List;

/**
 * The list view adapter used for displaying the list of incoming calls.
 */
public class IncomingCallListViewAdapter extends ArrayAdapter<IncomingCallScreen.IncomingCallRow>
{
    private static ScsLog Log = new ScsLog(IncomingCallListViewAdapter.class);
    
    // Reference to the activity's context
    private Activity mContext;

    // The listener that gets notified of button clicks
    private IncomingCallClickListener mListener;
    
    /**
     * Constructs the adapter object with the given list of calls.
     * @param context the context to use
     * @param incomingCallList the list of incoming calls
     * @param listener  the listener that gets notified of button clicks
     */
    public IncomingCallListViewAdapter(Activity context, List<IncomingCallScreen.IncomingCallRow> incomingCallList, IncomingCallClickListener listener)
    {
        // Resource id 0 is passed because getView inflates its own row layout, so the
        // ArrayAdapter's default text view is never used.
        super(context, 0, incomingCallList);
        mContext = context;
        mListener = listener;
    }
    
    /**
     * Click listener for "accept" button.
     */
    private View.OnClickListener mOnAcceptButtonClicked = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            // The row item comes from the tag that getView sets. A view with no tag, or an adapter
            // with no listener, ignores the tap.
            IncomingCallScreen.IncomingCallRow callRow = (IncomingCallScreen.IncomingCallRow) view.getTag();
            if (mListener != null && callRow != null)
            {
                mListener.onIncomingCallAccepted(callRow);
            }
        }
    };

    /**
     * Click listener for "reject" button.
     */
    private View.OnClickListener mOnRejectButtonClicked = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            IncomingCallScreen.IncomingCallRow callRow = (IncomingCallScreen.IncomingCallRow) view.getTag();
            if (mListener != null && callRow != null)
            {
                mListener.onIncomingCallRejected(callRow);
            }
        }
    };
 
    /**
     * Builds one row: two buttons tagged with the call, the caller details, and a link from the
     * call back to this view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	Log.d("ScsCommander", "getView: " + position);
        IncomingCallScreen.IncomingCallRow item = getItem(position);
        
        // A new row is inflated on every call, so the view stored on the item later belongs to
        // that item alone.
        View incomingCallRowView = mContext.getLayoutInflater().inflate(R.layout.incoming_call_row, null, true);
        
        TextView acceptButton = (TextView) incomingCallRowView.findViewById(R.id.accept_button);
        // Both buttons carry the same item, so the two shared click listeners can tell which call
        // was tapped.
        acceptButton.setTag(item);
        TextView rejectButton = (TextView) incomingCallRowView.findViewById(R.id.reject_button);
        rejectButton.setTag(item);
        
        // Rejected rows keep their buttons but turn them grey and attach no click listeners, so
        // further taps do nothing. The row stays until the screen finishes.
        if (item.wasRejectedByUser())
        {
            acceptButton.setBackgroundResource(R.drawable.grey_jelly_button);
            acceptButton.setTextColor(mContext.getResources().getColor(R.color.disabled_text));
            rejectButton.setBackgroundResource(R.drawable.grey_jelly_button);
            rejectButton.setTextColor(mContext.getResources().getColor(R.color.disabled_text));
        }
        else
        {
            acceptButton.setOnClickListener(mOnAcceptButtonClicked);
            rejectButton.setOnClickListener(mOnRejectButtonClicked);
        }
        
        TextView mCallerNameTextView = (TextView) incomingCallRowView.findViewById(R.id.caller_name);
        ImageView avatarImageView = (ImageView) incomingCallRowView.findViewById(R.id.avatar);
        TextView mCallerNumberTextView = (TextView) incomingCallRowView.findViewById(R.id.caller_number);

        // Populate the caller name / caller number text views, etc.
        ScsCommander.getInstance().getSipCallLifetimeTracker().paintSipContactInformation(item.getCallerUri(),
        		                                                                          mCallerNameTextView,
         		                                                                          mCallerNumberTextView,
         		                                                                          avatarImageView,
         		                                                                          item.getCallerDisplayName(),
         		                                                                          R.drawable.telephone_pole_active,
         		                                                                          item.isConference());
        
        // Associate the view with the call row item so we can look up the view later based on the item
        item.setgetAssociatedView(incomingCallRowView);
        
        return incomingCallRowView;
    }
}
