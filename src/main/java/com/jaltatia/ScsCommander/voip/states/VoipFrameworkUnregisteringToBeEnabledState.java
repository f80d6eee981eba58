/*
 * Handles a VoIP toolkit unregistration that should be followed by enabling it again. On entry it
 * takes the toolkit from the manager and arms a guard timer. Either unregistration callback,
 * success or error, moves on to mTerminatingVoipFrameworkToBeEnabledState. A missing toolkit or a
 * disableVoip call moves to mTerminatingVoipFrameworkState instead. When the timer expires, the
 * delay is reported once per process and handed back to the manager as an INTERNAL_ERROR
 * unregistration.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipRegistrationError;
import com.jaltatia.ScsCommander.voip.VoipToolkit;

/**
 * This state indicates that the VoIP toolkit is being disabled with the intention
 * of immediately enabling it again.
 */
public class VoipFrameworkUnregisteringToBeEnabledState extends AbstractVoipManagerState {
    /**
     * Guard delay armed on entry; 1000*60*5 evaluates to 300000, which is five minutes if counted
     * in milliseconds.
     */
    private static final long UNREASONABLE_TIMEOUT = 1000*60*5;
    private static ScsLog Log = new ScsLog(VoipFrameworkUnregisteringToBeEnabledState.class);
    /**
     * Static, so the flag is shared by every instance of this state, and once cleared it stays
     * false for as long as the class is loaded.
     */
    private static boolean mSendReport = true;

    private VoipToolkit mVoipTk;

    public VoipFrameworkUnregisteringToBeEnabledState(VoipManagerStateMachine fsm) {
        super(fsm);
    }

    /** {@inheritDoc} */
    @Override
    public void doEntryAction() {
        Log.d("ScsCommander", "doEntryAction");
        // The toolkit is fetched again each time the state is entered.
        mVoipTk = getVoipManager().getVoipTk();
        if (mVoipTk == null) {
            Log.e("ScsCommander", "doEntryAction voipTk is unavailable - stall voip");
            // With no toolkit there is nothing to unregister, so the machine skips the re-enable
            // path and arms no timer.
            getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
        } else {
            getVoipManager().armTimer(UNREASONABLE_TIMEOUT);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void notifyTimerExpired() {
        Log.w("ScsCommander", "notifyTimerExpired - unreasonable delay encountered");
        // The timer is disarmed before the failure is handed on to the manager.
        getVoipManager().disarmTimer();
        // Report the delay only once per process
        if (mSendReport) {
            ScsCommander.getInstance().generateSilentReportAsync(new Exception("Unreasonable delay in VoipFrameworkUnregisteringToBeEnabledState state"));
            mSendReport = false;
        }
        // The timeout is treated as a failed unregistration with INTERNAL_ERROR, and the manager
        // decides what happens next.
        getVoipManager().voipTkUnregisteredWithError(VoipRegistrationError.INTERNAL_ERROR);
    }

    /** {@inheritDoc} */
    @Override
    public void voipTkUnregistered() {
        Log.d("ScsCommander", "voipTkUnregistered");
        getFsm().changeState(getFsm().mTerminatingVoipFrameworkToBeEnabledState);
    }

    /** {@inheritDoc} */
    @Override
    public void voipTkUnregisteredWithError(VoipRegistrationError error) {
        Log.d("ScsCommander", "voipTkUnregisteredWithError " + error);
        // Failure continues exactly like success, so the re-enable goes ahead whatever the
        // unregistration outcome.
        getFsm().changeState(getFsm().mTerminatingVoipFrameworkToBeEnabledState);
    }

    /** {@inheritDoc} */
    @Override
    public void disableVoip(boolean permanent, VoipManager.VoipDisableReason reason) {
        // A disable request drops the pending re-enable, and both values of permanent lead to
        // mTerminatingVoipFrameworkState.
        Log.d("ScsCommander", "disableVoip " + permanent);
        if (permanent) {
            getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
        } else {
            getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
        }
    }


}
