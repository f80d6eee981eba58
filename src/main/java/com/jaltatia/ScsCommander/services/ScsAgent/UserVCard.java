/*
 * Keeps a user's contact details and avatar picture, and lets them cross a Parcel even though the
 * Parcel carries only the avatar hash and not the bitmap. Before parcelling, the bitmap is stored
 * in a process-wide map keyed by jid plus hash, with a count of the instances that use it. The
 * receiving instance looks the bitmap up by the same key and adds itself as a user. Each instance
 * releases its one reference when finalized. Entries whose count drops to zero are kept on a timed
 * candidate list and removed later, one at a time, so an entry released just before a matching
 * read is still there to restore.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smackx.packet.VCard;

/**
 * Holds a user's contact information together with the user's avatar
 * picture
 */
public class UserVCard implements Parcelable {

    // /////////////////////////////////////////////////////////////////////////
    // Private data fields and enumerations
    // /////////////////////////////////////////////////////////////////////////
    private UserContactInfo mUserContactInfo;

    /**
     * smBitmaps - keeps bitmaps indexed by the user's jid concatenated with the avatar hash
     */
    static private HashMap<String, BitmapData> smBitmaps = new HashMap<String, UserVCard.BitmapData>();
    
    /**
     * smDeleteCandidates - contains a list of bitmaps that can potentially be deleted from smBitmaps list
     */
    static private ArrayList<Pair<String, Long>> smDeleteCandidates = new ArrayList<Pair<String,Long>>();

    // /////////////////////////////////////////////////////////////////////////
    // Private constants
    // /////////////////////////////////////////////////////////////////////////
    private static final int AVATAR_DIMENTION = 96;
    /**
     * A candidate must have waited longer than this before a release removes its bitmap. An entry
     * released at time T can be deleted only by a release made after T + 30000 ms.
     */
    private static final long THIRTY_SECONDS_IN_MSECS = 30000;

    // /////////////////////////////////////////////////////////////////////////
    // Private fields
    // /////////////////////////////////////////////////////////////////////////
    private boolean mHasBeenSerialized = false;

    /**
     * Every constructor and setter turns null into "", so this field is never null and
     * isAvatarHashDifferent can call equals on it directly.
     */
    private String avatarHash;
    private Bitmap avatarBitmap;

    // /////////////////////////////////////////////////////////////////////////
    // Life-cycle management
    // /////////////////////////////////////////////////////////////////////////
    public UserVCard() {
        // Leaves avatarBitmap null, and the empty hash means saveBitmap will refuse this instance
        // until a hash and bitmap exist.
        mLog.d("ScsCommander", "ctor " + this);
        this.avatarHash = "";
        this.mUserContactInfo = new UserContactInfo();
    }

    /**
     * Used to populate the object on the receiving end of a Parcelable
     * transfer
     * 
     * @param parcel
     */
    private UserVCard(Parcel parcel) {
        mLog.d("ScsCommander", "ctor parcel " + this);
        
        // Must be created before readFromParcel, which hands the first part of the Parcel to this
        // object.
        this.mUserContactInfo = new UserContactInfo();
        readFromParcel(parcel);
        mLog.d("ScsCommander", "ctor jid " + mUserContactInfo.getJid());
    }

    public UserVCard(VCard pVCard, String jid) {
        mLog.d("ScsCommander", "ctor vcard " + this);

        // The hash is normalised to "" whether the card is null or simply has no hash. The bitmap
        // is decoded, and downsampled if large, straight from the card's raw avatar bytes.
        this.mUserContactInfo = new UserContactInfo(pVCard, jid);
        // set the avatar data
        if (pVCard != null) {
            this.avatarHash = pVCard.getAvatarHash();
            if (this.avatarHash == null) {
                this.avatarHash = "";
            }
            this.avatarBitmap = setAvatarBitmapFromAvatarBytes(pVCard.getAvatar());
        } else {
            this.avatarHash = "";
        }
        mLog.d("ScsCommander", "ctor vcard " + this.mUserContactInfo.getJid());

    }

