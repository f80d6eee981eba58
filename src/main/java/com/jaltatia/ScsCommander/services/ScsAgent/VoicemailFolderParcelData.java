/*
 * Carries a voicemail folder's name and type across a Parcel. The type is sent as the enum
 * constant's name and rebuilt with valueOf.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is for transferring VoicemailFolder data via
 * Parcel. The class contains a subset of fields from VoicemailFolder
 * and the fields has to be kept consistent with VoicemailFolder fields.
 * 
 */
public class VoicemailFolderParcelData implements Parcelable 
{

	private String mFolderName;
	private VoicemailFolder.Type mFolderType;
	
	public VoicemailFolderParcelData() 
	{
	}
	
	public VoicemailFolderParcelData(String folderName, VoicemailFolder.Type folderType) 
	{
		mFolderName = folderName;
		mFolderType = folderType;
	}

	/**
	 * Copies the name reference and the enum constant. Strings and enum constants cannot be
	 * changed, so the copy shares no changeable state with its source.
	 */
	public VoicemailFolderParcelData(VoicemailFolderParcelData folderData) 
	{
		this.setmFolderName(folderData.getmFolderName());
		this.setmFolderType(folderData.getmFolderType());
	}
	
	private VoicemailFolderParcelData(Parcel in)
	{
		readFromParcel(in);
	}
	
	private void readFromParcel(Parcel in) 
	{
		mFolderName = in.readString();
		// valueOf needs the exact constant name. VoicemailFolder.Type does not override toString,
		// so the string written by writeToParcel matches. valueOf throws if the name is not a
		// constant.
		mFolderType = VoicemailFolder.Type.valueOf(in.readString());
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeString(mFolderName);
		// mFolderType must be set before parcelling, since toString is called on it. The
		// no-argument constructor leaves it null.
		out.writeString(mFolderType.toString());
	}

    public static final Parcelable.Creator<VoicemailFolderParcelData> CREATOR = new Parcelable.Creator<VoicemailFolderParcelData>() 
    {
        public VoicemailFolderParcelData createFromParcel(Parcel in) {
                return new VoicemailFolderParcelData(in);
        }

        public VoicemailFolderParcelData[] newArray(int size) {
                return new VoicemailFolderParcelData[size];
        }
    };

	public String getmFolderName() 
	{
		return mFolderName;
	}

	public void setmFolderName(String mFolderName) 
	{
		this.mFolderName = mFolderName;
	}

	public VoicemailFolder.Type getmFolderType() 
	{
		return mFolderType;
	}

	public void setmFolderType(VoicemailFolder.Type mFolderType) 
	{
		this.mFolderType = mFolderType;
	}
}
