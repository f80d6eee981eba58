/*
 * Holds one user's IM login details (jid, password, buddy jid, and primary and secondary server
 * addresses) and carries them between Android components as a Parcelable. writeToParcel and
 * readFromParcel move the same five strings in the same order. CREATOR rebuilds an instance
 * through the private Parcel constructor, which delegates to readFromParcel. getXmppDomain derives
 * the XMPP domain from the stored jid instead of keeping it as a separate field.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.util.StringUtils;

public class ScsUserImInfo implements Parcelable
{
    private String jid;
    private String imPassword;
    private String myBuddyJid;
    private String mPrimaryServerAddress;
    private String mSecondaryServerAddress;

    public void setJid(String jid)
    {
        this.jid = jid;
    }
    public String getJid()
    {
        return jid;
    }
    public void setMyBuddyJid(String myBuddyJid)
    {
        this.myBuddyJid = myBuddyJid;
    }
    public String getMyBuddyJid()
    {
        return myBuddyJid;
    }
    public void setImPassword(String imPassword)
    {
        this.imPassword = imPassword;
    }
    public String getImPassword()
    {
        return imPassword;
    }
    
    public String getXmppDomain()
    {
    	if (this.jid != null)
    	{
    		return StringUtils.parseServer(this.jid);
    	}
    	else
    	{
    		return null;
    	}
    }
    
    public String getPrimaryServerAddress()
    {
        return this.mPrimaryServerAddress;
    }
    public void setPrimaryServerAddress(String primaryServerAddress)
    {
        this.mPrimaryServerAddress = primaryServerAddress;
    }
    public String getSecondaryServerAddress()
    {
        return this.mSecondaryServerAddress;
    }
    @Override
    public int describeContents()
    {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order of these writes must match readFromParcel exactly, so a new field has to be
        // appended in both methods at the same position.
        dest.writeString(jid);
        dest.writeString(imPassword);
        dest.writeString(myBuddyJid);
        dest.writeString(mPrimaryServerAddress);
        dest.writeString(mSecondaryServerAddress);
    }
    
    /**
     * Reads the strings back in the order writeToParcel wrote them. It is public, so an existing
     * object can also be refilled from a parcel.
     */
    public void readFromParcel(Parcel parcel)
    {
        jid = parcel.readString();
        imPassword = parcel.readString();
        myBuddyJid = parcel.readString();
        mPrimaryServerAddress = parcel.readString();
        mSecondaryServerAddress = parcel.readString();
    }
    
    public void setSecondaryServerAddress(String secondaryServerAddress)
    {
        this.mSecondaryServerAddress = secondaryServerAddress;
    }
    
    /**
     * Android uses this creator to unparcel instances. Each one is built through the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ScsUserImInfo> CREATOR = new Parcelable.Creator<ScsUserImInfo>()
    {
        @Override
        public ScsUserImInfo createFromParcel(Parcel in)
        {
            return new ScsUserImInfo(in);
        }
        @Override
        public ScsUserImInfo[] newArray(int size)
        {
            return new ScsUserImInfo[size];
        }
    };
    
    public ScsUserImInfo()
    {
    }
    
    /**
     * Used only by CREATOR. Every field comes from readFromParcel.
     */
    private ScsUserImInfo(Parcel in)
    {
        readFromParcel(in);
    }
}