    /**
     * Save a bitmap in static list and increases bitmap users counter.
     * @param bitmap
     * @param hash
     * @param user owner of the bitmap: jid + hash => bitmap 
     * @return true on success, false of failure 
     */
    static boolean saveBitmap(Bitmap bitmap, String hash, UserVCard user) {
        // user must be non-null, because getJid is called on it here before any check. A false
        // return leaves the caller's mHasBeenSerialized false, so a later writeToParcel or
        // readFromParcel tries again.
        mLog.d("ScsCommander", "saveBitmap " + user.getJid() + " hash " + hash + " user " + user + " size: " + smBitmaps.size());
        if (user.getJid() == null || bitmap == null || hash == null || hash.length() < 1) {
            return false;
        }
        // The key is the plain concatenation, so jid "user@host" with hash "abc" gives
        // "user@hostabc".
        String key = user.getJid().concat(hash);
        // This lock guards both smBitmaps and smDeleteCandidates, which are only changed inside
        // it.
        synchronized (smBitmaps) {
            BitmapData data = smBitmaps.get(key);
            if (data == null) {
                data = new BitmapData(bitmap);
                smBitmaps.put(key, data);
            } else {       
                // A count going from 0 back to 1 means the entry was waiting for deletion, so its
                // candidate record is removed. Otherwise the lazy pass in releaseBitmap could
                // later pick it up while it is in use again.
                data.setUserCounter(data.getUserCounter() + 1);
                if (data.getUserCounter() == 1) {
                    for (int ii = 0; ii < smDeleteCandidates.size(); ii++) {
                        if (smDeleteCandidates.get(ii).first.equals(key)) {
                            mLog.d("ScsCommander", "saveBitmap recover bitmap for " + key);
                            smDeleteCandidates.remove(ii);
                            break;
                        }
                    }
                }                
            }
            mLog.d("ScsCommander", "saveBitmap counter for " + key + " is " + data.getUserCounter());

        } // synchronized
        return true;
    }
    
    /**
     * Pairs a cached bitmap with the number of UserVCard instances that currently hold a reference
     * to it. A new entry starts at 1 because it is created on behalf of the first user.
     */
    private static class BitmapData {        
        private Bitmap mBitmap;
        private int mUserCounter;
        
        public Bitmap getBitmap() {
            return mBitmap;
        }
        
        public int getUserCounter() {
            return mUserCounter;
        }
        
        public void setUserCounter(int userCounter) {
            mUserCounter = userCounter;
        }
        
        BitmapData(Bitmap bitmap) {
            mBitmap = bitmap;
            mUserCounter = 1;
        }
    }
    
    /**
     * Release a bitmap in static list and decreases bitmap users counter.
     * 
     * @param hash
     * @param user owner of the bitmap
     * @return true on success, false of failure
     */
    static boolean releaseBitmap(String hash, UserVCard user) {
        // Takes the same arguments as saveBitmap and builds the same key. user must be non-null
        // for the same reason.
        mLog.d("ScsCommander", "releaseBitmap " + user.getJid() + " hash " + hash + " user " + user + " size: " + smBitmaps.size());
        if (user.getJid() == null || hash == null || hash.length() < 1) {
            return false;
        }
        String key = user.getJid().concat(hash);
        synchronized (smBitmaps) {
            BitmapData data = smBitmaps.get(key);
            if (data == null) {
                mLog.e("ScsCommander", "releaseBitmap bitmap not saved " + key);
                return false;                
            }
            else
            {
                // Reaching 0 does not delete the entry right away. The key is appended to the
                // candidate list with the current time and the count is then lowered to 0.
                // Candidates are appended in time order, so the first one in the list is always
                // the oldest.
                if (data.getUserCounter() <= 0) {
                    mLog.e("ScsCommander", "releaseBitmap counter invalid " + key + " counter: " + data.getUserCounter());
                    return false;
                } else if(data.getUserCounter() == 1) {
                    smDeleteCandidates.add(new Pair(key, System.currentTimeMillis()));
                }
                data.setUserCounter(data.getUserCounter() - 1);
                mLog.d("ScsCommander", "releaseBitmap counter for " + key + " is " + data.getUserCounter());
                Iterator<Pair<String, Long>> iter = smDeleteCandidates.iterator();
                // lazy deletion tactics: only the oldest candidate is examined
                if (!iter.hasNext()) {
                    return true;
                }
                Pair<String, Long> deleteEntry = iter.next();
                // Example: a candidate added at 1000 ms is removed from the list by a release at
                // 31001 ms or later, but not by one at 31000 ms.
                if (deleteEntry.second + THIRTY_SECONDS_IN_MSECS < System.currentTimeMillis()) {
                    mLog.d("ScsCommander", "releaseBitmap process lazy deletion " + deleteEntry.first); 
                    iter.remove();
                    BitmapData entryToBeRemoved = smBitmaps.get(deleteEntry.first);
                    // A missing or negative entry yields false, even though this call has already
                    // lowered its own key's count.
                    if (entryToBeRemoved == null) {
                        mLog.d("ScsCommander", "releaseBitmap key not found " + deleteEntry.first); 
                        return false;
                    } else if (entryToBeRemoved.getUserCounter() < 0) {
                        mLog.e("ScsCommander", "releaseBitmap counter invalid " + deleteEntry.first + " counter: " + entryToBeRemoved.getUserCounter());
                        return false;
                    } else if (entryToBeRemoved.getUserCounter() == 0) {
                        smBitmaps.remove(deleteEntry.first);
                        mLog.d("ScsCommander", "releaseBitmap deleting key " + deleteEntry.first);
                    }                        
                }
                
                return true;                
            }

        } // synchronized
    }

