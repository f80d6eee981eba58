/*
 * Shows contacts' locations as avatar overlay items on a Google map, either live (subscribing to
 * server location updates for each bare JID and following agent broadcasts) or as a snapshot
 * (plotting locations passed in the intent). onCreate builds the map and the set of bare JIDs.
 * onStart registers the broadcast receiver and either requests updates or plots the seeded
 * locations, and onStop asks the agent to stop updates and unregisters. Every location goes
 * through updateMapWithNewLocation, which either moves a known avatar or adds a new one. With one
 * avatar it pins and zooms to it; with more it frames all of them using tracked latitude bounds
 * and longitudes.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.jaltatia.ScsCommander.AnalyticsManager;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.ui.utils.FloatingMenuButton;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Activity displaying the live or snapshot map of contact locations.
 */
public class MapScreen extends MapActivity {

    private static final int WAITING_FOR_CONNECTION_DIALOG = 0;

    private static ScsLog Log = new ScsLog(MapScreen.class);

    /**
     * Read from the "is_live" extra (default true). It decides which broadcasts are followed and
     * whether updates are requested from the server.
     */
    private boolean mIsLiveMap = true;

    /**
     * Bare JIDs whose updates are requested and whose broadcasts are accepted. Because it is a
     * set, several resources of one contact yield a single entry.
     */
    private HashSet<String> mBareJidsOnMap = new HashSet<String>();
    
    /**
     * Request handle to the name shown in error feedback, so asynchronous start results can name
     * the contact.
     */
    private Map<Integer, String> mPendingRequests = new HashMap<Integer, String>();
    
    private ProgressBar mUserActionInProgressBar;
    
    AnalyticsManager mAnalyticsManager;
    
    private MapView mMapView;
    
    /**
     * Static, so the satellite choice carries over to later instances of this activity in the same
     * process.
     */
    private static boolean mSatelliteView = false;

    private MapController mMapController;

    /**
     * Last pinned full JID that received an update; a change here forces a re-zoom.
     */
    private String mCurrentlyPinnedFullJid;

    private AvatarItemizedOverlay mAvatarItemizedOverlay;

    /**
     * Starts inverted (max at -90, min at 90) so the first added avatar sets both bounds; the
     * bounds only widen afterwards.
     */
    private double mMaxLatitude = -90.0;
    private double mMinLatitude = 90.0;
    /**
     * One longitude per added avatar; sorted in place each time the map is framed.
     */
    private ArrayList<Double> mLongitudes = new ArrayList<Double>();

    /**
     * Set only in snapshot mode; onStart plots these instead of requesting updates.
     */
    private ArrayList<ScsLocation> mSeededLocations;

    /**
     * Asynchronous start results are matched to a display name through the handle given in
     * requestLocationInformationFromServer. A non-OK result shows the same feedback as a
     * synchronous failure.
     */
    private ScsResultListener mResultListener = new ScsResultListener(toString()) {
        public void onRequestStartLocationInfoUpdatesResult(ScsResult scsResult, String bareJid, int handle) {
            String jid = mPendingRequests.get(handle);
            Log.d("ScsCommander", "MapScreen:onRequestStartLocationInfoUpdatesResult for " + mPendingRequests + ": " + scsResult.name());
            if (scsResult != ScsResult.SCS_OK) {
                showLocationAcquisitionError(jid, scsResult);
            }
        }
        public void onRequestStopLocationInfoUpdatesResult(ScsResult scsResult, String bareJid, int handle) {
            
        } 
    };
    
    
    /**
     * Forwards every action registered in onStart to onReceiveBroadcastIntent.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           onReceiveBroadcastIntent(intent);
        }
    };

    /**
     * Forces a zoom on the first update of a pinned avatar, even if its precision did not change.
     */
    private boolean mbIsFirstUpdate = true;

    /**
     * Incremented for every start request, including re-requests after reconnection, so handles
     * stay distinct.
     */
    private int mNextHandle = 0;

    /**
     * Null while no dialog is shown; show and hide use it as a guard so at most one dialog exists.
     */
    private ProgressDialog mWaitingForLocationProgressDialog = null;

