/*
 * Enabled state while the location provider is off: it still asks the locator for
 * minimum-precision tracking and waits for the provider to come back.
 */
package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.states;

import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GeoLocator;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.LocationPrecision;

public class GeoPresenceEnabled_GpsDisabled extends GeoPresenceEnabledParentState {

    public GeoPresenceEnabled_GpsDisabled(GeoLocator locator) {
        super(locator);
    }

    // --- Entry & Exit Actions -------------------------------
    @Override
    public void doEntryAction() {
        // Requested on entry whatever the XMPP connection or observers are doing.
        getGeoLocator().startTrackingPosition(LocationPrecision.MINIMUM);
    }

    @Override
    public void doExitAction() {
    }

    // --- State external events ------------------------------
    @Override
    public void notifyLocationProviderEnabled() {
        // Besides the inherited disable handling, this is the only way out of this state.
        getGeoLocator().changeState(getGeoLocator().mGeoPresenceEnabled_GpsEnabled);
    }

    @Override
    public GeoLocator.GeoLocationState getGeoLocationState() {
        return GeoLocator.GeoLocationState.ENABLED_BUT_GPS_OFF;
    }
}
