/*
 * Shows a confirmation dialog for deleting stored geo locations and, if the user picks an option,
 * sends the delete request to the SCS agent and reports the outcome. Constructing the object does
 * everything: the constructor picks a random handle, records where the action came from, and
 * immediately builds and shows the dialog. Each delete button starts the shared result listener
 * before calling requestDeleteLocationInfo with the handle. It stops the listener again if that
 * call fails at once. When a result with the same handle arrives, the listener shows a feedback
 * message, stops itself and broadcasts GEO_LOCATION_DESTROYED.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import java.util.ArrayList;

/**
 * A class for transient use. It is created for a user action to show a dialog to delete 
 * locations and then it performs the request  
 */
public class GeoPresenceLocationDestroyer {
	/**
	 * Its name(), for example "TabbedFrame", is sent as the "source" extra of the broadcast.
	 */
	GeoLocationDestroyOrigin mOrigin;

	/**
	 * Random value from 0 to 499, passed with every request from this instance; the listener
	 * ignores results whose handle differs.
	 */
	private int mHandle;

	/**
	 * Broadcast action sent after a matching delete result arrives; its extras are "source",
	 * "scs_result" (the ScsResult ordinal) and "type".
	 */
	public static final String GEO_LOCATION_DESTROYED = "com.jaltatia.ScsCommander.GeoPresenceLocationDestroyer.LocationDestroyed";

	GeoPresenceLocationDestroyer(Activity context, GeoLocationDestroyOrigin  origin){
		mHandle = (int) (Math.random() * 500);
		mOrigin = origin;		
		// Runs after the field initializers, so mResultListener already exists when the dialog's
		// buttons are wired.
		onGeoPresenceDeleteLocationStart(context);
	}

	enum GeoLocationDestroyOrigin {
		TabbedFrame, SettingScreen
	}

	/**
	 * Named with this destroyer's toString(); it is started only around a pending request and
	 * stopped when the matching result arrives or the request fails immediately.
	 */
	private ScsResultListener mResultListener = new ScsResultListener(toString()){

		@Override
		public void onRequestDeleteLocationInfoResult(final ScsResult result, ArrayList<String> jids, String requestId, final int handle) {
			if (handle == mHandle){
				if (result == ScsResult.SCS_OK) {
					ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
							ScsCommander.getInstance().getResources().getString(R.string.locations_deleted_message), 
							ScsUserFeedbackRenderer.TextDuration.LENGTH_SHORT, null);
				} else {
					ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
							ScsCommander.getInstance().getResources().getString(R.string.locations_not_deleted_message), 
							ScsUserFeedbackRenderer.TextDuration.LENGTH_SHORT, null);
				}

				// Stopped after the single matching result, ending this instance's part in the
				// request before the broadcast goes out.
				mResultListener.stop(ScsCommander.getInstance());
				
				// The "type" extra becomes the string "true" when the result carries a null JID
				// list and "false" otherwise.
				announceDestroyLocationAction(mOrigin.name(), result, null == jids );

			}

		}
	};
	
	private void announceDestroyLocationAction(String source, ScsResult result, boolean commaSepJids) {
		Intent intent = new Intent(GEO_LOCATION_DESTROYED);
		intent.putExtra("source", source);
		intent.putExtra("scs_result", result.ordinal());
		intent.putExtra("type", Boolean.toString(commaSepJids));
		ScsCommander.getInstance().sendBroadcast(intent);		
	}

	private boolean onGeoPresenceDeleteLocationStart(Activity context){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.delete_locations));

		// Assumed unregistered until an agent is bound and operational; in that state the dialog
		// gets only the cannot-delete message and the cancel button.
		boolean isUnregistered = true;
		ScsAgentService.LocalBinder agent = ScsCommander.getInstance().getScsAgent();


		if (null != agent && agent.isOperational()){
			isUnregistered=false;
		}

		String text= null;
		if (isUnregistered)
			text= context.getResources().getString(R.string.cant_delete_locations_message);  
		else{
			text= context.getResources().getString(R.string.delete_locations_message);
		}

		builder.setMessage(text);
		builder.setCancelable(true);

		if (!isUnregistered){			
			builder.setPositiveButton(R.string.all_locations, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Agent state is checked again at click time, since the dialog can stay open
					// after the earlier check.
					ScsAgentService.LocalBinder agent = ScsCommander.getInstance().getScsAgent();

					if (null != agent && agent.isOperational()){

						// Started before the request is made so a result delivered quickly is not
						// missed.
						mResultListener.start(ScsCommander.getInstance());

						// The all-locations button passes a null JID list, which the listener
						// later reports as type "true" if the result echoes it.
						ScsResult res = agent.requestDeleteLocationInfo(null, mResultListener, mHandle);
						if (ScsResult.SCS_OK != res){
							mResultListener.stop(ScsCommander.getInstance());

							ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
									ScsCommander.getInstance().getResources().getString(R.string.locations_not_deleted_message), 
									ScsUserFeedbackRenderer.TextDuration.LENGTH_SHORT, null);
						}
					} else {

						ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
								ScsCommander.getInstance().getResources().getString(R.string.locations_not_deleted_message), 
								ScsUserFeedbackRenderer.TextDuration.LENGTH_SHORT, null);
					}

				}
			});

			builder.setNeutralButton(R.string.this_location, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					ScsAgentService.LocalBinder agent = ScsCommander.getInstance().getScsAgent();

					if (null != agent && agent.isOperational()){
						// Only this device's full JID is sent; if it is null, the click does
						// nothing and shows no feedback.
						String myJid = agent.getOurFullJid();
						if (null != myJid){
							ArrayList<String> jidList = new ArrayList<String>();

							jidList.add(myJid);

							mResultListener.start(ScsCommander.getInstance());

							ScsResult res = agent.requestDeleteLocationInfo(jidList, 
									mResultListener, mHandle);
							if (ScsResult.SCS_OK != res){
								mResultListener.stop(ScsCommander.getInstance());

								ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
										ScsCommander.getInstance().getResources().getString(R.string.locations_not_deleted_message), 
										ScsUserFeedbackRenderer.TextDuration.LENGTH_SHORT, null);
							}
						}
					} else {

						ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
								ScsCommander.getInstance().getResources().getString(R.string.locations_not_deleted_message), 
								ScsUserFeedbackRenderer.TextDuration.LENGTH_SHORT, null);
					}

				}
			});
		}

		// Cancel has no listener, so it only closes the dialog; it is added in both states.
		builder.setNegativeButton(R.string.cancel, null);

		builder.show();

		return false;

	}

}
