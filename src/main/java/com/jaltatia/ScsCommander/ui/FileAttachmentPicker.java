package com.jaltatia.ScsCommander.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * This is the UI component handling the user file attachment choice flow popup
 */
public class FileAttachmentPicker
{
    /** The enum describing where the selected file came from */
    public enum FileSource
    {
        GALLERY,
        CAMERA,
        VIDEO,
        MIKE,
        OPEN,
        UNKNOWN
    }

    /**
     * This interface should be implemented by the owner of this object to get notified about completion results 
     */
    public interface FileAttachmentPickerOwner
    {
        /** called from FileAttachmentPicker when a file was picked */
        public boolean filePicked(File file, FileSource source);
        /** called from FileAttachmentPicker when the flow ends without error */
        public void finished();
        /** called from FileAttachmentPicker when the flow failed */
        public void finishedWithError(int error, FileSource source);

        // the following methods are for onActivityResult dispatching
        public Activity getOwnerActivity();
        /**
         * onActivityResult matches request codes in the order open file, photo, video, audio, and
         * the first match wins, so the codes must be distinct.
         */
        public int getGalleryRequestHandle();
        public int getPhotoRequestHandle();
        public int getVideoRequestHandle();
        public int getAudioRequestHandle();
        public int getOpenFileRequestHandle();
    }

    /** The log tag */
    private static final String TAG = "ScsCommander";

    /** The logger */
    private static ScsLog Log = new ScsLog(FileAttachmentPicker.class);

    /** The owner object - typically it's a UI Activity */
    FileAttachmentPickerOwner mOwner;

    /** The quick action pop up dialog offering the file choices */
    private QuickAction mQuickActionDialog;
    /** A flag to indicate if an action was selected */
    private boolean mActionSelected = false;

    /** The source used for obtaining the selected file */
    private FileSource mSource = FileSource.UNKNOWN;

    /** The "Take a picture" action item */
    private ActionItem mTakePictureActionItem;

    /** The "Take a video" action item */
    private ActionItem mTakeVideoActionItem;

    /** The "Take an audio" action item */
    private ActionItem mTakeAudioActionItem;

    private ActionItem mOpenFileActionItem;

    /** Directory name to store captured images */
    private static final String PHOTO_SUBDIR = "photos";

    /**
     * 10*1024*1024 = 10,485,760 bytes, passed as EXTRA_SIZE_LIMIT to every capture intent.
     */
    private static final int MAX_SIZE_LIMIT = 10*1024*1024; // 10MB

    /** The time stamp format */
    private static SimpleDateFormat mFormat = new SimpleDateFormat( "yyyyddMMHHmmss");

    /** The picture file name in PHOTO_SUBDIR */
    File mCurrentPhotoFile;

    /** The video file name in PHOTO_SUBDIR */
    private File mCurrentVideoFile;

    /** The audio file name in PHOTO_SUBDIR */
    private File mCurrentAudioFile;

    /** The media scanner component */
    MediaScannerConnection mMediaConnection;

    /** A constructor */
    public FileAttachmentPicker(FileAttachmentPickerOwner owner, View v)
    {
        Log.d(TAG, "ctor " + this.toString());
        // construct the "take picture" action item
        mOwner = owner;

        mTakePictureActionItem = new ActionItem();
        // The owner must already return its activity here, since the constructor builds the items
        // and then starts the flow.
        mTakePictureActionItem.setTitle(mOwner.getOwnerActivity().getResources().getString(R.string.set_avatar_camera));
        mTakePictureActionItem.setIcon(mOwner.getOwnerActivity().getResources().getDrawable(R.drawable.ic_launcher_camera));

        mTakeVideoActionItem = new ActionItem();
        mTakeVideoActionItem.setTitle(mOwner.getOwnerActivity().getResources().getString(R.string.set_avatar_video));
        mTakeVideoActionItem.setIcon(mOwner.getOwnerActivity().getResources().getDrawable(R.drawable.ic_launcher_video_camera));

        mTakeAudioActionItem = new ActionItem();
        mTakeAudioActionItem.setTitle(mOwner.getOwnerActivity().getResources().getString(R.string.set_avatar_record_audio));
        mTakeAudioActionItem.setIcon(mOwner.getOwnerActivity().getResources().getDrawable(R.drawable.ic_launcher_voicesearch));

        mOpenFileActionItem = new ActionItem();
        mOpenFileActionItem.setTitle(mOwner.getOwnerActivity().getResources().getString(R.string.set_avatar_openfile));
        mOpenFileActionItem.setIcon(mOwner.getOwnerActivity().getResources().getDrawable(R.drawable.ic_launcher_generic_application));

        // Reset before the popup is shown, so a dismiss without a choice counts as cancel.
        mActionSelected = false;

        // now kick-off the flow showing the quick action dialog
        onFileAttachmentPickerStart(mOwner.getOwnerActivity(), v);
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Only logs before the default finalization.
        Log.d(TAG, "finalize " + this.toString());
        super.finalize();
    }

