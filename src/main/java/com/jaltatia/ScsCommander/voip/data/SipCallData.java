/*
 * Holds the changing state of one SIP call: both end URIs, call and transfer states, timing,
 * recording flag, network type, links to consult or transfer calls, error and conference flags.
 * The two subclasses differ only in the state they set first and in isIncoming. Identity for
 * equals and hashCode is the call handle plus the creation time, so two records with the same
 * handle made in different milliseconds are distinct. The conference flags are derived again from
 * the display name each time the far-end details are set.
 */
package com.jaltatia.ScsCommander.voip.data;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipCallError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public abstract class SipCallData
{
	
	/**
	 * Each state carries a fixed established flag, and isEstablished on the call relays it; only
	 * ANSWERED, ACTIVE and HELD are established.
	 */
	public enum CallState
	{
		TRYING(false),
		RINGING(false),
		ANSWERED(true),
		ACTIVE(true),
		HELD(true),
		REJECTED(false),
		TERMINATING(false),
		TERMINATED(false);
		
		private boolean mbIsEstablished;
		private CallState(boolean established)
		{
			mbIsEstablished = established;
		}
		public boolean isEstablished() {
			return mbIsEstablished;
		}
	}
	
	public enum CallTransferState
	{
		IDLE,
		TRANSFERRING_BLIND,
		TRANSFERRING_CONSULTATIVELY,
		BEINGTRANSFERRED_BLIND,
		BEINGTRANSFERRED_CONSULTATIVELY
	}
	
	private static ScsLog Log = new ScsLog(SipCallData.class);
	
	/**
	 * RINGING is only the field's default; both subclass constructors overwrite it as soon as
	 * super returns.
	 */
	private CallState mCallState = CallState.RINGING;
	private CallTransferState mCallTransferState = CallTransferState.IDLE;
	private String mSipCallhandle;
	private String mExternalCallhandle;
	private String mFarEndSipUri;
	private String mFarEndDisplayName;
	private String mOurEndSipUri;
	private boolean mIsBeingRecorded;
	private long mStartTimeMillisec;
	private ScsCommander.NetworkConnectionType mNetworkType;
	private long mAnswerTimeMillisec;
	private boolean mHasEarlyMedia;
	
	private SipCallData mConsultCall;
	private String mTransferTarget;
	private SipCallData mTransferCall;
	
	private VoipCallError mError;
	
	private boolean mIsConferenceCall;
	private boolean mIsAdhocConferenceCall;
	
	private final String CONF_SPACE = "Conf ";
	
	SipCallData(String ourEndSipUri, String sipCallhandle, String farEndSipUri, String farEndDisplayName, boolean isConferenceCall)
	{
		mSipCallhandle = sipCallhandle;
		// Only the constructor decodes the far-end URI; for example "a%40b" is stored as "a@b".
		mFarEndSipUri = getDecodedUTF8(farEndSipUri);
		mOurEndSipUri = ourEndSipUri;
		mFarEndDisplayName = farEndDisplayName;
		mStartTimeMillisec = System.currentTimeMillis();
		// The network type is sampled once, at creation: MOBILE unless the app reports the active
		// network as WiFi at that moment.
		mNetworkType = ScsCommander.NetworkConnectionType.MOBILE;
		if (ScsCommander.getInstance().isActiveNetworkWiFi()) {
			mNetworkType = ScsCommander.NetworkConnectionType.WIFI;
		}
		mAnswerTimeMillisec = 0;
		mHasEarlyMedia = false;
		mError = VoipCallError.NO_ERROR;
		mIsConferenceCall = isConferenceCall;
		// Must run after mIsConferenceCall and mFarEndDisplayName are assigned, because it reads
		// both.
		setIsAdhocConferenceCall();
		Log.d("ScsCommander", "ctor handle " + mSipCallhandle + " start: " +  mStartTimeMillisec + " " + this);
	}
	
	@Override
	public boolean equals(Object otherMeetingData)
	{
		if (otherMeetingData == null) {
			return false;
		}
		if (!(otherMeetingData instanceof SipCallData)) {
			return false;
		}
		SipCallData other = (SipCallData) otherMeetingData;
		StringBuffer thisStr = new StringBuffer();
		// The key concatenates handle and start time: handle "h7" created at 1000 gives "h71000".
		// A null handle is appended as "null".
		thisStr.append(mSipCallhandle).append(mStartTimeMillisec);
		StringBuffer otherStr = new StringBuffer();
		otherStr.append(other.mSipCallhandle).append(other.mStartTimeMillisec);
		return thisStr.toString().equals(otherStr.toString());
	}
	
	@Override
	public int hashCode() 
	{
		// Builds the same handle-plus-start-time string as equals, so equal records hash alike.
		StringBuffer thisStr = new StringBuffer();
		thisStr.append(mSipCallhandle).append(mStartTimeMillisec);
		return thisStr.toString().hashCode();
	}
	
	public void updateCallData(String externalCallhandle, boolean isBeingRecorded)
	{
		Log.d("ScsCommander", "updateCallData " + this);
		mExternalCallhandle = externalCallhandle;
		mIsBeingRecorded = isBeingRecorded;
		Log.d("ScsCommander", "updateCallData extHandle " + mExternalCallhandle + " recording " + mIsBeingRecorded);
	}
	
	public void updateCallData(String farEndDisplayName, String farEndSipUri)
	{
		Log.d("ScsCommander", "updateCallData " + this);
		mFarEndDisplayName = farEndDisplayName;
		// Stored as given, without the URL decoding the constructor applies.
		mFarEndSipUri = farEndSipUri;
		// Re-derives the conference flags from the new display name; this can turn them on but
		// never off.
		setIsAdhocConferenceCall();
		
		Log.d("ScsCommander", "updateCallData display " + mFarEndDisplayName + " sipUri " + mFarEndSipUri);
	}
	
	public void setCallState(CallState callState)
	{
		mCallState = callState;
	}
	
	public void setCallTransferState(CallTransferState callTransferState)
	{
		mCallTransferState = callTransferState;
	}

	public void callAnswered()
	{
		// getCallAnswerTimeMillisec returns 0 until this has been called.
		mAnswerTimeMillisec = System.currentTimeMillis();
		Log.d("ScsCommander", "callAnswered handle " + mSipCallhandle + " answered: " +  mAnswerTimeMillisec);
	}
	
	public CallState getCallState()
	{
		return mCallState;
	}
	
	public CallTransferState getCallTransferState()
	{
		return mCallTransferState;
	}
	
	public boolean isTrying()
	{
		return (mCallState == CallState.TRYING);
	}
	
	public boolean isRinging()
	{
		return (mCallState == CallState.RINGING);
	}
	
	public boolean hasEarlyMedia()
	{
		return mHasEarlyMedia;
	}
	
	public void setHasEarlyMedia(boolean hasEarlyMedia)
	{
		mHasEarlyMedia = hasEarlyMedia;
	}
	
	public boolean isActive()
	{
		return (mCallState == CallState.ACTIVE);
	}
	
	public boolean isEstablished()
	{
		return (mCallState.isEstablished());
	}
	
	public boolean isHeld()
	{
		return (mCallState == CallState.HELD);
	}
	
	public abstract boolean isIncoming();
	
	public boolean isOutgoing()
	{
		return !isIncoming();
	}
	
	public String getHandle()
	{
		return mSipCallhandle;
	}
	
	public String getExternalCallHandle()
	{
		return mExternalCallhandle;
	}
	
	public boolean isBeingRecorded()
	{
		return mIsBeingRecorded;
	}
	
	public ScsCommander.NetworkConnectionType getCallNetworkType()
	{
		return mNetworkType;
	}
	
	public String getFarEndUri()
	{
		return mFarEndSipUri;
	}
	
	public String getFarEndUserId()
	{
		if (mFarEndSipUri == null) {
			return null;
		}
		// Keeps the part before the first "@": "alice@host" gives "alice", and a URI without "@"
		// comes back whole.
		String userId = mFarEndSipUri.split("@")[0];
		return userId;
	}
	
	public String getFarEndDisplayName()
	{
		return mFarEndDisplayName;
	}
	
	public String getOurEndUri()
	{
		return mOurEndSipUri;
	}
	
	public String getOurEndUserId()
	{
		if (mOurEndSipUri == null) {
			return null;
		}
		String userId = mOurEndSipUri.split("@")[0];
		return userId;
	}
	
	public long getCallStartTimeMillisec()
	{
		return mStartTimeMillisec;
	}
	
	public long getCallAnswerTimeMillisec()
	{
		return mAnswerTimeMillisec;
	}
	
	public void setTransferTarget(String transferTarget)
	{
		mTransferTarget = transferTarget;
	}
	
	public String getTransferTarget()
	{
		return mTransferTarget;
	}
	
	public void setConsultCall(SipCallData consultCall)
	{
		mConsultCall = consultCall;
	}
	
	public SipCallData getConsultCall()
	{
		return mConsultCall;
	}
	
	public void setTransferCall(SipCallData transferCall)
	{
		mTransferCall = transferCall;
	}
	
	public SipCallData getTransferCall()
	{
		return mTransferCall;
	}
	
	/**
	 * The two links are set on their own by setTransferCall and setConsultCall. A call is a
	 * consult call when its transfer link is set, and it is being consultatively transferred when
	 * its consult link is set.
	 */
	public boolean isConsultCall()
	{
		return (mTransferCall != null);
	}
	
	public boolean isBeingConsultativelyTransfered()
	{
		return (mConsultCall != null);
	}
	
	public void setCallError(VoipCallError error)
	{
		mError = error;
	}
	
	public VoipCallError getCallError()
	{
		return mError;
	}
	
	public boolean isConferenceCall()
	{
		return (mIsConferenceCall);
	}
	
	public boolean isAdhocConferenceCall()
	{
		return (mIsAdhocConferenceCall);
	}
	
	/**
	 * Decodes %XX escapes as UTF-8 and turns '+' into a space. If the charset is unsupported, it
	 * logs the input and returns it unchanged.
	 */
	private String getDecodedUTF8(String encodedUriString)
	{
		String utf8UriString = null;		 
		try {
			utf8UriString = URLDecoder.decode(encodedUriString, "UTF-8");
		}catch (UnsupportedEncodingException e) {
			Log.e("ScsCommander", "URLDecoding failed for farEndUri = " + encodedUriString);
			e.printStackTrace();
		}
		
		if (utf8UriString != null) {
			return utf8UriString;
		}
		
		return encodedUriString;
	}
	
	/**
	 * Marks an ad hoc conference only when the call is not already a conference and the display
	 * name begins with "Conf ". For example, "Conf 42" sets both flags and "Confirm" sets neither.
	 * Nothing here clears them.
	 */
	private void setIsAdhocConferenceCall()
	{
		if ((!mIsConferenceCall) && mFarEndDisplayName.startsWith(CONF_SPACE)) {
			mIsAdhocConferenceCall = true;
			mIsConferenceCall = true;
		}
	}
}
