/*
 * Holds one conference participant's identity, speaker and mute state, and a locally stored alias,
 * and can cross Android component boundaries as a Parcelable. Instances are built either from a
 * parsed protocol participant or from raw fields. Both paths load the alias from the default
 * shared preferences under a key derived from the extension, and setAlias, clearAlias and
 * updateInfo write that key back. Identity rests on the participant handle alone: equals,
 * hashCode, getHash and compareTo look only at it, so two objects with the same handle count as
 * the same participant whatever their other fields hold.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ui.notifications.Hashable;

import java.util.Arrays;

public class ConferenceParticipant implements Parcelable, Hashable{
    private String mParticipantHandle;
    private String mDisplayName;
    private String mExtension;
    private String mJid;
    private ScsSpeakerState mSpeakerState;
    private boolean mbIsMuted;
    private boolean mbIsLocalUser;
    private String mAlias;
    
    /**
     * Maps the protocol's talking flag onto the two speaker states and passes the SIP id as
     * extension and the IM id as JID; delegating to the main constructor means the alias lookup
     * runs here too.
     */
    public ConferenceParticipant(org.renratro.commons.paucparser.messages.complextypes.ConferenceParticipant participant){
        this(participant.getHandle(), participant.getName(), participant.getSipId(), participant.getImId(),
                participant.getIsTalking() ? ScsSpeakerState.IS_SPEAKING : ScsSpeakerState.NOT_SPEAKING,
                        participant.getIsMuted(), participant.getIsLocal());
    }
    
    @Override
    public boolean equals(Object o){
        if(this == o)
            return true;
            
        if(!(o instanceof ConferenceParticipant))
            return false;
            
        ConferenceParticipant obj = (ConferenceParticipant)o;
        
        return getParticipantHandle().equals(obj.getParticipantHandle());
    }

    @Override
    public int hashCode(){
        final int prime = 31;
        int result = 1;
        
        // Yields 31 plus the handle's hash, or 31 for a null handle; it agrees with equals because
        // both use only the handle.
        result = prime * result + ((mParticipantHandle == null) ? 0 : mParticipantHandle.hashCode());
        
        return result;
    }

    /**
     * The alias is read once here, so an instance built before setAlias runs on another instance
     * for the same extension keeps the earlier value until setAlias or updateInfo is called on it.
     */
    public ConferenceParticipant(String participantHandle, String displayName, String extension, String jid, ScsSpeakerState speakerState, boolean bIsMuted, boolean bIsLocalUser){
        mParticipantHandle = participantHandle;
        mDisplayName = displayName;
        mExtension = extension;
        mJid = jid;
        mSpeakerState = speakerState;
        mbIsMuted = bIsMuted;
        mbIsLocalUser = bIsLocalUser;
        
        // Retrieve alias for this participant. Default value is ""
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());
        mAlias = prefs.getString(getUniqueAliasPrefenceName(), "");
    }

    public String getParticipantHandle(){
        return mParticipantHandle;
    }
    
    public String getDisplayName(){
        return mDisplayName;
    }
    
    public String getExtension(){
        return mExtension;
    }
    
    public String getJid(){
        return mJid;
    }
    
    public ScsSpeakerState getSpeakerState(){
        return mSpeakerState;
    }
    
    public boolean isMuted(){
        return mbIsMuted;
    }
    
    public boolean isLocaluser(){
        return mbIsLocalUser;
    }
    
    /**
     * Both null and the empty default count as having no alias.
     */
    public boolean hasAnAlias(){
        return (mAlias != null && mAlias.length() > 0);
    }
    
    /**
     * The key depends only on the extension, so participants sharing an extension share one alias;
     * a null extension yields the key "null_alias" by string concatenation.
     */
    public String getUniqueAliasPrefenceName(){
        return mExtension + "_alias";
    }
    
    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        dest.writeString(mParticipantHandle);
        dest.writeString(mDisplayName);
        dest.writeString(mExtension);
        dest.writeString(mJid);
        dest.writeString(mSpeakerState.toString());
        dest.writeInt(mbIsMuted ? 1 : 0);
        dest.writeInt(mbIsLocalUser ? 1 : 0);
        dest.writeString(mAlias);
    }

    public static final Parcelable.Creator<ConferenceParticipant> CREATOR = new Parcelable.Creator<ConferenceParticipant>(){
        @Override
        public ConferenceParticipant createFromParcel(Parcel in){
            return new ConferenceParticipant(in);
        }

        @Override
        public ConferenceParticipant[] newArray(int size){
            return new ConferenceParticipant[size];
        }
    };

    private ConferenceParticipant(Parcel in)
    {
        mParticipantHandle = in.readString();
        mDisplayName = in.readString();
        mExtension = in.readString();
        mJid = in.readString();
        // valueOf needs the constant's exact name, so the string written by writeToParcel must be
        // that name.
        mSpeakerState = ScsSpeakerState.valueOf(in.readString());
        mbIsMuted = in.readInt() != 0;
        mbIsLocalUser = in.readInt() != 0;
        // The alias comes from the parcel, so unparcelling does not read preferences.
        mAlias = in.readString();
    }
    
    /**
     * Updates the field and saves synchronously with commit under the extension-based key, so
     * later constructions for the same extension pick the value up.
     */
    public void setAlias(String alias){
        mAlias = alias;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());
        Editor editor = prefs.edit();
        editor.putString(getUniqueAliasPrefenceName(), alias).commit();
    }
    
    public void clearAlias(){
        mAlias = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());
        Editor editor = prefs.edit();
        // Removes the key rather than storing an empty string, so later constructors fall back to
        // the "" default.
        editor.remove(getUniqueAliasPrefenceName()).commit();
    }
    
    public String getAlias(){
        return mAlias;
    }
    
    public void setSpeakerState(ScsSpeakerState state){
        mSpeakerState = state;
    }

    @Override
    public int getHash(){
        // Returns the handle's raw hash, without the 31-based mixing used by hashCode, so the two
        // values differ.
        return getParticipantHandle().hashCode();
    }

    /**
     * The handle is never copied, so this merges fresh data into the object that already has the
     * same handle. setAlias runs first, while mExtension still holds the old value, so the
     * incoming alias is stored under the old extension's key even when the extension changes.
     */
    public void updateInfo(ConferenceParticipant participant){
        setAlias(participant.getAlias());
        mDisplayName = participant.getDisplayName();
        mExtension = participant.getExtension();
        mJid = participant.getJid();
        mSpeakerState = participant.getSpeakerState();
        mbIsMuted = participant.isMuted();
        mbIsLocalUser = participant.isLocaluser();
    }

    /**
     * Orders by handle length first, then lexicographically. The shorter handle is left-padded
     * with spaces to equal length, and a space sorts below digits and letters. For example, "9"
     * against "12" becomes " 9" against "12", which is negative, so 9 sorts before 12. Equal
     * lengths fall through to a plain string compare.
     */
    public int compareTo(ConferenceParticipant other){
        int myLength = this.getParticipantHandle().length();
        int otherLength = other.getParticipantHandle().length();
        
        int padding = Math.abs(myLength - otherLength);
        if (padding > 0)
        {
            // Left-pad the shorter handle with spaces so handles compare by length first
            char paddCharacters[] = new char[padding];
            Arrays.fill(paddCharacters, ' ');
            
            if (myLength < otherLength)
            {
                return new StringBuilder().append(paddCharacters).append(this.getParticipantHandle()).toString().compareTo(other.getParticipantHandle());
            }
            else
            {
                return this.getParticipantHandle().compareTo(new StringBuilder().append(paddCharacters).append(other.getParticipantHandle()).toString());
            }
        }

        return this.getParticipantHandle().compareTo(other.getParticipantHandle());
    }
}
