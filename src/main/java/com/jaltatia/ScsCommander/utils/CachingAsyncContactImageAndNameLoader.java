/*
 * Keeps per-extension caches of display names and avatar drawables in front of
 * AsyncContactImageAndNameLoader. A paint call fills the given views from the cache where it can,
 * blanks the rest and hands only those still-blank views to the async loader. The loader's
 * listener callbacks then cache non-empty results for later calls to reuse. Entries are
 * SoftReferences, so the garbage collector may drop them under memory pressure, and a cleared
 * reference reads as a miss. The object's monitor guards both maps across painting, the callbacks
 * and clear().
 */
package com.jaltatia.ScsCommander.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.FramedAvatarBitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class CachingAsyncContactImageAndNameLoader
{
	private static ScsLog Log = new ScsLog(CachingAsyncContactImageAndNameLoader.class);

	/**
	 * Both maps are keyed by the extension string, and the listener gets that same string back as
	 * its key, so loaded results land under the extension that was painted.
	 */
	private final HashMap<String, SoftReference<Drawable>> mImageCache = new HashMap<String, SoftReference<Drawable>>();
	private final HashMap<String, SoftReference<String>> mDisplayNameCache = new HashMap<String, SoftReference<String>>();

	public CachingAsyncContactImageAndNameLoader()
	{
	}
	
	public synchronized void paintDisplayNameAndAvatarForExtension(String extension,
			TextView displayNameView, ImageView imageView, String destinationUri,
			int reason, FramedAvatarBitmap.FrameType frameType)
	{
		SoftReference<String> displayNameRef = mDisplayNameCache.get(extension);
		SoftReference<Drawable> imageRef = mImageCache.get(extension);

		String displayName = null;
		if(displayNameRef != null)
		{
			displayName = displayNameRef.get();
			if(displayName == null)
				Log.d("ScsCommander", "paintDisplayNameAndAvatarForExtension: display name cache miss for "+extension);
		}
		else
			Log.d("ScsCommander", "paintDisplayNameAndAvatarForExtension: display name not cached for "+extension);

		Drawable image = null;
		if(imageRef != null)
		{
			image = imageRef.get();
			if(image == null)
				Log.d("ScsCommander", "paintDisplayNameAndAvatarForExtension: avatar cache miss for "+extension);
		}
		else
			Log.d("ScsCommander", "paintDisplayNameAndAvatarForExtension: avatar name not cached for "+extension);

		// Only views that were given and could not be filled from the cache need an async load
		boolean needsNameCheck = false;
		boolean needsImageCheck = false;
		if(displayNameView != null)
		{
			// A null or empty name counts as a miss: the view is blanked and a reload is
			// requested.
			if(displayName != null && displayName.length() > 0)
			{
				displayNameView.setText(displayName);
			}
			else
			{
				displayNameView.setText("");
				needsNameCheck = true;
			}
		}

		if(imageView != null)
		{
			if(image != null)
			{
				imageView.setImageDrawable(image);
			}
			else
			{
				// The placeholder drawable stays shown until an avatar is loaded.
				imageView.setImageResource(R.drawable.null_image);
				needsImageCheck = true;
			}
		}

		if(needsNameCheck || needsImageCheck)
		{
			// Views already filled from the cache are passed as null, so only the still-blank
			// views are handed over; extension is passed again after frameType as the key the
			// listener later receives.
			AsyncContactImageAndNameLoader.getInstance().paintDisplayNameAndAvatarForExtension(
					extension,
					needsNameCheck ? displayNameView : null,
					needsImageCheck ? imageView : null,
					destinationUri, reason, frameType, extension,
					new AsyncContactImageAndNameLoader.AsyncLoaderResultListener()
					{
						@Override
						public void onDisplayNameLoaded(String key, String displayName)
						{
							// Locks the outer instance, the same monitor that the synchronized
							// methods hold, so map writes here do not interleave with paint reads
							// or with clear().
							synchronized(CachingAsyncContactImageAndNameLoader.this)
							{
								// Null or empty names are never cached, so the next paint for this
								// extension asks the async loader again.
								if(displayName != null && displayName.length() > 0)
								{
									Log.d("ScsCommander", "Adding display name to cache: "+key);
									mDisplayNameCache.put(key, new SoftReference<String>(displayName));
								}
							}
						}

						@Override
						public void onAvatarLoaded(String key, Drawable avatarImage)
						{
							synchronized(CachingAsyncContactImageAndNameLoader.this)
							{
								if(avatarImage != null)
								{
									Log.d("ScsCommander", "Adding avatar to cache: "+key);
									mImageCache.put(key, new SoftReference<Drawable>(avatarImage));
								}
							}
						}
					});
		}
	}

	/**
	 * Removes every entry, but a load already in flight can still add an entry afterward through
	 * its listener.
	 */
	public synchronized void clear()
	{
		mDisplayNameCache.clear();
		mImageCache.clear();
	}
}