    /**
     * Returns the cached bitmap without changing its count. readFromParcel follows it with
     * saveBitmap to register the new holder.
     */
    static Bitmap restoreBitmap(String hash, UserVCard user) {
        mLog.d("ScsCommander", "restoreBitmap " + user.getJid() + " hash " + hash);
        if (user.getJid() == null || hash == null || hash.length() < 1) {
            return null;
        }
        String key = user.getJid().concat(hash);
        synchronized (smBitmaps) {
            BitmapData data = smBitmaps.get(key);
            if(data == null)
            {
                mLog.e("ScsCommander", "restoreBitmap bitmap not saved " + key);
                return null;
            } else {
                return data.getBitmap();
            }
         } // synchronized
    }

    public UserContactInfo getUserContactInfo() {
        return mUserContactInfo;
    }
    
    /**
     * Converts UserVCard data into a human friendly (and parseable) string
     * 
     * @return the string as described above
     */
    public String toFriendlyString() {
        // Builds the contact text first and adds a space only if that text is non-empty. With
        // contact text "Name: A" and hash "abc", the result is "Name: A Avatar hash: abc". With no
        // hash, just "Name: A " is returned.
        StringBuffer output = new StringBuffer(mUserContactInfo.toFriendlyString());
        
        if (output.length() > 0) {
            output.append(" ");
        }
        
        // if there's no photo, don't display it
        if (avatarHash != null && avatarHash.length() > 0) {
            output.append("Avatar hash: ");
            output.append(avatarHash);
        }
        return output.toString();
    }     

    // /////////////////////////////////////////////////////////////////////////
    // Accessors
    // /////////////////////////////////////////////////////////////////////////
    public void setHomeAddress(ScsUserAddress homeAddress) {
        // These accessors only forward to mUserContactInfo, which writeToParcel serialises ahead
        // of the avatar hash.
        mUserContactInfo.setHomeAddress(homeAddress);
    }

    public ScsUserAddress getHomeAddress() {
        return mUserContactInfo.getHomeAddress();
    }

    public void setOfficeAddress(ScsUserAddress officeAddress) {
        mUserContactInfo.setOfficeAddress(officeAddress);
    }

    public ScsUserAddress getOfficeAddress() {
        return mUserContactInfo.getOfficeAddress();
    }

    /**
     * set the avatar bitmap from raw image bytes
     * 
     * @param b
     */
    private void setAvatar(byte[] b) {
        this.avatarBitmap = setAvatarBitmapFromAvatarBytes(b);
    }

    public void setAvatarHash(String s) {
        this.avatarHash = s;
        if (this.avatarHash == null) {
            this.avatarHash = "";
        }
    }

    public String getAvatarHash() {
        return this.avatarHash;
    }

    /**
     * compares a AvatarData object to this user's avatar data to see if they're
     * different
     * 
     * @param a
     * @return
     */
    public boolean isAvatarDifferent(AvatarData a) {
        // The avatar data's string form is used as the hash to compare against.
        String newAvatarHash = a.toString();
        if (newAvatarHash == null) {
            newAvatarHash = "";
        }
        return isAvatarHashDifferent(newAvatarHash);
    }

