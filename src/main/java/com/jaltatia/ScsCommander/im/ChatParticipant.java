/*
 * Holds one chat participant's affiliation, role, JID and nick, and can be passed between Android
 * components as a Parcelable. Equality and hashing use all four fields, and the parcel code writes
 * and reads them in one fixed order.
 */
package com.jaltatia.ScsCommander.im;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatParticipant implements Parcelable{

    private String affiliation;
    private String role;
    private String jid;
    private String nick;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each field is folded in with multiplier 31, and a null field counts as 0, matching
        // equals so equal participants hash alike.
        result = prime * result + ((affiliation == null) ? 0 : affiliation.hashCode());
        result = prime * result + ((jid == null) ? 0 : jid.hashCode());
        result = prime * result + ((nick == null) ? 0 : nick.hashCode());
        result = prime * result + ((role == null) ? 0 : role.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so a subclass instance never equals a plain
        // ChatParticipant.
        if (getClass() != obj.getClass())
            return false;
        ChatParticipant other = (ChatParticipant) obj;
        if (affiliation == null) {
            if (other.affiliation != null)
                return false;
        } else if (!affiliation.equals(other.affiliation))
            return false;
        if (jid == null) {
            if (other.jid != null)
                return false;
        } else if (!jid.equals(other.jid))
            return false;
        if (nick == null) {
            if (other.nick != null)
                return false;
        } else if (!nick.equals(other.nick))
            return false;
        if (role == null) {
            if (other.role != null)
                return false;
        } else if (!role.equals(other.role))
            return false;
        return true;
    }

    public ChatParticipant(String affiliation, String role, String jid, String nick) {
        this.affiliation = affiliation;
        this.role = role;
        this.jid = jid;
        this.nick = nick;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public String getRole() {
        return role;
    }

    public String getJid() {
        return jid;
    }

    public String getNick() {
        return nick;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order affiliation, role, jid, nick must match readFromParcel exactly, because
        // parcel values are read back by position.
        out.writeString(affiliation);
        out.writeString(role);
        out.writeString(jid);
        out.writeString(nick);
    }

    @SuppressWarnings("unused")
    public void readFromParcel(Parcel in){
        affiliation = in.readString();
        role = in.readString();
        jid = in.readString();
        nick = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild instances from a parcel; createFromParcel goes through the
     * Parcel constructor below.
     */
    public static final Parcelable.Creator<ChatParticipant> CREATOR = new Parcelable.Creator<ChatParticipant>(){
        public ChatParticipant createFromParcel(Parcel in){
            return new ChatParticipant(in);
        }
        public ChatParticipant[] newArray(int size) {
            return new ChatParticipant[size];
        }
    };

    @SuppressWarnings("unused")
    public ChatParticipant(Parcel in){
        super();
        readFromParcel(in);
    }
}
