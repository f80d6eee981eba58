/*
 * Loads contact avatars and display names off the UI thread and paints them into views. One shared
 * instance owns a single worker thread that takes jobs from a blocking queue. Jobs query the
 * platform contacts provider, then post their result back through a Handler, so the image cache
 * and the callbacks run on the thread that created the instance. The cache maps a lookup key or
 * phone number to a soft reference to the unframed drawable, so entries can vanish under memory
 * pressure and are loaded again on the next request. Views are tagged with the requested key
 * before an async load, and a late result is applied only if the tag still matches.
 */
package com.jaltatia.ScsCommander.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactProvider;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.ui.FramedAvatarBitmap;
import com.jaltatia.ScsCommander.ui.FramedAvatarBitmap.FrameType;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class AsyncContactImageAndNameLoader
{
  private static ScsLog Log = new ScsLog(AsyncContactImageAndNameLoader.class);
  private static final int IMAGECACHE_INITIAL_CAPACITY = 256;
  /**
   * Written only by runnables posted to mHandler. HashMap has no locking, so reads must happen on
   * that same Handler thread to stay consistent.
   */
  private final HashMap<String, SoftReference<Drawable>> mImageCache;
  private final BackgroundImageLoader mBackgroundImageLoader;
  /**
   * Created in the constructor, so it binds to the Looper of the thread that first calls
   * getInstance(); that thread must have a Looper.
   */
  private final Handler mHandler;
  private static AsyncContactImageAndNameLoader sInstance;
  private Drawable mDefaultDrawable;
  private Drawable mDefaultPhoneContactDrawable;
  private Context mContext;

  /**
   * Loads both fallback drawables once and starts the worker right away, so jobs can be queued as
   * soon as getInstance() returns.
   */
  private AsyncContactImageAndNameLoader()
  {
    Log.d("ScsCommander", "ctor " + toString());
    mContext = ScsCommander.getInstance().getApplicationContext();
    mDefaultDrawable = mContext.getResources().getDrawable(R.drawable.default_avatar);
    mDefaultPhoneContactDrawable = mContext.getResources().getDrawable(R.drawable.telephone_pole_active);
    mImageCache = new HashMap<String, SoftReference<Drawable>>(IMAGECACHE_INITIAL_CAPACITY);
    mHandler = new Handler();
    mBackgroundImageLoader = new BackgroundImageLoader();
    mBackgroundImageLoader.start();
  }

  /**
   * Synchronized so that concurrent first calls build only one instance. After destroy(), the next
   * call builds a fresh instance with a new worker and an empty cache.
   */
  public static synchronized AsyncContactImageAndNameLoader getInstance()
  {
    if (sInstance == null)
      sInstance = new AsyncContactImageAndNameLoader();
    
    return sInstance;
  }

  protected void finalize() throws Throwable
  {
    Log.d("ScsCommander", "finalize " + toString());
    super.finalize();
  }

  public void destroy()
  {
    Log.d("ScsCommander", "destroy " + toString());
    // The cache is cleared by a job queued behind any pending loads, not immediately.
    mBackgroundImageLoader.finish();
    sInstance = null;
  }

  public static interface ImageCallback
  {
    public void imageLoaded(Drawable imageDrawable, String mapKey);
  }   

  public static interface AsyncLoaderResultListener
  {
    public void onAvatarLoaded(String pairingId, Drawable avatarObtained);
    public void onDisplayNameLoaded(String pairingId, String displayName);
  }

  /**
   * Resolves the lookup key to the contact's current URI, then opens its photo stream. If no
   * contact matches, the contact has no photo, or anything throws, defaultDrawable is returned
   * unchanged.
   */
  private Drawable loadImageForContact(String lookupKey, Drawable defaultDrawable)
  {
    Drawable img = defaultDrawable;

    try
    {
      Uri personUri = ContactsContract.Contacts.lookupContact(mContext.getContentResolver(), Uri.withAppendedPath(
          ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
      if (personUri != null)
      {
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),
            personUri);
        if (input != null)
          img = Drawable.createFromStream(input, "contact_image");
      }
    }
    catch (Exception e)
    {
      Log.e("ScsCommander", "loadImageForContact caught an exception", e);
    }
    return img;
  }

  /**
   * Finds the contacts entry for a phone number and returns its photo via loadImageForContact,
   * falling back to defaultDrawable.
   */
  Drawable loadImageForNumber(String number, Drawable defaultDrawable)
  {
    Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    // A contact's _ID column is a user-unfriendly thing. 
    // We use the LOOKUP_KEY since that remains the same even through contact aggregation events.
    String[] columns = { Contacts.LOOKUP_KEY };
    String lookupKey = null;

    Cursor c = mContext.getContentResolver().query(uri, columns, null, null, null);
    if (c != null) 
    {
      try
      {
        // Only the first matching row is used when several contacts share the number.
        if (c.moveToFirst())
        {
          lookupKey = c.getString(0);
          loadImageForContact(lookupKey, defaultDrawable);
        }
      }
      catch (Exception e)
      {
        Log.e("loadImageForNumber " + number + " caught an exception", e);
      }
      finally
      {
        // The cursor is closed on every path, including when reading the row throws.
        c.close();
      }
    }
    return loadImageForContact(lookupKey, defaultDrawable);
  }

  /**
   * On a cache hit, returns the framed avatar synchronously and never calls imageCallback. On a
   * miss, queues a load and returns the default drawable or null, as returnDefaultImmediately
   * asks. The callback later receives the framed result. Repeated calls for the same key before
   * the first load finishes each queue their own load.
   */
  public Drawable loadDrawableForPhoneContact(final String lookupKey, final FrameType frameType,
      final ImageCallback imageCallback, boolean returnDefaultImmediately)
  {
    SoftReference<Drawable> softReference = mImageCache.get(lookupKey);
    Drawable drawable = null;
    if (softReference != null)
    {
      drawable = softReference.get();
    }
    if (drawable != null)
    {
      // Framing is applied on each call because the cache holds the raw drawable. One cached
      // avatar can therefore serve different FrameType values.
      drawable = FramedAvatarBitmap.getFramedAvatar(drawable, frameType);
      return drawable;
    }

    // Cache keeps the raw avatar drawables that aren't framed.
    mBackgroundImageLoader.addWork(new Runnable()
    {

      public void run()
      {
        // The phone-contact fallback is used when no photo exists. That fallback is cached too, so
        // a contact without a photo is not queried again until its soft reference is cleared.
        final Drawable drawable = loadImageForContact(lookupKey, mDefaultPhoneContactDrawable);
        mHandler.post(new Runnable()
        {
          public void run()
          {
            // The cache is filled before the callback runs, so a request the callback triggers for
            // the same key is a cache hit.
            mImageCache.put(lookupKey, new SoftReference<Drawable>(drawable));
            imageCallback.imageLoaded(FramedAvatarBitmap.getFramedAvatar(drawable, frameType), lookupKey);
          }
        });
      }
    });
    if (returnDefaultImmediately)
    {
      return mDefaultPhoneContactDrawable;
    }
    else
    {
      return null;
    }
  }

  /**
   * Chooses an avatar by contact type. Types with a synchronous avatar are painted at once, and
   * the listener is notified. A native phone contact is painted at once only on a cache hit;
   * otherwise the ImageCallback paints it later.
   */
  public void paintAvatarForContact(final UniversalContactDescriptor contact,
      final ImageView imageViewToPaint, final FrameType type, final String requestId,
      final AsyncLoaderResultListener resultListener)
  {
    // The tag is set before any lookup. A newer request for a recycled view overwrites it, so the
    // older request's callback no longer matches and leaves the view alone.
    imageViewToPaint.setTag(R.id.tag_id_async_image_loader_key, contact.getUniqueKey());

    Drawable avatar = null;

    if (contact.isOfType(UniversalContactType.ROSTER_CONTACT))
    {
      avatar = loadDrawableForRosterContact(contact.getBareJid(), type);
    }
    else if (contact.isOfType(UniversalContactType.NATIVE_PHONE_CONTACT))
    {
      // Passing false yields null on a cache miss. The view keeps its current image until the
      // callback, and the avatar != null block below is skipped.
      avatar = loadDrawableForPhoneContact(contact.getKey(), type, new ImageCallback()
      {
        public void imageLoaded(Drawable imageDrawable, String mapKey)
        {
          if (resultListener != null)
          {
            resultListener.onAvatarLoaded(requestId, imageDrawable);
          }
          // The listener is told even when the view now belongs to another contact; only the view
          // update is skipped.
          if (contact.getUniqueKey().equals(imageViewToPaint.getTag(R.id.tag_id_async_image_loader_key)))
          {
            imageViewToPaint.setImageDrawable(imageDrawable);
          }
        }
      }, false);
    }
    else if (contact.isOfType(UniversalContactType.DIALED_NUMBER_CONTACT))
    {
      avatar = FramedAvatarBitmap.getFramedAvatar(R.drawable.call_icon, type);
    }
    else if (contact.isOfType(UniversalContactType.CONTACT_GROUP_CONTACT))
    {
      avatar = FramedAvatarBitmap.getFramedAvatar(R.drawable.stacked_default_avatars, type);
    }
    else if (contact.isOfType(UniversalContactType.CORPORATE_DIR_CONTACT))
    {
      avatar = FramedAvatarBitmap.getFramedAvatar(R.drawable.telephone_pole_active, type);
    }
    else if (contact.isOfType(UniversalContactType.PERSONAL_DIR_CONTACT))
    {
      avatar = FramedAvatarBitmap.getFramedAvatar(R.drawable.telephone_pole_active, type);
    }
    else
    {
      //default avatar
      avatar = FramedAvatarBitmap.getFramedAvatar(mDefaultDrawable, type);
      // Unknown types still get the framed default avatar, so the view is never left unpainted.
      Log.e("ScsCommander", "loadDrawableForContact[2]: unsupported contact type: " + contact.getUniqueKey().toString());
    }
    
    if (avatar != null)
    {
      imageViewToPaint.setImageDrawable(avatar);
      if (resultListener != null)
      {
        resultListener.onAvatarLoaded(requestId, avatar);
      }
    }
  }

  /**
   * Unlike the phone-contact path, the result here is not framed and the cache is keyed by the raw
   * number. On a miss, defaultImage is returned at once and the loaded image arrives later through
   * imageCallback.
   */
  public Drawable loadDrawableForNumber(final String number, final ImageCallback imageCallback, final Drawable defaultImage)
  {
    SoftReference<Drawable> softReference = mImageCache.get(number);
    Drawable drawable = null;
    if (softReference != null)
    {
      drawable = softReference.get();
    }
    if (drawable != null)
    {
      return drawable;
    }

    mBackgroundImageLoader.addWork(new Runnable()
    {
      public void run()
      {
        final Drawable drawable = loadImageForNumber(number, defaultImage);
        mHandler.post(new Runnable()
        {
          public void run()
          {
            mImageCache.put(number, new SoftReference<Drawable>(drawable));
            imageCallback.imageLoaded(drawable, number);
          }
        });
      }
    });
    return defaultImage;
  }

  /**
   * With a null or empty extension, or no contact provider, both views get the defaults
   * synchronously and the listener is not called. Otherwise both views are tagged with the
   * extension and the descriptor is resolved asynchronously.
   */
  public synchronized void paintDisplayNameAndAvatarForExtension(final String extension,
      final TextView displayNameHostView, final ImageView avatarHostView, final String defaultDisplayName,
      final int defaultAvatarResource, final FrameType avatarFrameType, final String requestId,
      final AsyncLoaderResultListener resultListener)
  {
    final UniversalContactProvider ucp = ScsCommander.getInstance().getUniversalContactProvider();
    
    if (extension == null || extension.length() <= 0 || ucp == null)
    {
      Log.e("ScsCommander", "paintDisplayNameAndAvatarForExtension : ext is null or contact provider is null: '" + extension + "'");
      if (displayNameHostView != null)
      {
        displayNameHostView.setText(defaultDisplayName);
      }
      if (avatarHostView != null)
      {
        avatarHostView.setImageResource(defaultAvatarResource);
      }
    }
    else
    {
      if (displayNameHostView != null)
      {
        displayNameHostView.setTag(R.id.tag_id_async_image_loader_key, extension);
      }
      if (avatarHostView != null)
      {
        avatarHostView.setTag(R.id.tag_id_async_image_loader_key, extension);
      }
      // Get the name async.
      ucp.getContactDescriptorByExtension(extension, new AsyncResultHandler<UniversalContactDescriptor>()
      {
        @Override
        public void processResult(ScsResult scsResult, UniversalContactDescriptor result)
        {
          // Relevance is checked when the result arrives, because either view may have been
          // retagged for another extension in the meantime.
          boolean nameStillRelevant = displayNameHostView != null
              && extension.equals(displayNameHostView.getTag(R.id.tag_id_async_image_loader_key));
          boolean avatarStillRelevant = avatarHostView != null
              && extension.equals(avatarHostView.getTag(R.id.tag_id_async_image_loader_key));

          String loadedFullName = defaultDisplayName;
          // On success, the name comes from the descriptor and paintAvatarForContact notifies the
          // listener of the avatar. On any other result, the default name and the default resource
          // are used.
          if (scsResult == ScsResult.SCS_OK)
          {
            loadedFullName = result.getDisplayName();
            if (avatarStillRelevant)
            {
              paintAvatarForContact(result, avatarHostView, avatarFrameType, requestId, resultListener);
            }
          }
          else
          {
            if (avatarStillRelevant)
            {
              avatarHostView.setImageResource(defaultAvatarResource);
            }
            if (resultListener != null)
            {
              // TODO: do we support Framed drawable?
              resultListener.onAvatarLoaded(requestId, mContext.getResources().getDrawable(defaultAvatarResource));
            }
          }
          if (nameStillRelevant)
          {
            displayNameHostView.setText(loadedFullName);
          }
          // The listener receives the name whether or not the view is still relevant.
          if (resultListener != null)
          {
            resultListener.onDisplayNameLoaded(requestId, loadedFullName);
          }
        }
      });
    }
  }
  
  /**
   * Runs synchronously on the caller's thread. Returns the display name of the first contact
   * matching the number. Returns null for null or empty input, for no match, or when reading the
   * row throws.
   */
  public static String getDisplayNameFromContact(String incomingNumber, Context context)
  {
    String contactDisplayName = null;
    Cursor cursor = null;
    if (incomingNumber == null  ||  incomingNumber.length() == 0)
      return null;
    
    String[] projection = { PhoneLookup.DISPLAY_NAME };
    Uri uri = null;
    uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));
    cursor = context.getContentResolver().query(uri, projection, null, null, null);


    if (cursor != null)
    {
      try
      {
        if (cursor.moveToFirst())
        {
          contactDisplayName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
          Log.d("Found contact number is = " + contactDisplayName + " for number :"
              + incomingNumber);
          // The finally block still closes the cursor before this value is returned.
          return contactDisplayName;
        }
        else
          Log.d("No contact found. Original number is " + incomingNumber);
        
      }
      catch (Exception e)
      {
        Log.e("getDisplayNameFromContact " + incomingNumber + " caught an exception", e);
      }
      finally
      { 
        cursor.close();
      }
    }
    // Reached whenever no display name could be read
    Log.d("No contact found. Original number is " + incomingNumber);
    return null;
  }
  
  /**
   * Roster avatars are framed straight from the bare JID, so this path never goes through the
   * worker or the cache.
   */
  private Drawable loadDrawableForRosterContact(String bareJid, FrameType type)
  {
    return FramedAvatarBitmap.getFramedAvatar(bareJid, type);
  }

  /**
   * Runs queued jobs one at a time in FIFO order. A slow contact query therefore delays every job
   * behind it.
   */
  private class BackgroundImageLoader extends Thread
  {

    private LinkedBlockingQueue<Runnable> mWorkQueue;
    /**
     * Checked only between jobs, so a worker blocked in take() sees it only after one more job
     * arrives.
     */
    private boolean mbDone = false;

    public BackgroundImageLoader()
    {
      mWorkQueue = new LinkedBlockingQueue<Runnable>();
    }

    public void addWork(Runnable r)
    {
      try
      {
        mWorkQueue.put(r);
      }
      catch (InterruptedException ie)
      {
        Log.d("ScsCommander", "addWork interrupted", ie);
      }
    }

    public void run()
    {
      while (!mbDone)
      {
        Runnable r = null;
        try
        {
          r = mWorkQueue.take();
        }
        catch (InterruptedException ie)
        {
          // After an interrupt, r stays null and the loop simply checks mbDone again.
          Log.d("ScsCommander", "run thread interrupted", ie);
        }
        if (r != null)
        {
          r.run();
        }
      }
    }

    /**
     * Sets the flag first, then queues a final job that unblocks take(). Jobs already in the queue
     * still run before it, and the worker exits after it runs. The cache clear is posted to
     * mHandler so it stays on the cache's thread.
     */
    public void finish()
    {
      mbDone = true;
      addWork(new Runnable() // wakes the waiting thread so it can stop, and clears the cache
      {
        public void run()
        {
          mHandler.post(new Runnable()
          {
            public void run()
            {
              mImageCache.clear();
            }
          });
        }
      });
    }
  }
}
