/*
 * Base for the geolocator's states: each state holds the GeoLocator it steers and receives outside
 * events as notify calls. Every event handler here only logs an error naming the current state, so
 * a subclass overrides just the events it reacts to and any other event is reported as unexpected
 * and otherwise ignored. Subclasses move the machine by calling changeState on the locator,
 * reached through getGeoLocator, and report their status through getGeoLocationState.
 */
package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.states;

import android.location.Location;

import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GeoLocator;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.LocationPrecision;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.fsm.AbstractState;

public abstract class AbstractGeoLocatorState extends AbstractState {

    /**
     * Static, so one logger serves every state instance; it is used only by the default handlers
     * below.
     */
    private static ScsLog Log = new ScsLog(
            AbstractGeoLocatorState.class);

    // --- private variables ----------------------------------
    private GeoLocator mGeoLocator;

    // --- constructor ----------------------------------------
    public AbstractGeoLocatorState(GeoLocator locator) {
        // The locator is set once here and has no setter, so a state belongs to a single locator
        // for its lifetime.
        mGeoLocator = locator;
    }

    // --- getters --------------------------------------------
    GeoLocator getGeoLocator() {
        // Package-private: only state classes in this package reach the locator, to query it and
        // to request transitions.
        return mGeoLocator;
    }

    /**
     * Maps the concrete state to the GeoLocationState value the locator reports.
     */
    public abstract GeoLocator.GeoLocationState getGeoLocationState();

    // --- state external events ------------------------------
    public void notifyGeoPresenceEnabled() {
        // Default for every event: log and do nothing, which leaves the current state unchanged;
        // getName comes from AbstractState.
        Log.e("LocalPresence", "Unexpected event 'notifyGeoPresenceEnabled' while in state " + getName());
    }
    public void notifyGeoPresenceDisabled() {
        Log.e("LocalPresence", "Unexpected event 'notifyGeoPresenceDisabled' while in state " + getName());
    }

    public void notifyLocationPrecisionChange(LocationPrecision precision) {
        Log.e("LocalPresence", "Unexpected event 'notifyLocationPrecisionChange' while in state "
                + getName());
    }
    public void notifyLocationChanged(Location location) {
        Log.e("LocalPresence", "Unexpected event 'notifyLocationChanged' while in state "
                + getName());
    }
    public void notifyLocationProviderEnabled() {
        Log.e("LocalPresence", "Unexpected event 'notifyLocationProviderEnabled' while in state "
                + getName());
    }
    public void notifyLocationProviderDisabled() {
        Log.e("LocalPresence", "Unexpected event 'notifyLocationProviderDisabled' while in state "
                + getName());
    }
    public void notifyXmppConnectionDown() {
        Log.e("LocalPresence", "Unexpected event 'notifyXmppConnectionDown' while in state "
                + getName());
    }
    public void notifyXmppConnectionUp() {
        Log.e("LocalPresence", "Unexpected event 'notifyXmppConnectionUp' while in state "
                + getName());
    }
    public void notifyLocationNotBeingObserved() {
        Log.e("LocalPresence", "Unexpected event 'notifyLocationNotBeingObserved' while in state "
                + getName());
    }

    public void notifyLocationBeingObserved() {
        Log.e("LocalPresence", "Unexpected event 'notifyLocationBeingObserved' while in state "
                + getName());
    }

    public void notifyLocateNow() {
        Log.e("LocalPresence", "Unexpected event 'notifyLocateNow' while in state "
                + getName());
    }

}
