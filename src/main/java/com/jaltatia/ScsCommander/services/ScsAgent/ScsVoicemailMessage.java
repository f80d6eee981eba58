/*
 * Represents one voicemail entry converted from the server's Voicemail notification, carried
 * between components as a Parcelable and ordered by its unique string id. compareTo and
 * LatestMessageFirstComparator both reverse the id order. UnReadFirstComparator puts unread
 * messages first and then applies the same reverse id order. equals needs both the same id and the
 * same read flag, while getHash uses the id alone. The date is kept both as the original string
 * and as a parsed Date through one shared formatter, and parcelling carries only the string,
 * re-parsing it on read.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.notifications.Hashable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;
import org.renratro.commons.paucparser.messages.complextypes.Voicemail;

/**
 * 
 * A ScsVoicemailMessage must be Parcelable, Comparable and Hashable
 *
 */
public class ScsVoicemailMessage implements Parcelable, Comparable<ScsVoicemailMessage>, Hashable
{
	private static ScsLog Log = new ScsLog(ScsVoicemailMessage.class);

	private String link;
	private String description;
	private boolean isRead = false;
	private int durationInSec;
	private String uniqueStringId;
	private String senderName;
	private String senderSipId;
    private String senderJid;
    private boolean bIsSenderLocal;
	private String dateAsString;
	private java.util.Date date;
	/**
	 * One formatter shared by every instance. SimpleDateFormat is not thread-safe, so setDate
	 * locks on it.
	 */
	private final static SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z");
	private  ScsVoicemailUrgency urgency;

	public enum UnreadIndication
	{
		/**
		 * The localized texts are resolved once, when the enum is initialized, from the
		 * ScsCommander instance's resources. That instance must therefore exist before the enum is
		 * first used.
		 */
		READ(ScsCommander.getInstance().getResources().getString(R.string.read)), UNREAD(ScsCommander.getInstance().getResources().getString(R.string.unread));

		UnreadIndication(String str)
		{
			mString = str;
		}

		@Override
		public String toString()
		{
			return mString;
		}

		/**
		 * Compares this constant's localized text with READ's text, ignoring case.
		 */
		boolean IsRead()
		{
			boolean bReturn = false;
			if (mString.equalsIgnoreCase(READ.mString))
				bReturn = true;

			return bReturn;
		}

		private String mString;
	};
	

	/**
	 * Set through setUrgency from the server's urgency value. isUrgent treats only HIGH and
	 * VERY_HIGH as urgent.
	 */
	public enum ScsVoicemailUrgency{
		HIGH,
		NORMAL,
		LOW,
		FUTILE,
		VERY_HIGH,
		NOT_INITIALIZED;
	}
	public  static class LatestMessageFirstComparator implements Comparator<ScsVoicemailMessage>{

		@Override
		public int compare(ScsVoicemailMessage lhs, ScsVoicemailMessage rhs) {
			// Negated string comparison, so larger ids come first. The comparison is
			// lexicographic: for ids "10" and "9", "10".compareTo("9") is negative, the negation
			// makes it positive, and "9" is placed first.
			return -(lhs.getUniqueStringId().compareTo(rhs.getUniqueStringId())) ;
		}
	};

	public static class UnReadFirstComparator implements Comparator<ScsVoicemailMessage>{

		@Override
		public int compare(ScsVoicemailMessage lhs, ScsVoicemailMessage rhs) {
			// An unread message sorts before a read one. Two messages with the same read state
			// fall back to the reverse id order.
			if ( ( lhs.isRead() == true ) && (rhs.isRead() == false) ) { return 1; }
			else if ( (lhs.isRead() == false) && (rhs.isRead() == true) ) { return -1; }
			else {
			return -(lhs.getUniqueStringId().compareTo(rhs.getUniqueStringId())) ;
			}
		}

	};

