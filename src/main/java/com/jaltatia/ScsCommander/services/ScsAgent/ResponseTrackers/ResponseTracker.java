/*
 * Tracks one outstanding request to the server until it is answered or times out, and broadcasts
 * the result as an intent. The constructor takes a counted wake lock and arms a timer.
 * processPaucResponse hands each reply to a subclass's doProcessPaucResponse, which calls
 * sendResponse; that disarms the timer, broadcasts, marks the tracker answered and drops the lock.
 * When the timer runs out, the tracker flags itself expired and tells its owner, and the next
 * processPaucResponse or processNoResponseEvent call broadcasts SCS_EXPIRED. dispose ends tracking
 * without broadcasting.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;
import android.content.Intent;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import java.util.regex.Matcher;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessage;

public abstract class ResponseTracker
{
	private static ScsLog Log = new ScsLog(ResponseTracker.class);

	/**
	 * Response codes from the server's generic reply. convertPaucResponseCodeToScsResult maps each
	 * of these to an ScsResult.
	 */
	protected static final int PAUC_OK = 200; // Success
	protected static final int PAUC_MULTIPLE_CHOICES = 300; // Multiple Choices
	protected static final int PAUC_BAD_REQUEST = 400; // Bad Request
	protected static final int PAUC_NOT_FOUND = 404; // Not Found
	protected static final int PAUC_IS_LOCKED = 409; // Locked
	protected static final int PAUC_INTERNAL_ERROR = 500; // Internal Server Error
	protected static final int PAUC_SERVICE_UNAVAILABLE = 503; // Service Unavailable
	protected static final int PAUC_NO_USER_LICENSE = 666; // user lacks voice messaging license
	protected static final int PAUC_CLIENT_INCOMPATIBLE = 669; // client is incompatible with server
	protected static final int PAUC_CALL_FACILITY_NOT_SET = 700; // call facility is not configured

	protected static Matcher sMatcher;

	private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.services.ScsAgentService.ResponseTracker.TimerIntent";	

	private Context mContext;
	/**
	 * Set once a result has been broadcast or the tracker is disposed. After that, timer expiries
	 * and later replies are ignored.
	 */
	private boolean mResponseSent = false;
	/**
	 * Set only when the final timer interval runs out with no response sent.
	 */
	private boolean mExpired = false;
	/**
	 * Guards the counted wake lock so acquire and release each take effect once per hold. This
	 * holds whichever of sendResponse, onSendComplete, dispose or finalize runs first.
	 */
	private boolean mIsLockAquired = false;
	private Intent mResponseIntent;
	private String mUniqueId;
	private ResponseTrackerOwner mOwner;
	private static final int DEFAULT_IMBOT_EXPIRY_TIMEOUT_MS = 10*1000;
	/**
	 * True while the first, longer timer interval is armed. It is false once the grace interval,
	 * or a single undivided interval, is armed.
	 */
	private boolean mIsMainInterval = false;
	private static final int KEEP_WAKE_LOCK_INTERVAL_MS = 50;
	private static final int EXPIRY_GRACE_INTERVAL_MS = 100; // final short interval armed after the main interval expires
	private InsomniousTimer mTimer;
	
	private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser()
	{
		@Override
		public void onTimerExpired(Intent alarmIntent) 
		{ 
			// Locks on the tracker itself, the same monitor as the synchronized methods, so an
			// expiry cannot interleave with a reply being processed.
			synchronized (ResponseTracker.this)
			{		
				if (mResponseSent)
				{
					Log.w("ScsCommander", "onTimerExpired after processing response");
					return;
				}
				else
				{
					if (mIsMainInterval) // main interval expired, arm the grace interval
					{
						onMainIntervalExpired();
						return;
					}
					else // grace interval expired, tracker is now expired
					{
						mExpired = true;
					}
				}
			}

			// Called after leaving the synchronized block, so the owner's callback runs without
			// this tracker's lock held. Expiry is only flagged here; SCS_EXPIRED is not broadcast
			// until processNoResponseEvent or processPaucResponse runs.
			mOwner.onExpired(ResponseTracker.this);
		}
	};

	public ResponseTracker(ResponseTrackerOwner owner, Context context, ScsResultListener scsResultListener, int clientDialogId, String uniqueId, String resultType)
	{
		this(owner, context, scsResultListener, clientDialogId, uniqueId, resultType, DEFAULT_IMBOT_EXPIRY_TIMEOUT_MS);
	}

	public ResponseTracker(ResponseTrackerOwner owner, Context context, ScsResultListener scsResultListener, int clientDialogId, String uniqueId, String resultType, int expiryTimeOutMs)
	{
		Log.d("ScsCommander", "ResponseTracker created type: " + resultType + " this: " + this.toString());

		// grab wake lock (see release in dispose)
		acquire();
		mContext = context;
		mOwner = owner;
		// Each tracker gets its own intent from the listener. Every extra added later, by the base
		// or a subclass, goes into this one intent.
		mResponseIntent = scsResultListener.getNewResponseIntent();
		mResponseIntent.putExtra("result_type", resultType);
		mResponseIntent.putExtra("handle", clientDialogId);
		mUniqueId = uniqueId;

		mTimer = new InsomniousTimer(mUser);
		// With the default 10,000 ms this gives 9,900 ms main and then 100 ms grace. With an
		// expiry of 100 ms or less the difference is at most 0, so the whole expiry (for example
		// 80 ms) is armed once as the final interval.
		long timeoutIntervalMs = expiryTimeOutMs-EXPIRY_GRACE_INTERVAL_MS;
		mIsMainInterval = true;
		if (timeoutIntervalMs <= 0) {
			mIsMainInterval = false;
			timeoutIntervalMs = expiryTimeOutMs;
		}
		armTimer(timeoutIntervalMs);
	}

	private void armTimer(long inExpiredVal) {
		Log.d("ScsCommander", "armTimer in ms: " + inExpiredVal );
		// Each arming, main or grace, builds a fresh intent with the same action string.
		Intent alarmIntent = new Intent(TIMER_INTENT);
		mTimer.armTimer(inExpiredVal, alarmIntent, KEEP_WAKE_LOCK_INTERVAL_MS);	
	}

	protected void disarmTimer() {
		Log.d("ScsCommander", "disarmTimer" );
		mTimer.disarmTimer();
	}


	/**
	 * Makes the same mTimer.disarmTimer() call that disarmTimer makes.
	 */
	protected void releaseTimerWakeLock() {
		Log.d("ScsCommander", "releaseTimerWakeLock" );
		mTimer.disarmTimer();
	}

	/**
	 * A second call while the flag is set does not raise the CountingWakeLock count again.
	 */
	private synchronized void acquire() {
		Log.d("ScsCommander", "acquire " + this + " " + mIsLockAquired );
		if(false == mIsLockAquired) {
			CountingWakeLock.acquire();
			mIsLockAquired = true;
		}
	}

	private synchronized void release() {
		Log.d("ScsCommander", "release " + this + " " + mIsLockAquired );
		if (mIsLockAquired) {
			CountingWakeLock.release();
			mIsLockAquired = false;
		}
	}

	/**
	 * Runs from the timer callback under the tracker lock. Clearing mIsMainInterval before
	 * re-arming makes the next expiry count as the final one.
	 */
	private synchronized void onMainIntervalExpired() {
		Log.d("ScsCommander", "onMainIntervalExpired " + this );
		mIsMainInterval = false;
		armTimer(EXPIRY_GRACE_INTERVAL_MS);
	}

	public abstract boolean isUserAction();

	@Override
	protected void finalize() throws Throwable
	{
		Log.d("ScsCommander", "finalize " + this );
		release();
		super.finalize();
	}

	/**
	 * Marks the tracker as answered without broadcasting, so later timer callbacks,
	 * processPaucResponse and processNoResponseEvent do nothing.
	 */
	public synchronized void dispose() 
	{ 
		Log.d("ScsCommander", "dispose " + this );

		// see acquire in constructor

		disarmTimer();

		mResponseSent = true;
		mIsMainInterval = false;
		release();
	}

	public String getUniqueId() {
		return mUniqueId;
	}

	/**
	 * Drops the wake lock. If sendResponse already released it, nothing happens, because release
	 * checks the flag.
	 */
	public void onSendComplete() 
	{
		Log.d("ScsCommander", "onSendComplete " + this );
		release();	
	}

	/**
	 * Example: once the grace interval ends, mExpired is true, so the first call broadcasts
	 * SCS_EXPIRED with its localized text and returns EXPIRED. Later calls return NO_ACTION
	 * because mResponseSent is now set.
	 */
	public synchronized ResponseTrackerResult processNoResponseEvent() 
	{
		ResponseTrackerResult result = ResponseTrackerResult.NO_ACTION;		
		if (mExpired && !mResponseSent) 
		{
			String naturalLanguageResponse = ScsResult.SCS_EXPIRED.getLocalizedString();
			mResponseIntent.putExtra("natural_language_response", naturalLanguageResponse);
			sendResponse(ScsResult.SCS_EXPIRED);
			result = ResponseTrackerResult.EXPIRED;
		}	
		return result;
	}

	protected abstract ResponseTrackerResult doProcessPaucResponse(PaucMessage pauc_message);

	/**
	 * If the tracker is expired and unanswered, this broadcasts SCS_EXPIRED (without the
	 * natural-language extra that processNoResponseEvent adds) and returns EXPIRED. If it is
	 * unexpired and unanswered, the work is delegated to the subclass. If it is already answered,
	 * this returns NO_ACTION and drops the message.
	 */
	public synchronized ResponseTrackerResult processPaucResponse(PaucMessage pauc_message) 
	{
		ResponseTrackerResult result = ResponseTrackerResult.NO_ACTION;		

		if (mExpired) 
		{
			if (!mResponseSent)
			{
				sendResponse(ScsResult.SCS_EXPIRED);
				result = ResponseTrackerResult.EXPIRED;
			}
		}
		else if (!mResponseSent)
		{
			result = doProcessPaucResponse(pauc_message);
			
			// A subclass returns BAD_MESSAGE_TYPE without broadcasting, so the base answers with
			// SCS_INVALID_RESPONSE and still passes BAD_MESSAGE_TYPE back to the caller.
			if (result == ResponseTrackerResult.BAD_MESSAGE_TYPE) 
			{
				sendResponse(ScsResult.SCS_INVALID_RESPONSE);
			}
		}
		
		return result;
	}

	protected void sendResponse(PaucGenericResponse pauc_response)
	{
		// Converts the reply's code to a result and takes that result's localized string as the
		// natural-language text.
		String naturalLanguageResponse = convertPaucResponseCodeToScsResult(pauc_response).getLocalizedString();
		sendResponse(pauc_response, naturalLanguageResponse);
	}

	protected void sendResponse(PaucGenericResponse pauc_response, String naturalLanguageResponse)
	{
		mResponseIntent.putExtra("natural_language_response", naturalLanguageResponse);
		sendResponse(convertPaucResponseCodeToScsResult(pauc_response));
	}

	public void sendResponse(ScsResult result, String naturalLanguageResponse)
	{
		mResponseIntent.putExtra("natural_language_response", naturalLanguageResponse);
		sendResponse(result);
	}

	/**
	 * Every overload ends here. The timer is disarmed before broadcasting so it cannot fire
	 * afterwards. mResponseSent is set after the broadcast, and this method does not check it
	 * itself; callers such as processPaucResponse do.
	 */
	public void sendResponse(ScsResult result)
	{
		Log.d("ScsCommander", "ResponseTracker send response " + result.name() + " this: " + this.toString());

		disarmTimer();

		// Sent as the enum position, so reordering ScsResult constants changes the numbers
		// receivers read.
		mResponseIntent.putExtra("scs_result", result.ordinal());
		mContext.sendBroadcast(mResponseIntent);
		mResponseSent = true;
		release();
	}

	protected Intent getIntent()
	{
		return mResponseIntent;
	}

	protected Context getContext()
	{
		return mContext;
	}

	protected ScsResult convertPaucResponseCodeToScsResult(PaucGenericResponse pauc_response)
	{
		// Example: 404 gives SCS_NOT_FOUND, while any code without a case, such as 401, falls
		// through to SCS_UNKNOWN_ERROR.
		switch (pauc_response.getResponseCode())
		{
		case PAUC_OK:
			return ScsResult.SCS_OK;

		case PAUC_MULTIPLE_CHOICES:
			return ScsResult.SCS_MULTIPLE_CHOICES;

		case PAUC_BAD_REQUEST:
			return ScsResult.SCS_INVALID_PARAMS;

		case PAUC_NOT_FOUND:
			return ScsResult.SCS_NOT_FOUND;

		case PAUC_IS_LOCKED:
			return ScsResult.SCS_IS_LOCKED;

		case PAUC_INTERNAL_ERROR:
			return ScsResult.SCS_INTERNAL_ERROR;

		case PAUC_SERVICE_UNAVAILABLE:
			return ScsResult.SCS_SERVICE_UNAVAILABLE;

		case PAUC_NO_USER_LICENSE:
			return ScsResult.SCS_NO_LICENSE;

		case PAUC_CLIENT_INCOMPATIBLE:
			return ScsResult.SCS_CLIENT_INCOMPATIBLE;

		case PAUC_CALL_FACILITY_NOT_SET:
			return ScsResult.SCS_CALL_FACILITY_NOT_SET;
		}

		return ScsResult.SCS_UNKNOWN_ERROR;
	}

}
