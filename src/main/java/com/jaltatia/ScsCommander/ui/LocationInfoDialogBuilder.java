/*
 * Builds an alert dialog that lists known locations with a friendly date for each, or shows a
 * fallback message when there are none. The caller constructs it and then calls show(). When
 * checkboxes are requested and there are several locations, each row carries a checkbox backed by
 * mJidsCheck. The show-on-map button then starts the map screen with only the checked locations.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.tools.FriendlyDateFormatter;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

public class LocationInfoDialogBuilder implements DialogInterface.OnClickListener {
	
	/**
	 * Assigned in both constructor branches, so show() always has a builder.
	 */
	private AlertDialog.Builder mBuilder;
	/**
	 * One flag per location, parallel to mLocations; all start true, so only rows the user
	 * unchecks are left off the map.
	 */
	private boolean[] mJidsCheck;
	private ArrayList<ScsLocation> mLocations;
	private boolean mShowCheckbox;
	
	private static ScsLog Log = new ScsLog(LocationInfoDialogBuilder.class);
	
	
	public void show() {
		mBuilder.show();
	}
	
	public LocationInfoDialogBuilder (Context context, boolean showCheckbox,
			String no_geoinfo_message, ArrayList<ScsLocation> locations) {

		String title = null;
		title = context.getResources().getString(R.string.location_information); 
		
		// The application context is cast to ScsCommander to reach the agent, which is used only
		// to turn the first JID into a roster display name.
		ScsAgentService.LocalBinder agent= ((ScsCommander)context.getApplicationContext()).getScsAgent();	
		
		int len = (null != locations) ? locations.size() : 0; 
		
		if (len > 0){
			mShowCheckbox = showCheckbox;
			
			// A single location shows no checkbox; its flag stays true, so show-on-map still
			// includes it.
			if (len == 1) {
				mShowCheckbox = false;
			}
			
			mBuilder = new AlertDialog.Builder(context);
			
			mLocations = locations;

			
			final String[] items = new String[len];
			final String[] dates = new String[len];
			mJidsCheck = new boolean[len];
			
			String initialTitle = null;
			
			for (int i =0; i < len; ++i){
				ScsLocation l = locations.get(i);
				
				// The title comes from the first location's bare JID and replaces the default
				// title only when an agent is available.
				if (initialTitle == null)
					initialTitle = StringUtils.parseBareAddress(l.getFullJid());
				
				items[i] = l.getAsText();
				
				dates[i] = FriendlyDateFormatter.getFriendlyDateString(l.getDate(), context.getResources(), true, true);
				
				mJidsCheck[i] = true;
			}
			
			if (initialTitle != null && agent != null) {
				title = agent.getRosterDisplayNameFromJid(initialTitle);
			}
			
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.locationinfo_row, items) {
				class ViewHolder {
					CheckBox cb;
					TextView text1;
					TextView text2;
				}
				
				// Reassigned on every getView call before it is used.
				ViewHolder holder;


				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					LayoutInflater inflater = (LayoutInflater) 
							context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// Rows are reused: a new row is inflated and its views cached in a ViewHolder
					// tag; otherwise the cached holder is read back.
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.locationinfo_row, null);
	                    holder = new ViewHolder();
	                    holder.cb = (CheckBox) convertView.findViewById(R.id.location_checkbox);
	                    holder.text1 = (TextView) convertView.findViewById(R.id.location_text);
	                    holder.text2 = (TextView) convertView.findViewById(R.id.location_date);
	                    convertView.setTag(holder);
					} else {
	                    holder = (ViewHolder) convertView.getTag();
					}
					
					if (mShowCheckbox) {
						// Clears the old listener first; otherwise setChecked on a recycled row
						// would fire a listener that writes this row's state into the previous
						// position's flag.
						holder.cb.setOnCheckedChangeListener(null);
						holder.cb.setChecked(mJidsCheck[position]);
						holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								mJidsCheck[position] = isChecked;							
							}
						});					
					} else {
						holder.cb.setVisibility(View.GONE);
					}
					
					holder.text1.setText(items[position]);
					holder.text2.setText(dates[position]);
					
					return convertView;
					
				}
			};
			
			// A null item listener means tapping a row does nothing beyond toggling the checkbox.
			mBuilder.setAdapter(arrayAdapter, null);
			
		} else {
			mBuilder = new AlertDialog.Builder(context);
			mBuilder.setMessage(no_geoinfo_message);		
		}
		
		mBuilder.setTitle(title);		
		mBuilder.setIcon(R.drawable.globe_no_shadow);
		
		// Uses the caller's flag, not mShowCheckbox, so the button also appears for one location
		// and for an empty list; with an empty list, onClick finds nothing to show.
		if (showCheckbox)
			mBuilder.setPositiveButton(R.string.show_on_map, this);
		
		mBuilder.setNegativeButton(R.string.close, null);
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Assemble new locations
		
		ArrayList<ScsLocation> filtered = new ArrayList<ScsLocation>();
		
		// With no locations both fields are null and filtered stays empty.
		if (mLocations != null && mJidsCheck != null) {
			for (int i = 0; i < mLocations.size(); i++) {
				if (mJidsCheck[i] == true)
					filtered.add(mLocations.get(i));
			}
		}
		
		// For example, three locations with the second unchecked give a list of the first and
		// third, in that order.
		if (filtered.size() > 0) {
			Log.d("ScsCommander", "onClick Show On Map count=" + filtered.size());
			
			Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_MAP_SCREEN");
			intent.putParcelableArrayListExtra("locations", filtered);
			intent.putExtra("is_live", false);
			// Needed because the activity is started from the application object rather than from
			// an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ScsCommander.getInstance().startActivity(intent);
		}
	}
		
}