	/**
	 * Two objects are equal only if both the read flag and the id match. A message whose read flag
	 * changed is therefore not equal to its earlier copy.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(! (obj instanceof ScsVoicemailMessage)  )
			return false;
		ScsVoicemailMessage other = (ScsVoicemailMessage)obj;
		if( isRead() != other.isRead() )
			return false;
		int iCompare = getUniqueStringId().compareTo( other.getUniqueStringId() );
		if( 0==  iCompare )
			return true;
		return false;
	}

	final public static Parcelable.Creator<ScsVoicemailMessage> CREATOR = new Parcelable.Creator<ScsVoicemailMessage>()
	{
		@Override
		public ScsVoicemailMessage createFromParcel(Parcel in)
		{
			ScsVoicemailMessage retObj = new ScsVoicemailMessage(in);
			return retObj;
		}

		@Override
		public ScsVoicemailMessage[] newArray(int size)
		{
			return new ScsVoicemailMessage[size];
		}
	};

	public ScsVoicemailMessage()
	{

	}

	/**
	 * Converting from the AgServ Voicemail to ScsVoicemailMessage
	 * @param voicemail Ag Server notify: Voicemail
	 */
	public ScsVoicemailMessage( Voicemail voicemail)
	{
		// When the sender name is missing or empty, it falls back to the name part of the SIP id
		// via parseName, for example "bob@host" gives "bob". With no SIP id either, the name is
		// the empty string.
		super();
		setDate( voicemail.getTimestamp() );
		setDescription( voicemail.getSubject());
		setUniqueStringId( voicemail.getId());
		setIsRead( voicemail.getStatus() == Voicemail.StatusEnum.read); 
		setLink( voicemail.getLink() ); 
		setDuration( voicemail.getDuration() );
		setSenderJid( voicemail.getCallableUserDetails().getImId() );
		setIsSenderLocal( voicemail.getCallableUserDetails().getIsLocal() );
		setUrgency( voicemail.getUrgency());
		String name = voicemail.getCallableUserDetails().getName();
		String sipId = voicemail.getCallableUserDetails().getSipId();
		if( (null == name)  || (name.length() == 0) ) {
			if(sipId != null) {
				name = StringUtils.parseName( sipId );
			}
			else {
				name ="";
			}
		}
		setSenderName( name );
		setSenderSipId( sipId );
	}

   private ScsVoicemailMessage( Parcel in)
	{
		readFromParcel( in );
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		// The write order must match readFromParcel. Booleans go out as one-element arrays.
		// urgency must be set before parcelling because its name() is written.
		dest.writeString( link );
		dest.writeString( description );
		dest.writeBooleanArray( new boolean[] {isRead} );
		dest.writeInt( durationInSec );
		dest.writeString( uniqueStringId );
		dest.writeString( senderName );
		dest.writeString( senderSipId );
        dest.writeString( senderJid );
        dest.writeBooleanArray(new boolean[] { bIsSenderLocal });
		dest.writeString( dateAsString );
		dest.writeString( urgency.name());
	}

	public void readFromParcel( Parcel parcel)
	{
		link = parcel.readString();
		description = parcel.readString();
		// The one-element array matches the length writeToParcel wrote.
		boolean arr[] = new boolean[] {false};
		parcel.readBooleanArray(arr);
		isRead = arr[0];
		durationInSec = parcel.readInt();
		uniqueStringId = parcel.readString();
		senderName = parcel.readString();
		senderSipId = parcel.readString();
		senderJid = parcel.readString();
		boolean arrSender[] = new boolean[] {false};
		parcel.readBooleanArray(arrSender);
		bIsSenderLocal = arrSender[0];
		dateAsString = parcel.readString();
		// The Date is not parcelled but re-derived by parsing the string.
		setDate( dateAsString );
		// Expects a constant name written by writeToParcel. Any other string makes valueOf throw.
		urgency = ScsVoicemailUrgency.valueOf( parcel.readString() );
	}
	/**
	 * Return a shallow copy of this object (the Java copy method is neither deep nor shallow...)
	 * @return a shallow copy of this object
	 */
	public ScsVoicemailMessage copy()
	{
		// Copies field by field. The strings and the Date object are shared with the original, not
		// duplicated.
		ScsVoicemailMessage retVal = new ScsVoicemailMessage();

		retVal.link = this.link;
		retVal.description = this.description;
		retVal.isRead = this.isRead;
		retVal.durationInSec = this.durationInSec;
		retVal.uniqueStringId = this.uniqueStringId;
		retVal.senderName = this.senderName;
		retVal.senderSipId = this.senderSipId;
        retVal.senderJid = this.senderJid;
        retVal.bIsSenderLocal = this.bIsSenderLocal;
		retVal.dateAsString = this.dateAsString;
		retVal.date = date;
		retVal.urgency = urgency;
		return retVal;
	}

