/*
 * State for when geo presence is not supported: every event handler is overridden with an empty
 * body, so events are neither logged as unexpected nor cause a transition, and entry and exit do
 * nothing. No event therefore moves the machine out of this state, and it reports NOT_SUPPORTED.
 */
package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.states;

import android.location.Location;

import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GeoLocator;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.LocationPrecision;

public class GeoPresenceNotSupported extends AbstractGeoLocatorState {

    public GeoPresenceNotSupported(GeoLocator locator) {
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
    }

    @Override
    public void notifyGeoPresenceDisabled() {
    }

    /**
     * These empty overrides matter: without them the base class would log each such event as an
     * error.
     */
    @Override
    public void notifyLocationPrecisionChange(LocationPrecision precision) {
    }

    @Override
    public void notifyLocationChanged(Location location) {
    }

    @Override
    public void notifyLocationProviderEnabled() {
    }

    @Override
    public void notifyLocationProviderDisabled() {
    }

    @Override
    public void notifyXmppConnectionDown() {
    }

    @Override
    public void notifyXmppConnectionUp() {
    }

    @Override
    public void notifyLocationNotBeingObserved() {
    }

    @Override
    public void notifyLocationBeingObserved() {
    }

    @Override
    public void notifyLocateNow() {
    }

    @Override
    public GeoLocator.GeoLocationState getGeoLocationState() {
        return GeoLocator.GeoLocationState.NOT_SUPPORTED;
    }
}
