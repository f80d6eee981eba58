/*
 * Holds one call's details, taken from a parsed Call message and passed between Android components
 * as a Parcelable. The public constructor copies the call's fields. It parses the start time with
 * a shared formatter and falls back to the current time. It decodes the call facility from the
 * correlator id, leaving the default of work when decoding yields nothing. writeToParcel and the
 * private Parcel constructor must read and write fields in the same order. Equality and hashing
 * depend only on the call id.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.MakeCallDataCodec;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.renratro.commons.paucparser.messages.complextypes.Call;

/**
 * Call info data
 * 
 */
public class ExternalCallData implements Parcelable {

	/**
	 * Enables Parcelable creation
	 */
    public static final Parcelable.Creator<ExternalCallData> CREATOR = new Parcelable.Creator<ExternalCallData>() { 
        // Android calls this to rebuild an instance from a parcel, through the private Parcel
        // constructor.
        public ExternalCallData createFromParcel(Parcel in) { 
            return new ExternalCallData(in); 
        } 
        
        public ExternalCallData[] newArray(int size) { 
            return new ExternalCallData[size]; 
        } 
    };

	private static ScsLog Log = new ScsLog(ExternalCallData.class);
    
	public String getCallId() {
		return mCallId;
	}

	public void setCallBeingRecored(boolean isBeingRecorded) {
		this.mIsBeingRecorded = isBeingRecorded;
	}
	
	public boolean isCallBeingRecored() {
		return mIsBeingRecorded;
	}

	public String getFarEndNumber() {
        return mFarEndNumber;
    }
	
	public String getFarEndDisplayName() {
		return mFarEndDisplayName;
	}
	
    public String getNearEndNumber() {
        return mNearEndNumber;
    }

    public long getAnswerTimeInMsec() {
        return mAnswerTime.getTime();
    }
    
    /**
     * Non-null after the public constructor, but null when rebuilt from a parcel that carried the
     * -1 marker.
     */
    public Date getAnswerTime() {
        return mAnswerTime;
    }    

    public void setAnswerTime(Date answerTime) {
        this.mAnswerTime = answerTime;
    }