	@Override
	public int compareTo(ScsVoicemailMessage other)
	{
		int i = getUniqueStringId().compareTo(other.getUniqueStringId());

		return -i;
	}

	public void setDuration(int duration)
	{
		durationInSec = duration;
	}

	public int getDuration()
	{
		return durationInSec;
	}
	/**
	 * Formats the duration as hours:minutes:seconds, for example 3725 seconds gives 1 hour, 2
	 * minutes and 5 seconds, which is "1:02:05".
	 */
	public String getDurationAsString()
	{
		int horas = durationInSec / 3600;
		int minutos = (durationInSec % 3600) / 60;
		int segundos = durationInSec % 60;
		return String.format("%d:%02d:%02d", horas, minutos, segundos);

	}
	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * On a parse failure the Date falls back to epoch 0, and dateAsString becomes the formatter's
	 * rendering of it, so the two fields stay consistent.
	 */
	public void setDate(String date)
	{
		// sync since not thread safe
		synchronized( formatter )
		{
			try
			{
				this.date = formatter.parse(date);
				dateAsString = date;
			}
			catch (ParseException e)
			{
			     this.date = new Date(0);
			     dateAsString = formatter.format(this.date);
				Log.w("ScsCommander", "setDate failed to parse date: " + date);
				Log.w("ScsCommander", e);
			}
		}
	}

  public Date getDate()
  {
    return date;
  }

	public boolean isRead()
	{
		return isRead;
	}

	public void setIsRead( boolean isRead )
	{
		this.isRead = isRead;
	}

	public String getUniqueStringId()
	{
		return uniqueStringId;
	}

	public void setUniqueStringId(String uniqueID)
	{
		this.uniqueStringId = uniqueID;
	}

	public String getSenderName()
	{
		return senderName;
	}

	public void setSenderName(String senderName)
	{
		this.senderName = senderName;
	}

	public void setSenderSipId( String senderSipId )
	{
		this.senderSipId = senderSipId;
	}

	public String getSenderSipId()
	{
		return senderSipId;
	}

    
	public void setSenderJid( String senderJid )
	{
		this.senderJid = senderJid;
	}

	public String getSenderJid()
	{
		return senderJid;
	}

	
	public void setIsSenderLocal( boolean isLocal )
	{
		this.bIsSenderLocal = isLocal;
	}
	
	public boolean isSenderLocal()
	{
		return this.bIsSenderLocal;
	}

	/**
	 * Uses only the id. Equal messages share an id, so they also share this hash.
	 */
	@Override
	public int getHash()
	{
		return getUniqueStringId().hashCode();
	}

	public ScsVoicemailUrgency getUrgency() {
		return urgency;
	}

	/**
	 * Maps the server's urgency value onto ScsVoicemailUrgency. Any value not listed becomes
	 * NORMAL.
	 */
	public void setUrgency(Voicemail.UrgencyEnum urgency) {
		switch( urgency ){
		case high:
			this.urgency = ScsVoicemailUrgency.HIGH;
			break;
		case low:
			this.urgency = ScsVoicemailUrgency.LOW;
			break;
		case normal:
			this.urgency = ScsVoicemailUrgency.NORMAL;
			break;
		case futile:
			this.urgency = ScsVoicemailUrgency.FUTILE;
			break;
		case very_high:
			this.urgency = ScsVoicemailUrgency.VERY_HIGH;
			break;
		case NOT_INITIALIZED:
			this.urgency = ScsVoicemailUrgency.NOT_INITIALIZED;
			break;
		default:
			this.urgency = ScsVoicemailUrgency.NORMAL;
			break;

		}
	}

	public boolean isUrgent()
	{
		if( (urgency==ScsVoicemailUrgency.HIGH) || (urgency ==ScsVoicemailUrgency.VERY_HIGH) )
		{
			return true;
		}
		return false;
	}
}
