/*
 * Idle state of the VoIP state machine, whose entry action only logs. enableVoip moves the machine
 * to mRetrievingUserVoipInfoState. disableVoip moves it to
 * mRetrievingUserVoipSettingsToBeEnabledState.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;

/**
 * The VoIP subsystem is idle and is waiting for something to do.
 */
public class WaitingForWorkState extends AbstractVoipManagerState {
    private static ScsLog Log = new ScsLog(WaitingForWorkState.class);

    public WaitingForWorkState(VoipManagerStateMachine fsm) {
        super(fsm);
    }

    /** {@inheritDoc} */
    @Override
    public void doEntryAction() {
        Log.d("ScsCommander", "doEntryAction");
    }

    /** {@inheritDoc} */
    @Override
    public void disableVoip(boolean permanent, VoipManager.VoipDisableReason reason) {
        Log.d("ScsCommander", "disableVoip " + permanent);
        // The target does not depend on either argument: permanent is only logged and reason is
        // not read.
        getFsm().changeState(getFsm().mRetrievingUserVoipSettingsToBeEnabledState);
    }

    /** {@inheritDoc} */
    @Override
    public void enableVoip() {
        Log.d("ScsCommander", "enableVoip");
        getFsm().changeState(getFsm().mRetrievingUserVoipInfoState);
    }
}
