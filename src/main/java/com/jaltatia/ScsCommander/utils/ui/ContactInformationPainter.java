/*
 * Fills a display-name view, a caller-id view and an avatar view for a SIP URI or extension. Work
 * phones and hunt-group names are painted straight from the given defaults. Otherwise the
 * extension is resolved asynchronously through CachingExtensionMapper, and the views are painted
 * from the found contact or, failing that, from the defaults. Each lookup stamps the three views
 * with a fresh id, so a late reply only paints the views whose id still matches. Preloading fills
 * the same mapper cache without painting anything.
 */
package com.jaltatia.ScsCommander.utils.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.ui.FramedAvatarBitmap;
import com.jaltatia.ScsCommander.utils.AsyncContactImageAndNameLoader;
import com.jaltatia.ScsCommander.utils.CachingExtensionMapper;

public class ContactInformationPainter {
	private static final String HUNT_GROUP_INDICATOR = ">";
	private static ScsLog Log = new ScsLog(ContactInformationPainter.class);
	private CachingExtensionMapper mExtensionMapper = new CachingExtensionMapper();
	/**
	 * Source of update ids, shared by every view painted through this instance.
	 */
	private int mNextId;

	public void clearCache() {
		mExtensionMapper.clearCache();
	}

	public void paintSipContactInformation(String uri, final TextView displayNameView, final TextView callerIdView, final ImageView avatarView, String displayName, int defaultAvatarResourceId, boolean isWorkPhone) {
		String extension = null;
		if (uri != null) {
			// The extension is the text before the first '@', so "1234@host" gives "1234"; a URI
			// without '@' is used whole.
			String[] uriParts = uri.split("@");
			extension = uriParts[0];
		}
		paintExtensionInformation(extension, displayNameView, callerIdView, avatarView, displayName, defaultAvatarResourceId, isWorkPhone);
	}

	private void paintExtensionInformation(final String extension, final TextView displayNameView, final TextView callerIdView, final ImageView avatarView, final String defaultDisplayName, final int defaultAvatarResourceId, final boolean isWorkPhone) {
		if (extension != null) {
			if (isWorkPhone || isHuntGroupCall(defaultDisplayName)) {
				paintViews(defaultDisplayName, extension, defaultAvatarResourceId, displayNameView, callerIdView, avatarView);
			}
			else {
				// The id is written into each view's tag before the lookup starts. A newer call on
				// the same views overwrites it, so the older callback sees a mismatch for those
				// views.
				final int updateId = getNextId();
				displayNameView.setTag(R.id.tag_id_update_id, updateId);
				callerIdView.setTag(R.id.tag_id_update_id, updateId);
				avatarView.setTag(R.id.tag_id_update_id, updateId);
				mExtensionMapper.getContactDescriptor(extension, new AsyncResultHandler<UniversalContactDescriptor>() {
					@Override
					public void processResult(ScsResult result, UniversalContactDescriptor contact) {
						// only paint views that have not been reused for a newer request meanwhile
						TextView dnView = ((int) displayNameView.getTag(R.id.tag_id_update_id) == updateId) ? displayNameView : null;
						TextView cidView = ((int) callerIdView.getTag(R.id.tag_id_update_id) == updateId) ? callerIdView : null;
						ImageView aView = ((int) avatarView.getTag(R.id.tag_id_update_id) == updateId) ? avatarView : null;

						// A null contact falls back to the defaults whatever the result code.
						// Views that failed the id check arrive as null and are skipped by
						// paintViews.
						if (contact != null) {
							paintViews(contact.getDisplayName(), extension, contact, dnView, cidView, aView);
						}
						else {
							paintViews(defaultDisplayName, extension, defaultAvatarResourceId, dnView, cidView, aView);
						}
					}
				});
			}
		}
		else {
			// Without an extension nothing is looked up, and the caller-id view is given null
			// text.
			paintViews(defaultDisplayName, null, defaultAvatarResourceId, displayNameView, callerIdView, avatarView);
		}
	}

	/**
	 * if the call is to hunt group, then don't do directory search.
	 */
	private boolean isHuntGroupCall(String displayName) {
		// Any display name containing the marker counts as a hunt group and skips the directory
		// lookup.
		return (displayName != null && displayName.contains(HUNT_GROUP_INDICATOR));
	}