    /**
     * Gets the real-path for the provided content: URI
     * @param context       the application context
     * @param contentUri    the content URI
     * @return              the real-path for the provided content: URI
     */
    private String getRealPathFromUri(Context context, Uri contentUri)
    {
        Log.d(TAG, "getRealPathFromUri " + contentUri.toString());
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        // Without a cursor, the path part of the URI is used directly, which suits file: URIs.
        if (cursor == null)
        {
            return contentUri.getPath();
        }
        else
        {
            // An empty cursor or a missing DATA column makes getString throw. The onActivityResult
            // callers catch it and report operation_failed.
            try
            {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(index);
            }
            finally
            {
                cursor.close();
            }
        }
    }
    /**
     * This method should be called by the owner upon receiving an onActivityResult intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // This would be called from above's onActivityResult of this context's activity owner
        if (requestCode == mOwner.getOpenFileRequestHandle())
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (intent != null)
                {
                    try
                    {
                        // The chooser returns a URI whose file path is resolved through the
                        // content resolver. Any exception here, including from the cursor lookup,
                        // ends the flow with operation_failed.
                        Uri uri = intent.getData();
                        if (uri != null)
                        {
                            String filePath = getRealPathFromUri(mOwner.getOwnerActivity(), uri);
                            File openedFile = new File(filePath);
                            mOwner.filePicked(openedFile, mSource);
                            finish();
                        }
                        else
                        {
                            Log.w(TAG, "onActivityResult OpenFile uri is null");
                            finishWithError(R.string.operation_failed);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, "onActivityResult OpenFile request exception", e);
                        finishWithError(R.string.operation_failed);
                    }
                }
                else
                {
                    Log.w(TAG , "onActivityResult OpenFile request completed no data");
                    finishWithError(R.string.operation_failed);
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // Cancelling is a normal end, reported through finish rather than as an error.
                Log.d(TAG, "onActivityResult OpenFile request cancelled");
                finish();
            }
            else
            {
                Log.w(TAG, "onActivityResult OpenFile request completed with error " + resultCode);
                finishWithError(R.string.operation_failed);
            }
        }
        else if (requestCode == mOwner.getPhotoRequestHandle())
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The camera writes to mCurrentPhotoFile, passed as EXTRA_OUTPUT, so the result
                // intent is not read. On success the flow ends later, after the media scan.
                if (!doSetFileAttachment(mCurrentPhotoFile))
                {
                    finishWithError(R.string.operation_failed);
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                Log.d(TAG, "onActivityResult Photo request cancelled");
                finish();
            }
            else
            {
                Log.w(TAG, "onActivityResult Photo request completed with error " + resultCode);
                finishWithError(R.string.operation_failed);
            }
        }
        else if (requestCode == mOwner.getVideoRequestHandle())
        {
            // The video's path comes from the URI in the result intent; mCurrentVideoFile is not
            // passed to the camera.
            if (resultCode == Activity.RESULT_OK)
            {
                if (intent != null)
                {
                    try
                    {
                        Uri uri = intent.getData();
                        if (uri != null)
                        {
                            String filePath = getRealPathFromUri(mOwner.getOwnerActivity(), uri);
                            File openedFile = new File(filePath);
                            mOwner.filePicked(openedFile, mSource);
                            finish();
                        }
                        else
                        {
                            Log.w(TAG, "onActivityResult Video uri is null");
                            finishWithError(R.string.operation_failed);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, "onActivityResult Video request exception", e);
                        finishWithError(R.string.operation_failed);
                    }
                }
                else
                {
                    Log.w(TAG, "onActivityResult Video request completed no data");
                    finishWithError(R.string.operation_failed);
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                Log.d(TAG, "onActivityResult Video request cancelled");
                finish();
            }
            else
            {
                Log.w(TAG, "onActivityResult Video request completed with error " + resultCode);
                finishWithError(R.string.operation_failed);
            }
        }
        else if (requestCode == mOwner.getAudioRequestHandle())
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (intent != null)
                {
                    try
                    {
                        Uri uri = intent.getData();
                        if (uri != null)
                        {
                            String filePath = getRealPathFromUri(mOwner.getOwnerActivity(), uri);
                            File openedFile = new File(filePath);
                            mOwner.filePicked(openedFile, mSource);
                            finish();
                        }
                        else
                        {
                            Log.w(TAG, "onActivityResult Audio uri is null");
                            finishWithError(R.string.operation_failed);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, "onActivityResult Audio request exception", e);
                        finishWithError(R.string.operation_failed);
                    }
                }
                else
                {
                    Log.w(TAG, "onActivityResult Audio request completed no data");
                    finishWithError(R.string.operation_failed);
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                Log.d(TAG, "onActivityResult Audio request cancelled");
                finish();
            }
            else
            {
                Log.w(TAG, "onActivityResult Audio request completed with error " + resultCode);
                finishWithError(R.string.operation_failed);
            }
        }
    }

    /** called when the flow ends without error */
    private void finish()
    {
        Log.d(TAG, "finish");
        mOwner.finished();
        // Clearing the owner makes the picker single-use. Each flow must end in exactly one finish
        // or finishWithError, and any later owner call would throw NullPointerException.
        mOwner = null;
    }

