/*
 * Fetches a user's VoIP settings once per retrieve call and reports the outcome to the caller
 * exactly once. retrieve clears earlier data and the done flag, then doGetInfo starts a result
 * listener and asks the user to send the request; the result comes either synchronously as a
 * failure code or later through the listener. Both paths stop the listener, report, and mark the
 * retriever done.
 */
package com.jaltatia.ScsCommander.voip;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

/**
 * Voip user info retriever from SCS.
 */
public class VoipUserSettingsRetriever {
	/** Log tag. */
	static private ScsLog Log = new ScsLog(VoipUserSettingsRetriever.class);

	public interface VoipUserSettingsRetrieverUser {
		public ScsResult getUserVoipInformation(ScsResultListener listener, int requestId);
		public void onVoipInfoResult(ScsResult result, UserVoipInfo retrievedVoipInfo);
	};

	/** A request id. */
	private static final int VOIP_INFO_HANDLE = 198451;

	/**
	 * Guards against a second report when both the synchronous failure path and the listener
	 * callback fire; read and written only through the synchronized accessors.
	 */
	private boolean mbDone = false;

	private UserVoipInfo mUserInfo;

	protected void setUserVoipInfo(UserVoipInfo userInfo) {
		mUserInfo = userInfo;
	}

	public UserVoipInfo getUserVoipInfo() {
		return mUserInfo;
	}

	Context mContext;
	VoipUserSettingsRetrieverUser mUser;

	public void retrieve(Context context, VoipUserSettingsRetrieverUser user) {
		mContext = context;
		mUser = user;
		// Cleared so a failed request reports null instead of data from an earlier retrieve.
		mUserInfo = null;
		setIsDone(false);
		doGetInfo();
	}

	public synchronized boolean isDone() {
		return mbDone;
	}

	public synchronized void setIsDone(boolean isDone) {
		mbDone = isDone;
	}

	protected void onVoipInfoResult(ScsResult result, UserVoipInfo retrievedVoipInfo, int requestId) {
		Log.d("ScsCommander", "onVoipInfoResult " + result.toString());
		mResultListener.stop(mContext);
		// Only a successful, non-null result is stored; otherwise whatever was stored before is
		// reported.
		if (result == ScsResult.SCS_OK && retrievedVoipInfo != null) {
			setUserVoipInfo(retrievedVoipInfo);
		}
		if (!isDone()) {
			mUser.onVoipInfoResult(result, getUserVoipInfo());
			finish();
		}
	}

	private ScsResultListener mResultListener = new ScsResultListener(toString()) {

		@Override
		public void onGetUserVoipInfoResult(ScsResult result, UserVoipInfo voipInfo, int requestId) {
			VoipUserSettingsRetriever.this.onVoipInfoResult(result, voipInfo, requestId);
		}
	};

	private void doGetInfo() {

		// Started before the request so a callback arriving during the request is not missed.
		mResultListener.start(mContext);

		if (!isDone()) {
			Log.d("ScsCommander", "doGetInfo calling getVoipInformation");
			ScsResult result = mUser.getUserVoipInformation(mResultListener, VOIP_INFO_HANDLE);

			// A non-OK return means no callback will deliver a result, so the listener is stopped
			// and the failure reported here unless the callback already finished.
			if (result != ScsResult.SCS_OK && !isDone()) {
				mResultListener.stop(mContext);
				mUser.onVoipInfoResult(result, getUserVoipInfo());
				finish();
			}
		}
	}

	protected void finish() {
		Log.d("ScsCommander", "ScsGetUserInforRetriever is done");
		setIsDone(true);
	}
}
