/*
 * Active state while geo presence and the location provider are both on: it keeps the locator's
 * tracking in step with the XMPP connection and with whether anyone observes the location.
 * configureGeoLocatorTracking is the common decision: tracking runs only while the connection is
 * up, at the configured precision when observed and at MINIMUM otherwise. Entry and connection-up
 * clear the stale location and announce availability; exit and connection-down announce
 * unavailability and stop tracking. A locate-now request raises tracking to TRACK until the next
 * location arrives, after which the normal configuration is restored.
 */
package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.states;

import android.location.Location;

import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GeoLocator;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.LocationPrecision;
import com.jaltatia.ScsCommander.logging.ScsLog;

public class GeoPresenceEnabled_GpsEnabled extends GeoPresenceEnabledParentState {

    private static ScsLog Log = new ScsLog(
            GeoPresenceEnabled_GpsEnabled.class);

    // set while a one-off locate request is pending; tracking is reconfigured on the next location
    private boolean locateNow = false;

    public GeoPresenceEnabled_GpsEnabled(GeoLocator locator) {
        super(locator);
    }

    // --- Entry & Exit Actions -------------------------------
    @Override
    public void doEntryAction() {
        // clear last location
        getGeoLocator().clearCurrentLocation();
        // The location is cleared first so nothing from before entry is treated as current.
        configureGeoLocatorTracking();
        getGeoLocator().announceLocationInfoAvailability();
    }

    @Override
    synchronized public void doExitAction() {
        // Stopping here means whichever state comes next starts with no active tracking.
        getGeoLocator().stopTrackingPosition();
        getGeoLocator().announceLocationInfoUnavailability();
    }

    // --- State internal events ------------------------------
    @Override
    public void notifyLocationChanged(Location location) {
        // Published before reconfiguring, so the fix obtained for a pending locate-now request is
        // not lost.
        getGeoLocator().publishLocationChange(location);

        if (locateNow) {
            locateNow = false;
            // Restores the configured precision, or MINIMUM when unobserved, after the single
            // TRACK fix.
            configureGeoLocatorTracking();
        }
    }

    @Override
    public void notifyLocationPrecisionChange(LocationPrecision precision) {
        // clear last location
        getGeoLocator().clearCurrentLocation();
        Log.d("LocalPresence", "notifyLocationPrecisionChange");
        // The new precision takes effect because configureGeoLocatorTracking re-reads the setting;
        // the parameter itself is not used.
        configureGeoLocatorTracking();
    }

    @Override
    public void notifyLocationBeingObserved() {
        // With the connection up, this raises tracking from MINIMUM to the configured precision.
        configureGeoLocatorTracking();
    }

    /**
     * Starts tracking at TRACK precision when the configured precision is another one
     * and the XMPP connection is up.
     */
    @Override
    public void notifyLocateNow() {
        Log.d("LocalPresence", "notifyLocateNow");
        if (getGeoLocator().isXmppConnectionUp())
        {
        	LocationPrecision p = getGeoLocator().getLocationPrecisionSetting();
        	// Any setting but TRACK starts a one-off locate at TRACK. A TRACK setting leaves
        	// tracking unchanged and locateNow false.
        	if(p != LocationPrecision.TRACK)
        	{
        		getGeoLocator().startTrackingPosition(LocationPrecision.TRACK);
        		locateNow = true;
        	}
        }
    }

    // --- State external events ------------------------------
    @Override
    public void notifyXmppConnectionUp() {
        // clear last location
        getGeoLocator().clearCurrentLocation();
        getGeoLocator().announceLocationInfoAvailability();
        // Calls start directly rather than configureGeoLocatorTracking, so it does not depend on
        // isXmppConnectionUp already reporting true.
        startGeoLocatorTracking();
    }

    @Override
    public void notifyLocationNotBeingObserved() {
        // Drops to MINIMUM while the connection is up, or stops tracking when it is down.
        configureGeoLocatorTracking();
    }

    @Override
    public void notifyXmppConnectionDown() {
        getGeoLocator().announceLocationInfoUnavailability();
        // Availability is withdrawn before tracking stops.
        stopGeoLocatorTracking();
    }

    @Override
    public void notifyLocationProviderDisabled() {
        // Moves to the GPS-off state, whose entry action asks for MINIMUM tracking.
        getGeoLocator().changeState(getGeoLocator().mGeoPresenceEnabled_GpsDisabled);
    }

    private void configureGeoLocatorTracking() {
        if (getGeoLocator().isXmppConnectionUp()) {
            startGeoLocatorTracking();
        } else {
            stopGeoLocatorTracking();
        }
    }

    private void stopGeoLocatorTracking() {
        getGeoLocator().stopTrackingPosition();
    }

    private void startGeoLocatorTracking() {
        // Observers get the user's precision setting; with none, tracking continues at MINIMUM
        // instead of stopping.
        if (getGeoLocator().isLocationBeingObserved()) {
            getGeoLocator().startTrackingPosition(
                    getGeoLocator().getLocationPrecisionSetting());
        } else {
            getGeoLocator().startTrackingPosition(LocationPrecision.MINIMUM);
        }
    }

    @Override
    public GeoLocator.GeoLocationState getGeoLocationState() {
        return GeoLocator.GeoLocationState.ENABLED;
    }
}