    /** called when the flow failed */
    private void finishWithError(int error)
    {
        Log.d(TAG, "finishWithError " + error);
        mOwner.finishedWithError(error, mSource);
        // Same rule as finish. mSource is reported before clearing; it is UNKNOWN if no action was
        // picked.
        mOwner = null;
    }

    /**
     * Called to kick-off the flow of the user selecting a file attachment
     */
    private boolean onFileAttachmentPickerStart(Activity activity, View v)
    {
        Log.d(TAG, "onFileAttachmentPickerStart");
        showQuickActionFileChoicesDialog(v);
        return true;
    }

    /**
     * Shows the quick action action-items sheet, offering the user 4 options:
     * take a picture, take a video, record audio and open a file
     * @param v passed as the anchor to the QuickAction component
     */
    private void showQuickActionFileChoicesDialog(View v)
    {
        mQuickActionDialog = new QuickAction(mOwner.getOwnerActivity());
        // The insertion order defines the positions tested in onItemClick: 0 picture, 1 video, 2
        // audio, 3 open file. Reordering the items requires changing those indexes too.
        mQuickActionDialog.addActionItem(mTakePictureActionItem);
        mQuickActionDialog.addActionItem(mTakeVideoActionItem);
        mQuickActionDialog.addActionItem(mTakeAudioActionItem);
        mQuickActionDialog.addActionItem(mOpenFileActionItem);

        mQuickActionDialog.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            public void onDismiss()
            {
                Log.d(TAG, "onDismiss");
                // Dismissing without a selected item counts as the user cancelling and ends the
                // flow. onItemClick sets mActionSelected before starting the action, so a dismiss
                // after a click leaves the flow running.
                if (!mActionSelected)
                {
                    Log.d(TAG, "onDismiss canceled");
                    finish();
                }
            }
        });

        mQuickActionDialog.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
        {
            public void onItemClick(int pos, Object item)
            {
                Log.d(TAG, "onItemClick " + pos);

                // indicate an action was selected in order not to cancel in case of dismiss
                mActionSelected = true;

                if (pos == 0) // take a picture icon selected
                {
                    mSource = FileSource.CAMERA;
                    // mSource is set before the action starts so that filePicked and
                    // finishWithError report the chosen source.
                    doTakePicture();
                }
                else if (pos == 1) // take a video icon selected
                {
                    mSource = FileSource.VIDEO;
                    doTakeVideo();
                }
                else if (pos == 2) // take an audio icon selected
                {
                    mSource = FileSource.MIKE;
                    doTakeAudio();
                }
                else if (pos == 3) // open a file icon selected
                {
                    mSource = FileSource.OPEN;
                    doGetArbitraryFile();
                }
            }
        });
        mQuickActionDialog.show(v);
    }

    /**
     * Gets the photo directory on the external storage
     * @param application the application object is the ScsCommander singleton
     * @return the external full directory path where to save photos
     */
    private static String getPhotoDirectory(Application application)
    {
        // May return null; callers treat that as no external storage.
        String photoPath = ScsCommander.getExternalDirectory(application, PHOTO_SUBDIR);

        return photoPath;
    }

    /**
     * Sets the capture target picture file name
     */
    private void setCurrentPhotoFileName()
    {
        // Reset first so that a missing storage directory leaves the field null, which
        // doTakePicture reports as usb_not_mounted.
        mCurrentPhotoFile = null;

        String photoDirectoryName = getPhotoDirectory(ScsCommander.getInstance());

        if (photoDirectoryName == null)
        {
            Log.d(TAG, "setCurrentPhotoFileName getPhotoDirectory is null");
            return;
        }

        File photos = new File(photoDirectoryName);
        // Creates any missing directories and leaves an existing one as it is.
        photos.mkdirs();

        mCurrentPhotoFile = new File(photos, getImageFileName());
        Log.d(TAG, "setCurrentPhotoFileName file: " + mCurrentPhotoFile.getAbsolutePath());
    }

    /**
     * Sets the capture target video file name
     */
    private void setCurrentVideoFileName()
    {
        mCurrentVideoFile = null;

        String photoDirectoryName = getPhotoDirectory(ScsCommander.getInstance());

        if (photoDirectoryName == null)
        {
            Log.d(TAG, "setCurrentVideoFileName getPhotoDirectory is null");
            return;
        }

        File photos = new File(photoDirectoryName);
        photos.mkdirs();

        mCurrentVideoFile = new File(photos, getVideoFileName());
        Log.d(TAG, "setCurrentVideoFileName file: " + mCurrentVideoFile.getAbsolutePath());
    }

    /**
     * Sets the record target audio file name
     */
    private void setCurrentAudioFileName()
    {
        mCurrentAudioFile = null;

        String photoDirectoryName = getPhotoDirectory(ScsCommander.getInstance());

        if (photoDirectoryName == null)
        {
            Log.d(TAG, "setCurrentAudioFileName getPhotoDirectory is null");
            return;
        }

        File photos = new File(photoDirectoryName);
        photos.mkdirs();

        mCurrentAudioFile = new File(photos, getAudioFileName());
        Log.d(TAG, "setCurrentAudioFileName file: " + mCurrentAudioFile.getAbsolutePath());
    }

    /**
     * Called to start an intent of taking a picture with the camera to be saved in mCurrentPhotoFile
     */
    private void doTakePicture()
    {
        Log.d(TAG, "doTakePicture");

        setCurrentPhotoFileName();

        // A null file means no photo directory was available, reported as storage not mounted.
        if (mCurrentPhotoFile == null)
        {
            Log.d(TAG, "doTakePicture failed to set mCurrentPhotoFile");
            finishWithError(R.string.usb_not_mounted);
            return;
        }

        try
        {
            Intent intent = getCaptureImageIntent(mCurrentPhotoFile);
            // ActivityNotFoundException means no app handles image capture; the flow then ends
            // with operation_not_allowed.
            mOwner.getOwnerActivity().startActivityForResult(intent, mOwner.getPhotoRequestHandle());
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(TAG, "doTakePicture", e);
            finishWithError(R.string.operation_not_allowed);
        }
    }

    /**
     * Called to start an intent of recording a video with the camera
     */
    private void doTakeVideo()
    {
        Log.d(TAG, "doTakeVideo");

        setCurrentVideoFileName();

        try
        {
            Intent intent = getCaptureVideoIntent();
            mOwner.getOwnerActivity().startActivityForResult(intent, mOwner.getVideoRequestHandle());
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(TAG, "doTakeVideo", e);
            finishWithError(R.string.operation_not_allowed);
        }
    }

    /**
     * Called to start an intent of recording an audio with the mike
     */
    private void doTakeAudio()
    {
        Log.d(TAG, "doTakeAudio");

        try
        {
            Intent intent = getCaptureAudioIntent();
            mOwner.getOwnerActivity().startActivityForResult(intent, mOwner.getAudioRequestHandle());
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(TAG, "doTakeAudio", e);
            finishWithError(R.string.operation_not_allowed);
        }
    }

    /**
     * Return an intent for taking a picture with the device's camera
     * @param photoFile     the photo save destination file
     * @return              an intent for taking a picture with the device's camera
     */
    public static Intent getCaptureImageIntent(File photoFile)
    {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);

        // A file: URI naming the target, so the camera app saves the picture there rather than
        // returning it in the result.
        Uri photoDestinationUri = Uri.fromFile(photoFile);

        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoDestinationUri);
        pictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_SIZE_LIMIT);

        return pictureIntent;
    }

    /**
     * Return an intent for recording a video with the device's camera
     * @return              an intent for recording a video with the device's camera
     */
    public static Intent getCaptureVideoIntent()
    {
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE, null);

        videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_SIZE_LIMIT);

        return videoIntent;
    }

    /**
     * Return an intent for recording an audio with the device's mike
     * @return              an intent for recording an audio with the device's microphone
     */
    public static Intent getCaptureAudioIntent()
    {
        Intent soundIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION, null);

        soundIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_SIZE_LIMIT);

        return soundIntent;
    }

    /**
     * Return an intent for choosing an image or video from local files
     * @return              an intent for choosing an image or video
     */
    private static Intent getSelectImageVideoIntent()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("video/*, images/*");
        // CATEGORY_OPENABLE limits results to URIs that can be opened as a stream.
        // EXTRA_LOCAL_ONLY limits them to data already on the device.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        return intent;
    }

    /**
     * Return an intent for choosing an arbitrary file from local files
     * @return              an intent for choosing an arbitrary file
     */
    private static Intent getSelectAnyFileIntent()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        return intent;
    }

    /**
     * Generates a time-stamped capture target picture file name for saving the picture being taken from the camera
     */
    synchronized private String getImageFileName()
    {
        // The name is the prefix, 14 timestamp digits (4 year, 2 day, 2 month, 2 hour, 2 minute, 2
        // second) and ".jpg", 22 characters in all.
        String timeStamp = mFormat.format(Calendar.getInstance().getTime());
        String imageFileName = "IMG_"+ timeStamp + ".jpg";
        return imageFileName;
    }

    synchronized private String getVideoFileName()
    {
        // Same scheme as the image name, with "MOV_" and ".mp4".
        String timeStamp = mFormat.format(Calendar.getInstance().getTime());
        String imageFileName = "MOV_"+ timeStamp + ".mp4";
        return imageFileName;
    }

    synchronized private String getAudioFileName()
    {
        // Same scheme as the image name, with "WAV_" and ".wav".
        String timeStamp = mFormat.format(Calendar.getInstance().getTime());
        String imageFileName = "WAV_"+ timeStamp + ".wav";
        return imageFileName;
    }

    /**
     * Starts a chooser for picking an image or video from local files
     */
    private void doGetFileFromGallery()
    {
        Log.d(TAG, "doGetFileFromGallery");

        Activity activity = mOwner.getOwnerActivity();

        try
        {
            // createChooser always shows a chooser titled with R.string.select, even when a
            // default handler exists.
            activity.startActivityForResult(Intent.createChooser(getSelectImageVideoIntent(), activity.getString(R.string.select)),
                                            mOwner.getGalleryRequestHandle());
        }
        catch (ActivityNotFoundException e)
        {
            finishWithError(R.string.operation_not_allowed);
        }
    }

    /**
     * Starts a chooser for picking any local file
     */
    private void doGetArbitraryFile()
    {
        Log.d(TAG, "doGetArbitraryFile");

        Activity activity = mOwner.getOwnerActivity();

        try
        {
            // The result returns under the open-file handle and is handled in the first branch of
            // onActivityResult.
            activity.startActivityForResult(Intent.createChooser(getSelectAnyFileIntent(), activity.getString(R.string.select)),
                                            mOwner.getOpenFileRequestHandle());
        }
        catch (ActivityNotFoundException e)
        {
            finishWithError(R.string.operation_not_allowed);
        }
    }

    /**
     * Scans the provided file with the media scanner and, on success, hands it to the owner
     * @param file the captured file
     * @return false if the file is null, true otherwise
     */
    private boolean doSetFileAttachment(final File file)
    {
        // Returns true as soon as the scan is requested, before it completes. The flow then ends
        // later, in onScanCompleted or onMediaScannerConnected. Only a null file returns false,
        // and the caller then reports operation_failed.
        if (file == null)
        {
            Log.e(TAG, "doSetFileAttachment image is null");
            return false;
        }
        else
        {
            mMediaConnection = new MediaScannerConnection(ScsCommander.getInstance(),
                                                          new MediaScannerConnection.MediaScannerConnectionClient()
            {
                /**
                 * Media scanner connected, now scan the file for updating the media provider database
                 */
                @Override
                public void onMediaScannerConnected()
                {
                    Log.d(TAG, "doSetFileAttachment connected file: " + file.getAbsolutePath());
                    try
                    {
                        mMediaConnection.scanFile(file.getAbsolutePath(), null);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "doSetFileAttachment scanFile failed : " + file.getAbsolutePath(), e);
                        mMediaConnection.disconnect();
                        // This error ends the flow on the scanner callback thread rather than
                        // being posted to the UI thread.
                        finishWithError(R.string.operation_not_allowed);
                    }
                }

                /**
                 * Scanning done, on success, notify the owner that the picture is available
                 */
                @Override
                public void onScanCompleted(String path, Uri uri)
                {
                    Log.d(TAG, "doSetFileAttachment onScanCompleted file: " + path);
                    mMediaConnection.disconnect();
                    // A null URI means the scanner did not add the file to the media provider.
                    // mOwner is read before the posted finishWithError clears it.
                    if (uri == null)
                    {
                        Log.d(TAG, "doSetFileAttachment onScanCompleted failed file: " + file.getAbsolutePath());

                        mOwner.getOwnerActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                finishWithError(R.string.operation_not_allowed);
                            }
                        });
                        return;
                    }

                    // filePicked must run before the posted finish, because finish clears mOwner.
                    // The runnable runs later on the UI thread, so mOwner is still set here.
                    // filePicked itself runs on the scanner callback thread, not on the UI thread.
                    mOwner.filePicked(file, mSource);

                    mOwner.getOwnerActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            finish();
                        }
                    });
                }
            });

            // A connection built just above starts out disconnected, so connect() is the path
            // taken here. Scanning then starts in onMediaScannerConnected.
            if (!mMediaConnection.isConnected())
            {
                Log.d(TAG, "doSetFileAttachment calling MediaScannerConnection.connect");
                mMediaConnection.connect();
            }
            else
            {
                Log.d(TAG, "doSetFileAttachment connected calling scanFile: " + file.getAbsolutePath());
                mMediaConnection.scanFile(file.getAbsolutePath(), null);
            }
        }
        
        // File.length() yields 0 when the file does not exist, so a capture that wrote nothing
        // logs size 0.
        Log.d(TAG, "doSetFileAttachment size: " + file.length());
        return true;
    }
}