    /**
     * compares a String to the current avatar hash of this user to see if
     * they're different
     * 
     * @param newAvatarHash
     * @return
     */
    public boolean isAvatarHashDifferent(String newAvatarHash) {
        // Null and "" count as the same hash, so a user with no avatar is not reported as changed
        // when the new value is null.
        if (newAvatarHash == null) {
            newAvatarHash = "";
        }
        return !this.avatarHash.equals(newAvatarHash);
    }

    public Bitmap getAvatarBitmap() {
        return this.avatarBitmap;
    }

    public String getEmailHome() {
        return mUserContactInfo.getEmailHome();
    }

    public void setEmailHome(String emailHome) {
        mUserContactInfo.setEmailHome(emailHome);
    }

    public void setEmailWork(String emailWork) {
        mUserContactInfo.setEmailWork(emailWork);
    }

    public String getEmailWork() {
        return mUserContactInfo.getEmailWork();
    }

    public void setJabberId(String jabberId) {
        mUserContactInfo.setJabberId(jabberId);
    }

    public void setJid(String jid) {
        mUserContactInfo.setJid(jid);
    }

    public void setFirstName(String firstName) {
        mUserContactInfo.setFirstName(firstName);
    }

    public String getFirstName() {
        return mUserContactInfo.getFirstName();
    }

    public void setLastName(String lastName) {
        mUserContactInfo.setLastName(lastName);
    }

    public String getLastName() {
        return mUserContactInfo.getLastName();
    }

    public String getJabberId() {
        return mUserContactInfo.getJabberId();
    }

    public String getJid() {
        return mUserContactInfo.getJid();
    }

    public void setOrganization(String organization) {
        mUserContactInfo.setOrganization(organization);
    }

    public String getOrganization() {
        return mUserContactInfo.getOrganization();
    }

    public void setOrganizationUnit(String organizationUnit) {
        mUserContactInfo.setOrganizationUnit(organizationUnit);
    }

    public String getOrganizationUnit() {
        return mUserContactInfo.getOrganizationUnit();
    }

    public void setPhoneHomeVoice(String phoneHomeVoice) {
        mUserContactInfo.setPhoneHomeVoice(phoneHomeVoice);
    }

    public String getPhoneHomeVoice() {
        return mUserContactInfo.getPhoneHomeVoice();
    }

    public void setPhoneHomeCell(String phoneHomeCell) {
        mUserContactInfo.setPhoneHomeCell(phoneHomeCell);
    }

    public String getPhoneHomeCell() {
        return mUserContactInfo.getPhoneHomeCell();
    }

    public void setPhoneHomeFax(String phoneHomeFax) {
        mUserContactInfo.setPhoneHomeFax(phoneHomeFax);
    }

    public String getPhoneHomeFax() {
        return mUserContactInfo.getPhoneHomeFax();
    }

    public String getPhoneWorkVoice() {
        return mUserContactInfo.getPhoneWorkVoice();
    }

    public void setPhoneWorkVoice(String phoneWorkVoice) {
        mUserContactInfo.setPhoneWorkVoice(phoneWorkVoice);
    }

    public String getPhoneWorkCell() {
        return mUserContactInfo.getPhoneWorkCell();
    }

    public void setPhoneWorkCell(String phoneWorkCell) {
        mUserContactInfo.setPhoneWorkCell(phoneWorkCell);
    }

    public String getPhoneWorkFax() {
        return mUserContactInfo.getPhoneWorkFax();
    }

    public void setPhoneWorkFax(String phoneWorkFax) {
        mUserContactInfo.setPhoneWorkFax(phoneWorkFax);
    }

    public void setNickName(String nickname) {
        mUserContactInfo.setNickName(nickname);
    }

    public String getNickName() {
        return mUserContactInfo.getNickName();
    }

    public String getMiddleName() {
        return mUserContactInfo.getMiddleName();
    }

    public void setMiddleName(String middleName) {
        mUserContactInfo.setMiddleName(middleName);
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Parcelable implementation
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is contact info, then hash. readFromParcel must read in the same order. The
        // bitmap itself is never written; it is handed over through smBitmaps instead.
        mLog.d("ScsCommander", "writeToParcel " + this);
        this.mUserContactInfo.writeToParcel(out, flags);
        out.writeString(this.avatarHash);
        // mHasBeenSerialized ensures each instance adds at most one reference to the shared count,
        // however often it is parcelled. It becomes true only when saveBitmap succeeds.
        synchronized (this)
        {
            if (!this.mHasBeenSerialized) {
                mHasBeenSerialized = saveBitmap(this.avatarBitmap, this.avatarHash, this);
            }            
        }

    }

