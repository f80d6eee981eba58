package com.jaltatia.clientplatform;

import java.util.Date;

/**
 * The Presence summary information for a Presentity.
 * 
 * This object includes state, location, notes, and other information available about a Presentity's presence.
 * 
 */
public class Presence
{
    /**
     * Presence option to specify the manual state of the presentity.
     * Use with #setSupportedOptions(int)
     */
    public static final int OPTION_MANUAL_STATE = 1;
    
    /**
     * Presence option to specify the location mode of the presentity.
     * Use with #setSupportedOptions(int)
     */
    public static final int OPTION_LOCATION_MODE = 2;
    
    /**
     * Presence option to specify the presence note of the presentity.
     * Use with #setSupportedOptions(int)
     */
    public static final int OPTION_NOTE = 4;
    
    /**
     * A bit mask of OPTION_* flags (1, 2, 4). For example, 3 means manual state plus location
     * mode, and 0 means no options.
     */
    private int mSupportedOptions;

    /** The presentity this presence is related to. */
    private String mPresentity;

    /** The overall state for this presence. */
    private PresenceState mOverallState = PresenceState.UNSPECIFIED;

    /** The state of this presence manually specified by the presentity. */
    private PresenceState mManualState = mOverallState;
    
    /** The state of this presence that indicates phone availability. */
    private PresenceState mPhoneState = mOverallState;
    
    /** The phone contact related to the phone state. */
    private String mPhoneContact;
    
    /** The state of this presence that indicates video availability. */
    private PresenceState mVideoState = mOverallState;
    
    /** The video contact related to the video state. */
    private String mVideoContact;
    
    /** The state of this presence that indicates enterprise IM availability. */
    private PresenceState mEnterpriseIMState = mOverallState;
    
    /** The enterprise IM contact related to the enterprise IM state. */
    private String mEnterpriseIMContact;
    
    /** The state of this presence that indicates availability according to calendar. */
    private PresenceState mCalendarState = mOverallState;
    
    /** The start date for the calendar state of this presence. */
    private Date mCalendarStartDate;
    
    /** The end date for the calendar state of this presence. */
    private Date mCalendarEndDate;
    
    /** The location mode of this presence. */
    private PresenceLocationMode mLocationMode = PresenceLocationMode.UNSPECIFIED;
    
    /** The note of this presence. */
    private String mNote;
    
    /**
     * Leaves the mask at 0, every state UNSPECIFIED, and the strings and dates null. Each state
     * field holds its own enum reference, so setting one state does not change the others.
     */
    public Presence()
    { }

    /**
     * Constructs the Presence based on the options encoded in supportedOptions.
     * @param supportedOptions is combination of options from {OPTION_MANUAL_STATE | OPTION_LOCATION_MODE | OPTION_NOTE}
     */
    public Presence(int supportedOptions)
    {
        // Not validated: bits outside 1|2|4 are stored as given.
        this.mSupportedOptions = supportedOptions;
    }

    /**
     * Returns a combination of options from {OPTION_MANUAL_STATE | OPTION_LOCATION_MODE | OPTION_NOTE}
     * 
     * A combination of options can be composed by ORing individual options.
     * For example, to support all options use (OPTION_MANUAL_STATE | OPTION_LOCATION_MODE | OPTION_NOTE).
     * 
     */
    public int getSupportedOptions()
    {
        // Test a single option with (getSupportedOptions() & OPTION_NOTE) != 0.
        return mSupportedOptions;
    }

    /**
     * Sets supported options.
     * @param supportedOptions is combination of options from {OPTION_MANUAL_STATE | OPTION_LOCATION_MODE | OPTION_NOTE}.
     */
    public void setSupportedOptions(int supportedOptions)
    {
        this.mSupportedOptions = supportedOptions;
    }

    /**
     * @return the presentity this presence is related to
     */
    public String getPresentity()
    {
        // This class has no setter for this field; it stays null on a Presence made by either
        // constructor.
        return mPresentity;
    }
    
