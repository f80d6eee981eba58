/*
 * Wraps the library's SIP identity so that registration changes reach the application user on the
 * UI thread. The constructor pushes two application config parameters to the client, adds the
 * identity under a fixed name, and loads the raw iot resource into the client's IOT manager. After
 * that, register and unregister start transitions, and the library reports each step through
 * identityRegStateChangedEv. That callback compares the new state with mCurrentState, the last
 * state it recorded. On the transitions it cares about, it posts a task that calls success,
 * failure or unregistered on tk.getUser().
 */
package com.jaltatia.ScsCommander.voip.beehd;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipRegistrationError;
import com.jaltatia.ScsCommander.voip.VoipRegistrationError.VoipErrorEnum;
import com.jaltatia.ScsCommander.voip.VoipToolkit;
import com.calmelio.beehd.api.RvV2oipIdentity;
import com.calmelio.beehd.api.RvV2oipIdentityCb;
import com.calmelio.beehd.defs.RvV2oipCfgGroupType;
import com.calmelio.beehd.defs.RvV2oipClientPermissionType;
import com.calmelio.beehd.defs.RvV2oipIdentityRegReason;
import com.calmelio.beehd.defs.RvV2oipIdentityRegState;

/**
 * Registers itself as its own callback target, so the library delivers identity events straight to
 * this object.
 */
public class RvTkVoipIdentity extends RvV2oipIdentity implements RvV2oipIdentityCb {

    private static ScsLog Log = new ScsLog(RvTkVoipIdentity.class);
    RvTkVoipClient mClient;
    /**
     * Starts at Idle and holds the state from the previous event. Every decision in
     * identityRegStateChangedEv depends on this being the old value, not the new one.
     */
    RvV2oipIdentityRegState mCurrentState = RvV2oipIdentityRegState.Idle;
    RvVoipToolkit mTk;

