/*
 * Holds one user's contact details as sixteen strings and two ScsUserAddress objects. They are
 * filled from a PAUC parser contact record, from a Smack VCard plus a JID, or from an Android
 * Parcel. writeToParcel and readFromParcel move the fields in one fixed order, and the private
 * Parcel constructor must create both address objects before readFromParcel fills them in place.
 * Every constructor leaves both addresses non-null, which toFriendlyString and writeToParcel rely
 * on. toFriendlyString renders a one-line summary of selected fields for display.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.ScsCommander.logging.ScsLog;

import org.jivesoftware.smackx.packet.VCard;

/**
 * Encapsulates SCS related user contact information, built from a VCard or a
 * PAUC user contact info.
 */

public class UserContactInfo
    implements Parcelable
{

	/**
	 * Shared by every instance; the constructors, the parcel methods and finalize log through it.
	 * Because this class does not override toString, logging this prints the default
	 * class-and-hash identity.
	 */
	private static ScsLog Log = new ScsLog(UserContactInfo.class);

	/**
	 * Kept apart from jabberId: the VCard constructor takes jid from its remoteUserJid argument,
	 * while jabberId comes from the card itself.
	 */
	private String jid;
	private String emailHome;
	private String emailWork;
	private String jabberId;
	private String lastName;
	private String firstName;
	private String nickName;
	private String middleName;
	private String organization;
	private String organizationUnit;
	private String phoneHomeVoice;
	private String phoneHomeCell;
	private String phoneHomeFax;
	private String phoneWorkVoice;
	private String phoneWorkCell;
	private String phoneWorkFax;
	/**
	 * Every constructor sets both address fields to non-null objects. The setters accept null, but
	 * toFriendlyString and writeToParcel call methods on both without a check, so callers must not
	 * pass null.
	 */
	private ScsUserAddress homeAddress;
	private ScsUserAddress officeAddress;

	/**
	 * Builds a single line in which the Jid and Name labels are always present and every other
	 * label appears only when its value is non-empty; nickname, organization and fax numbers are
	 * not shown. Example: jid a@b, first name Ann, last name Lee, work phone 123, nothing else,
	 * and both address strings empty gives "Jid: a@b Name: Ann Lee Office number: 123 " with one
	 * trailing space.
	 */
	public String toFriendlyString()
	{

		StringBuffer buffer = new StringBuffer();
		// Set after a value is appended; the next gap block turns it into a single space and
		// clears it, so consecutive values are separated by exactly one space.
		boolean fNeedGap = false;

		buffer.append("Jid: ");

		if (this.jid != null && this.jid.length() != 0)
		{
			buffer.append(this.jid);
			fNeedGap = true;
		}

		// With an empty or null jid the flag stays false, so the output reads "Jid: Name: " with
		// the two labels side by side.
		if (fNeedGap)
		{
			buffer.append(" ");
			fNeedGap = false;
		}
		buffer.append("Name: ");

		// The first name needs no leading space: the "Name: " label already ends in one. fNeedGap
		// was cleared after the separator, so the middle name gets a space only after a first name.
		if (this.firstName != null && this.firstName.length() != 0)
		{
			buffer.append(this.firstName);
			fNeedGap = true;
		}

		if (this.middleName != null && this.middleName.length() != 0)
		{
			if (fNeedGap)
			{
				buffer.append(" ");
			}

			buffer.append(this.middleName);
			fNeedGap = true;
		}

		if (this.lastName != null && this.lastName.length() != 0)
		{
			if (fNeedGap)
			{
				buffer.append(" ");
			}

			buffer.append(this.lastName);
			fNeedGap = true;
		}

		// Closes the name section; when no name part is present nothing is added, because "Name: "
		// already ends in a space.
		if (fNeedGap)
		{
			buffer.append(" ");
			fNeedGap = false;
		}

		if (this.emailHome != null && this.emailHome.length() != 0)
		{
			buffer.append("Home email: ");
			buffer.append(this.emailHome);
			fNeedGap = true;
		}

		if (fNeedGap)
		{
			buffer.append(" ");
			fNeedGap = false;
		}

		if (this.emailWork != null && this.emailWork.length() != 0)
		{
			buffer.append("Work email: ");
			buffer.append(this.emailWork);
			fNeedGap = true;
		}

		if (fNeedGap)
		{
			buffer.append(" ");
			fNeedGap = false;
		}

		if (this.phoneWorkVoice != null && this.phoneWorkVoice.length() != 0)
		{
			buffer.append("Office number: ");
			buffer.append(this.phoneWorkVoice);
			fNeedGap = true;
		}

		if (fNeedGap)
		{
			buffer.append(" ");
			fNeedGap = false;
		}

		if (this.phoneWorkCell != null && this.phoneWorkCell.length() != 0)
		{
			buffer.append("Office cell: ");
			buffer.append(this.phoneWorkCell);
			fNeedGap = true;
		}

		if (fNeedGap)
		{
			buffer.append(" ");
			fNeedGap = false;
		}

		if (this.phoneHomeCell != null && this.phoneHomeCell.length() != 0)
		{
			buffer.append("Personal cell: ");
			buffer.append(this.phoneHomeCell);
			fNeedGap = true;
		}

		if (fNeedGap)
		{
			buffer.append(" ");
			fNeedGap = false;
		}

		if (this.phoneHomeVoice != null && this.phoneHomeVoice.length() != 0)
		{
			buffer.append("Home number: ");
			buffer.append(this.phoneHomeVoice);
			fNeedGap = true;
		}

		if (fNeedGap)
		{
			buffer.append(" ");
			fNeedGap = false;
		}

		// The address objects format themselves; the null test guards against a null result from
		// their toString, and an empty result suppresses the label.
		if (officeAddress.toString() != null && officeAddress.toString().length() != 0)
		{
			buffer.append("Office address: ");
			buffer.append(officeAddress.toString());
			fNeedGap = true;
		}

		if (fNeedGap)
		{
			buffer.append(" ");
			fNeedGap = false;
		}

		if (homeAddress.toString() != null && homeAddress.toString().length() != 0)
		{
			buffer.append("Home address: ");
			buffer.append(homeAddress.toString());
			fNeedGap = true;
		}

		// The flag is set here only when the home address was printed, so the result then ends in
		// a space; it is not cleared because nothing follows.
		if (fNeedGap)
		{
			buffer.append(" ");
		}

		return buffer.toString();

	}

	public void setHomeAddress(ScsUserAddress homeAddress)
	{

		this.homeAddress = homeAddress;
	}

	public ScsUserAddress getHomeAddress()
	{

		return homeAddress;
	}

	public void setOfficeAddress(ScsUserAddress officeAddress)
	{

		this.officeAddress = officeAddress;
	}

	public ScsUserAddress getOfficeAddress()
	{

		return officeAddress;
	}

	public String getEmailHome()
	{

		return emailHome;
	}

	public void setEmailHome(String email_home)
	{

		this.emailHome = email_home;
	}

	public void setEmailWork(String email_work)
	{

		this.emailWork = email_work;
	}

	public String getEmailWork()
	{

		return emailWork;
	}

	public void setJabberId(String jabberId)
	{

		this.jabberId = jabberId;
	}

	public void setJid(String jid)
	{

		this.jid = jid;
	}

	public void setFirstName(String firstName)
	{

		this.firstName = firstName;
	}

	public String getFirstName()
	{

		return firstName;
	}

	public void setLastName(String lastName)
	{

		this.lastName = lastName;
	}

	public String getLastName()
	{

		return lastName;
	}

	public String getJabberId()
	{

		return jabberId;
	}

	public String getJid()
	{

		return jid;
	}

	public void setOrganization(String organization)
	{

		this.organization = organization;
	}

	public String getOrganization()
	{

		return organization;
	}

	public void setOrganizationUnit(String organizationUnit)
	{

		this.organizationUnit = organizationUnit;
	}

	public String getOrganizationUnit()
	{

		return organizationUnit;
	}

	public void setPhoneHomeVoice(String phoneHomeVoice)
	{

		this.phoneHomeVoice = phoneHomeVoice;
	}

	public String getPhoneHomeVoice()
	{

		return phoneHomeVoice;
	}

	public void setPhoneHomeCell(String phoneHomeCell)
	{

		this.phoneHomeCell = phoneHomeCell;
	}

	public String getPhoneHomeCell()
	{

		return phoneHomeCell;
	}

	public void setPhoneHomeFax(String phoneHomeFax)
	{

		this.phoneHomeFax = phoneHomeFax;
	}

	public String getPhoneHomeFax()
	{

		return phoneHomeFax;
	}

	public String getPhoneWorkVoice()
	{

		return phoneWorkVoice;
	}

	public void setPhoneWorkVoice(String phoneWorkVoice)
	{

		this.phoneWorkVoice = phoneWorkVoice;
	}

	public String getPhoneWorkCell()
	{

		return phoneWorkCell;
	}

	public void setPhoneWorkCell(String phoneWorkCell)
	{

		this.phoneWorkCell = phoneWorkCell;
	}

	public String getPhoneWorkFax()
	{

		return phoneWorkFax;
	}

	public void setPhoneWorkFax(String phoneWorkFax)
	{

		this.phoneWorkFax = phoneWorkFax;
	}

	public void setNickName(String nickName)
	{

		this.nickName = nickName;
	}

	public String getNickName()
	{

		return nickName;
	}

	public String getMiddleName()
	{

		return middleName;
	}

	public void setMiddleName(String middleName)
	{

		this.middleName = middleName;
	}

	@Override
	public int describeContents()
	{

		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{

		Log.d("ScsCommander", "writeToParcel " + this);

		// Sixteen strings are written, then the home and office addresses. readFromParcel reads in
		// exactly this order, so a new field must be added at the same position in both methods,
		// or every later field is read shifted.
		dest.writeString(jid);
		dest.writeString(emailHome);
		dest.writeString(emailWork);
		dest.writeString(jabberId);
		dest.writeString(lastName);
		dest.writeString(firstName);
		dest.writeString(nickName);
		dest.writeString(middleName);
		dest.writeString(organization);
		dest.writeString(organizationUnit);
		dest.writeString(phoneHomeVoice);
		dest.writeString(phoneHomeCell);
		dest.writeString(phoneHomeFax);
		dest.writeString(phoneWorkVoice);
		dest.writeString(phoneWorkCell);
		dest.writeString(phoneWorkFax);

		homeAddress.writeToParcel(dest, flags);
		officeAddress.writeToParcel(dest, flags);

	}

	public void readFromParcel(Parcel in)
	{

		Log.d("ScsCommander", "readFromParcel " + this);

		jid = in.readString();
		emailHome = in.readString();
		emailWork = in.readString();
		jabberId = in.readString();
		lastName = in.readString();
		firstName = in.readString();
		nickName = in.readString();
		middleName = in.readString();
		organization = in.readString();
		organizationUnit = in.readString();
		phoneHomeVoice = in.readString();
		phoneHomeCell = in.readString();
		phoneHomeFax = in.readString();
		phoneWorkVoice = in.readString();
		phoneWorkCell = in.readString();
		phoneWorkFax = in.readString();

		// Reads into the address objects already held rather than creating new ones, so they must
		// exist beforehand. After a parcel round trip they are the plain ScsUserAddress instances
		// made by the Parcel constructor, whatever subtype the sender held.
		homeAddress.readFromParcel(in);
		officeAddress.readFromParcel(in);

	}

	@Override
	protected void finalize()
	    throws Throwable
	{

		// Only logs the object before the normal finalization.
		Log.d("ScsCommander", "finalize " + this);

		super.finalize();

	}

	public UserContactInfo()
	{

		Log.d("ScsCommander", "ctor " + this);

		homeAddress = new ScsUserAddress();
		officeAddress = new ScsUserAddress();

	}

	private UserContactInfo(Parcel in)
	{

		Log.d("ScsCommander", "ctor parcel " + this);

		// Created before readFromParcel, which writes into them in place and would otherwise
		// dereference null.
		homeAddress = new ScsUserAddress();
		officeAddress = new ScsUserAddress();

		readFromParcel(in);

		Log.d("ScsCommander", "ctor jid " + jid);

	}

	/**
	 * Android looks up this static field by name to recreate instances; createFromParcel delegates
	 * to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<UserContactInfo> CREATOR = new Parcelable.Creator<UserContactInfo>()
	{
		@Override
		public UserContactInfo createFromParcel(Parcel in)
		{

			return new UserContactInfo(in);
		}

		@Override
		public UserContactInfo[] newArray(int size)
		{

			return new UserContactInfo[size];
		}
	};

	/**
	 * The parameter type is fully qualified because it shares this class's simple name. A null
	 * detail leaves every string null and creates empty plain addresses, so toFriendlyString and
	 * writeToParcel still find both addresses present.
	 */
	public UserContactInfo(org.renratro.commons.paucparser.messages.complextypes.UserContactInfo detail)
	{

		Log.d("ScsCommander", "ctor pauc " + this);

		if (detail != null)
		{
			jid = detail.getJid();
			emailHome = detail.getHomeEmail();
			emailWork = detail.getWorkEmail();
			jabberId = detail.getJabberId();
			lastName = detail.getLastName();
			firstName = detail.getFirstName();
			nickName = detail.getNickName();
			middleName = detail.getMiddleName();
			organization = detail.getOrgName();
			organizationUnit = detail.getOrgUnit();
			phoneHomeVoice = detail.getHomeVoicePhone();
			phoneHomeCell = detail.getHomeCellPhone();
			phoneHomeFax = detail.getHomeFaxPhone();
			phoneWorkVoice = detail.getWorkVoicePhone();
			phoneWorkCell = detail.getWorkCellPhone();
			phoneWorkFax = detail.getWorkFaxPhone();

			// The PAUC address records are wrapped in the home and work address subtypes and
			// stored in fields typed as ScsUserAddress.
			homeAddress = new ScsUserHomeAddress(detail.getHomeAddress().getUserAddress());
			officeAddress = new ScsUserWorkAddress(detail.getOfficeAddress().getUserAddress());

		}
		else
		{
			homeAddress = new ScsUserAddress();
			officeAddress = new ScsUserAddress();
		}

		Log.d("ScsCommander", "ctor pauc " + jid);

	}

	/**
	 * jid is assigned from the argument before the null check, so it is kept even when vCard is
	 * null and all other strings stay null.
	 */
	public UserContactInfo(VCard vCard, String remoteUserJid)
	{

		Log.d("ScsCommander", "ctor vcard " + this);
		this.jid = remoteUserJid;

		if (vCard != null)
		{
			emailHome = vCard.getEmailHome();
			emailWork = vCard.getEmailWork();
			jabberId = vCard.getJabberId();
			lastName = vCard.getLastName();
			firstName = vCard.getFirstName();
			nickName = vCard.getNickName();
			middleName = vCard.getMiddleName();
			organization = vCard.getOrganization();
			organizationUnit = vCard.getOrganizationUnit();
			// The type strings VOICE, CELL and FAX select the matching home or work telephone
			// entry of the card.
			phoneHomeVoice = vCard.getPhoneHome("VOICE");
			phoneHomeCell = vCard.getPhoneHome("CELL");
			phoneHomeFax = vCard.getPhoneHome("FAX");
			phoneWorkVoice = vCard.getPhoneWork("VOICE");
			phoneWorkCell = vCard.getPhoneWork("CELL");
			phoneWorkFax = vCard.getPhoneWork("FAX");

			homeAddress = new ScsUserHomeAddress(vCard);
			officeAddress = new ScsUserWorkAddress(vCard);

		}
		else
		{
			homeAddress = new ScsUserAddress();
			officeAddress = new ScsUserAddress();
		}

		Log.d("ScsCommander", "ctor vcard " + jid);

	}

}
