/*
 * Shows one map marker per contact resource and turns a tap on a marker into an action menu: pin
 * or unpin on a live map, call, add to a conference, send an IM, or show location info. Items are
 * kept twice: in a list whose index order is what the base overlay's createItem, size and onTap
 * work with, and in a map keyed by the constant full JID for lookups by JID. Every change to the
 * items ends with populate() so the overlay rereads the list. Call and location replies arrive
 * asynchronously on mResultListener, which is started in the constructor and stopped only by
 * onDestroy, so the owning screen must call onDestroy. The pinned JID lives here and is always
 * stored and compared in its constant-full-JID form.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.tools.ScsJidStringUtils;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Performs the creation and handling of our marker markers
 *
 */
public class AvatarItemizedOverlay extends ItemizedOverlay
{
    private static int OUR_HANDLE = -783008063;

    private static ScsLog Log = new ScsLog(AvatarItemizedOverlay.class);

    private ScsCommander mApp;
    private MapScreen mMapScreen;
    /**
     * Index order here is the item index the base overlay passes to createItem and onTap, so items
     * must only be appended.
     */
    private ArrayList<AvatarOverlayItem> mAvatarsOverlays = new ArrayList<AvatarOverlayItem>();
    /**
     * Keyed by getConstantFullJid, so adding the same resource twice puts two entries in the list
     * while the map keeps only the latest item.
     */
    private HashMap<String, AvatarOverlayItem> mAvatarsOverlaysMap = new HashMap<String, AvatarOverlayItem>();
    /**
     * Null means nothing is pinned; otherwise it holds the normalized JID set through
     * setPinnedFullJid.
     */
    private String mPinnedFullJid = null;

