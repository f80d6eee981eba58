/*
 * Holds one call log record received from the server as a CallRecord, converts its PAUC enum
 * values into mirror enums, and passes it between Android components as a Parcelable. The
 * CallRecord constructor fills the fields through the setters and picks a caller name by falling
 * back from name to extension to the parsed SIP id. setDate keeps both a parsed Date and its text;
 * writeToParcel and readFromParcel move the text and parse it again, and the two methods must keep
 * the same field order. equals, hashCode, getHash and compareTo rest on the unique id alone, while
 * LatestCallLogFirstComparator orders entries by date. getType derives the entry type from
 * direction and termination, and seType writes that pair back.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.notifications.Hashable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;
import org.renratro.commons.paucparser.messages.complextypes.CallDirection;
import org.renratro.commons.paucparser.messages.complextypes.CallLogType;
import org.renratro.commons.paucparser.messages.complextypes.CallRecord;
import org.renratro.commons.paucparser.messages.complextypes.CallTermination;

/**
 * A call log entry as delivered by the SCS server, describing the other party of the call.
 */
public class CallLogEntry implements Parcelable, Comparable<CallLogEntry>, Hashable
{
    /**
     * Static logger shared by every instance and by the warnings in the nested enums' fromPaucType
     * methods.
     */
    private static ScsLog  Log                       = new ScsLog(CallLogEntry.class);

    

    /* Member data */
    private String         mUniqueId;

    /**
     * Total duration in seconds; getDurationAsString splits it into hours, minutes and seconds.
     */
    private int            mDurationInSec;

    private int            mNumOfCalls;

    private String         mCallerName;

    private String         mCallerNumber;

    private String         mCallerSipId;

    private String         mCallerJid;

    /**
     * Copied from the CallRecord user details; parcelled as a one-element boolean array.
     */
    private boolean        mbIsCallerLocal;

    private CallLogChangeType mChangeType;

    private CallLogDirection  mDirection;

    private CallLogTermination   mTermination;

    /**
     * Text form of mDate. It is the only date value parcelled, so readFromParcel can rebuild
     * mDate. After a failed parse it holds the formatted epoch instead of the rejected input.
     */
    private String         mDateAsString;
    
    private Date	       mDate;
    
    /**
     * Day-month-year, 24-hour time and a numeric zone offset such as +0100. SimpleDateFormat keeps
     * mutable state, so setDate parses and formats only inside synchronized (formatter), because
     * one instance serves the whole class.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat(
            "dd-MM-yyyy HH:mm:ss Z");

    /**
     * A getter for displaying the contact. It will try to get the caller first Name,
     * If that does not exist, it retrieves the phone number. If that does not exist
     * it retrieves the sipId and as a last resort it will retrieves the jid.
     * @return displayable name
     */
    public String getDisplayableName()
    {
        // Returns the caller name if it is non-empty. Otherwise it returns the number if that is
        // non-empty, otherwise the user part that Smack's parseName takes from the SIP id, so
        // "user@host" gives "user".
        String callerName = getCallerName();

        if ((callerName == null) || (callerName.length() == 0))
        {
            if ((getCallerNumber() == null) || (getCallerNumber().length() == 0))
            {
                if ((getCallerSipId() != null) && (getCallerSipId().length() != 0))
                {
                    callerName = StringUtils.parseName(getCallerSipId());
                }
            }
            else
            {
                callerName = getCallerNumber();
            }

            // Reached when the number was empty and the SIP id was null, empty, or parsed to an
            // empty name. The jid is then returned as it is, even if it is null.
            if ((callerName == null) || (callerName.length() == 0))
            {
                callerName = getCallerJid();
            }
        }

        return callerName;
    }

    public String getUniqueId()
    {
        return mUniqueId;
    }

    public void setUniqueId(String mUniqueId)
    {
        this.mUniqueId = mUniqueId;
    }

    public void setDate(String date)
    {
    	// A null input becomes an empty string, so it takes the same epoch fallback as any other
    	// unparsable text.
    	if (date == null)
        {
            Log.w("ScsCommander", "setDate date is null");
            date = "";
        }

        synchronized (formatter)
        {
            try
            {
                mDate = formatter.parse(date);
                
                // The text is stored only after the parse succeeds, so mDate and mDateAsString
                // always describe the same instant.
                mDateAsString = date;
            }
            catch (ParseException e)
            {
            	// The fallback is the epoch, Date(0). Formatting it back to text means a later
            	// readFromParcel parses successfully and yields the same epoch again.
            	mDate = new Date(0);
                
            	mDateAsString = formatter.format(mDate);

                Log.w("ScsCommander", "setDate failed to parse date: " + date);
            }
        }
    }
    
