/*
 * Carries the details of whoever left a voicemail: name, extension, SIP and IM ids, a local flag,
 * a voicemail handle and a handle for a UI notification. An instance can be built empty, from an
 * Intent's extras, from explicit values or from a Parcel. Parcelling carries the name, extension,
 * SIP id, local flag and voicemail handle, in that order.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the information about the sender of a deposited voicemail. This class
 * is intended to be used for serialization.
 *
 */
public class VoicemailDepositInfo implements Parcelable 
{
    private String mName;
    private String mExtension;
    private String mSipId;
    private String mImId;
    private boolean mbIsLocal;
    private String mVoicemailHandle;
    private int uiNotificationHandle;
    
    public VoicemailDepositInfo()
    {
        // The name gets a visible placeholder, while the SIP and IM ids are left null.
        mName = "<<uninitialized>>";
        mExtension = "";
        mbIsLocal = false;
        mVoicemailHandle = "";
        uiNotificationHandle = 0;
    }
    /**
     * Missing string extras come back as null and a missing local flag as false.
     * uiNotificationHandle is not set here, so it keeps the int default of 0.
     */
    public VoicemailDepositInfo(Intent intent) {
        setName(intent.getStringExtra("sender_name"));
        setExtension(intent.getStringExtra("sender_extension"));
        setSipId(intent.getStringExtra("sender_sipid"));
        setImId(intent.getStringExtra("sender_imid"));
        setIsLocal(intent.getBooleanExtra("sender_is_local",false));
        setVoicemailHandle(intent.getStringExtra("sender_vm_handle"));
    }
    
    public VoicemailDepositInfo(String name, String extension, String sipId, String imId, boolean isLocal, String voicemailHandle) 
    {
        mName = name;
        mExtension = extension;
        mSipId = sipId;
        mImId = imId;
        mbIsLocal = isLocal;
        mVoicemailHandle = voicemailHandle;
        uiNotificationHandle = 0;
    }
    
    // /////////////////////////////////////////////////////////////////////////
    // Properties
    // /////////////////////////////////////////////////////////////////////////
    public boolean getIsLocal()
    {
        return mbIsLocal;
    }

    public void setIsLocal(boolean isLocal)
    {
        this.mbIsLocal = isLocal;
    }

    public String getVoicemailHandle() 
    {
        return mVoicemailHandle;
    }

    public void setVoicemailHandle(String voicemailHandle) 
    {
        this.mVoicemailHandle = voicemailHandle;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }
    
    public String getExtension()
    {
        return mExtension;
    }

    public void setExtension(String extension)
    {
        this.mExtension = extension;
    }
    
    public String getSipId()
    {
        return mSipId;
    }
    

    public void setSipId(String sipId)
    {
        this.mSipId = sipId;
    }
    
    public String getImId()
    {
        return mImId;
    }

    public void setImId(String imId)
    {
        this.mImId = imId;
    }
    
    public int getUiNotificationHandle()
    {
        return this.uiNotificationHandle;
    }
    public void setUiNotificationHandle(int handle)
    {
        this.uiNotificationHandle = handle;
    }
    
    @Override
    public int describeContents() 
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(mName);
        out.writeString(mExtension);
        out.writeString(mSipId);
        // The boolean is written as 1 or 0 because this method writes it with writeInt, and the
        // Parcel constructor treats any non-zero value as true.
        out.writeInt(mbIsLocal ? 1 : 0);
        out.writeString(mVoicemailHandle);
    }
    
    public static final Parcelable.Creator<VoicemailDepositInfo> CREATOR = 
                                new Parcelable.Creator<VoicemailDepositInfo>()
    {
      public VoicemailDepositInfo createFromParcel(Parcel in) {
          return new VoicemailDepositInfo(in);
      }

      public VoicemailDepositInfo[] newArray(int size) {
          return new VoicemailDepositInfo[size];
      }
    };
    
    /**
     * Reads the values in exactly the order writeToParcel wrote them. Any field added to one side
     * must be placed at the same position on the other. uiNotificationHandle is left at 0.
     */
    private VoicemailDepositInfo(Parcel in) 
    {
        mName = in.readString();
        mExtension = in.readString();
        mSipId = in.readString();
        mbIsLocal = (in.readInt() != 0);
        mVoicemailHandle = in.readString();
    }
}