    /**
     * Lets onStop and onDestroy both release the receiver without unregistering it twice, which
     * Android rejects with an exception.
     */
    private boolean mbReceiverRegistered = false;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ScsCommander", "MapScreen:onCreate");
        super.onCreate(savedInstanceState);
        
        mAnalyticsManager = ScsCommander.getInstance().getAnalyticsManager();
        
        // Both layouts must provide map_view and map_view_user_action_pending, which are looked up
        // below.
        if (ScsCommander.getInstance().isDebugBuild()) {
            setContentView(R.layout.map_screen_debug);
        }
        else {
            setContentView(R.layout.map_screen_release);
        }

        mMapView = (MapView) findViewById(R.id.map_view);
        mMapController = mMapView.getController();
        mMapView.setSatellite(mSatelliteView);
        
        mMapView.setBuiltInZoomControls(true);
        mMapView.displayZoomControls(true);
        mUserActionInProgressBar = (ProgressBar)findViewById(R.id.map_view_user_action_pending);
        
        Intent intent = getIntent();

        final ArrayList<String> jidsAsArrayList;
        mIsLiveMap = intent.getBooleanExtra("is_live", true);
        if (mIsLiveMap) {
            setTitle(R.string.live_map);
            
            // Live map
            jidsAsArrayList = intent.getStringArrayListExtra("jids");
            
        } else {
            // Snapshot map
            setTitle(R.string.snapshot_map);
            
            // Snapshot mode: the JIDs to show are derived from the seeded locations, so both modes
            // fill mBareJidsOnMap the same way.
            mSeededLocations = intent.getParcelableArrayListExtra("locations");
            
            jidsAsArrayList = new ArrayList<String>();
            for (ScsLocation location : mSeededLocations) {
                jidsAsArrayList.add(location.getFullJid());
            }
        }
        
        // Default marker handed to the overlay.
        Drawable marker = getResources().getDrawable(android.R.drawable.star_on);
        
        mAvatarItemizedOverlay = new AvatarItemizedOverlay(marker, this);
        
        // Reduced to bare form, e.g. "a@b/phone" becomes "a@b", since requests and presence
        // broadcasts use bare JIDs.
        for (String fullJid : jidsAsArrayList) {
            mBareJidsOnMap.add(StringUtils.parseBareAddress(fullJid));
        }
        