    public Date getDate()
    {
    	return mDate;
    }

    public void setDuration(int durationInSec)
    {
        mDurationInSec = durationInSec;
    }

    public int getDuration()
    {
        return mDurationInSec;
    }

    public void setNumOfCalls(int numOfCalls)
    {
        mNumOfCalls = numOfCalls;
    }

    public int getNumOfCalls()
    {
        return mNumOfCalls;
    }

    public String getDurationAsString()
    {
        // For 3725 seconds: 3725 / 3600 = 1 hour, (3725 % 3600) / 60 = 125 / 60 = 2 minutes, and
        // 3725 % 60 = 5 seconds, giving "1:02:05". Hours are not padded and have no upper limit.
        return String.format("%d:%02d:%02d", mDurationInSec / 3600, (mDurationInSec % 3600) / 60, (mDurationInSec % 60));
    }

    public String getCallerName()
    {
        return mCallerName;
    }

    public void setCallerName(String name)
    {
        mCallerName = name;
    }

    public String getCallerNumber()
    {
        return mCallerNumber;
    }

    public void setCallerNumber(String number)
    {
        mCallerNumber = number;
    }

    public void setCallerSipId(String id)
    {
        mCallerSipId = id;
    }

    public String getCallerSipId()
    {
        return mCallerSipId;
    }

    public void setCallerJid(String jid)
    {
        mCallerJid = jid;
    }

    public String getCallerJid()
    {
        return mCallerJid;
    }

    public void setIsCallerLocal(boolean bIsLocal)
    {
        mbIsCallerLocal = bIsLocal;
    }

    public boolean isCallerLocal()
    {
        return mbIsCallerLocal;
    }

    public CallLogChangeType getChangeType()
    {
        return mChangeType;
    }

    public void setChangeType(CallLogChangeType changeType)
    {
        this.mChangeType = changeType;
    }

    public CallLogDirection getDirection()
    {
        return mDirection;
    }

    public void setDirection(CallLogDirection direction)
    {
        this.mDirection = direction;
    }

    public CallLogTermination getTermination()
    {
        return mTermination;
    }

