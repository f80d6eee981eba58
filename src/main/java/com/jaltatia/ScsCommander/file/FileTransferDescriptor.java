package com.jaltatia.ScsCommander.file;

import com.jaltatia.ScsCommander.logging.ScsLog;

/**
 * File transfer description:
 * destination JID, absolute file name, announce
 * 
 *
 */
public class FileTransferDescriptor {

    // Fields delimiter
    private final static String FIELD_DELIMITER = "#";
    // Replacement for field delimiter in the file name or descriptiom
    private final static String FIELD_DELIMITER_REPLACEMENT = "_";

    /**
     * This is the default retry limit. It is also substituted when a stored limit of -1 is
     * deserialized.
     */
    public static final int LOG_TRANSFER_RETRY_LIMIT = 20;

    private static ScsLog Log = new ScsLog(FileTransferDescriptor.class);

    // Parsed from file name
    private String mDestinationJid;
    private String mAbsoluteFilePath;
    private boolean mAnnounce;
    private boolean mDeleteOriginal;
    private int mHandle;
    private boolean mWifiTransfer;

    // Retries performed
    private int mRetries = 0;
    private int mRetryLimit = LOG_TRANSFER_RETRY_LIMIT;
    private String mDescr;
    private long mTransferStartTime;

    /**
     * Any '#' in the path or description is replaced with '_' so serialize() always yields exactly
     * seven '#'-separated fields. The JID is not checked.
     */
    public FileTransferDescriptor(String destJid, String absoluteFilePath, boolean announce,
                                  int handle, boolean deleteOriginal, int retryLimit, String descr) {
        mDestinationJid = destJid;
        mAbsoluteFilePath = absoluteFilePath;
        mAnnounce = announce;
        mHandle = handle;
        mDeleteOriginal = deleteOriginal;
        mRetryLimit = retryLimit;
        mDescr = descr;
        if (mAbsoluteFilePath != null && mAbsoluteFilePath.contains(FIELD_DELIMITER)) {
            Log.e("ScsCommander", "ctor filename contains delimiter " + FIELD_DELIMITER);
            mAbsoluteFilePath = mAbsoluteFilePath.replaceAll(FIELD_DELIMITER, FIELD_DELIMITER_REPLACEMENT);
        }
        if (mDescr != null && mDescr.contains(FIELD_DELIMITER)) {
            Log.e("ScsCommander", "ctor description contains delimiter " + FIELD_DELIMITER);
            mDescr = mDescr.replaceAll(FIELD_DELIMITER, FIELD_DELIMITER_REPLACEMENT);
        }
    }

    /**
     * Identity is the file path alone, so descriptors for the same file with different JIDs or
     * handles are equal. A non-null path is required here and in equals.
     */
    @Override
    public int hashCode() {
        return getAbsoluteFilePath().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Heuristic for quick testing
        if (obj == null) {
            return false;
        }
        // check instanceof
        if (!(obj instanceof FileTransferDescriptor)) {
            return false;
        }
        // check instance ref
        if (this == obj) {
            return true;
        }
        // check contents
        return getAbsoluteFilePath().equals(((FileTransferDescriptor)obj).getAbsoluteFilePath());

    }

    /**
     * Default constructor is used to create the empty instance with following deserialization
     */
    private FileTransferDescriptor() {
        // This creates a bare instance that deserialize() then fills in.
        this(null, null, false, 0, false,
                LOG_TRANSFER_RETRY_LIMIT, null);

    }

    /**
     * @param mAbsoluteFilePath the mAbsoluteFilePath to set
     */
    public boolean setAbsoluteFilePath(String mAbsoluteFilePath) {
        // The return is false when '#' had to be replaced. The altered path is still stored.
        this.mAbsoluteFilePath = mAbsoluteFilePath;
        if (mAbsoluteFilePath != null && mAbsoluteFilePath.contains(FIELD_DELIMITER)) {
            Log.e("ScsCommander", "setAbsoluteFilePath filename contains delimiter " + FIELD_DELIMITER);
            this.mAbsoluteFilePath = mAbsoluteFilePath.replaceAll(FIELD_DELIMITER, FIELD_DELIMITER_REPLACEMENT);
            // Can not set path yet
            return false;
        }
        return true;
    }

    /**
     * @return the mAbsoluteFilePath
     */
    public String getAbsoluteFilePath() {
        return mAbsoluteFilePath;
    }

    /**
     * @param mDestinationJid the mDestinationJid to set
     */
    public void setDestinationJid(String mDestinationJid) {
        this.mDestinationJid = mDestinationJid;
    }

    /**
     * @return the mDestinationJid
     */
    public String getDestinationJid() {
        return mDestinationJid;
    }

    /**
     * @param mAnnounce the mAnnounce to set
     */
    public void setAnnounce(boolean mAnnounce) {
        this.mAnnounce = mAnnounce;
    }

