/*
 * Runs one avatar-picking session for an owner screen and hands the owner either JPEG bytes or
 * null for removal. The constructor shows a quick-action popup at once. Each choice starts a
 * camera, gallery, download or removal path, and every path ends in finish or finishWithError.
 * Camera and download results are written to mCurrentPhotoFile and sent to a square crop activity,
 * which writes mCropPhotoFile. The owner must forward its activity results to onActivityResult,
 * whose request codes come from the owner's getPhotoRequestHandle, getCropRequestHandle and
 * getGalleryRequestHandle.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.PopupWindow;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.FileFetcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class SelfAvatarPicker
{
    /**
     * JPEG being captured, copied or downloaded, and the input to the crop step. onActivityResult
     * reads it for the photo request, so it must stay set while the camera or download is running.
     */
    File mCurrentPhotoFile;
    /**
     * Output file of the crop activity, decoded when the crop request returns.
     * setCropPhotoFileName keeps it distinct from mCurrentPhotoFile.
     */
    private File mCropPhotoFile;
    /**
     * Set once any popup item is clicked, so the popup's dismiss listener can tell a choice from a
     * dismissal without one.
     */
    private boolean mActionSelected = false;
    /**
     * Passed to the downloader used by the account-picture path.
     */
    private boolean mValidateCerts = false;
    /**
     * Records which popup item started the session, and is passed to the owner with the picked
     * bytes or the error code.
     */
    private AvatarSource mSource = AvatarSource.UNKNOWN;

    private static final String            PHOTO_SUBDIR        = "photos";
    /**
     * Width and height, in pixels, that both crop intents request, with a 1:1 aspect ratio.
     */
    private static final int               AVATAR_WIDTH        = 96;
    private static final int               AVATAR_HEIGHT       = 96;
    /**
     * Gallery images whose reported byte size is above this value are decoded with subsampling;
     * see onActivityResult.
     */
    private static final int               IMAGE_SIZE_THRESHOLD = 512 * 1024; //512 Kbytes

    /**
     * Created anew by each pre-Q crop, and used from its own callbacks to scan the file and then
     * disconnect.
     */
    MediaScannerConnection                 mMediaConnection;
    private static ScsLog                  Log                 = new ScsLog(SelfAvatarPicker.class);

    /**
     * Receives every result. It is set to null by finish and finishWithError, so each session ends
     * only once and the picker cannot be reused after that.
     */
    SelfAvatarPickerOwner                  mOwner;

    /**
     * Shared by all instances. getImageFileName is synchronized because SimpleDateFormat is not
     * thread-safe, but that lock is held on the instance, not the class. The pattern has
     * one-second resolution, so two names made in the same second are equal.
     */
    private static SimpleDateFormat mFormat = new SimpleDateFormat("yyyyddMMHHmmss");

    private ActionItem mRemoveActionItem;
    private ActionItem mTakePictureActionItem;
    private ActionItem mGalleryActionItem;
    private ActionItem mFacebookActionItem;
    private ActionItem mCancelActionItem;

    /**
     * Built in showQuickActionSetAvatarChoicesDialog. Its item positions decide which branch
     * onItemClick takes.
     */
    private QuickAction    mQuickActionDialog;

    /**
     * Builds the five popup items from the owner activity's resources and shows the popup anchored
     * to anchorView straight away. A new picker must be created for each session.
     */
    public SelfAvatarPicker(
            SelfAvatarPickerOwner owner,
            View anchorView,
            boolean validateCerts)
    {
        Log.d("ScsCommander", "ctor " + this.toString());

        mOwner = owner;
        mValidateCerts = validateCerts;

        mRemoveActionItem = new ActionItem();
        mRemoveActionItem.setTitle(mOwner.getOwnerActivity().getResources().getString(R.string.remove));
        mRemoveActionItem.setIcon(mOwner.getOwnerActivity().getResources().getDrawable(android.R.drawable.ic_delete));

        mTakePictureActionItem = new ActionItem();
        mTakePictureActionItem.setTitle(mOwner.getOwnerActivity().getResources().getString(R.string.set_avatar_camera));
        mTakePictureActionItem.setIcon(mOwner.getOwnerActivity().getResources().getDrawable(android.R.drawable.ic_menu_camera));

        mGalleryActionItem = new ActionItem();
        mGalleryActionItem.setTitle(mOwner.getOwnerActivity().getResources().getString(R.string.set_avatar_gallery));
        mGalleryActionItem.setIcon(mOwner.getOwnerActivity().getResources().getDrawable(android.R.drawable.ic_menu_gallery));

        mFacebookActionItem = new ActionItem();
        mFacebookActionItem.setTitle(mOwner.getOwnerActivity().getResources().getString(R.string.set_avatar_facebook));
        mFacebookActionItem.setIcon(mOwner.getOwnerActivity().getResources().getDrawable(R.drawable.facebook));

        mCancelActionItem = new ActionItem();
        mCancelActionItem.setTitle(mOwner.getOwnerActivity().getResources().getString(R.string.cancel));
        mCancelActionItem.setIcon(mOwner.getOwnerActivity().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));

        // Cleared before the popup is shown, so an early dismissal is counted as a cancel.
        mActionSelected = false;

        onSelfAvatarPickerStart(mOwner.getOwnerActivity(), anchorView);
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d("ScsCommander", "finalize " + this.toString());
        super.finalize();
    }

    /**
     * Tells the owner which choice led to a result. GARBAGE marks removal, and UNKNOWN stays set
     * until an item is clicked.
     */
    public enum AvatarSource {GALLERY, CAMERA, FACEBOOK, GARBAGE, CANCEL, UNKNOWN};

    /**
     * Contract for the screen that hosts the picker. It supplies the activity used to launch
     * intents, the request codes matched in onActivityResult, and whether the cancel item is
     * shown.
     */
    public interface SelfAvatarPickerOwner
    {
        Activity getOwnerActivity();
        /**
         * avatar is null when the user removes the avatar. The return value tells the picker
         * whether to finish normally or with R.string.operation_failed.
         */
        boolean avatarPicked(byte[] avatar, AvatarSource source);
        /**
         * error is a string resource id, such as R.string.operation_failed or
         * R.string.operation_not_allowed.
         */
        void finishedWithError(int error, AvatarSource source);
        void finished();
        void cancelPending();
        int getPhotoRequestHandle();
        int getCropRequestHandle();
        int getGalleryRequestHandle();
        /**
         * When false, the popup has only four items, so position 4 (cancel) cannot be clicked.
         */
        boolean getIsCancelEnabled();
    }

    /**
     * Dispatches on which of the owner's three request codes matches. A code that matches none of
     * them is ignored, and the session stays open. The same path also handles the account-picture
     * download, which posts a synthetic photo result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.e("ScsCommander", "onActivityResult: Entering " + requestCode);
        if (requestCode == mOwner.getGalleryRequestHandle())
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // A gallery result with RESULT_OK but no Intent cannot be used, so the else branch
                // fails the session.
                if (data != null)
                {
                    Bitmap photo= null;
                    try {
                        // The gallery intent asks for return-data, so some pickers return an
                        // already cropped Bitmap in the "data" extra. Any failure while reading it
                        // just leaves photo null, and the URI path below is used instead.
                        photo = (Bitmap)data.getParcelableExtra("data");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An inline bitmap is used as the avatar directly, without the crop step.
                    if(photo != null)
                    {
                        Log.e("ScsCommander", "onActivityResult: photo not null ");

                        if (doSetAvatar(photo))
                        {
                            finish();
                        }
                        else
                        {
                            finishWithError(R.string.operation_failed);
                        }
                    } else {
                        Log.e("ScsCommander", "onActivityResult: photo  null ");
                        // No inline bitmap was returned, so the chosen image is copied from its
                        // content URI into a new JPEG file and then cropped.
                        Uri selectedImageUri = data.getData();
                        FileOutputStream out = null;
                        InputStream imgStream = null;
                        try {
                            // If no photo directory is available, mCurrentPhotoFile is null and
                            // the FileOutputStream constructor throws. The catch below then ends
                            // the session with an error.
                            setCurrentPhotoFileName(); //Now, mCurrentPhotoFile is set
                            out = new FileOutputStream(mCurrentPhotoFile);
                            imgStream = mOwner.getOwnerActivity().getContentResolver().openInputStream(selectedImageUri);

                            // Transform URI to bitmap
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            // getImageSize returns 0 when the provider gives no single SIZE row.
                            // In that case no subsampling is applied.
                            int size = SelfAvatarPicker.getImageSize(mOwner.getOwnerActivity(), selectedImageUri);
                            Log.e("ScsCommander", "onActivityResult: size = " + size);
                            if (size > IMAGE_SIZE_THRESHOLD) {
                                // The sample size is the square root of the size ratio, because
                                // subsampling shrinks both sides. For 2097152 bytes the factor is
                                // 4, so inSampleSize is 2 and a quarter of the pixels are decoded.
                                // For 614400 bytes the factor is about 1.17, which truncates to 1,
                                // so no subsampling happens.
                                double factor = size / (double) (IMAGE_SIZE_THRESHOLD);
                                opts.inSampleSize = (int) Math.sqrt(factor);
                                Log.e("ScsCommander", "onActivityResult: size = " + size + "; factor = " + factor + "; sampleSize = " + opts.inSampleSize);
                            }

                            photo = BitmapFactory.decodeStream(imgStream, null, opts);
                            // Rotation comes from the MediaStore ORIENTATION column, for example
                            // 90. Only positive values cause the decoded bitmap to be replaced by
                            // a rotated copy.
                            int rotate = getOrientation(mOwner.getOwnerActivity(), selectedImageUri);
                            if (rotate > 0) {
                                photo = rotateBitmap(photo, (float) rotate);
                            }
                            // Writes the decoded and rotated image into mCurrentPhotoFile at JPEG
                            // quality 70, so the crop step reads a local file and not the original
                            // URI.
                            photo.compress(Bitmap.CompressFormat.JPEG, 70, out);

                            Log.e("ScsCommander", "onActivityResult: before do crop image ");
                            // On API levels above P the crop intent is started directly. On P and
                            // below the file is first scanned by the media scanner, and the crop
                            // starts from the scan callback.
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                doCropImage(mCurrentPhotoFile);
                            } else {
                                doCropImageLowerVersions(mCurrentPhotoFile);
                            }

                            photo.recycle();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            finishWithError(R.string.operation_failed);
                        }
                        finally
                        {
                            // Closes the copy streams whether or not the decode succeeded. A
                            // failure while closing is only logged and does not change the
                            // session's result.
                            try
                            {
                                if (out != null)
                                {
                                    out.flush();
                                    out.close();
                                }
                                if (imgStream != null)
                                {
                                    imgStream.close();
                                }
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();
                            }
                        }
                    }
                }
                else
                {
                    // Because the session ends here, the owner is not left waiting after a gallery
                    // result that had no Intent.
                    Log.w("ScsCommander", "onActivityResult Gallery request completed no data");
                    finishWithError(R.string.operation_failed);
                }
            } else if (resultCode == Activity.RESULT_CANCELED)
            {
                Log.d("ScsCommander", "onActivityResult Gallery request cancelled");
                finish();
            } else
            {
                // Any other result code, such as RESULT_FIRST_USER, is reported as
                // R.string.operation_failed.
                Log.w("ScsCommander", "onActivityResult Gallery request completed with error " + resultCode);
                finishWithError(R.string.operation_failed);
            }
        }
        else if (requestCode == mOwner.getPhotoRequestHandle())
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Same API split as in the gallery branch. Either way the crop result comes back
                // under getCropRequestHandle.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    doCropImage(mCurrentPhotoFile);
                } else {
                    doCropImageLowerVersions(mCurrentPhotoFile);
                }
            } else if (resultCode == Activity.RESULT_CANCELED)
            {
                Log.d("ScsCommander", "onActivityResult Photo request cancelled");
                finish();
            } else
            {
                Log.w("ScsCommander", "onActivityResult Photo request completed with error " + resultCode);
                finishWithError(R.string.operation_failed);
            }
        }
        else if (requestCode == mOwner.getCropRequestHandle()) {
            // Trim result
            if (resultCode == Activity.RESULT_OK) {
                // The crop intent writes its output to mCropPhotoFile, not into the returned
                // Intent. A RESULT_OK without an Intent is still treated as a failure.
                if (data != null) {

                    // decodeFile gives null when the crop output is missing or unreadable.
                    // doSetAvatar then returns false, and the session ends with an error.
                    Bitmap photo = BitmapFactory.decodeFile(mCropPhotoFile.getAbsolutePath());

                    if (doSetAvatar(photo)) {
                        finish();
                    } else {
                        finishWithError(R.string.operation_failed);
                    }
                } else {
                    Log.w("ScsCommander", "onActivityResult Crop request completed no data");
                    finishWithError(R.string.operation_failed);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("ScsCommander", "onActivityResult Crop request cancelled");
                finish();
            } else {
                Log.w("ScsCommander", "onActivityResult Crop request completed with error " + resultCode);
                finishWithError(R.string.operation_failed);
            }
        }
    }

    /**
     * Normal end of a session. The owner is told and then released, so nothing after this point
     * may use mOwner.
     */
    private void finish()
    {
        Log.d("ScsCommander", "finish");
        mOwner.finished();
        mOwner = null;
    }

    /**
     * Error end of a session. mSource is passed along so the owner knows which path failed, and
     * mOwner is then released as in finish.
     */
    private void finishWithError(int error)
    {
        Log.d("ScsCommander", "finishWithError " + error);
        mOwner.finishedWithError(error, mSource);
        mOwner = null;
    }

    /**
     * Always returns true. The activity argument is not used, and the popup is built from mOwner.
     */
    private boolean onSelfAvatarPickerStart(Activity activity, View anchorView)
    {
        Log.d("ScsCommander", "onSelfAvatarPickerStart");
        showQuickActionSetAvatarChoicesDialog(anchorView);
        return true;
    }

    /**
     * Item positions come from the order of addActionItem below: 0 remove, 1 camera, 2 gallery, 3
     * the account picture, and 4 cancel when it is enabled.
     */
    private void showQuickActionSetAvatarChoicesDialog(final View anchorView)
    {
        mQuickActionDialog = new QuickAction(mOwner.getOwnerActivity());

        mQuickActionDialog.addActionItem(mRemoveActionItem);
        mQuickActionDialog.addActionItem(mTakePictureActionItem);
        mQuickActionDialog.addActionItem(mGalleryActionItem);
        mQuickActionDialog.addActionItem(mFacebookActionItem);

        // Cancel is added last, so leaving it out does not shift the positions of the other items.
        if (mOwner.getIsCancelEnabled()) {
            mQuickActionDialog.addActionItem(mCancelActionItem);
        }

        // Ends the session when the popup closes without any item having been chosen.
        mQuickActionDialog.setOnDismissListener(
                new PopupWindow.OnDismissListener()
                {

                    @Override
                    public void onDismiss()
                    {
                        Log.d("ScsCommander", "onDismiss");
                        // Without this check, closing the popup after a choice would release
                        // mOwner while the chosen path is still running.
                        if (!mActionSelected)
                        {
                            Log.d("ScsCommander", "onDismiss canceled");
                            finish();
                        }
                    }

                });

        mQuickActionDialog.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

           @Override
           public void onItemClick(int pos, Object view) {
               Log.d("ScsCommander", "onItemClick " + pos);

               // Set before the branches run, so a dismissal that happens during or after a choice
               // does not call finish.
               mActionSelected = true;

               // Removal is synchronous. The owner receives null bytes with GARBAGE as the source,
               // and the session ends at once.
               if (pos == 0) // remove
               {
                   mSource = AvatarSource.GARBAGE;
                   doEraseAvatar();
                   finish();
               }
               else if (pos == 1) //show camera
               {
                   mSource = AvatarSource.CAMERA;
                   doTakeAvatarPicture();
               }
               else if (pos == 2) // gallery
               {
                   mSource = AvatarSource.GALLERY;
                   Log.d("ScsCommander", "logging into galary");
                   doGetAvatarFromGallery();
               }
               else if (pos == 3) // facebook
               {
                   mSource = AvatarSource.FACEBOOK;
                   doGetAvatarFromFacebook();
               }
               else if (pos == 4) // cancel
               {
                   mSource = AvatarSource.CANCEL;
                   doCancelPending();
               }
           }
        });

        mQuickActionDialog.show(anchorView);
    }

    /**
     * Returns the application's external directory with the "photos" subfolder, or null when
     * ScsCommander.getExternalDirectory gives none.
     */
    static private String getPhotoDirectory(Application application)
    {
        return ScsCommander.getExternalDirectory(application, PHOTO_SUBDIR);
    }

    private void setCurrentPhotoFileName()
    {
        mCurrentPhotoFile = createNewFile();
    }

    /**
     * Both files are named from the current second, so a crop file made in the same second as the
     * source file would get the same name. In that case it is renamed with a "CROP_" prefix, for
     * example IMG_<stamp>.jpg becomes CROP_IMG_<stamp>.jpg.
     */
    private void setCropPhotoFileName()
    {
        mCropPhotoFile = createNewFile();
        if (mCropPhotoFile != null && mCropPhotoFile.equals(mCurrentPhotoFile))
        {
            mCropPhotoFile = new File(mCropPhotoFile.getParentFile(), "CROP_" + mCropPhotoFile.getName());
        }
    }

    /**
     * Returns a File object inside the photo directory without creating the file itself. It
     * returns null only when there is no photo directory.
     */
    private File createNewFile()
    {
        File file;

        String storageDir = getPhotoDirectory(ScsCommander.getInstance());

        if (storageDir == null)
        {
            Log.d("ScsCommander", "setCurrentPhotoFileName getPhotoDirectory is null");
            return null;
        }

        File directory = new File(storageDir);

        // The result of mkdirs is not checked, so a directory that cannot be created only shows up
        // later, when the file is opened.
        directory.mkdirs();

        file = new File(directory, getImageFileName());

        Log.d("ScsCommander", "createNewFile file test: " + file.getAbsolutePath());

        return file;
    }


    /**
     * The owner cancels first, then the session ends through finish.
     */
    private void doCancelPending()
    {
        Log.d("ScsCommander", "doCancelPending");
        mOwner.cancelPending();
        finish();
    }
    /**
     * Reserves a target file and asks a camera app to write the full-size photo there through a
     * FileProvider URI. The result arrives under getPhotoRequestHandle.
     */
    private void doTakeAvatarPicture()
    {
        Log.d("ScsCommander", "doTakeAvatarPicture");
        setCurrentPhotoFileName();
        // A null file means there is no photo directory, which is reported as
        // R.string.usb_not_mounted.
        if (mCurrentPhotoFile == null)
        {
            Log.d("ScsCommander", "doTakeAvatarPicture failed to set mCurrentPhotoFile");
            finishWithError(R.string.usb_not_mounted);
            return;
        }

        try
        {
            Log.d("ScsCommander", "fromFileUri before");
            // The authority string must match the FileProvider declared for this app.
            // getUriForFile rejects files outside that provider's configured paths.
            Uri photoURI = FileProvider.getUriForFile(
                    ScsCommander.getInstance().getApplicationContext(),
                    "com.jaltatia.ScsCommander.fileprovider",
                    mCurrentPhotoFile);

            Log.d("ScsCommander", "getCaptureImageIntent before");

            // Every app that can handle the capture intent is granted access to photoURI before
            // the intent is launched.
            Intent intent = getCaptureImageIntent(mCurrentPhotoFile, photoURI);

            Log.d("ScsCommander", "getCaptureImageIntent after");
            mOwner.getOwnerActivity().startActivityForResult(intent, mOwner.getPhotoRequestHandle());
        }
        catch (ActivityNotFoundException e)
        {
            finishWithError(R.string.operation_not_allowed);
        }
    }

    /**
     * Reads a whole file into memory and hands the raw bytes to the owner, ending the session
     * based on the owner's answer. It separately handles a missing file, an empty file and a read
     * that returns no bytes.
     */
    private void doTheTrick(File file)
    {
        Log.d("ScsCommander", "doTheTrick file: " + file.getAbsolutePath());

        try
        {
            if (!file.exists())
            {
                Log.e("ScsCommander", "doTheTrick file does not exist " + file.getAbsolutePath());
                finishWithError(R.string.operation_failed);
            }
            else if (file.exists() && file.length() != 0)
            {
                FileInputStream in = new FileInputStream(file);
                // The buffer is sized from file.length() cast to int, and one read call fills it.
                // read reports how many bytes actually arrived.
                byte[] buffer = new byte[(int)file.length()];
                int read = in.read(buffer);
                if (read <= 0)
                {
                    Log.e("ScsCommander", "doTheTrick could not read the file " + file.getAbsolutePath());
                    finishWithError(R.string.operation_failed);
                }
                else
                {
                    Log.d("ScsCommander", "doTheTrick read " + read + " from " + file.getAbsolutePath());

                    Log.d("ScsCommander", "doTheTrick size: " + buffer.length);
                    // Success or failure depends only on the owner's avatarPicked answer.
                    if (mOwner.avatarPicked(buffer, mSource))
                    {
                        Log.d("ScsCommander", "doTheTrick success");
                        finish();
                    }
                    else
                    {
                        Log.e("ScsCommander", "doTheTrick failure");
                        finishWithError(R.string.operation_failed);
                    }
                }
                in.close();
            }
            else if (file.length() == 0)
            {
                Log.e("ScsCommander", "doTheTrick read empty file from " + file.getAbsolutePath());
                finishWithError(R.string.operation_failed);
            }
        } catch (FileNotFoundException e) {
            Log.w("ScsCommander", "doTheTrick no avatar file found for " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.e("ScsCommander", "doTheTrick I/O exception trying to read " + file.getAbsolutePath());
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.e("ScsCommander", "doTheTrick securityException trying to read " + file.getAbsolutePath());
            e.printStackTrace();
        }
    }

    /**
     * Path for API P and below. The file is first registered with the media scanner, and the crop
     * intent is started only once the scan callback returns a content URI.
     */
    private void doCropImageLowerVersions(final File file)
    {
        Log.d("ScsCommander", "doCropImage file: " + file.getAbsolutePath());

        // The connection is stored in a field because the client callbacks below need it to call
        // scanFile and disconnect.
        mMediaConnection = new MediaScannerConnection(ScsCommander.getInstance(), new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected()
            {
                Log.d("ScsCommander", "doCropImage connected file: " + file.getAbsolutePath());
                // Starts the scan once the service is bound. The outcome arrives in
                // onScanCompleted.
                mMediaConnection.scanFile(file.getAbsolutePath(), "image/jpeg");
            }

            @Override
            public void onScanCompleted(String s, Uri uri)
            {
                Log.d("ScsCommander", "doCropImage onScanCompleted file: " + s);
                // Disconnects as soon as the scan completes, whatever the outcome.
                mMediaConnection.disconnect();

                // A null URI means the scan did not index the file. The error is posted with
                // runOnUiThread so the owner is notified on its UI thread.
                if (uri == null)
                {
                    Log.d("ScsCommander", "doCropImage onScanCompleted failed file: " + file.getAbsolutePath());
                    mOwner.getOwnerActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            finishWithError(R.string.operation_not_allowed);
                        }
                    });

                    return;
                }

                try
                {
                    // Same crop launch as doCropImage. The difference is only that it runs after
                    // the scan has finished.
                    setCropPhotoFileName(); // now cropped photo file is set

                    Log.d("ScsCommander", "fromFileUri: ");

                    Uri photoUri = FileProvider.getUriForFile(
                            ScsCommander.getInstance().getApplicationContext(),
                            "com.jaltatia.ScsCommander.fileprovider",
                            file);

                    Log.d("ScsCommander", "cropPhotoFile: ");

                    Uri cropPhotoUri = FileProvider.getUriForFile(
                            mOwner.getOwnerActivity(),
                            "com.jaltatia.ScsCommander.fileprovider",
                            mCropPhotoFile);

                    Intent intent = getCropImageIntent(photoUri, cropPhotoUri);

                    Context applicationContext =
                            ScsCommander.getInstance().getApplicationContext();
                    // Each activity that can handle the crop intent gets read and write access to
                    // both the source and the output URI. The output side matters because the crop
                    // activity writes through EXTRA_OUTPUT.
                    List<ResolveInfo> resInfoList = applicationContext.getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        applicationContext.grantUriPermission(packageName, photoUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        applicationContext.grantUriPermission(packageName, cropPhotoUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    // The grant flags are also added to the intent itself, so the activity that
                    // finally receives it gets access too.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Log.d("ScsCommander", "intent addFlags: ");

                    mOwner.getOwnerActivity().startActivityForResult(intent, mOwner.getCropRequestHandle());
                    Log.d("ScsCommander", "intent getCropRequestHandle completed: ");
                }
                catch (ActivityNotFoundException e)
                {
                    finishWithError(R.string.operation_not_allowed);
                }
            }
        });

        // A newly built connection is not yet connected, so connect is called and the scan starts
        // from onMediaScannerConnected.
        if (!mMediaConnection.isConnected())
        {
            Log.d("ScsCommander", "doCropImage calling MediaScannerConnection.connect");
            mMediaConnection.connect();
        }
        else
        {
            Log.d("ScsCommander", "doCropImage connected calling scanFile: " + file.getAbsolutePath());
            mMediaConnection.scanFile(file.getAbsolutePath(), "image/jpeg");
        }
    }

    /**
     * Path for API levels above P. The crop intent is started directly on the given file, without
     * a media scan.
     */
    private void doCropImage(File file)
    {
        Log.d("ScsCommander", "doCropImage file: " + file.getAbsolutePath());

        try
        {
            // Must run before the output URI is built, because mCropPhotoFile is read a few lines
            // below.
            setCropPhotoFileName(); // now cropped photo file is set

            Log.d("ScsCommander", "fromFileUri: ");

            Uri photoUri = FileProvider.getUriForFile(
                    ScsCommander.getInstance().getApplicationContext(),
                    "com.jaltatia.ScsCommander.fileprovider",
                    file);

            Log.d("ScsCommander", "cropPhotoFile: ");
            
            Uri cropPhotoUri = FileProvider.getUriForFile(
                    mOwner.getOwnerActivity(),
                    "com.jaltatia.ScsCommander.fileprovider",
                    mCropPhotoFile);

            Intent intent = getCropImageIntent(photoUri, cropPhotoUri);

            Context applicationContext =
                    ScsCommander.getInstance().getApplicationContext();
            List<ResolveInfo> resInfoList = applicationContext.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                applicationContext.grantUriPermission(packageName, photoUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                applicationContext.grantUriPermission(packageName, cropPhotoUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Log.d("ScsCommander", "intent addFlags: ");

            mOwner.getOwnerActivity().startActivityForResult(intent, mOwner.getCropRequestHandle());
            Log.d("ScsCommander", "intent getCropRequestHandle completed: ");
        }
        catch (ActivityNotFoundException e)
        {
            finishWithError(R.string.operation_not_allowed);
        }
    }

    /**
     * Builds a capture intent that tells the camera to write to photoUri. The currentPhotoFile
     * argument is not used, and only the URI reaches the intent.
     */
    public static Intent getCaptureImageIntent(File currentPhotoFile, Uri photoUri)
    {
        Log.d("ScsCommander", " getCaptureImageIntent before ACTION_IMAGE_CAPTURE: ");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Context applicationContext =
                ScsCommander.getInstance().getApplicationContext();
        // Queries the apps that can handle a plain capture intent and grants each of them read and
        // write access to photoUri.
        List<ResolveInfo> resInfoList = applicationContext.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            applicationContext.grantUriPermission(packageName, photoUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // With EXTRA_OUTPUT set, the full image goes to the file. The photo request branch then
        // reads mCurrentPhotoFile and ignores the returned Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        Log.d("ScsCommander", " getCaptureImageIntent after ACTION_IMAGE_CAPTURE: ");
        return intent;
    }

    /**
     * Builds the gallery picker intent. It also carries crop extras for a square avatar-sized
     * image, which some pickers honour by returning the bitmap inline.
     */
    private static Intent getSelectCropImageIntent()
    {
        Intent intent;

        // API 19 and above use ACTION_OPEN_DOCUMENT, and older releases use ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        }
        else
        {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT, null);
            Context applicationContext =
                    ScsCommander.getInstance().getApplicationContext();
            List<ResolveInfo> resInfoList = applicationContext.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                Log.d("ScsCommander", "in loop getSelectCropImageIntent: " + packageName);
                applicationContext.grantUriPermission(packageName, null,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        Log.d("ScsCommander", " getSelectCropImageIntent before CATEGORY_OPENABLE: ");
        // CATEGORY_OPENABLE limits the results to items that can be opened as streams, which the
        // URI copy in onActivityResult relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", AVATAR_WIDTH);
        intent.putExtra("outputY", AVATAR_HEIGHT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
        // Asks the picker to return the image in the "data" extra, which onActivityResult checks
        // before falling back to the URI.
        intent.putExtra("return-data",true);

        Log.d("ScsCommander", " getSelectCropImageIntent just return CATEGORY_OPENABLE: ");
        return intent;
    }

    /**
     * Builds a crop request that reads photoUri and writes an AVATAR_WIDTH by AVATAR_HEIGHT square
     * to cropPhotoUri.
     */
    public static Intent getCropImageIntent(Uri photoUri, Uri cropPhotoUri)
    {	Log.d("ScsCommander", "getCropImageIntent: before starting " + cropPhotoUri.getPath());
        // Uses the implicit crop action string. If no installed activity handles it,
        // startActivityForResult throws ActivityNotFoundException, which the callers report as
        // R.string.operation_not_allowed.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", AVATAR_WIDTH);
        intent.putExtra("outputY", AVATAR_HEIGHT);
        // The cropped image is written to the output URI instead of being returned in the result
        // Intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropPhotoUri);
        Log.d("ScsCommander", "getCropImageIntent: before returning " + cropPhotoUri.getPath());
        return intent;
    }

    /**
     * Returns the ORIENTATION value in degrees for the URI. It returns 0 when the query yields no
     * cursor or a row count other than one.
     */
    private static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        if (cursor == null) {
            return 0;
        }

        int orientation = 0;
        // Only an exact single-row result is trusted. Zero or several rows fall back to 0, meaning
        // no rotation.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            orientation = cursor.getInt(0);
        }
        cursor.close();
        return orientation;
    }

    /**
     * Makes a name of the form IMG_<stamp>.jpg with one-second resolution. setCropPhotoFileName
     * handles the case where two names collide.
     */
    synchronized private String getImageFileName()
    {
        return "IMG_"+ mFormat.format(Calendar.getInstance().getTime()) + ".jpg";
    }
    /**
     * Returns the SIZE column in bytes for the URI, or 0 when there is no cursor or not exactly
     * one row. The int read means a value too large for an int cannot be returned as is.
     */
    private static int getImageSize(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns.SIZE}, null, null, null);

        if (cursor == null) {
            return 0;
        }

        int imgSize = 0;
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            imgSize = cursor.getInt(0);
        }
        cursor.close();
        return imgSize;
    }

    /**
     * Returns a new bitmap rotated by degree around the origin. Filtering is turned on to smooth
     * the resampled pixels, and the source bitmap is left unchanged.
     */
    private static Bitmap rotateBitmap(Bitmap src, float degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Opens the image picker under the gallery request code. The session stays open until
     * onActivityResult or a launch failure ends it.
     */
    private void doGetAvatarFromGallery()
    {
        Log.d("ScsCommander", "doGetAvatarFromGallery");
        try
        {
            Log.d("ScsCommander", "before intent ");
            Intent intent = getSelectCropImageIntent();
            Log.d("ScsCommander", "after intent test  " + mOwner.getGalleryRequestHandle());
            mOwner.getOwnerActivity().startActivityForResult(intent, mOwner.getGalleryRequestHandle());
            Log.d("ScsCommander", "after mOwner ");
        }
        catch (ActivityNotFoundException e)
        {
            Log.d("ScsCommander", " Operation Not Allowed  " + e.getMessage());
            e.printStackTrace();
            finishWithError(R.string.operation_not_allowed);
        }
    }

    /**
     * Shows a dialog that asks for an account name. The chosen name comes back through
     * onFacebookAccountSet.
     */
    private void doGetAvatarFromFacebook()
    {
        Log.d("ScsCommander", "doGetAvatarFromFacebook");

        Dialog dialog = new GetFacebookAccountDialog(mOwner.getOwnerActivity(), this);

        // Cancelling the dialog ends the session through finish, so the owner is not left waiting.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d("ScsCommander", "doGetAvatarFromFacebook cancelled");
                finish();
            }
        });
        // The dismiss listener only logs. Ending the session on dismissal is left to
        // onFacebookAccountSet and to the cancel listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d("ScsCommander", "doGetAvatarFromFacebook dismissed");
            }
        });
        dialog.show();
    }

    /**
     * Called with null to end the session quietly. Otherwise it downloads the account's large
     * picture into a new photo file on a background thread.
     */
    public void onFacebookAccountSet(String account)
    {
        Log.d("ScsCommander", "onFacebookAccountSet " + account);
        if (account == null)
        {
            Log.i("ScsCommander", "onFacebookAccountSet dismissed");
            finish();
        }
        else
        {
            // The account string is added to the URL as is, without any encoding.
            String url = "http://graph.facebook.com/" + account + "/picture?type=large";

            // The download target must exist before the thread starts, because the photo request
            // branch later crops mCurrentPhotoFile.
            setCurrentPhotoFileName();
            if (mCurrentPhotoFile == null)
            {
                Log.d("ScsCommander", "onFacebookAccountSet failed to set mCurrentPhotoFile");
                finishWithError(R.string.usb_not_mounted);
                return;
            }

            Log.d("ScsCommander", "onFacebookAccountSet file: " + mCurrentPhotoFile);
            // Runs on its own thread so the download does not block the UI thread. The result
            // comes back on the UI thread.
            UrlFileFetcher eventFetcher = new UrlFileFetcher(url, mCurrentPhotoFile, "image/*", mValidateCerts);
            Thread eventThread = new Thread(eventFetcher, "FetchUrl");
            eventThread.start();
        }
    }

    /**
     * Downloads a URL into a given file and then reports back through onActivityResult as if it
     * were a camera result. That reuses the crop path on success and the error branch on failure.
     */
    class UrlFileFetcher implements Runnable
    {
        private String mUri;
        private File mFile;
        /**
         * This field hides the outer picker's mValidateCerts, and the constructor copies that
         * value into it.
         */
        private boolean mValidateCerts;
        private String  mContentType;

        UrlFileFetcher(String uri, File file, String contentType, boolean validateCerts)
        {
            mUri = uri;
            mFile = file;
            mValidateCerts = validateCerts;
            mContentType = contentType;
        }

        @Override
        public void run()
        {
            Log.d("ScsCommander", "UrlFileFetcher run " + mUri + " into " + mFile.getAbsolutePath());

            FileFetcher fetcher = new FileFetcher();
            // A non-null return is treated as a successful download into mFile. Only this null
            // check decides which result is posted.
            File res = fetcher.fetchFileExternalStore(mUri, null, null, mFile.getAbsolutePath(), null, mContentType, mValidateCerts);
            if (res != null)
            {
                Log.d("ScsCommander", "UrlFileFetcher success " + mUri + " into " + mFile.getAbsolutePath());
                mOwner.getOwnerActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        // Posting RESULT_OK under the photo request code sends the downloaded file
                        // into the same crop step that a camera photo uses.
                        SelfAvatarPicker.this.onActivityResult(mOwner.getPhotoRequestHandle(), Activity.RESULT_OK, null);
                    }
                });
            }
            else
            {
                Log.w("ScsCommander", "UrlFileFetcher failure " + mUri + " into " + mFile.getAbsolutePath());
                mOwner.getOwnerActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        // RESULT_FIRST_USER matches neither RESULT_OK nor RESULT_CANCELED, so the
                        // photo branch ends the session with R.string.operation_failed.
                        SelfAvatarPicker.this.onActivityResult(mOwner.getPhotoRequestHandle(), Activity.RESULT_FIRST_USER, null);
                    }
                });
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 75. It returns null for a null bitmap, so callers must
     * check for null before using the result.
     */
    private byte[] convertBitmapToByteArray(Bitmap bitmap)
    {
        ByteArrayOutputStream stream = null;
        byte[] buffer = null;

        if (bitmap != null)
        {
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            buffer = stream.toByteArray();
        }
        return buffer;
    }

    /**
     * Tells the owner to clear the avatar by passing null bytes. The owner's return value is
     * ignored, and the caller ends the session with finish.
     */
    private void doEraseAvatar()
    {
        Log.d("ScsCommander", "doEraseAvatar");
        mOwner.avatarPicked(null, mSource);
    }

    /**
     * Returns false for a null bitmap. Otherwise it returns the owner's avatarPicked answer for
     * the JPEG-encoded bytes, which the callers turn into finish or finishWithError.
     */
    private boolean doSetAvatar(Bitmap photo)
    {
        byte[] buffer = null;

        if (photo == null)
        {
            Log.e("ScsCommander", "doSetAvatar image is null");
            return false;
        }

        buffer = convertBitmapToByteArray(photo);

        Log.d("ScsCommander", "doSetAvatar size: " + buffer.length);
        return mOwner.avatarPicked(buffer, mSource);
    }
}
