package com.jaltatia.ScsCommander.ui.ActiveCallScreen.ActiveCallData;

import android.widget.TextView;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.voip.VoipAudioManager;

import java.util.Date;

/**
 * Base for calls shown on the active call screen. Identity comes only from call type plus handle,
 * so equals and hashCode ignore every other field.
 */
public abstract class ActiveCallData
{
    private static ScsLog Log = new ScsLog(ActiveCallData.class);

    public enum CallType
    {
        SIP_CALL, EXTERNAL_CALL
    };
    
    // This member is used just to hold a reference to a TextView that will be updated
    // with whatever relevant call state data this instance of ActiveCallData has
    private TextView mCallStateView;

    // The combination of type and handle uniquely identify a
    // Sip or external call. The handle can be null.
    private String mHandle;
    /**
     * Type name followed by handle, e.g. SIP_CALL with handle "42" gives "SIP_CALL42". A null
     * handle is concatenated as the text "null", so two calls of the same type with null handles
     * compare equal.
     */
    private String mUniqueId;           

    private CallType mType;
    private ScsCallFacility.Facility mOurCallFacility;      // facility through which the call is handled
    private boolean mIsBeingRecorded;
    private boolean mIsConferenceCall;
    private boolean mIsAdhocConferenceCall;
    private String mNearEndExtension;
    private String mFarEndExtension;
    private String mFarEndDisplayName;
    private Date mCallStartTime;
    private Date mCurrentStateStartTime;

    /**
     * mType must not be null, because its toString() is used to build the unique id.
     * currentStateStartTime marks when the current call state began, separately from the overall
     * call start.
     */
    protected ActiveCallData(String iCcsCallId,     
                             String nearEndExtenson,
                             String farEndExtension, 
                             String farEndDisplayName,
                             CallType bcmActiveCallType,
                             ScsCallFacility.Facility ourCallFacility,                   
                             Date callStartTime, 
                             Date currentStateStartTime,                                  
                             boolean isBeingRecorded,
                             boolean isConferenceCall,
                             boolean isAdhocConferenceCall)
    {
        mHandle = iCcsCallId;
        mType = bcmActiveCallType;        
        mNearEndExtension = nearEndExtenson;
        mFarEndExtension = farEndExtension;
        mFarEndDisplayName = farEndDisplayName;
        // The type is included in the id so that a SIP call and an external call sharing a handle
        // value get different ids.
        mUniqueId = mType.toString() + mHandle;
        mCurrentStateStartTime = currentStateStartTime;
        mCallStartTime = callStartTime;
        mOurCallFacility = ourCallFacility;
        mIsBeingRecorded = isBeingRecorded;
        mIsConferenceCall = isConferenceCall;
        mIsAdhocConferenceCall = isAdhocConferenceCall;
    }

    // This method will need to be actually implemented in some of the sub-classes underneath.  It should return 
    // the relevant call state string from the appropriate sub-class data container class.
    public abstract int getCallStateAsStringResource();
    
    // This method will need to be actually implemented in some of the sub-classes underneath.  Check the subclass to see if the
    // current call in question is a consultation call.
    public abstract boolean isConsultCall();

    // This method will need to be actually implemented in some of the sub-classes underneath.  Check the subclass to see if the
    // current call in question is being transfered.
    public abstract boolean isBeingConsultativelyTransfered();
    
    // This method will need to be actually implemented in some of the sub-classes underneath.  Check the subclass to see if the
    // current call has transducer in use.
    public abstract VoipAudioManager.TransducerType getTransducerInUse();
    
    // This method will need to be actually implemented in some of the sub-classes underneath.  Check the subclass to see if the
    // current call has capabilities for call recording.
    public abstract boolean isCallRecordingSupported();    
    
    // This method will need to be actually implemented in some of the sub-classes underneath.  Check the subclass to see if the
    // current call is Active.
    public abstract boolean isActive();
    // This method will need to be actually implemented in some of the sub-classes underneath.  Check the subclass to see if the
    // current call is HELD.
    public abstract boolean isHeld();
    // This method will need to be actually implemented in some of the sub-classes underneath.  Check the subclass to see if the
    // current call  is MUTED.
    public abstract boolean isMuted();
    
    public String getNearEndExtension()
    {
        return mNearEndExtension;
    }

    public String getFarEndExtension() 
    {
        return mFarEndExtension;
    }

    public String getFarEndDisplayName()
    {
        return mFarEndDisplayName;
    }

    public String getHandle()
    {
        return mHandle;
    }

    public CallType getType()
    {
        return mType;
    }

    public Date getCallStartTime()
    {
        return mCallStartTime;
    }

    public Date getCurrentStateStartTime()
    {
        return mCurrentStateStartTime;
    }

    public ScsCallFacility.Facility getOurCallFacility()
    {
        return mOurCallFacility;
    }
    
    public boolean isCallBeingRecorded()
    {
        return mIsBeingRecorded;
    }

    public boolean isConferenceCall()
    {
        return mIsConferenceCall;
    }

    /**
     * Hashes only mUniqueId to stay consistent with equals; changing one without the other breaks
     * use in hash-based collections.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mUniqueId == null) ? 0 : mUniqueId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so a subclass instance never equals a base or sibling class
        // instance, even if the ids match.
        if (getClass() != obj.getClass())
            return false;
        ActiveCallData other = (ActiveCallData) obj;
        if (mUniqueId == null)
        {
            if (other.mUniqueId != null)
                return false;
        } else if (!mUniqueId.equals(other.mUniqueId))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // The conference flags and the text view are left out of this string.
        sb.append("ActiveCallData [mHandle=").append(mHandle).append(", mUniqueId=").append(mUniqueId).append(", mType=").append(mType)
                .append(", mOurCallFacility=").append(mOurCallFacility).append(", mNearEndExtension=").append(mNearEndExtension)
                .append(", mFarEndExtension=").append(mFarEndExtension).append(", mFarEndDisplayName=").append(mFarEndDisplayName)
                .append(", mCallStartTime=").append(mCallStartTime).append(", mCurrentStateStartTime=").append(mCurrentStateStartTime)
                .append(", mIsBeingRecorded=").append(mIsBeingRecorded)
                .append("]");
        return sb.toString();
    }

    // Used to configure the container with the appropriate TextView it should be using to display this instance of ActiveCallData's relevant call state data.
    public void setCallStateTextView(TextView callStateTextView) {
	mCallStateView = callStateTextView;
    }

    // Used to access this ActiveCallData instance's container's relevant call state data TextView.
    public TextView getCallStateTextView() {
	return mCallStateView;
    }

    public boolean isAdhocConferenceCall() 
    {
        return mIsAdhocConferenceCall;
    }
}
