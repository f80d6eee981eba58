package com.jaltatia.ScsCommander.services.ScsAgent;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.ScsCommander.AvatarCacheManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.HexArray;

import java.util.Arrays;

/**
 * Parcelable avatar state. mExists records whether the contact has an avatar at all, independently
 * of whether a bitmap is held.
 */
public class AvatarData  implements Parcelable {
    private static ScsLog Log = new ScsLog(AvatarData.class);
    private byte[] mHash;
    private Bitmap mBitmap;
    private boolean mExists;

    /**
     * To ease testing hex string form of hash
     */
    public String toString() {
        return toString(mHash);
    }

    public String toString(byte[] hash) {
        return HexArray.byteArrayToHexString(hash);
    }

    @Override
    public int describeContents() {
        return 0;
    }
 
    public void writeToParcel(Parcel parcel, int flags) {
        Log.d("ScsCommander", "writeToParcel " + super.toString());
        parcel.writeByteArray(mHash);
        // The boolean goes out as a one-element array. readFromParcel must read hash, flag array
        // and bitmap in exactly this order.
        parcel.writeBooleanArray(new boolean[] { mExists });
        parcel.writeParcelable(mBitmap, flags);
    }

    public void readFromParcel(Parcel p) {
        Log.d("ScsCommander", "readFromParcel " + super.toString());
        mHash               = p.createByteArray();
        boolean [] flags    = new boolean[1];
        // The array length must be 1 to match what writeToParcel wrote.
        p.readBooleanArray(flags);
        mExists             = flags[0];
        // A null class loader suffices here because Bitmap is a framework class.
        mBitmap             = (Bitmap)p.readParcelable(null);
    }

    @Override
    protected void finalize() throws Throwable
    {
        Log.d("ScsCommander", "finalize " + super.toString());
        super.finalize();
    }


    public static final Parcelable.Creator<AvatarData> CREATOR = new Parcelable.Creator<AvatarData>() {
        public AvatarData createFromParcel(Parcel p) {
            return new AvatarData(p);
        }

        public AvatarData[] newArray(int size) {
            return new AvatarData[size];
        }
    };

    private AvatarData(Parcel p) {
        Log.d("ScsCommander", "ctor parcel " + super.toString());
        readFromParcel(p);
    }

    /**
     * Copy hash and bitmap; the avatar exists if a bitmap is given
     * @param hash
     * @param bitmap
     */
    public AvatarData(byte[] hash, Bitmap bitmap) {
        Log.d("ScsCommander", "ctor " + super.toString());
        // The hash array is stored by reference, not copied, so later changes to the caller's
        // array change this object's hash.
        mHash   = hash;
        mBitmap = bitmap;
        mExists = (mBitmap != null);
    }

    /**
     * Copy everything
     * @param hash
     * @param bitmap
     * @param exists
     */
    public AvatarData(byte[] hash, Bitmap bitmap, boolean exists) {
        Log.d("ScsCommander", "ctor bitmap " + super.toString());
        mHash   = hash;
        mBitmap = bitmap;
        mExists = exists;
    }

    /**
     * Computes hash and makes bitmap from bytes
     * It is intended for use with a fresh avatar.
     * @param bytes
     */
    public AvatarData(byte[] bytes) {
        Log.d("ScsCommander", "ctor image " + super.toString());
        mHash   = null;
        mBitmap = null;
        // mExists follows only whether bytes were supplied, not whether a bitmap could be made
        // from them.
        mExists = bytes != null;
        
        if (bytes != null) {
            mHash = AvatarCacheManager.getHash(bytes);
            mBitmap = UserVCard.setAvatarBitmapFromAvatarBytes(bytes);
        }

    }

    /**
     * returns the stored hash, which may be null
     *
     * @return the hash
     */
    public byte[] getHash() {
        return mHash;
    }

    /**
     * returns the stored bitmap, which may be null
     *
     * @return the bitmap
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * returns the cached exists value
     * @return
     */
    public boolean doesExist() { // never toggles
        return mExists;
    }

    /**
     * determines if this avatar differs from the provided hash
     * @param hash
     * @return true if the hashes differ
     */

    public boolean hasAvatarChanged(byte[] hash) {
        // Arrays.equals treats two null arrays as equal, so a null stored hash and a null argument
        // count as unchanged. A null on one side only counts as changed.
        return !Arrays.equals(getHash(), hash);
    }

}
