/*
 * Holds one audio stream's setup and statistics: codec, addresses and ports, encryption, packet
 * and byte counters, loss, jitter and jitter-buffer rates. The fields and the constructor are
 * package-private, so only code in this package can create and fill an instance. Outside callers
 * can only read it through the public getters. Numeric fields start at zero and encryption starts
 * at NO_ENCRYPTION until assigned.
 */
package com.jaltatia.clientplatform;

public class AudioDetails {
    /**
     * The codec and both address strings have no initializer, so their getters return null until
     * something assigns them.
     */
    String  mCodec;
    String  mLocalIPAddress;
    String  mRemoteIPAddress;
    int     mPacketizationMs = 0;
    int     mRFC2833PayloadType = 0;
    int     mLocalPort = 0;
    int     mRemotePort = 0;
    /**
     * Media encryption is held here, while mRTCPEncrypted separately records whether the control
     * channel is encrypted.
     */
    EncryptionType  mEncryption = EncryptionType.NO_ENCRYPTION;
    boolean mRTCPEncrypted = false;
    int     mRoundTripTimeMs = 0;
    int     mPacketsTransmitted = 0;
    int     mPacketsReceived = 0;
    /**
     * The byte counters are int, so they hold at most 2^31-1 bytes, about 2 GB, before wrapping to
     * negative values.
     */
    int     mBytesTransmitted = 0;
    int     mBytesReceived = 0;
    int     mFractionLostLocal = 0;
    int     mFractionLostRemote = 0;
    int     mAverageJitterLocalMs = 0;
    int     mAverageJitterRemoteMs = 0;
    int     mCurrentBufferSize = 0;
    int     mPreferredBufferSize = 0;
    int     mCurrentPacketLossRate = 0;
    int     mCurrentDiscardRate = 0;
    int     mCurrentExpandRate = 0;
    int     mCurrentPreemptiveRate = 0;
    int     mCurrentAccelerateRate = 0;

    public String getCodec() {
        return mCodec;
    }

    public int getPacketizationMs() {
        return mPacketizationMs;
    }

    public int getRFC2833PayloadType() {
        return mRFC2833PayloadType;
    }

    public String getLocalIPAddress() {
        return mLocalIPAddress;
    }
    
    public String getRemoteIPAddress() {
        return mRemoteIPAddress;
    }
    
    public int getLocalPort() {
        return mLocalPort;
    }

    public int getRemotePort() {
        return mRemotePort;
    }

    public EncryptionType getEncryption() {
        return mEncryption;
    }

    public boolean IsRTCPEncrypted() {
        return mRTCPEncrypted;
    }

    public int getRoundTripTimeMs() {
        return mRoundTripTimeMs;
    }

    public int getPacketsTransmitted() {
        return mPacketsTransmitted;
    }

    public int getPacketsReceived() {
        return mPacketsReceived;
    }

    public int getBytesTransmitted() {
        return mBytesTransmitted;
    }

    public int getBytesReceived() {
        return mBytesReceived;
    }

    public int getFractionLostLocal() {
        return mFractionLostLocal;
    }

    public int getFractionLostRemote() {
        return mFractionLostRemote;
    }

    public int getAverageJitterLocalMs() {
        return mAverageJitterLocalMs;
    }

    public int getAverageJitterRemoteMs() {
        return mAverageJitterRemoteMs;
    }

    public int getCurrentBufferSize() {
        return mCurrentBufferSize;
    }

    public int getPreferredBufferSize() {
        return mPreferredBufferSize;
    }

    public int getCurrentPacketLossRate() {
        return mCurrentPacketLossRate;
    }
    
    public int getCurrentDiscardRate() {
        return mCurrentDiscardRate;
    }
    
    public int getCurrentExpandRate() {
        return mCurrentExpandRate;
    }   
    
    public int getCurrentPreemptiveRate() {
        return mCurrentPreemptiveRate;
    }
    
    public int getCurrentAccelerateRate() {
        return mCurrentAccelerateRate;
    }

    AudioDetails() {
    }

}