    /**
     * The pattern is day-month-year, 24-hour time and a numeric zone offset. One static instance
     * is shared by all constructions, and SimpleDateFormat is not thread-safe, so parsing below
     * locks on it.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z");
    
    public ExternalCallData(Call paucCall) {
    	
        mCallId = paucCall.getCallId();
        mFarEndNumber = paucCall.getFarEndNumber();
        mNearEndNumber = paucCall.getNearEndNumber();
        mFarEndDisplayName = paucCall.getFarEndDisplayName();
        mIsBeingRecorded = paucCall.getIsBeingRecorded();
        mIsConferenceCall = paucCall.getIsConferenceCall();
        mIsAdhocConferenceCall = paucCall.getIsAdhoc();

        Log.i("ScsCommander", " ExternalCallData ::: getIsAdhoc "+mIsAdhocConferenceCall+",  mFarEndDisplayName "+mFarEndDisplayName);
        
        // A missing or unparseable start time both become the current time, so the public
        // constructor never leaves mAnswerTime null.
        if (paucCall.getStartTime() != null) {
            synchronized (formatter) {
                try {
                	mAnswerTime = formatter.parse(paucCall.getStartTime());                
                }
                catch (Exception ex) {
                	Log.w("ScsCommander", "ExternalCallData failed to parse date: " + paucCall.getStartTime(), ex);
                	mAnswerTime = new Date(); // In this case, use now
                }
            }
        }
        else {
        	mAnswerTime = new Date(); // In this case, use now
        }
          
        // The facility is overwritten only when the codec reports a valid correlator id and
        // returns a non-null facility; otherwise the field keeps its work default.
        MakeCallDataCodec makeCallDataCodec = new MakeCallDataCodec(paucCall.getCorrelatorId());
        if (makeCallDataCodec.isValid()) {
        	ScsCallFacility scsCallFacility = makeCallDataCodec.getCallFacility();            
        	if (scsCallFacility != null) {
        		mCallFacility = scsCallFacility.getCallFacility();            
        	}
        }        
    }
    
    public ScsCallFacility.Facility getCallFacility() {
        return mCallFacility;
    }
    
	@Override
	public String toString() {
		return "ExternalCallData [mCallId=" + mCallId + ", mFarEndNumber="
				+ mFarEndNumber + ", mNearEndNumber=" + mNearEndNumber
				+ ", mStartTime=" + mAnswerTime + ", mCallFacility="
				+ mCallFacility +", mFarEndDisplayName="+mFarEndDisplayName+", mIsBeingRecorded="+mIsBeingRecorded+", mIsConferenceCall "+mIsConferenceCall+",  mIsAdhocConferenceCall "+mIsAdhocConferenceCall+"]";
	}

    @Override
    public boolean equals(Object that) {

        if (this == that) {
            return true;
        }

        // This also returns false when the argument is null.
        if (!(that instanceof ExternalCallData)) {
            return false;
        }

        ExternalCallData thatData = (ExternalCallData) that;   
        // Only call ids are compared, so two snapshots of the same call with different flags or
        // times are equal.
        return (this.getCallId().equals(thatData.getCallId()));
    }

    @Override
    public int hashCode()  {
        int result = 1;
        // This uses the same single field as equals; a null call id gives 31 * 1 + 0 = 31.
        result = 31 * result + ((getCallId() == null) ? 0 : getCallId().hashCode());
        return result;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mCallId); 
		out.writeString(mNearEndNumber); 
		out.writeString(mFarEndNumber);
		// The recording flag travels as a one-element boolean array; the reader must supply an
		// array of length 1 to read it back.
		boolean[] recordedFlag = {mIsBeingRecorded};
		out.writeBooleanArray(recordedFlag);
		out.writeString(mFarEndDisplayName);
		// -1 marks a missing answer time and is turned back into null on read.
		out.writeLong(mAnswerTime == null ? -1 : mAnswerTime.getTime());
		// A null facility is written as an empty string. On read, valueOf("") throws, so the value
		// comes back as work.
		out.writeString(mCallFacility == null ? "" : mCallFacility.toString());
		// Both conference flags are encoded as 1 or 0, and the reader treats only 1 as true.
		out.writeInt(mIsConferenceCall  ? 1 : 0);
		out.writeInt(mIsAdhocConferenceCall  ? 1 : 0);
		
	}  
    
    /**
     * The reads mirror writeToParcel step by step; reordering or adding a field on one side only
     * would shift every later value.
     */
    private ExternalCallData(Parcel in) {
    	mCallId = in.readString();
    	mNearEndNumber = in.readString();
    	mFarEndNumber = in.readString(); 
    	boolean[] recordedFlag = new boolean[1];
    	in.readBooleanArray(recordedFlag);
    	mIsBeingRecorded = recordedFlag[0];

    	mFarEndDisplayName = in.readString();
    	long time = in.readLong();
    	mAnswerTime = (time == -1 ? null : new Date(time));
    	String value = in.readString();   
    	
    	// valueOf needs an exact enum constant name. An empty, null or unknown string raises an
    	// exception here, and the catch maps it to work.
    	try {
    		mCallFacility = ScsCallFacility.Facility.valueOf(value);
    	} 
    	catch (Exception e) {
    		mCallFacility = ScsCallFacility.Facility.work;
    	}
    	mIsConferenceCall=  in.readInt() == 1 ? true : false;
    	mIsAdhocConferenceCall=  in.readInt() == 1 ? true : false;
	}  

    
    private String mCallId;
    private String mFarEndNumber;
    private String mNearEndNumber;
    private Date mAnswerTime;
    private String  mFarEndDisplayName;
    private boolean mIsBeingRecorded;
    private boolean mIsConferenceCall;
    private boolean mIsAdhocConferenceCall;
    /**
     * This default survives whenever the public constructor cannot decode a facility.
     */
    private ScsCallFacility.Facility mCallFacility = ScsCallFacility.Facility.work;
	public boolean isConferenceCall() {
		return mIsConferenceCall;
	}
	public boolean isAdhocConferenceCall() {
		return mIsAdhocConferenceCall;
	}    
}
