/*
 * Identifies a contact by a string formed from its type's unique identifier followed by its key;
 * equality, hashing and toString use only that string. It travels through Android Parcels, writing
 * key, type ordinal and string in the order readFromParcel reads them back.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

import android.os.Parcel;
import android.os.Parcelable;

public class UniqueKey implements Parcelable
{
	private String mKey;
	private UniversalContactType mType;
	private String mUniqueKeyString;
	
	/**
	 * Leaves every field null; equals and hashCode then treat it as a key whose string is null.
	 */
	public UniqueKey()
	{}
	
	public UniqueKey(String key, UniversalContactType type)
	{
		mKey = key;
		mType = type;
		// If the identifier were "A" and the key "17", the combined string would be "A17".
		mUniqueKeyString = mType.getUniqueIdentifier() + mKey;
	}
	
	public String getUniqueKeyString()
	{
		return mUniqueKeyString;
	}

	/**
	 * Replaces only the combined string; key and type keep their values, while equality and
	 * hashing follow the new string.
	 */
	public void setUniqueKeyString(String key)
	{
		mUniqueKeyString = key;
	}

	public String getKey()
	{
		return mKey;
	}
	
	public UniversalContactType getType()
	{
		return mType;
	}
	
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // A null string hashes to 31, consistent with equals, which treats two null strings as
        // equal.
        result = prime * result + ((mUniqueKeyString == null) ? 0 : mUniqueKeyString.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // UniqueKey.
        if (UniqueKey.class != obj.getClass())
            return false;
        UniqueKey other = (UniqueKey) obj;
        if (mUniqueKeyString == null)
        {
            if (other.mUniqueKeyString != null)
                return false;
        }
        else if (!mUniqueKeyString.equals(other.mUniqueKeyString))
            return false;
        return true;
    }
    
    @Override
    public String toString()
    {
    	return mUniqueKeyString;
    }
    
	public static final Parcelable.Creator<UniqueKey> CREATOR = new Parcelable.Creator<UniqueKey>()
	{
		@Override
		public UniqueKey createFromParcel(Parcel source)
		{
			return new UniqueKey(source);
		}

		@Override
		public UniqueKey[] newArray(int size)
		{
			return new UniqueKey[size];
		}
	};
	
	private UniqueKey(Parcel in)
	{
		readFromParcel(in);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mKey);
		// The enum ordinal is stored, so the writing and reading sides must share the same
		// UniversalContactType declaration order.
		dest.writeInt(mType.ordinal());
		dest.writeString(mUniqueKeyString);
	}
	
	public void readFromParcel(Parcel source)
	{
		mKey = source.readString();
		mType = UniversalContactType.values()[source.readInt()];
		mUniqueKeyString = source.readString();
	}
}