    /**
     * The Android framework calls this to rebuild instances from a Parcel, through the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<UserVCard> CREATOR = new Parcelable.Creator<UserVCard>() {
        public UserVCard createFromParcel(Parcel in) {
            return new UserVCard(in);
        }

        public UserVCard[] newArray(int size) {
            return new UserVCard[size];
        }
    };

    public void readFromParcel(Parcel in) {
        mLog.d("ScsCommander", "readFromParcel " + this);
        this.mUserContactInfo.readFromParcel(in);
        // The hash together with the restored jid forms the key for restoreBitmap. If nothing is
        // cached under that key, avatarBitmap stays null and the saveBitmap below returns false.
        this.avatarHash = in.readString();
        if (this.avatarHash == null) {
            this.avatarHash = "";
        }
        
        this.avatarBitmap = restoreBitmap(this.avatarHash, this);
        synchronized (this)
        {
            if (!this.mHasBeenSerialized) {
                // When the restore succeeded, this finds the existing entry and raises its count,
                // so the sender and the receiver each hold one reference.
                mHasBeenSerialized = saveBitmap(this.avatarBitmap, this.avatarHash, this);
            }            
        }
    }

    /**
     * Releases this object's entry in the static bitmap list on finalization
     */
    @Override
    protected void finalize() throws Throwable {
        mLog.d("ScsCommander", "finalize " + this);
        // Only instances whose saveBitmap succeeded release a reference, which keeps the count
        // equal to the number of live holders.
        if (mHasBeenSerialized)
        {
            releaseBitmap(this.avatarHash, this);
        }
        super.finalize();
    }

    /**
     * Create a bitmap from a byte array and return it
     * 
     * @param avatarBytes
     * @return
     */
    public static Bitmap setAvatarBitmapFromAvatarBytes(byte[] avatarBytes) {
        Bitmap tempAvatarBitmap = null;
        if (avatarBytes != null) {
            mLog.d("ScsCommander", "setAvatarBitmapFromAvatarBytes size: " + avatarBytes.length);
            // first find out the image dimensions, so a large image can be
            // downsampled while decoding
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
            // returns no pixels. Both are -1 when the bytes cannot be decoded, and the method then
            // returns null.
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length, bitmapOptions);
            // don't want to try this if we have a -1 -1 return
            if (bitmapOptions.outHeight != -1 && bitmapOptions.outWidth != -1)
            {
                // Downsampling only starts when the longer side exceeds 192. A 500x300 image gives
                // scale 500/96 = 5, while images of 192 px or smaller decode at scale 1.
                int avatarDimension = Math.max(bitmapOptions.outHeight, bitmapOptions.outWidth);
                int scale = 1;
                if (avatarDimension > (2 * AVATAR_DIMENTION)) {
                    scale = avatarDimension / AVATAR_DIMENTION;
                }
                mLog.d("ScsCommander", "setAvatarBitmapFromAvatarBytes orig height: " + bitmapOptions.outHeight + " width: " + bitmapOptions.outWidth
                        + " scale: " + scale);
                // The same options object is reused, so the bounds flag must be cleared before the
                // real decode.
                bitmapOptions.inJustDecodeBounds = false;
                bitmapOptions.inSampleSize = scale;
                // this means the image can be decoded. Try again to get all the
                // image data, even with reduced size
                tempAvatarBitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length, bitmapOptions);
                if (tempAvatarBitmap != null) {
                    mLog.d("ScsCommander", "setAvatarBitmapFromAvatarBytes opened height: " + bitmapOptions.outHeight + " width: " + bitmapOptions.outWidth
                            + " scale: " + scale);
                } else {
                    mLog.e("ScsCommander", "setAvatarBitmapFromAvatarBytes failed to decode scale: " + scale);
                }

                return tempAvatarBitmap;
            }
        }
        return null;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Private fields and data types
    // /////////////////////////////////////////////////////////////////////////
    private static ScsLog mLog = new ScsLog(UserVCard.class);
   
    
}