        mMapView.getOverlays().add(mAvatarItemizedOverlay);
    }
    
    protected void onPause() {
    	super.onPause();
    	mAnalyticsManager.onActivityStop(this);
    	// Hides the floating menu button that getMenuInflater shows.
    	FloatingMenuButton.getInstance().dismiss();
    }
    
    protected void onResume() {
    	super.onResume();
    	// The progress bar stays hidden until the next user-action-pending broadcast.
    	hideUserActionInProgress();
    	mAnalyticsManager.onActivityStart(this);
    }
    

    @Override
    protected boolean isRouteDisplayed() {
        // We do not display any route here - return false.
        return false;
    }
    
    private void showUserActionInProgress() {
    	mUserActionInProgressBar.setVisibility(View.VISIBLE);
    }
    
    private void hideUserActionInProgress() {
    	mUserActionInProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        Log.d("ScsCommander", "MapScreen:onStart");
        super.onStart();
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED");
        
        if (mIsLiveMap) {
            // A live map also follows location updates and XMPP reconnection.
            intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_CHANGED_ACTION");
            intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL");
        }
        intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_USER_ACTION_PENDING_ACTION");
        intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_NO_USER_ACTION_PENDING_ACTION");
        // From API 33 on, registering needs an export flag; RECEIVER_NOT_EXPORTED accepts only
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }
        mbReceiverRegistered = true;
        if (mIsLiveMap) {
            // The dialog stays up until the first location for a shown JID arrives in
            // onReceiveBroadcastIntent.
            showWaitingForLocationDialog();
            requestLocationInformationFromServer();
        }
        else {
            // onStart runs again after each restart. Replotting is harmless because
            // updateMapWithNewLocation moves known avatars instead of adding them again.
            for (int locationCtr = 0; locationCtr < mSeededLocations.size(); locationCtr++) {
                ScsLocation location = mSeededLocations.get(locationCtr);
                updateMapWithNewLocation(location.getFullJid(), location);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.mapscreen_menu, menu);
        
        // Only one of the two items is visible, matching the current flag.
        MenuItem enable  = menu.findItem(R.id.enablesatellite);
        enable.setVisible(!mSatelliteView);
        
        MenuItem disable = menu.findItem(R.id.disablesatellite);
        disable.setVisible(mSatelliteView);
        return true;
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Either item toggles the flag; onPrepareOptionsMenu swaps the visible item the next time
        // the menu opens.
        if (item.getItemId() == R.id.enablesatellite || item.getItemId() == R.id.disablesatellite) {
            mSatelliteView = !mSatelliteView;
            mMapView.setSatellite(mSatelliteView);
            
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem enable = menu.findItem(R.id.enablesatellite);
        enable.setVisible(!mSatelliteView);
        
        MenuItem disable = menu.findItem(R.id.disablesatellite);
        disable.setVisible(mSatelliteView);
        return super.onPrepareOptionsMenu(menu);
    }    

    public boolean isLiveMap() {
        return mIsLiveMap;
    }

    private void showWaitingForLocationDialog() {
        if (mWaitingForLocationProgressDialog == null) {
            // Indeterminate and cancelable, so the user can dismiss it while still waiting.
            mWaitingForLocationProgressDialog = ProgressDialog.show(this, "", 
                    getResources().getString(R.string.getting_location_data), true, true);
            mWaitingForLocationProgressDialog.setOwnerActivity(this);
        }
    }

    private void hideWaitingFoLocationDialog() {
        if (mWaitingForLocationProgressDialog != null) {
            mWaitingForLocationProgressDialog.dismiss();
            mWaitingForLocationProgressDialog = null;
        }
    }
    
    @Override
    protected void onStop() {
        Log.d("ScsCommander", "MapScreen:onStop");
        super.onStop();
        ScsAgentService.LocalBinder scsAgent = ((ScsCommander)getApplication()).getScsAgent();
        // If there is no agent, no stop requests are sent, but the dialog and the receiver are
        // still released.
        if (scsAgent == null) {
            Log.e("ScsCommander", "MapScreen.onStop SCS agent is null");
        }

        // Snapshot maps never requested updates, so only live maps send stop requests.
        if (mIsLiveMap) {
            hideWaitingFoLocationDialog();
            
            // If in live mode, request that the server stop sending us new location updates.
            for (String jid: mBareJidsOnMap) {
                if (scsAgent != null) {
                    // All stop requests use handle 0; their results are ignored by the listener.
                    scsAgent.requestStopLocationInfoUpdates(jid, mResultListener, 0);
                }
            }
        }
        if (mbReceiverRegistered) {
            mbReceiverRegistered = false;
            unregisterReceiver(mReceiver);
        }
    }

    private void requestLocationInformationFromServer() {
        // Called from onStart and on XMPP_OPERATIONAL, so a reconnection subscribes every bare JID
        // again with fresh handles.
        ScsAgentService.LocalBinder scsAgent = ((ScsCommander)getApplication()).getScsAgent();

        if (scsAgent == null) {
            Log.e("ScsCommander", "MapScreen.onStart SCS agent is null");
            return;
        }
        
        //Here we request location info for all the relevant jids for which the user
        // asked for a map. Failed requests are reported to the user.
        for (String currBareJid : mBareJidsOnMap) {
            // May be null when the contact has no roster display name.
            String friendlyName = scsAgent.getRosterDisplayNameFromJid(currBareJid);

            // The synchronous result covers immediate failures; later failures arrive through
            // mResultListener.
            ScsResult result = scsAgent.requestStartLocationInfoUpdates(currBareJid, mResultListener, mNextHandle);
            if (result != ScsResult.SCS_OK) {
                Log.e("ScsCommander", "MapView:onStart() failed to requestStartLocationInfoUpdates for " + currBareJid + " (error code " + result + ")");
                
                //For presentation purposes in case we have a friendly name, show it instead of the jid
                if (friendlyName == null) {
                    friendlyName = currBareJid;
                }

                showLocationAcquisitionError(friendlyName, result);
            }
            // Remember the name shown for this request handle when its result comes back
            mPendingRequests.put(new Integer(mNextHandle), friendlyName == null ? currBareJid : friendlyName);
            // Advanced even after a failed request, so every request gets its own handle.
            mNextHandle++;
        }
    }

    private void showLocationAcquisitionError(String friendlyName, ScsResult result) {
        // Produces e.g. "<cannot_get_location_info text> Alice (code:  X)", shown as long
        // feedback.
        String errStr = getResources().getString(R.string.cannot_get_location_info) + " " 
                + friendlyName + " (code:  " + result + ")";
        ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(errStr, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
    }
    
    private void setPinnedFullJid(String newFullJid) {
        // Passing null unpins, so later updates no longer move the map.
        mAvatarItemizedOverlay.setPinnedFullJid(newFullJid);
    }

    @Override
    protected void onDestroy() {
        Log.d("ScsCommander", "MapScreen:onDestroy");
        super.onDestroy();
        // The overlay's resources are released before the receiver.
        mAvatarItemizedOverlay.onDestroy();
        if (mbReceiverRegistered) {
            mbReceiverRegistered = false;
            unregisterReceiver(mReceiver);
        }
    }

    public static GeoPoint getGeoPoint(double dLatitude, double dLongitude) {
        // GeoPoint takes microdegrees; the value is scaled by 1e6 and truncated toward zero, e.g.
        // 10.5 and -3.25 give 10500000 and -3250000.
        Double latitudeD = (Double) (dLatitude * 1e6);
        Double longitudeD = (Double) (dLongitude * 1e6);
        return new GeoPoint(latitudeD.intValue(), longitudeD.intValue());
    }
    
    public static GeoPoint getGeoPoint(ScsLocation scsLocation){ 
        // Same conversion as the coordinate overload, using the location's latitude and longitude.
        Double latitudeD = (Double) (scsLocation.getLatitude() * 1e6);
        Double longitudeD = (Double) (scsLocation.getLongitude() * 1e6);
        return new GeoPoint(latitudeD.intValue(), longitudeD.intValue());
    }

    public void updateFullJidLocation(String jidUpdatedLocation, ScsLocation scsLocation) {
        Log.d("ScsCommander", "updateFullJidLocation "+jidUpdatedLocation);
        // Only the pinned avatar moves the map. Other avatars just change marker position.
        boolean isPinnedFullJid = mAvatarItemizedOverlay.isPinnedFullJid(jidUpdatedLocation);
        if (isPinnedFullJid) {
            boolean bPinnedJidChanged = !jidUpdatedLocation.equals(mCurrentlyPinnedFullJid);
            mCurrentlyPinnedFullJid = jidUpdatedLocation;

            // Read before updateJidLocation replaces the stored location, so the old precision can
            // be compared.
            ScsLocation previousLocation = mAvatarItemizedOverlay.getLocation(jidUpdatedLocation);
            
            // Checking to see if precision has changed.
            // If precision has changed we need to re-adjust zoom
            boolean shouldBeZoomed = bPinnedJidChanged || mbIsFirstUpdate || 
                previousLocation == null ||
                previousLocation.getLocationPrecision() != scsLocation.getLocationPrecision();

            mbIsFirstUpdate = false;
            updateJidLocation(jidUpdatedLocation, scsLocation, true, shouldBeZoomed);
        }
        else {
            updateJidLocation(jidUpdatedLocation, scsLocation, false, false);
        }
    }
    

    /**
     * A null location is ignored entirely. Otherwise the map is optionally centered and zoomed,
     * then the marker is moved and the map redrawn.
     */
    private void updateJidLocation(String updatedFullJid, ScsLocation scsLocation, boolean bMoveMap,
                                  boolean updateZoom) {
        Log.d("ScsCommander", "updateJidLocation "+updatedFullJid);
        if (scsLocation != null) {
            if (bMoveMap) {
                GeoPoint side = getGeoPoint(scsLocation);
                mMapController.animateTo(side);
            }

            if (updateZoom) {
                int maxZoomLevel = mMapView.getMaxZoomLevel();
                int zoomToPrecision = getZoomLevelForPrecision(scsLocation);
                // Clamped to the map's limit; e.g. TRACK asks for 18, so a map whose maximum is 17
                // zooms to 17.
                if (zoomToPrecision <= maxZoomLevel) {
                    mMapController.setZoom(zoomToPrecision);
                }
                else {
                    mMapController.setZoom(maxZoomLevel);
                }
            }

            //update avatar location on MapView
            mAvatarItemizedOverlay.setLocation(updatedFullJid, scsLocation);
            mMapView.invalidate();
        }
    }
    
    private void centerMapWithSpan(double centerLatitude,
            double centerLongitude, double latitudeSpan,
            double longitudeSpan) {
        
        GeoPoint side = getGeoPoint(centerLatitude, centerLongitude);
        mMapController.animateTo(side);
        // Spans are converted to microdegrees like getGeoPoint.
        mMapController.zoomToSpan((int)(latitudeSpan * 1e6), (int)(longitudeSpan * 1e6));
        
        // zoomToSpan can exceed the map's limit for tiny spans, e.g. when all avatars share one
        // point and the span is 0.
        if(mMapView.getZoomLevel() > mMapView.getMaxZoomLevel()){
            mMapController.setZoom(mMapView.getMaxZoomLevel());
        }
    }
    

    private int getZoomLevelForPrecision(ScsLocation scsLocation) {
        // Finer precision gives a closer zoom; any precision not listed gets 10.
        switch (scsLocation.getLocationPrecision()) {
        case TRACK:
            return 18;
        case STREET:
            return 17;
        case NEIGHBORHOOD:
            return 13;
        default:
            return 10;
        }
    }
    
    protected void onReceiveBroadcastIntent(Intent intent) {
        Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);
        // The "jid" extra is compared directly with the bare set, so only bare JIDs match.
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED")) {
            String jid = intent.getStringExtra("jid");
            
            if (mBareJidsOnMap.contains(jid)) {
                String presenceString = intent.getStringExtra("presence_state");
                XmppPresence presenceState = XmppPresence.valueOf(presenceString);
                mAvatarItemizedOverlay.updatePresenceState(presenceState, jid);
                mMapView.invalidate();
            }
            
        } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL")) {
            // Only registered for live maps, so snapshot maps never request updates here.
            requestLocationInformationFromServer();
        
        } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_CHANGED_ACTION")) {

            String fullJid = intent.getStringExtra("location_full_jid");
            // Full JIDs are reduced to bare form for the membership test, but the full JID keys
            // the avatar, so each resource gets its own marker.
            if (fullJid != null && mBareJidsOnMap.contains(StringUtils.parseBareAddress(fullJid))) {
                // Any matching update ends the initial wait.
                hideWaitingFoLocationDialog();
                ScsLocation scsLocation = intent.getParcelableExtra("location");
                updateMapWithNewLocation(fullJid, scsLocation);
            }
        } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_USER_ACTION_PENDING_ACTION")) {
            showUserActionInProgress();
        } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_NO_USER_ACTION_PENDING_ACTION")) {
            hideUserActionInProgress();
        }
    }

    private void updateMapWithNewLocation(String fullJid, ScsLocation newLocation) {
        // A known full JID just moves. A new one is added, extends the bounds, and then triggers
        // pinning (first avatar) or framing (more avatars).
        boolean haveAvatarDataForThisFullJid = mAvatarItemizedOverlay.contains(fullJid);

        if (haveAvatarDataForThisFullJid) {
            // We update the location of a known full JID
            Log.d("ScsCommander", "Updating location for known full JID" + fullJid);
            updateFullJidLocation(fullJid, newLocation);

        } else {
            // We add a new overlay item to the AvatarItemizedOverlay
            // The overlay might then be pinned
            Log.d("ScsCommander", "Creating new avatarOverlayItem for new full JID" + fullJid);
            AvatarOverlayItem overlayItem = new AvatarOverlayItem(newLocation,"", "", this, fullJid);
            mAvatarItemizedOverlay.addAvatarOverlay(fullJid, overlayItem);
            
            // Bounds are only updated when an avatar is added, not when it later moves.
            double currLatitude = newLocation.getLatitude();
            if (currLatitude > mMaxLatitude) {
                mMaxLatitude = currLatitude;
            }
            if (currLatitude < mMinLatitude) {
                mMinLatitude = currLatitude;
            }
            mLongitudes.add(newLocation.getLongitude());
            if (mAvatarItemizedOverlay.size() == 1) {
                // With mbIsFirstUpdate still true, this update always zooms to the location's
                // precision.
                setPinnedFullJid(fullJid);
                updateFullJidLocation(fullJid, newLocation);
            }
            else if(mAvatarItemizedOverlay.size() > 1) {
                // We center the map around all the avatars only when we have
                // more than one Avatar.
                // The widest gap between the sorted longitudes (including the one
                // across the date line) is left out of the displayed span.
                Collections.sort(mLongitudes);
                // Example: longitudes 170 and -150 sort to [-150, 170]; the inner gap is 320 with
                // right side 170, and the date-line gap (-150+360)-170 is 40. So 320 is left out,
                // the span is 40, and the center is 170+20=190.
                double rightSideLongitude = 0.0;
                double maxDiffDegrees = 0.0;
                for (int p = 0; p < (mLongitudes.size() - 1); p++) {
                    double diff = (mLongitudes.get(p + 1) - mLongitudes.get(p));
                    if (diff > maxDiffDegrees) {
                        maxDiffDegrees = diff;
                        rightSideLongitude = mLongitudes.get(p + 1);
                    }
                }
                // Gap from the last sorted longitude across the date line back to the first.
                double diffBoundary = (mLongitudes.get(0) + 360.0) - mLongitudes.get(mLongitudes.size() - 1);
                if (diffBoundary > maxDiffDegrees) {
                    maxDiffDegrees = diffBoundary;
                    rightSideLongitude = mLongitudes.get(0);
                }

                double centerLatitude = (mMaxLatitude + mMinLatitude) / 2.0;
                double latitudeSpan = mMaxLatitude - mMinLatitude;
                // The widest gap is outside the view, so the shown span is the rest of the circle.
                double longitudeSpan = 360.0 - maxDiffDegrees;

                // The center lies halfway along the span, measured eastward from the side just
                // after the largest gap.
                double centerLongitude = rightSideLongitude + longitudeSpan / 2.0;
                // Wraps into range, e.g. 190 % 180 - 180 gives -170. The center never exceeds 360,
                // so one wrap suffices.
                if (centerLongitude > 180.0) {
                    centerLongitude = centerLongitude % 180.0 + (-180.0);
                }

                // With several avatars, none is pinned, so individual updates no longer recenter
                // the framed view.
                setPinnedFullJid(null);
                centerMapWithSpan(centerLatitude, centerLongitude,
                        latitudeSpan, longitudeSpan);
                
            }
        }
        mMapView.invalidate();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // From API 11 on, the options menu is built into a throwaway PopupMenu so that
        // getMenuInflater runs and shows the floating menu button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PopupMenu popupMenu = new PopupMenu(this, null);
            // Creating the options menu shows the floating menu button
            onCreateOptionsMenu(popupMenu.getMenu());
        }
    }
    
    @Override
    public MenuInflater getMenuInflater() {
        // Show floating menu to current activity
        FloatingMenuButton.getInstance().show(this);
        // Every inflater request, including the one from onCreateOptionsMenu, shows the floating
        // button first; onPause dismisses it.
        return super.getMenuInflater();
    }
    
}