    /**
     * @return the overall state for this presence
     */
    public PresenceState getOverallState()
    {
        // No setter; this is UNSPECIFIED after construction.
        return mOverallState;
    }
    
    /**
     * @return the state of this presence manually specified by the presentity
     */
    public PresenceState getManualState()
    {
        return mManualState;
    }
    
    /**
     * Sets the manual state of this presence.
     * 
     * @param manualState is the {@link PresenceState} to be associated with this presence as a manual state.
     */
    public void setManualState(PresenceState manualState)
    {
        // Stored whether or not OPTION_MANUAL_STATE is in the mask; null is accepted.
        this.mManualState = manualState;
    }    

    /**
     * @return the state of this presence that indicates phone availability
     */
    public PresenceState getPhoneState()
    {
        return mPhoneState;
    }
    
    /**
     * Sets the phone state of this presence.
     * 
     * @param phoneState is the {@link PresenceState} to be associated with this presence as voice state.
     */
    public void setPhoneState(PresenceState phoneState)
    {
        this.mPhoneState = phoneState;
    }    

    /**
     * @return the phone contact related to the phone state
     */
    public String getPhoneContact()
    {
        // No setter; this is null after construction, like the video and enterprise IM contacts.
        return mPhoneContact;
    }
    
    /**
     * @return the state of this presence that indicates video availability
     */
    public PresenceState getVideoState()
    {
        return mVideoState;
    }
    
    /**
     * Sets the video state of this presence.
     * 
     * @param videoState is the {@link PresenceState} to be associated with this presence as video state.
     */
    public void setVideoState(PresenceState videoState)
    {
        this.mVideoState = videoState;
    }    

    /**
     * @return the video contact related to the video state
     */
    public String getVideoContact()
    {
        return mVideoContact;
    }
    
    /**
     * @return the state of this presence that indicates enterprise IM availability
     */
    public PresenceState getEnterpriseIMState()
    {
        return mEnterpriseIMState;
    }
    
    /**
     * Sets the enterprise IM state of this presence.
     * 
     * @param enterpriseIMState is the {@link PresenceState} to be associated with this presence as IM state.
     */
    public void setEnterpriseIMState(PresenceState enterpriseIMState)
    {
        this.mEnterpriseIMState = enterpriseIMState;
    }    

    /**
     * @return the enterprise IM contact related to the enterprise IM state
     */
    public String getEnterpriseIMContact()
    {
        return mEnterpriseIMContact;
    }
    
    /**
     * @return the state of this presence that indicates availability according to calendar
     */
    public PresenceState getCalendarState()
    {
        return mCalendarState;
    }
    
    /**
     * @return the start date for the calendar state
     */
    public Date getCalendarStartDate()
    {
        // Returns the stored Date itself, so changing it changes this presence. It is null after
        // construction.
        return mCalendarStartDate;
    }
    
    /**
     * @return the end date for the calendar state
     */
    public Date getCalendarEndDate()
    {
        return mCalendarEndDate;
    }
    
    /**
     * @return the location mode of this presence
     */
    public PresenceLocationMode getLocationMode()
    {
        return mLocationMode;
    }
    
    /**
     * Sets the location mode of this presence.
     * 
     * @param locationMode is the PresenceLocationMode to be associated with this presence as the location mode.
     */
    public void setLocationMode(PresenceLocationMode locationMode)
    {
        // Stored regardless of OPTION_LOCATION_MODE; null is accepted.
        this.mLocationMode = locationMode;
    }    

    /**
     * @return the note of this presence
     */
    public String getNote()
    {
        return mNote;
    }    

    /**
     * Sets the note of this presence.
     * 
     * @param note is the String holding the note to be associated with this presence.
     */
    public void setNote(String note)
    {
        // Stored regardless of OPTION_NOTE; null clears the note.
        this.mNote = note;
    }
}