    public void setTermination(CallLogTermination mTermination)
    {
        this.mTermination = mTermination;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public int getHash()
    {
        // Uses the same hash as hashCode, but the unique id must be non-null here because no null
        // check is made.
        return getUniqueId().hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A Parcel is read by position, so these writes must stay in exactly the order
        // readFromParcel reads them back.
        dest.writeString(mUniqueId);
        dest.writeInt(mDurationInSec);
        dest.writeInt(mNumOfCalls);
        dest.writeString(mCallerName);
        dest.writeString(mCallerNumber);
        dest.writeString(mCallerSipId);
        dest.writeString(mCallerJid);

        // The single flag goes out as a one-element array; readFromParcel reads it into an array
        // of the same length.
        boolean[] boolArray = new boolean[]
        { mbIsCallerLocal };
        dest.writeBooleanArray(boolArray);

        // Enums travel by constant name, so these three fields must be non-null or name() throws.
        // On the reading side valueOf needs a constant with the identical name, or it throws
        // IllegalArgumentException.
        dest.writeString(mChangeType.name());
        dest.writeString(mDirection.name());
        dest.writeString(mTermination.name());
        // Only the text of the date is written; the receiver rebuilds the Date from it.
        dest.writeString(mDateAsString);
    }

    /**
     * Reads data from an existing parcel. The parcel must specify the same
     * number of fields as does this class. 
     * @param activityParcel the existing parcel to read data from
     */
    public void readFromParcel(Parcel activityParcel )
    { 
    	// Reads in the same order writeToParcel writes, one value per field.
    	mUniqueId = activityParcel.readString();
        mDurationInSec  = activityParcel.readInt();
        mNumOfCalls  = activityParcel.readInt();
        mCallerName = activityParcel.readString();
        mCallerNumber = activityParcel.readString();
        mCallerSipId = activityParcel.readString();
        mCallerJid = activityParcel.readString();
        boolean[] boolArray = new boolean[]
        { false };
        activityParcel.readBooleanArray(boolArray);
        mbIsCallerLocal = boolArray[0];

        mChangeType = CallLogChangeType.valueOf(activityParcel.readString());
        mDirection = CallLogDirection.valueOf(activityParcel.readString());
        mTermination = CallLogTermination.valueOf(activityParcel.readString());
        this.mDateAsString = activityParcel.readString();
        // Rebuilds mDate from the text. A null or unparsable string leaves both fields on the
        // epoch fallback.
        setDate(mDateAsString); // parse the date string into mDate
    } 

    /**
     * Leaves every field at its default, so the change type, direction and termination are null.
     * These must be set before writeToParcel or before any call to getDate().toString().
     */
    public CallLogEntry()
    {
        
    }
    
    /**
     * Copies id, date, duration, call count, jid and the local flag straight from the record. A
     * name is then chosen: the record's name if non-empty, else its extension if non-empty, else
     * parseName of the SIP id, else "" when the SIP id is null.
     */
    public CallLogEntry(CallRecord aCallRecord)
    {
        setUniqueId(aCallRecord.getId());
        setDate(aCallRecord.getDate());
        setDuration(aCallRecord.getDuration());
        setNumOfCalls(aCallRecord.getNumCalls());
        setCallerJid(aCallRecord.getCallableUserDetails().getImId());
        setIsCallerLocal(aCallRecord.getCallableUserDetails().getIsLocal());

        String name = aCallRecord.getCallableUserDetails().getName();
        String extension = aCallRecord.getCallableUserDetails().getExtension();
        String sipId = aCallRecord.getCallableUserDetails().getSipId();

        if ((name == null) || (name.length() == 0))
        {
            if ((extension == null) || (extension.length() == 0))
            {
                if (sipId == null)
                {
                    name = "";
                }
                else
                {
                    name = StringUtils.parseName(sipId);
                }
            }
            else
            {
                name = extension;
            }
        }

        // Each fromPaucType returns UNINITIALIZED when the inner PAUC value is null or has no
        // mirror constant. The wrapper objects returned by the record itself are dereferenced
        // directly, so they must be present.
        setChangeType(CallLogChangeType.fromPaucType(aCallRecord.getCallLogChangeType().getCallLogChangeType()));
        setDirection(CallLogDirection.fromPaucType(aCallRecord.getCallDirection().getCallDirection()));
        setTermination(CallLogTermination.fromPaucType(aCallRecord.getCallTermination().getCallTermination()));

        setCallerName(name);
        // The extension is stored as the number even when it was also used as the name.
        setCallerNumber(extension);
        setCallerSipId(sipId);

        // getDate() is non-null here because setDate always assigns mDate, either the parsed value
        // or the epoch. getType() is derived from the direction and termination set just above.
        Log.d("ScsCommander", "CallLogEntry id: " + getUniqueId() + " date: " + getDate().toString() + " dir: " + getDirection().name() + " term: " + getTermination().name()
                + " type: " + getType().name() + " length: " + getDuration() + " numCalls: " + getNumOfCalls() + " local: " + isCallerLocal()
                + " name: " + getCallerName() + " number: " + getCallerNumber() + " sip: " + getCallerSipId() + " jid: " + getCallerJid());
    }
    
    /**
     * Used only by CREATOR; all state comes from readFromParcel.
     */
    private CallLogEntry(Parcel pc)
    {
    	 readFromParcel(pc);
    }
    
    /**
     * Returns a copy of this entry.
     */
    public CallLogEntry copy()
    {
        // Strings and enum values are immutable, but the new entry shares the same Date object as
        // this one.
        CallLogEntry newInstance = new CallLogEntry();
        
        newInstance.mUniqueId = mUniqueId;
        newInstance.mDurationInSec = mDurationInSec;
        newInstance.mNumOfCalls = mNumOfCalls;
        newInstance.mCallerName = mCallerName;
        newInstance.mCallerNumber = mCallerNumber;
        newInstance.mCallerJid = mCallerJid;
        newInstance.mCallerSipId = mCallerSipId;
        newInstance.mbIsCallerLocal = mbIsCallerLocal;
        newInstance.mChangeType = mChangeType;
        newInstance.mDirection  = mDirection;
        newInstance.mTermination = mTermination;
        newInstance.mDateAsString = mDateAsString;
        newInstance.mDate = mDate;
        return newInstance;
    }

    /*************************** Inner classes *****************************************/
    
    public enum CallLogChangeType {
    	/**
    	 * Each constant stores its PAUC counterpart and that counterpart's name(). fromPaucType
    	 * matches on the counterpart by reference.
    	 */
    	ADDED 		    (org.renratro.commons.paucparser.messages.complextypes.CallLogChangeType.CallLogChangeTypeEnum.added.name(),
    	                 org.renratro.commons.paucparser.messages.complextypes.CallLogChangeType.CallLogChangeTypeEnum.added),
    	MODIFIED 	    (org.renratro.commons.paucparser.messages.complextypes.CallLogChangeType.CallLogChangeTypeEnum.modified.name(),
    	                 org.renratro.commons.paucparser.messages.complextypes.CallLogChangeType.CallLogChangeTypeEnum.modified),
    	DELETED 	    (org.renratro.commons.paucparser.messages.complextypes.CallLogChangeType.CallLogChangeTypeEnum.deleted.name(),
    	                 org.renratro.commons.paucparser.messages.complextypes.CallLogChangeType.CallLogChangeTypeEnum.deleted),
    	/**
    	 * Maps to NOT_INITIALIZED. It is also the result for a null value or for one with no
    	 * match.
    	 */
    	UNINITIALIZED 	(org.renratro.commons.paucparser.messages.complextypes.CallLogChangeType.CallLogChangeTypeEnum.NOT_INITIALIZED.name(),
    	                 org.renratro.commons.paucparser.messages.complextypes.CallLogChangeType.CallLogChangeTypeEnum.NOT_INITIALIZED);

    	private String mString;
    	private org.renratro.commons.paucparser.messages.complextypes.CallLogChangeType.CallLogChangeTypeEnum mPaucEquivalent;

    	CallLogChangeType(String string, org.renratro.commons.paucparser.messages.complextypes.CallLogChangeType.CallLogChangeTypeEnum paucEquivalent) {
    		this.mString = string;
    		this.mPaucEquivalent = paucEquivalent;
    	}

    	public org.renratro.commons.paucparser.messages.complextypes.CallLogChangeType.CallLogChangeTypeEnum toPaucType() {
    		return this.mPaucEquivalent;
    	}

    	public String getType() {
    		return this.mString;
    	}

    	public static CallLogChangeType fromPaucType(org.renratro.commons.paucparser.messages.complextypes.CallLogChangeType.CallLogChangeTypeEnum paucValue)
    	{
    		if (paucValue == null)
    		{
    			return CallLogChangeType.UNINITIALIZED;
    		}

    		// Scans values() in declaration order and compares enum references, returning the
    		// first constant whose counterpart is identical.
    		for (CallLogChangeType change : CallLogChangeType.values())
    		{
    			if (change.toPaucType() == paucValue)
    			{
    				return change;
    			}
    		}

    		Log.w("ScsCommander", "CallLogChangeType.fromPaucType no equivalent for Pauc type: " + paucValue);
    		return CallLogChangeType.UNINITIALIZED;
    	}
    }
    
    public enum CallLogDirection {
    	/**
    	 * Same mapping scheme as CallLogChangeType. getType treats only INBOUND and OUTBOUND as
    	 * known directions.
    	 */
    	INBOUND 		(CallDirection.CallDirectionEnum.inbound.name(), 		   CallDirection.CallDirectionEnum.inbound),
    	OUTBOUND 		(CallDirection.CallDirectionEnum.outbound.name(), 		   CallDirection.CallDirectionEnum.outbound),
    	UNINITIALIZED 	(CallDirection.CallDirectionEnum.NOT_INITIALIZED.name(), CallDirection.CallDirectionEnum.NOT_INITIALIZED);

    	private String mString;
    	private CallDirection.CallDirectionEnum mPaucEquivalent;

    	CallLogDirection(String string, CallDirection.CallDirectionEnum paucEquivalent) {
    		this.mString = string;
    		this.mPaucEquivalent = paucEquivalent;
    	}

    	public CallDirection.CallDirectionEnum toPaucType() {
    		return this.mPaucEquivalent;
    	}

    	public String getType() {
    		return this.mString;
    	}

    	public static CallLogDirection fromPaucType(CallDirection.CallDirectionEnum paucValue)
    	{
    		if (paucValue == null)
    		{
    			return CallLogDirection.UNINITIALIZED;
    		}

    		for (CallLogDirection direction : CallLogDirection.values())
    		{
    			if (direction.toPaucType() == paucValue)
    			{
    				return direction;
    			}
    		}

    		Log.w("ScsCommander", "CallLogDirection.fromPaucType no equivalent for Pauc type: " + paucValue);
    		return CallLogDirection.UNINITIALIZED;
    	}
    }
    
    public enum CallLogTermination {
    	/**
    	 * ABANDONED is the termination that getType turns into MISSED for inbound calls. seType
    	 * writes COMPLETE for inbound and outbound entries.
    	 */
    	ABANDONED 		(CallTermination.CallTerminationEnum.abandoned.name(),       CallTermination.CallTerminationEnum.abandoned),
    	COMPLETE 	    (CallTermination.CallTerminationEnum.complete.name(), 	     CallTermination.CallTerminationEnum.complete),
    	FAILED        	(CallTermination.CallTerminationEnum.failed.name(), 	     CallTermination.CallTerminationEnum.failed),
    	VOICEMAIL     	(CallTermination.CallTerminationEnum.voicemail.name(), 	     CallTermination.CallTerminationEnum.voicemail),
    	UNKNOWN 	    (CallTermination.CallTerminationEnum.unknown.name(), 	     CallTermination.CallTerminationEnum.unknown),
    	UNINITIALIZED 	(CallTermination.CallTerminationEnum.NOT_INITIALIZED.name(), CallTermination.CallTerminationEnum.NOT_INITIALIZED);

    	private String mString;
    	private CallTermination.CallTerminationEnum mPaucEquivalent;

    	CallLogTermination(String string,    CallTermination.CallTerminationEnum paucEquivalent) {
    		this.mString = string;
    		this.mPaucEquivalent = paucEquivalent;
    	}

    	public CallTermination.CallTerminationEnum toPaucType() {
    		return this.mPaucEquivalent;
    	}

    	public String getType() {
    		return this.mString;
    	}

    	public static CallLogTermination fromPaucType(CallTermination.CallTerminationEnum paucValue)
    	{
    		if (paucValue == null)
    		{
    			return CallLogTermination.UNINITIALIZED;
    		}

    		for (CallLogTermination term : CallLogTermination.values())
    		{
    			if (term.toPaucType() == paucValue)
    			{
    				return term;
    			}
    		}

    		Log.w("ScsCommander", "CallLogTermination.fromPaucType no equivalent for Pauc type: " + paucValue);
    		return CallLogTermination.UNINITIALIZED;
    	}
    }

    public enum CallLogEntryType {
        /**
         * ALL is mapped to and from PAUC, but getType never returns it and seType ignores it.
         */
        INBOUND 		(CallLogType.CallLogTypeEnum.inbound.name(), 	      CallLogType.CallLogTypeEnum.inbound),
        OUTBOUND 		(CallLogType.CallLogTypeEnum.outbound.name(), 	      CallLogType.CallLogTypeEnum.outbound),
    	MISSED 	        (CallLogType.CallLogTypeEnum.missed.name(), 	      CallLogType.CallLogTypeEnum.missed),
    	ALL             (CallLogType.CallLogTypeEnum.all.name(), 	          CallLogType.CallLogTypeEnum.all),
    	UNINITIALIZED 	(CallLogType.CallLogTypeEnum.NOT_INITIALIZED.name(),  CallLogType.CallLogTypeEnum.NOT_INITIALIZED);

    	private String mString;
    	private CallLogType.CallLogTypeEnum mPaucEquivalent;

    	CallLogEntryType(String string,    CallLogType.CallLogTypeEnum paucEquivalent) {
    		this.mString = string;
    		this.mPaucEquivalent = paucEquivalent;
    	}

    	public CallLogType.CallLogTypeEnum toPaucType() {
    		return this.mPaucEquivalent;
    	}

    	public String getType() {
    		return this.mString;
    	}

    	public static CallLogEntryType fromPaucType(CallLogType.CallLogTypeEnum paucValue)
    	{
    		if (paucValue == null)
    		{
    			return CallLogEntryType.UNINITIALIZED;
    		}

    		for (CallLogEntryType term : CallLogEntryType.values())
    		{
    			if (term.toPaucType() == paucValue)
    			{
    				return term;
    			}
    		}

    		Log.w("ScsCommander", "CallLogEntryType.fromPaucType no equivalent for Pauc type: " + paucValue);
    		return CallLogEntryType.UNINITIALIZED;
    	}
    }

    /**
     * A comparator that orders the latest call log first.
     */
    public static class LatestCallLogFirstComparator implements Comparator<CallLogEntry> {

    	@Override
    	public int compare(CallLogEntry lhs, CallLogEntry rhs) {
    		// The date comparison is negated so later dates come first. If lhs is later than rhs,
    		// compareTo gives a positive value, which becomes negative, so lhs sorts ahead.
    		// Date.compareTo returns only -1, 0 or 1, so negation cannot overflow.
    		return -lhs.getDate().compareTo(rhs.getDate());
    	}
    }
    
    @Override
    public int compareTo(CallLogEntry another)
    {
        // Natural order is descending lexicographic order of the unique id, not of the date.
        // Because it compares text, "9" sorts ahead of "10".
        return -getUniqueId().compareTo(another.getUniqueId());
    }

    @Override
    public int hashCode()
    {
        // Returns 0 for a missing id, so hashing is null-safe even though equals and compareTo
        // require an id.
        if (getUniqueId() == null)
            return 0;

        return getUniqueId().hashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == null)
        {
            return false;
        }

        if (!(other instanceof CallLogEntry))
        {
            return false;
        }

        CallLogEntry rhs = (CallLogEntry) other;

        // Equality rests on the unique id alone, so two entries with the same id but different
        // fields are equal. This agrees with hashCode, since equal ids give equal hashes.
        return (getUniqueId().compareTo(rhs.getUniqueId()) == 0);
    }
    
