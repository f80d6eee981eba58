package com.jaltatia.ScsCommander.file;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.ZipUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Archive the contents of the given directory
 * 
 * Executed in the separate thread
 *
 */
public class DirectoryArchiver {
    // ScsLog services
    private static ScsLog Log = new ScsLog(DirectoryArchiver.class);

    // Files and directories to be archived
    private List<String> mSrcFiles = new ArrayList<String>();

    // Archived file destination directory
    private String mStagingDir;

    // Archive file name
    private String mFileName;

    /**
     * This holds the thread from the most recent startAsync call.
     */
    private Thread mThread;
    private final DirectoryArchiverClient mClient;
    // used to identify archiver at the client
    private final int mHandle;

    /**
     * client may be null. In that case startAsync gives no result at all and only startSync
     * reports success.
     */
    public DirectoryArchiver(DirectoryArchiverClient client, int handle) {
        mClient = client;
        mHandle = handle;
    }

    /**
     * Archive directory thread callbacks
     */
    public interface DirectoryArchiverClient {
        /**
         * Archiver failed to perform archiving
         */
        public void onArchiverError(int archiverHandle);

        /**
         * Archiving completed succesfully
         */
        public void onArchiverFinished(int archiverHandle);

    };

    public void addSourceFileOrDirectory(String absoluteName) {
        mSrcFiles.add(absoluteName);
    }

    public void setStagingDirectory(String stagingDir) {
        mStagingDir = stagingDir;
    }

    public void setDestFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * method to perform the action
     * @return true on success
     */
    public boolean startAsync() {
        Log.d("ScsCommander", "startAsync");
        // Client callbacks run on this "DirArchiver" thread, not on the thread that called
        // startAsync.
        mThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ScsCommander", "run");
                        boolean success = doWork();
                        if (mClient != null) {
                            if (success) {
                                mClient.onArchiverFinished(mHandle);
                            } else {
                                mClient.onArchiverError(mHandle);
                            }
                        }
                        Log.d("ScsCommander","run finished");
                    }
                },
                "DirArchiver");
        // startAsync returns true as soon as the thread starts. The real outcome arrives only
        // through the client callback.
        mThread.start();
        // TODO: return false on error
        return true;
    }

    /**
     * This runs on the caller's thread and never invokes the client callbacks.
     */
    public boolean startSync() {
        Log.d("ScsCommander", "startSync");
        return doWork();
    }

    // internal pseudo-synchronous operations (to be performed in separate thread)
    private boolean doWork() {
        Log.d("ScsCommander", "doWork src size: " + mSrcFiles.size() + " staging: "
                        + mStagingDir + " file: " + mFileName);

        // A file name, a staging directory and at least one source are all required. Otherwise it
        // fails without touching the filesystem.
        if ((mFileName != null) && (mSrcFiles.size() > 0) && (mStagingDir != null)) {
            boolean success = false;
            // Create staging direcory if it doesn't exists
            File dir = new File(mStagingDir);
            // Missing parent directories are created too. A directory that already exists is not
            // an error.
            dir.mkdirs();
            // The archive path is staging dir + separator + file name, e.g. "stage" + "/" +
            // "out.zip".
            success = ZipUtility.zipFiles(mSrcFiles, mStagingDir + File.separator + mFileName);
            return success;
        } else {
            Log.e("ScsCommander",
                    "doWork fails src: " + mSrcFiles.size() + " staging: " + mStagingDir
                            + " file: " + mFileName);
            return false;
        }

    }
}