    /**
     * @return the mAnnonce
     */
    public boolean isAnnonce() {
        return mAnnounce;
    }
    
    /**
     * @param mDeleteOriginal Should original file be deleted upon successful transfer?
     */
    public void setDeleteOriginal(boolean mDeleteOriginal) {
        this.mDeleteOriginal = mDeleteOriginal;
    }
    
    /**
     * @return the mDeleteOriginal
     */
    public boolean isDeleteOriginal() {
        return mDeleteOriginal;
    }
    
    /**
     * Only the retry counter is synchronized. The other fields have no locking.
     */
    public synchronized void incrementRetries() {
        mRetries++;
    }

    public synchronized int getRetries() {
        return mRetries;
    }

    public synchronized void setRetries(int retries) {
        mRetries = retries;
    }
    
    public void setRetryLimit(int retryLimit) {
        mRetryLimit = retryLimit;
    }
    
    public int getRetryLimit() {
        return mRetryLimit;
    }

    public void setDescr(String descr) {
        this.mDescr = descr;
        if (mDescr != null && mDescr.contains(FIELD_DELIMITER)) {
            Log.e("ScsCommander", "setDescr description contains delimiter " + FIELD_DELIMITER);
            mDescr = mDescr.replaceAll(FIELD_DELIMITER, FIELD_DELIMITER_REPLACEMENT);
        }
    }

    public String getDescr() {
        return mDescr;
    }

    /**
     * Transform to file name
     * @return
     */
    public String serialize() {

        // Field order: jid#path#announce#deleteOriginal#retries#retryLimit#descr, e.g.
        // "j#/d/a.log#1#0#3#20#logs". A null JID or description is written as the text "null" and
        // reads back as that string.
        String str = mDestinationJid + FIELD_DELIMITER;
        str += mAbsoluteFilePath + FIELD_DELIMITER;
        str += (mAnnounce)?"1":"0";
        str += FIELD_DELIMITER;
        str += (mDeleteOriginal)?"1":"0";
        str += FIELD_DELIMITER;
        str += Integer.toString(mRetries) + FIELD_DELIMITER;
        str += Integer.toString(mRetryLimit) + FIELD_DELIMITER;
        str += mDescr;

        return str;
    }

    /**
     * This returns null on a wrong field count. A non-numeric flag or count field throws
     * NumberFormatException instead.
     */
    public static FileTransferDescriptor createFromStorage(String serialized) {
        Log.d("ScsCommander", "createFromStorage \"" + serialized + "\"");
        // Create bare instance.
        FileTransferDescriptor desc = new FileTransferDescriptor();
        if (desc.deserialize(serialized)) {
            return desc;
        } else {
            return null;
        }
    }

    /**
     * Transform file name into descriptor parts
     * throws exception if fails
     * 
     * This may be called to re-initialize the descriptor, but only from
     * static method above, which creates bare instance
     */
    public boolean deserialize(String serialized) {
        Log.d("ScsCommander", "deserialize \"" + serialized + "\"");

        // Split by field delimiter
        String[] parts = serialized.split(FIELD_DELIMITER);
        if (parts.length != 7) {
            Log.e("ScsCommander", "deserialize failed " + parts.length + "\"" + serialized + "\"");
            return false;
        }

        setDestinationJid(parts[0]);
        setAbsoluteFilePath(parts[1]);
        // Integer.decode is used, so any value other than 1, including "0", reads as false.
        setAnnounce(Integer.decode(parts[2]) == 1);
        setDeleteOriginal(Integer.decode(parts[3]) == 1);
        setRetries(Integer.valueOf(parts[4]));
        Integer retriesLimit = Integer.valueOf(parts[5]);
        // -1 stands for "use the default limit" and is replaced by LOG_TRANSFER_RETRY_LIMIT.
        if (retriesLimit == -1) {
            retriesLimit = LOG_TRANSFER_RETRY_LIMIT;
        }
        setRetryLimit(retriesLimit);
        // The handle, Wi-Fi flag and start time are not serialized. After deserializing they keep
        // their defaults: 0, false and 0.
        setDescr(parts[6]);

        return true;
    }

    /**
     * toString is the serialized form, so logging a descriptor prints its JID and path.
     */
    @Override
    public String toString() {
        return serialize();
    }

    public void setHandle(int mHandle) {
        this.mHandle = mHandle;
    }

    public int getHandle() {
        return mHandle;
    }

    /***
     * Transfer start time. To calculate transfer duration.
     * @param transferStartTime
     */
    public void setTransferStartTime(long transferStartTime) {
        mTransferStartTime = transferStartTime;
    }

    public long getTransferStartTime() {
        return mTransferStartTime;
    }

    /**
     * Marks whether the transfer goes over Wi-Fi
     * @param wifiTransfer
     */
    public void setWifiTransfer(boolean wifiTransfer) {
        this.mWifiTransfer = wifiTransfer;
    }

    public boolean IsWifiTransfer() {
        return mWifiTransfer;
    }
}