    public CallLogEntryType getType()
    {
        // Inbound plus ABANDONED gives MISSED, and inbound with any other termination gives
        // INBOUND. Outbound gives OUTBOUND whatever the termination, so an outbound FAILED call is
        // still OUTBOUND. Any other direction gives UNINITIALIZED.
        if (getDirection() == CallLogDirection.INBOUND)
        {
            if (getTermination() == CallLogTermination.ABANDONED)
            {
                return CallLogEntryType.MISSED;
            }
            else
            {
                return CallLogEntryType.INBOUND;
            }
        }
        else if (getDirection() == CallLogDirection.OUTBOUND)
        {
            return CallLogEntryType.OUTBOUND;
        }
        
        return CallLogEntryType.UNINITIALIZED;
    }
    
    /**
     * Sets the direction and termination matching the given type:
     * OUTBOUND is OUTBOUND/COMPLETE, INBOUND is INBOUND/COMPLETE
     * and MISSED is INBOUND/ABANDONED. Other types change nothing.
     */
    public void seType(CallLogEntryType type)
    {
        // Written so that getType returns the same type afterwards; for example, after
        // seType(MISSED) the direction is INBOUND and the termination ABANDONED, which getType
        // maps back to MISSED.
        if (type == CallLogEntryType.OUTBOUND)
        {
            setDirection(CallLogDirection.OUTBOUND);
            setTermination(CallLogTermination.COMPLETE);
        }
        else if (type == CallLogEntryType.INBOUND)
        {
            setDirection(CallLogDirection.INBOUND);
            setTermination(CallLogTermination.COMPLETE);
        }
        else if (type == CallLogEntryType.MISSED)
        {
            setDirection(CallLogDirection.INBOUND);
            setTermination(CallLogTermination.ABANDONED);
           
        }
    }
    
    /**
     * The Parcelable contract requires this static CREATOR field for unparcelling. It rebuilds
     * entries through the private Parcel constructor.
     */
    public static final Parcelable.Creator<CallLogEntry> CREATOR = new Parcelable.Creator<CallLogEntry>()
    {
        @Override
        public CallLogEntry createFromParcel(Parcel source) {

        	return new CallLogEntry(source);//We use a private constructor
        }

        @Override
        public CallLogEntry[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new CallLogEntry[size];
        }
    };

	@Override
	public String toString() {
		// Lists every field, including both the text and parsed forms of the date.
		return "CallLogEntry [mUniqueId=" + mUniqueId + ", mDurationInSec="
				+ mDurationInSec + ", mNumOfCalls=" + mNumOfCalls
				+ ", mCallerName=" + mCallerName + ", mCallerNumber="
				+ mCallerNumber + ", mCallerSipId=" + mCallerSipId
				+ ", mCallerJid=" + mCallerJid + ", mbIsCallerLocal="
				+ mbIsCallerLocal + ", mChangeType=" + mChangeType
				+ ", mDirection=" + mDirection + ", mTermination="
				+ mTermination + ", mDateAsString=" + mDateAsString
				+ ", mDate=" + mDate + "]";
	}

    

}
