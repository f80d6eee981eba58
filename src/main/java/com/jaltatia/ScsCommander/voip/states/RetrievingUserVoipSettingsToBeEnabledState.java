/*
 * Waits for an enable request. On entry it reports a VoipToolkit termination to the manager.
 * enableVoip starts the cycle again at settings retrieval, and disableVoip is accepted quietly,
 * with no transition.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;

public class RetrievingUserVoipSettingsToBeEnabledState extends AbstractVoipManagerState {

	private static ScsLog Log = new ScsLog(RetrievingUserVoipSettingsToBeEnabledState.class);

	public RetrievingUserVoipSettingsToBeEnabledState(
			VoipManagerStateMachine voipManagerStateMachine) {
		super(voipManagerStateMachine);
	}
	
	@Override
	public void doEntryAction()
	{
		Log.d("ScsCommander", "doEntryAction");
		getFsm().getVoipManager().voipTkTerminated();
	}
	
	@Override
	public void enableVoip()
	{
		Log.d("ScsCommander", "enableVoip");
		getFsm().changeState(getFsm().mRetrievingUserVoipInfoState);
	}
	
	@Override
	public void disableVoip(boolean voluntary, VoipManager.VoipDisableReason reason) {
		// Overriding here stops a repeated disable from being logged as unexpected.
		Log.d("ScsCommander", "disableVoip " + voluntary);
	}
}
