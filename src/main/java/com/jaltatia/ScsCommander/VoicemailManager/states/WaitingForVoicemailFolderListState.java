/*
 * Runs the first query step of the sync. On entry it arms a timeout, asks for the voicemail folder
 * names, and waits for notifyVoicemailFoldersInfo. A good reply that the manager also accepts
 * through saveVoicemailFoldersInfo leads to the inbox query state. A failed send, an error reply,
 * a rejected save or the timeout goes to quarantine.
 */
package com.jaltatia.ScsCommander.VoicemailManager.states;

import com.jaltatia.ScsCommander.VoicemailManager.VoicemailManagerStateMachine;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;

import java.util.List;

/*
 * DESCRIPTION
 *   This class extends from XmppDisconnectableBaseState and implements
 *   the methods that correspond to the state in which the VoicemailManager
 *   is waiting  for the response of the query VM folder list subscription
 *   message.
 * 
 */

public class WaitingForVoicemailFolderListState extends XmppDisconnectableBaseState
{
    private static ScsLog Log = new ScsLog(WaitingForVoicemailFolderListState.class);
    
    public WaitingForVoicemailFolderListState(VoicemailManagerStateMachine fsm)
    {
        super(fsm);
    }
    
    @Override
    public void doEntryAction()
    {
        armTimer(15000);
        
        if (getVoicemailManager().queryVoicemailFolderNames() != ScsResult.SCS_OK)
        {
            getFsm().changeState(getFsm().mQuarantineState);
        }
    }

    @Override
    public void notifyVoicemailFoldersInfo(ScsResult result, List<VoicemailFolder> vmFolders)
    {
        Log.d("ScsCommander", "notifyVoicemailFoldersInfo");
        
        if (result == ScsResult.SCS_OK)
        {
            // Two checks must pass: the reply result and the result of storing the list. Example:
            // an SCS_OK reply whose save returns any other result still ends in quarantine.
            ScsResult res = getVoicemailManager().saveVoicemailFoldersInfo(vmFolders);
            
            if (res == ScsResult.SCS_OK)
            {
                // Folders are logged only after a successful save.
                for (VoicemailFolder folder : vmFolders)
                {
                    Log.d("ScsCommander", folder.toString() ); 
                }
                
                getFsm().changeState(getFsm().mWaitingForInboxFolderInfoState);
            }
            else
            {
                Log.e("ScsCommander", "Failed to obtain voicemail folder list - cannot continue: " + res);                
                getFsm().changeState(getFsm().mQuarantineState);
            }
        }
        else
        {
            Log.e("ScsCommander", "WaitingForVoicemailFolderInfoState.notifyVoicemailFoldersInfo has errors - cannot continue: " + result);                
            getFsm().changeState(getFsm().mQuarantineState);
        }
    }

    @Override
    public void notifyTimerExpired()
    {
        Log.e("ScsCommander", "WaitingForVoicemailFolderListState timed out waiting for response");
        getFsm().changeState(getFsm().mQuarantineState);
    }
}
