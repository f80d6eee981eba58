/*
 * Fetches the user's VoIP settings through the manager and picks the next state from the result,
 * which arrives later. A request that cannot be sent, an unimplemented feature or a missing
 * license parks the machine in WaitingForWorkState. Any other failure asks again after a 10-second
 * timer. Success stores the settings and moves on to initializing the framework.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.voip.UserVoipInfo;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipRegistrationError;

public class RetrievingUserVoipSettingsState extends AbstractVoipManagerState
{	
	private static ScsLog Log = new ScsLog(RetrievingUserVoipSettingsState.class);

	private static final long VOIP_USER_SETTINGS_RETRIEVAL_TIMEOUT = 10000; // 10 seconds
	
	public RetrievingUserVoipSettingsState(VoipManagerStateMachine voipManagerStateMachine) {
		super(voipManagerStateMachine);
	}
	
	public void doEntryAction()
	{
		Log.d("ScsCommander", "doEntryAction");
		// A false return means the request was not sent; otherwise the answer arrives later in
		// processVoipInfoResult.
		if (!getVoipManager().getUserVoipSettings()) {
			Log.e("ScsCommander", "doEntryAction getUserVoipSettings failed - stall");
			getFsm().changeState(getFsm().mWaitingForWorkState);
		}
	}
	
	@Override
	public void notifyTimerExpired()
	{
		Log.d("ScsCommander", "notifyTimerExpired");
		getVoipManager().disarmTimer();
		// Retry path: only a generic failure in processVoipInfoResult arms this timer, and a retry
		// that cannot be sent stalls the same way entry does.
		if (!getVoipManager().getUserVoipSettings()) {
			Log.e("ScsCommander", "doEntryAction getUserVoipSettings failed - stall");
			getFsm().changeState(getFsm().mWaitingForWorkState);
		}
	}
	
	@Override
	public void disableVoip(boolean voluntary, VoipManager.VoipDisableReason reason) {
		Log.d("ScsCommander", "disableVoip " + voluntary);
		// Cancels the pending request and the retry timer before parking the machine.
		getVoipManager().interruptGetUserVoipSettings();
		getVoipManager().disarmTimer();
		getFsm().changeState(getFsm().mWaitingForWorkState);
	}
	
	public void processVoipInfoResult(ScsResult op, UserVoipInfo voipSettings) {
		Log.d("ScsCommander", "processVoipInfoResult " + op.name());
		
		if(op == ScsResult.SCS_OK) {
			// Only SCS_OK stores settings and moves the machine forward.
			getVoipManager().setUserVoipSettings(voipSettings);
			getFsm().changeState(getFsm().mInitializingVoipFrameworkState);
		}
		else if (op == ScsResult.SCS_NOT_IMPLEMENTED) {
			Log.e("ScsCommander", "doEntryAction getUserVoipSettings not implemented - stall");
			getVoipManager().voipReportError(VoipRegistrationError.NOT_IMPLEMENTED_ERROR);
			getFsm().changeState(getFsm().mWaitingForWorkState);
		}
		else if (op == ScsResult.SCS_NO_LICENSE) {
			Log.e("ScsCommander", "doEntryAction getUserVoipSettings user has no license - stall");
			getVoipManager().voipReportError(VoipRegistrationError.LICENSE_ERROR);
			getFsm().changeState(getFsm().mWaitingForWorkState);
		}
		else {
			Log.e("ScsCommander", "processVoipInfoResult getUserVoipSettings failed - will retry later");
			getVoipManager().armTimer(VOIP_USER_SETTINGS_RETRIEVAL_TIMEOUT);
			getVoipManager().voipReportError(VoipRegistrationError.SIP_SETTINGS_RETRIEVAL_ERROR);
		}
	}
}