	public void preloadContactInformationFromSipUri(String uri) {
		String extension = null;
		if (uri != null) {
			String[] uriParts = uri.split("@");
			extension = uriParts[0];
		}
		preloadContactInformationFromExtension(extension);
	}

	public void preloadContactInformationFromExtension(final String extension) {
		if (extension != null) {
			mExtensionMapper.getContactDescriptor(extension, new AsyncResultHandler<UniversalContactDescriptor>() {
				@Override
				public void processResult(ScsResult result, UniversalContactDescriptor contact) {
					if (result == ScsResult.SCS_OK) {
						Log.d("ScsCommander", "processResult: added extension to cache: " + extension);
					}
					else {
						Log.d("ScsCommander", "processResult: failed to add extension to cache: " + extension + "; " + result);
					}
				}
			});
		}
		else {
			Log.e("ScsCommander", "preloadContactInformationFromExtension: null extension");
		}
	}

	/**
	 * Returns the current value, then advances it, so ids run 0, 1, 2 and so on.
	 */
	private int getNextId() {
		return mNextId++;
	}

	/**
	 * Default-avatar variant: both strings go through the external/withheld/anonymous
	 * localization, and any null view is left untouched.
	 */
	private void paintViews(String displayName, String callerId, int defaultAvatarResourceId, TextView displayNameView, TextView callerIdView, ImageView avatarView) {
		String localizedDisplayName = displayNameView != null ? getLocalizedStringForExternalWithheldAndAnonymous(displayName, displayNameView.getContext()) : displayName;
		String localizedCallerId = callerIdView != null ? getLocalizedStringForExternalWithheldAndAnonymous(callerId, callerIdView.getContext()) : callerId;

		if (callerIdView != null) {
			callerIdView.setText(localizedCallerId);
		}
		if (avatarView != null) {
			avatarView.setImageResource(defaultAvatarResourceId);
		}
		paintDisplayName(localizedDisplayName, displayNameView);
	}

	/**
	 * Contact variant: the texts are set as given, without localization, and the avatar is drawn
	 * from the contact by AsyncContactImageAndNameLoader.
	 */
	private void paintViews(String displayName, String callerId, UniversalContactDescriptor contact, TextView displayNameView, TextView callerIdView, ImageView avatarView) {
		if (callerIdView != null) {
			callerIdView.setText(callerId);
		}
		if (avatarView != null) {
			AsyncContactImageAndNameLoader imageLoadManager = AsyncContactImageAndNameLoader.getInstance();
			imageLoadManager.paintAvatarForContact(contact, avatarView, FramedAvatarBitmap.FrameType.NONE, "", null);
		}
		paintDisplayName(displayName, displayNameView);
	}

	/**
	 * Checks the length of Display Name and sets the text size accordingly.
	 */
	private void paintDisplayName(String displayName, TextView displayNameView) {
		// Longer names get smaller sizes in dip. For example, a 21-character name meets the 20
		// threshold and is shown at 14, and any name under 16 characters is shown at 20. A null
		// name keeps the previous size and clears the text.
		if (displayNameView != null) {
			if (displayName != null) {
				if (displayName.length() >= 24) {
					displayNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				}
				else if (displayName.length() >= 20) {
					displayNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				}
				else if (displayName.length() >= 18) {
					displayNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				}
				else if (displayName.length() >= 16) {
					displayNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				}
				else {
					displayNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				}
			}
			displayNameView.setText(displayName);
		}
	}

	/**
	 * Matching ignores case, so "Withheld" maps to the withheld resource; any other string, and
	 * null, is returned unchanged.
	 */
	public String getLocalizedStringForExternalWithheldAndAnonymous(String rawString, Context context) {
		Log.i("ScsCommander", "getLocalizedStringForExternalWithheldAndAnonymous() nameToTranslate = " + rawString);
		String localizedString = rawString;

		if (rawString != null) {
			String lowerCaseString = rawString.toLowerCase();
			switch (lowerCaseString) {
				case "external":
					localizedString = context.getResources().getString(R.string.external);
					break;

				case "withheld":
					localizedString = context.getResources().getString(R.string.withheld);
					break;

				case "anonymous":
					localizedString = context.getResources().getString(R.string.anonymous);
					break;
			}
		}

		return localizedString;
	}

}
