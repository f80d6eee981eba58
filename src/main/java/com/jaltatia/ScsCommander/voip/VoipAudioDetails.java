/*
 * Holds one call's audio stream settings and statistics as an Android Parcelable: codec name,
 * packetization time, RFC2833 payload type, local and remote addresses and ports, traffic
 * counters, loss, jitter, round-trip time and encryption type. An instance is filled either with
 * zero/empty defaults or by copying each field from a client platform AudioDetails. It is written
 * to a Parcel and rebuilt from one, with both sides relying on the same field order. It can also
 * render itself as a single log line.
 */
package com.jaltatia.ScsCommander.voip;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.clientplatform.AudioDetails;
import com.jaltatia.clientplatform.EncryptionType;

public class VoipAudioDetails implements Parcelable {
    private String mCodec;
    private int mPacketizationMs;
    private int mRFC2833PayloadType;

    private String mLocalIPAddress;
    private String mRemoteIPAddress;

    private int mLocalPort;
    private int mRemotePort;
    private int mRoundTripTimeMs; //milliseconds
    private int mPacketsTransmitted;
    private int mPacketsReceived;
    private int mBytesTransmitted;
    private int mBytesReceived;
    private int mFractionLostLocal;
    private int mFractionLostRemote;
    private int mAverageJitterLocalMs;
    private int mAverageJitterRemoteMs;

    private EncryptionType mEncryption;

    public EncryptionType getEncryption()
    {
        return mEncryption;
    }
    
    @Override
    public int describeContents() {
        return 0; //I dont have any file descriptors
    }
    
    /**
     * Writes the thirteen ints first and then the four strings. A Parcel carries no field names,
     * so readFromParcel must read in exactly this order. Reordering or adding a field on one side
     * only shifts every later value into the wrong member.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mPacketizationMs);
        out.writeInt(mRFC2833PayloadType);
        out.writeInt(mLocalPort);
        out.writeInt(mRemotePort);
        out.writeInt(mRoundTripTimeMs);
        out.writeInt(mPacketsTransmitted);
        out.writeInt(mPacketsReceived);
        out.writeInt(mBytesTransmitted);
        out.writeInt(mBytesReceived);
        out.writeInt(mFractionLostLocal);
        out.writeInt(mFractionLostRemote);
        out.writeInt(mAverageJitterLocalMs);
        out.writeInt(mAverageJitterRemoteMs);
        out.writeString(mCodec);
        out.writeString(mLocalIPAddress);
        out.writeString(mRemoteIPAddress);
        // Stores the encryption by enum constant name so readFromParcel can rebuild it with
        // valueOf. This dereference needs mEncryption to be non-null, which the no-arg constructor
        // ensures by setting NO_ENCRYPTION.
        out.writeString(mEncryption.name());
    }
    
    /**
     * Android looks up a public static field named exactly CREATOR to unparcel this type.
     * createFromParcel delegates to the private Parcel constructor, which reads all fields through
     * readFromParcel.
     */
    public static final Parcelable.Creator<VoipAudioDetails> CREATOR
            = new Parcelable.Creator<VoipAudioDetails>() {
        public VoipAudioDetails createFromParcel(Parcel in) {
            return new VoipAudioDetails(in);
        }

        public VoipAudioDetails[] newArray(int size) {
            return new VoipAudioDetails[size];
        }
    };
    
    /**
     * Public, so an existing instance can also be refilled from a Parcel, overwriting every field.
     * The read order mirrors writeToParcel one for one.
     */
    public void readFromParcel(Parcel in) {
        mPacketizationMs = in.readInt();
        mRFC2833PayloadType = in.readInt();
        mLocalPort = in.readInt();
        mRemotePort = in.readInt();
        mRoundTripTimeMs = in.readInt();
        mPacketsTransmitted = in.readInt();
        mPacketsReceived = in.readInt();
        mBytesTransmitted = in.readInt();
        mBytesReceived = in.readInt();
        mFractionLostLocal = in.readInt();
        mFractionLostRemote = in.readInt();
        mAverageJitterLocalMs = in.readInt();
        mAverageJitterRemoteMs = in.readInt();
        mCodec = in.readString();
        mLocalIPAddress = in.readString();
        mRemoteIPAddress = in.readString();
        // Enum valueOf throws IllegalArgumentException for a name that matches no EncryptionType
        // constant. The writing and reading sides therefore need the same set of constants.
        mEncryption = EncryptionType.valueOf(in.readString());
    }
    
    /**
     * Used by CREATOR, so unparcelling always goes through readFromParcel and cannot leave any
     * field at its default.
     */
    private VoipAudioDetails(Parcel in) {
        readFromParcel(in);
    }
    
