/*
 * Shared parent of both enabled sub-states, giving them a single handler for disabling geo
 * presence.
 */
package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.states;

import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GeoLocator;

public abstract class GeoPresenceEnabledParentState extends AbstractGeoLocatorState {

    public GeoPresenceEnabledParentState(GeoLocator locator) {
        super(locator);
    }

    // --- State external events ------------------------------
    @Override
    public void notifyGeoPresenceDisabled() {
        // Tracking is stopped before the transition because the disabled state's entry action does
        // nothing to stop it.
        getGeoLocator().stopTrackingPosition();
        getGeoLocator().changeState(getGeoLocator().mGeoPresenceDisabled);
    }

}