    /**
     * One listener is passed to every makeCall and queryLocation issued from the menu, so their
     * asynchronous results all come back to the two callbacks below.
     */
    private ScsResultListener mResultListener = new ScsResultListener(this.toString())
    {
        @Override
        public void onQueryCurrentLocationResult(ScsResult result, String nlCallId,
            ArrayList<ScsLocation> detailedLocation, int userContext)
        {
            String noLocation =  mMapScreen.getResources().getString(R.string.no_location_info);
            // On failure the dialog still opens but gets null details, leaving only the
            // no-location string to show.
            if (result == ScsResult.SCS_OK)
            {
                new LocationInfoDialogBuilder(mMapScreen, false, noLocation, detailedLocation).show();
            }
            else
            {
                new LocationInfoDialogBuilder(mMapScreen, false, noLocation, null).show();
            }
        }

        @Override
        public void onMakeCallResult(ScsResult result, String nlCallId, int userContext)
        {
            Log.d("ScsCommander", "onMakeCallResult(" + userContext + "):"
                + result + "; nl resp=" + nlCallId);

            // Feedback is shown for every result except SCS_CALL_FACILITY_NOT_SET, using the
            // nlCallId string as the message.
            if (result != ScsResult.SCS_CALL_FACILITY_NOT_SET)
            {
                mApp.getScsUserFeedbackRenderer().provideUserFeedback(nlCallId,
                        ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
            }
        }
    };

    public AvatarItemizedOverlay(Drawable defaultAvatarPlacemark, MapScreen mapScreen)
    {
        // boundCenterBottom sets the default marker's bounds so its bottom-center point sits on
        // the item's geo point.
        super(boundCenterBottom(defaultAvatarPlacemark));
        // The listener starts before any tap can issue a request that reports to it.
        mResultListener.start(mapScreen);
        mMapScreen = mapScreen;
        mApp = ScsCommander.getInstance();

        // The base overlay needs populate() before it is drawn; here it runs over the still-empty
        // list.
        populate();
    }

    public void onDestroy()
    {
        mResultListener.stop(mMapScreen);
    }

    @Override
    protected OverlayItem createItem(int i)
    {
        return mAvatarsOverlays.get(i);
    }

    @Override
    protected boolean onTap(final int i)
    {
        // i is the base overlay's index and maps directly into mAvatarsOverlays.
        final AvatarOverlayItem tappedAvatar = mAvatarsOverlays.get(i);
        if (tappedAvatar != null)
        {
            final String tappedAvatarFullJid = tappedAvatar.getFullJid();
            final String tappedAvatarBareJid = tappedAvatar.getBareJid();

            final boolean bIsPinned = isPinnedFullJid(tappedAvatarFullJid);
            Resources resources = mMapScreen.getResources();
            List<String> options = new ArrayList<String>();

            // The pin entry is offered only on a live map, so the menu has five entries there and
            // four elsewhere.
            final boolean bPinToMapOptionPresent = mMapScreen.isLiveMap();
            if (bPinToMapOptionPresent)
            {
                options.add(resources.getString(bIsPinned ? R.string.unpin_from_map : R.string.pin_to_map));
            }

            options.add(resources.getString(R.string.call));
            options.add(resources.getString(R.string.add_to_conference));
            options.add(resources.getString(R.string.send_im));
            options.add(resources.getString(R.string.show_location_info));

            AlertDialog.Builder builder = new AlertDialog.Builder(mMapScreen);
            builder.setTitle(resources.getString(R.string.select_action_for)
                + " " + tappedAvatar.getDisplayName());
            builder.setItems(options.toArray(new String[0]),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
                        // Starts as an error and is set to SCS_OK only by a branch that succeeds,
                        // so a missing agent in cases 1 and 4 or a missing contact in case 2 ends
                        // in the generic "unable" feedback below.
                        ScsResult scsRes = ScsResult.SCS_UNKNOWN_ERROR;

                        // Realigns menu positions with the case numbers: without the pin entry
                        // "Call" sits at position 0, and incrementing makes it 1, so one switch
                        // serves both layouts.
                        if (!bPinToMapOptionPresent)
                            which++;

                        switch (which)
                        {
                            case 0:
                                if (bIsPinned)
                                    setPinnedFullJid(null);
                                else
                                {
                                    setPinnedFullJid(tappedAvatarFullJid);
                                    // On pinning, the avatar's current location is pushed to the
                                    // map screen at once instead of waiting for the next update.
                                    mMapScreen.updateFullJidLocation(tappedAvatarFullJid, tappedAvatar.getLocation());
                                }
                                scsRes = ScsResult.SCS_OK;
                                break;

                            case 1:
                                if (scsAgent != null)
                                {
                                    UniversalContactDescriptor uc = mApp.getUniversalContactProvider().getContactDescriptorByJid(tappedAvatarBareJid);
                                    if (uc != null)
                                    {
                                        if (uc.isCallOperationSupported()) {
                                            // The contact type is captured here so the
                                            // asynchronous handler below can build the
                                            // ScsCallContext from it.
                                            final UniversalContactType contactType = uc.getType_doNotTestResult();
                                            // SCS_OK is set before the asynchronous number lookup;
                                            // errors from that lookup or from makeCall are
                                            // reported inside the handler through UiUtils rather
                                            // than by the generic feedback.
                                            scsRes = ScsResult.SCS_OK;
                                            uc.getPrimaryPhoneNumbers(true, new AsyncResultHandler<List<String>>()
                                            {

                                                @Override
                                                public void processResult(ScsResult scsRes, List<String> calls) {
                                                    if (scsRes == ScsResult.SCS_OK) {
                                                        // The agent is fetched again when the lookup
                                                        // completes instead of reusing the one read at tap
                                                        // time; if it is null then, nothing is called.
                                                        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
                                                        if (scsAgent != null) {
                                                            Log.i("ScsCommander", "onTap::"
                                                                    + "processResult: calling: " + calls);
                                                            // Each returned primary number gets its own makeCall
                                                            // with a fresh handle, and a failure on one number
                                                            // does not stop the rest.
                                                            for (String callsStr : calls)
                                                            {
                                                                scsRes = scsAgent.makeCall(callsStr, false, new ScsCallContext(
                                                                        ScsCallContext.CallOrigination.MapScreen, contactType),
                                                                        mResultListener, mApp.getNextHandle());
                                                                if (scsRes != ScsResult.SCS_OK) {
                                                                    UiUtils.showOperationFailedFeedback(scsRes);
                                                                    Log.e("ScsCommander", "onTap failed " + scsRes);
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        Log.e("ScsCommander", "onTap::"
                                                                + "processResult: " + scsRes);
                                                        UiUtils.showOperationFailedFeedback();
                                                    }

                                                }
                                            });
                                        } else {
                                            Log.d("ScsCommander", "onTap: not supported");
                                            UiUtils.showFeedback(R.string.operation_not_allowed);
                                        }
                                    } else {
                                        // scsRes is still the error value here, so after this
                                        // failure message the generic "unable" feedback is shown
                                        // as well.
                                        Log.d("ScsCommander", "onTap: null contact for " + tappedAvatarBareJid);
                                        UiUtils.showOperationFailedFeedback();
                                    }
                                }
                                break;

                            case 2:
                                UniversalContactDescriptor uc = mApp.getUniversalContactProvider().getContactDescriptorByJid(tappedAvatarBareJid);
                                if (uc != null) {
                                    scsRes = ScsResult.SCS_OK;
                                    // The contact's unique key is sent in a list under the "c2i"
                                    // extra of a broadcast, after which the map screen closes
                                    // itself.
                                    ArrayList toConferenceIntentExtraInfo = new ArrayList();
                                    toConferenceIntentExtraInfo.add(uc.getUniqueKey());
                                    Intent intentToLaunch = new Intent();
                                    intentToLaunch.setAction("com.jaltatia.ScsCommander.ui.SWITCH_TO_CONFERENCE_TAB_INTENT");
                                    intentToLaunch.putParcelableArrayListExtra("c2i", toConferenceIntentExtraInfo);
                                    mApp.getApplicationContext().sendBroadcast(intentToLaunch);
                                    mMapScreen.finish();
                                }
                                break;

                            case 3:
                                // Opens the contact's IM conversation with request code 0.
                                Intent chatIntent = mApp.getChatManager().getImConversation(tappedAvatarBareJid).getLaunchIntent();
                                mMapScreen.startActivityForResult(chatIntent, 0);
                                scsRes = ScsResult.SCS_OK;
                                break;

                            case 4:
                                if (scsAgent != null)
                                {
                                    // The location details arrive later in
                                    // onQueryCurrentLocationResult, which opens the dialog; scsRes
                                    // here only reports whether the query was sent.
                                    scsRes = scsAgent.queryLocation(tappedAvatarBareJid, mResultListener, mApp.getNextHandle());
                                }
                                break;
                        }

                        // Display feedback if operation has failed
                        if (scsRes != ScsResult.SCS_OK)
                        {
                            mApp.getScsUserFeedbackRenderer().provideUserFeedback(
                                    mMapScreen.getResources().getString(R.string.unable),
                                    ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
                                    null);
                        }
                    }
                }
            );

            AlertDialog alert = builder.create();
            alert.show();
        }

        // Returns true whether or not an item was found, so the tap is always consumed by this
        // overlay.
        return true;
    }

    @Override
    public int size()
    {
        return mAvatarsOverlays.size();
    }

    public void addAvatarOverlay(String fullJid, AvatarOverlayItem item)
    {
        mAvatarsOverlays.add(item);
        // The key is normalized so that later lookups by setLocation, getLocation and contains hit
        // the same entry.
        mAvatarsOverlaysMap.put(ScsJidStringUtils.getConstantFullJid(fullJid), item);
        populate();
    }

    public void removeAvatarOverlayPosition(String bareJid)
    {

    }

    public void updatePresenceState(XmppPresence scsAgentPr, String bareJid)
    {
        // Matches on bare JID, so every resource of the contact gets new marker art, with
        // populate() rerun after each match.
        for (AvatarOverlayItem overlayItem : mAvatarsOverlaysMap.values())
        {
            if (overlayItem.getBareJid().equals(bareJid))
            {
                overlayItem.updatePresenceState(scsAgentPr);
                populate();
            }
        }
    }

    /**
     * Exposes the base class's protected static boundCenterBottom so AvatarOverlayItem can bound
     * its own marker.
     */
    public static void boundDrawableToCenterBottom(Drawable avatarDrawable)
    {
        ItemizedOverlay.boundCenterBottom(avatarDrawable);
    }

    public boolean isPinnedFullJid(String fullJid)
    {
        // When nothing is pinned the comparison is with null and yields false.
        return ScsJidStringUtils.getConstantFullJid(fullJid).equals(mPinnedFullJid);
    }

    public void setPinnedFullJid(String pinnedFullJid)
    {
        // A null argument clears the pin; any other value is stored normalized to match
        // isPinnedFullJid.
        if (pinnedFullJid != null)
            mPinnedFullJid = ScsJidStringUtils.getConstantFullJid(pinnedFullJid);
        else
            mPinnedFullJid = pinnedFullJid;
    }

    public void setLocation(String fullJid, ScsLocation location)
    {
        // A JID with no registered item is ignored without error.
        AvatarOverlayItem overlayItem = mAvatarsOverlaysMap.get(ScsJidStringUtils.getConstantFullJid(fullJid));

        if (overlayItem != null)
            overlayItem.setLocation(location);
    }

    public ScsLocation getLocation(String fullJid)
    {
        // Returns null when no item is registered for the JID.
        AvatarOverlayItem overlayItem = mAvatarsOverlaysMap.get(ScsJidStringUtils.getConstantFullJid(fullJid));
        if (overlayItem != null)
            return overlayItem.getLocation();

        return null;
    }

    public boolean contains(String fullJid)
    {
        return mAvatarsOverlaysMap.containsKey(ScsJidStringUtils.getConstantFullJid(fullJid));
    }
}