    /**
     * Zero counters, empty strings and NO_ENCRYPTION keep toPrintableString and writeToParcel free
     * of null dereferences on the string and enum fields.
     */
    public VoipAudioDetails() {
        // arg-less constructor initializing members to default "no details" values
        mPacketizationMs = 0;
        mRFC2833PayloadType = 0;
        mLocalPort = 0;
        mRemotePort = 0;
        mRoundTripTimeMs = 0; //milliseconds
        mPacketsTransmitted = 0;
        mPacketsReceived = 0;
        mBytesTransmitted = 0;
        mBytesReceived = 0;
        mFractionLostLocal = 0;
        mFractionLostRemote = 0;
        mAverageJitterLocalMs = 0;
        mAverageJitterRemoteMs = 0;
        mCodec = "";
        mLocalIPAddress = "";
        mRemoteIPAddress = "";
        mEncryption = EncryptionType.NO_ENCRYPTION;
    }
    
    /**
     * Copies field by field from the platform object, so later changes to that object are not
     * reflected here.
     */
    public VoipAudioDetails(AudioDetails audioDetails) {
        // copy the details from the client platform audio details
        mPacketizationMs = audioDetails.getPacketizationMs();
        mRFC2833PayloadType = audioDetails.getRFC2833PayloadType();
        mLocalPort = audioDetails.getLocalPort();
        mRemotePort = audioDetails.getRemotePort();
        mRoundTripTimeMs = audioDetails.getRoundTripTimeMs(); //milliseconds
        mPacketsTransmitted = audioDetails.getPacketsTransmitted();
        mPacketsReceived = audioDetails.getPacketsReceived();
        mBytesTransmitted = audioDetails.getBytesTransmitted();
        mBytesReceived = audioDetails.getBytesReceived();
        mFractionLostLocal = audioDetails.getFractionLostLocal();
        mFractionLostRemote = audioDetails.getFractionLostRemote();
        mAverageJitterLocalMs = audioDetails.getAverageJitterLocalMs();
        mAverageJitterRemoteMs = audioDetails.getAverageJitterRemoteMs();
        mCodec = audioDetails.getCodec();
        mLocalIPAddress = audioDetails.getLocalIPAddress();
        mRemoteIPAddress = audioDetails.getRemoteIPAddress();
        mEncryption = audioDetails.getEncryption();
    }

    /**
     * Each labelled pair after the addresses is bytes:packets for RX and TX, and local:remote for
     * Loss and Jitter. For example, 1200 bytes in 10 packets received with 3 ms local and 5 ms
     * remote jitter gives " RX: 1200:10" and " Jitter: 3:5".
     */
    public String toPrintableString() {
        // return a printable string containing the details
        StringBuffer sb = new StringBuffer();
        // Codec, packetization and encryption share one slash-separated group, so a 20 ms ptime
        // shows as the middle value, for example "/20/".
        sb.append("Codec/ptime/encryption: ");
        sb.append(mCodec);
        sb.append("/");
        sb.append(mPacketizationMs);
        sb.append("/");
        sb.append(mEncryption.name());
        sb.append(" RFC2833: ");
        sb.append(mRFC2833PayloadType);
        sb.append(" Local: ");
        sb.append(mLocalIPAddress);
        sb.append(":");
        sb.append(mLocalPort);
        sb.append(" Remote: ");
        sb.append(mRemoteIPAddress);
        sb.append(":");
        sb.append(mRemotePort);
        sb.append(" RX: ");
        sb.append(mBytesReceived);
        sb.append(":");
        sb.append(mPacketsReceived);
        sb.append(" TX: ");
        sb.append(mBytesTransmitted);
        sb.append(":");
        sb.append(mPacketsTransmitted);
        sb.append(" Loss: ");
        sb.append(mFractionLostLocal);
        sb.append(":");
        sb.append(mFractionLostRemote);
        sb.append(" Jitter: ");
        sb.append(mAverageJitterLocalMs);
        sb.append(":");
        sb.append(mAverageJitterRemoteMs);
        sb.append(" RTT: ");
        sb.append(mRoundTripTimeMs);

        return sb.toString();
    }
            
    // Accessors for getting values

    public String getCodec() { return mCodec; }
    public int getPacketizationMs() { return mPacketizationMs; }
    public int getRFC2833PayloadType() { return mRFC2833PayloadType; }

    public String getLocalIPAddress() { return mLocalIPAddress; }
    public String getRemoteIPAddress() { return mRemoteIPAddress; }

    public int getLocalPort() { return mLocalPort; }
    public int getRemotePort() { return mRemotePort; }

    public int getRoundTripTimeMs() { return mRoundTripTimeMs; } //milliseconds
    
    public int getPacketsTransmitted() { return mPacketsTransmitted; }
    public int getPacketsReceived() { return mPacketsReceived; }

    public int getBytesTransmitted() { return mBytesTransmitted; }
    public int getBytesReceived() { return mBytesReceived; }

    /**
     * Returns the raw integer received from AudioDetails or the Parcel, with no scaling applied
     * here.
     */
    public int getFractionLostLocal() { return mFractionLostLocal; }
    public int getFractionLostRemote() { return mFractionLostRemote; }

    public int getAverageJitterLocalMs() { return mAverageJitterLocalMs; }
    public int getAverageJitterRemoteMs() { return mAverageJitterRemoteMs; }
}
