/*
 * Carries a user's contact details as plain properties: job data, a home and an office address,
 * phone numbers, messaging identities, an avatar and the user's names. It can be passed through an
 * Android Parcel. writeToParcel writes 28 strings in a fixed sequence: five job strings, five for
 * each address written inline, four phone numbers, five messaging strings and four additional
 * properties. readFromParcel reads them back in the same sequence, so any added, removed or
 * reordered field must change both methods together.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.os.Parcel;
import android.os.Parcelable;

public class ScsUserContactInfo implements Parcelable {
	//
	// Job
	//
	private String jobTitle;
	private String jobDepartment;
	private String companyName;
	private String assistantName;
	private String location;
	
	//
	// Addresses
	//
	private ScsUserAddress homeAddress=new ScsUserAddress(); 
	private ScsUserAddress officeAddress=new ScsUserAddress(); 
	
	//
	// Phone numbers
	//
	private String cellPhoneNumber;
	private String homePhoneNumber;
	private String assistantPhoneNumber;
	private String faxNumber;
	
	//
	// Messaging
	//
	private String imId;
	private String imPassword;
	private String alternateImId;
	private String emailAddress;
	private String alternateEmailAddress;

	//
	// Additional properties
	//
	private String useBranchAddress;
	private String avatar;
	private String firstName;
	private String lastName;

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobDepartment(String jobDepartment) {
		this.jobDepartment = jobDepartment;
	}

	public String getJobDepartment() {
		return jobDepartment;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setAssistantName(String assistantName) {
		this.assistantName = assistantName;
	}

	public String getAssistantName() {
		return assistantName;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * Stores the caller's object itself, not a copy. Later changes made through either reference
	 * show up in both, including the in-place refill done by readFromParcel.
	 */
	public void setHomeAddress(ScsUserAddress homeAddress) {
    	this.homeAddress = homeAddress;
	    }
	public ScsUserAddress getHomeAddress() {
			return homeAddress;
	    	}

    public void setOfficeAddress(ScsUserAddress officeAddress) {
    	this.officeAddress = officeAddress;
    }

    public ScsUserAddress getOfficeAddress() {
		return this.officeAddress;
    }

    public void setCellPhoneNumber(String cellPhoneNumber) {
        this.cellPhoneNumber = cellPhoneNumber;
    }

    public String getCellPhoneNumber() {
        return cellPhoneNumber;
    }

    public void setHomePhoneNumber(String homePhoneNumber) {
        this.homePhoneNumber = homePhoneNumber;
    }

    public String getHomePhoneNumber() {
        return homePhoneNumber;
    }

    public void setAssistantPhoneNumber(String assistantPhoneNumber) {
        this.assistantPhoneNumber = assistantPhoneNumber;
    }

    public String getAssistantPhoneNumber() {
        return assistantPhoneNumber;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setImId(String imId) {
        this.imId = imId;
    }

    public String getImId() {
        return imId;
    }

    public void setImPassword(String imPassword) {
        this.imPassword = imPassword;
    }

    public String getImPassword() {
        return imPassword;
    }

    public void setAlternateImId(String alternateImId) {
        this.alternateImId = alternateImId;
    }

    public String getAlternateImId() {
        return alternateImId;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setAlternateEmailAddress(String alternateEmailAddress) {
    	this.alternateEmailAddress  = alternateEmailAddress;
    }

    public String getAlternateEmailAddress() {
        return alternateEmailAddress;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setUseBranchAddress(String useBranchAddress) {
        this.useBranchAddress = useBranchAddress;
    }

    public String getUseBranchAddress() {
        return useBranchAddress;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Returns 0 because every field is a string or an address of strings, so there are no file
     * descriptors to flag.
     */
    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.jobTitle);
		out.writeString(this.jobDepartment);
		out.writeString(this.companyName);
		out.writeString(this.assistantName);
		out.writeString(this.location);
		
		// Each address writes its five strings straight into this parcel rather than as a
		// separately tagged Parcelable. Their position, after location and before cellPhoneNumber,
		// is therefore part of the format.
		this.homeAddress
				.writeToParcel(out, flags);
		this.officeAddress
				.writeToParcel(out, flags);

		out.writeString(this.cellPhoneNumber);
		out.writeString(this.homePhoneNumber);
		out.writeString(this.assistantPhoneNumber);
		out.writeString(this.faxNumber);
		
		out.writeString(this.imId);
		out.writeString(this.imPassword);
		out.writeString(this.alternateImId);
		out.writeString(this.emailAddress);
		out.writeString(this.alternateEmailAddress);

		out.writeString(this.useBranchAddress);
		out.writeString(this.avatar);
		out.writeString(this.firstName);
		out.writeString(this.lastName);
	}
	
	/**
	 * Overwrites every field from the parcel, including the content of both existing address
	 * objects. The parcel must come from writeToParcel of this class, or the values land in the
	 * wrong fields.
	 */
	public void readFromParcel(Parcel in) {
		this.jobTitle = in.readString();
		this.jobDepartment = in.readString();
		this.companyName = in.readString();
		this.assistantName = in.readString();
		this.location = in.readString();
		
		// Reads into the current address instances instead of creating new ones, so the home
		// address must be read before the office address to match the write order.
		this.homeAddress.readFromParcel(in);
		this.officeAddress.readFromParcel(in);
		
		this.cellPhoneNumber = in.readString();
		this.homePhoneNumber = in.readString();
		this.assistantPhoneNumber = in.readString();
		this.faxNumber = in.readString();

		this.imId = in.readString();
		this.imPassword = in.readString();
		this.alternateImId = in.readString();
		this.emailAddress = in.readString();
		this.alternateEmailAddress = in.readString();

		this.useBranchAddress = in.readString();
		this.avatar = in.readString();
		this.firstName = in.readString();
		this.lastName = in.readString();
	}
	
	
	
	/**
	 * Leaves every string null and both addresses empty but non-null.
	 */
	public ScsUserContactInfo(){}
	
	/**
	 * Used only by CREATOR. The field initializers run before this body, so both addresses already
	 * exist when readFromParcel fills them.
	 */
	private ScsUserContactInfo(Parcel in){
		readFromParcel(in);
	}
	
	/**
	 * Android finds this static CREATOR field to rebuild instances and arrays of this type from a
	 * parcel.
	 */
	public static final Parcelable.Creator<ScsUserContactInfo> CREATOR = new Parcelable.Creator<ScsUserContactInfo>() {
        public ScsUserContactInfo createFromParcel(Parcel in) {
            return new ScsUserContactInfo(in);
        }

        public ScsUserContactInfo[] newArray(int size) {
            return new ScsUserContactInfo[size];
        }
    };
}
