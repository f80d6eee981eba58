/*
 * Idle state while geo presence is switched off: entry and exit do nothing, and the only event it
 * handles is the enable request, which picks the next state from the location provider's status.
 */
package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.states;

import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GeoLocator;

public class GeoPresenceDisabled extends AbstractGeoLocatorState {

    public GeoPresenceDisabled(GeoLocator locator) {
        super(locator);
    }

    // --- Entry & Exit Actions -------------------------------
    @Override
    public void doEntryAction() {
    }

    @Override
    public void doExitAction() {
    }

    // --- State external events ------------------------------
    @Override
    public void notifyGeoPresenceEnabled() {
        // Checked at the moment of enabling, so the machine goes straight to the GPS-on or GPS-off
        // sub-state.
        if (getGeoLocator().isLocationProviderEnabled()) {
            getGeoLocator().changeState(getGeoLocator().mGeoPresenceEnabled_GpsEnabled);
        } else {
            getGeoLocator().changeState(getGeoLocator().mGeoPresenceEnabled_GpsDisabled);
        }
    }

    @Override
    public GeoLocator.GeoLocationState getGeoLocationState() {
        return GeoLocator.GeoLocationState.DISABLED;
    }
}