    /**
     * The config values are set and the identity is added before the IOT manager is initialised.
     * mTk must be assigned before its user agent string and raw file reader are used.
     */
    public RvTkVoipIdentity(RvTkVoipClient client, RvVoipToolkit tk) {
        super(client);
        Log.w("ScsCommander", "ctor " + this);
        setCallbacks(this);
        mClient = client;
        mTk = tk;
        mClient.setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeAdmin, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeApplication, "", "PAccessNetworkInfo", "12345");
        mClient.setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeAdmin, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeApplication, "", "UserAgent", mTk.getUserAgentString());
        int addres = add("Identity-Sip");
        Log.d("ScsCommander", "ctor add returns " + addres);
        // Reads the whole raw resource into a string and passes it to the client as IOT
        // configuration.
        String iot = mTk.rawFileToString(R.raw.iot);
        mClient.iotMgrInit(iot);

    }

    /**
     * Maps the library reason to the app's error category. AuthFailed becomes
     * AUTHENTICATION_ERROR. ServerRejected and ServerAddressNotConfigured become SERVER_ERROR.
     * NoReply and NetworkError become CONNECTION_ERROR. Every other reason, including the default
     * branch, becomes UNDEFINED. A new object is created on each call.
     */
    private VoipRegistrationError translateRegistrationError(RvV2oipIdentityRegReason api) {

        switch (api) {
            case Idle: {
                VoipRegistrationError vre = new VoipRegistrationError(VoipErrorEnum.UNDEFINED);
                return vre;
            }

            case AuthFailed: {
                VoipRegistrationError vre = new VoipRegistrationError(VoipErrorEnum.AUTHENTICATION_ERROR);
                return vre;
            }
            case RvV2oipIdentityRegReasonRefresh: {
                VoipRegistrationError vre = new VoipRegistrationError(VoipErrorEnum.UNDEFINED);
                return vre;
            }
            case ServerRejected: {
                VoipRegistrationError vre = new VoipRegistrationError(VoipErrorEnum.SERVER_ERROR);
                return vre;
            }
            case ServerAddressNotConfigured: {
                VoipRegistrationError vre = new VoipRegistrationError(VoipErrorEnum.SERVER_ERROR);
                return vre;
            }
            case NoReply: {
                VoipRegistrationError vre = new VoipRegistrationError(VoipErrorEnum.CONNECTION_ERROR);
                return vre;
            }
            case NetworkError: {
                VoipRegistrationError vre = new VoipRegistrationError(VoipErrorEnum.CONNECTION_ERROR);
                return vre;
            }
            case InternalError: {
                VoipRegistrationError vre = new VoipRegistrationError(VoipErrorEnum.UNDEFINED);
                return vre;
            }
            case Unknown: {
                VoipRegistrationError vre = new VoipRegistrationError(VoipErrorEnum.UNDEFINED);
                return vre;
            }
            default: {
                VoipRegistrationError vre = new VoipRegistrationError(VoipErrorEnum.UNDEFINED);
                return vre;
            }
        }
    }

    /**
     * This callback is invoked when the registration state of the identity has changed.
     * 
     * @param regState : The new registration state.
     * @param reason : The reason for the state change.
     */
    @Override
    public void identityRegStateChangedEv(RvV2oipIdentity identity, RvV2oipIdentityRegState regState, final RvV2oipIdentityRegReason reason) {
        Log.d("ScsCommander", "identityRegStateChangedEv new state: " + regState.name() + " reason " + reason.name() + " old: " + mCurrentState);
        // Copied into a final local so the anonymous tasks below can capture it; reason is already
        // declared final.
        final RvV2oipIdentityRegState state = regState;
        switch (state)
        {
            // Reaching Idle from Registering or Registered reports a registration failure.
            // Reaching it from Unregistering reports an unregister with error. From any other
            // previous state, no one is notified.
            case Idle: {
                if (RvV2oipIdentityRegState.Registering == mCurrentState) {
                    // translateRegistrationError runs inside the posted task, on the UI thread,
                    // not in this callback.
                    ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
                        public void run() {
                            Log.d("ScsCommander", "identityRegStateChangedEv thread processing of new state: " + state.name() + " reason " + reason.name());
                            tk.getUser().voipTkRegistrationFailed(translateRegistrationError(reason));
                        }
                    });
                } else if (RvV2oipIdentityRegState.Registered == mCurrentState) {
                    ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
                        public void run() {
                            Log.d("ScsCommander", "identityRegStateChangedEv thread processing of new state: " + state.name() + " reason " + reason.name());
                            tk.getUser().voipTkRegistrationFailed(translateRegistrationError(reason));
                        }
                    });
                } else if (RvV2oipIdentityRegState.Unregistering == mCurrentState) {
                    ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
                        public void run() {
                            Log.d("ScsCommander", "identityRegStateChangedEv thread processing of new state: " + state.name() + " reason " + reason.name());
                            tk.getUser().voipTkUnregisteredWithError(translateRegistrationError(reason));
                        }
                    });
                }
                // Updated only after the comparisons above, so they see the state from the
                // previous event.
                mCurrentState = regState;
                break;
            }
            case Registering: {
                mCurrentState = regState;
                break;
            }
            // Success is reported only for the step from Registering to Registered. A second
            // Registered event, for example after a refresh, only records the state.
            case Registered: {
                if (RvV2oipIdentityRegState.Registering == mCurrentState) {
                    ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
                        public void run() {
                            Log.d("ScsCommander", "identityRegStateChangedEv thread processing of new state: " + state.name() + " reason " + reason.name());
                            tk.getUser().voipTkRegistrationSuccessful(false, "", 0);
                        }
                    });
                }
                mCurrentState = regState;
                break;
            }
            // Unlike Idle, reaching NotRegistered from Unregistering is treated as a clean
            // unregister, with no error object.
            case NotRegistered: {
                if (RvV2oipIdentityRegState.Registering == mCurrentState) {
                    ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
                        public void run() {
                            Log.d("ScsCommander", "identityRegStateChangedEv thread processing of new state: " + state.name() + " reason " + reason.name());
                            tk.getUser().voipTkRegistrationFailed(translateRegistrationError(reason));
                        }
                    });
                } else if (RvV2oipIdentityRegState.Registered == mCurrentState) {
                    ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
                        public void run() {
                            Log.d("ScsCommander", "identityRegStateChangedEv thread processing of new state: " + state.name() + " reason " + reason.name());
                            tk.getUser().voipTkRegistrationFailed(translateRegistrationError(reason));
                        }
                    });
                } else if (RvV2oipIdentityRegState.Unregistering == mCurrentState) {
                    ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
                        public void run() {
                            Log.d("ScsCommander", "identityRegStateChangedEv thread processing of new state: " + state.name() + " reason " + reason.name());
                            tk.getUser().voipTkUnregistered();
                        }
                    });
                }
                mCurrentState = regState;
                break;
            }
            // Leaves mCurrentState unchanged. For a sequence of Registering, then Authenticating,
            // then Registered, the Registered event still sees Registering and reports success.
            case Authenticating: {
                break;
            }
            case Unregistering: {
                mCurrentState = regState;
                break;
            }
            // Redirected, Terminated and unknown states are only recorded. A later Idle or
            // NotRegistered after them matches none of the branches above, so nothing is reported.
            case Redirected: {
                mCurrentState = regState;
                break;
            }
            case Terminated: {
                mCurrentState = regState;
                break;
            }
            default: {
                mCurrentState = regState;
                break;
            }
        }
    }

    /**
     * Logs the call and then returns the library's result code unchanged. The outcome arrives
     * later through identityRegStateChangedEv.
     */
    @Override
    public int register() {
        Log.d("ScsCommander", "register");
        return super.register();
    }

    /**
     * The unregister outcome also arrives later, as an Idle or NotRegistered event seen while in
     * Unregistering.
     */
    @Override
    public int unregister() {
        Log.d("ScsCommander", "unregister");
        return super.unregister();
    }

}
