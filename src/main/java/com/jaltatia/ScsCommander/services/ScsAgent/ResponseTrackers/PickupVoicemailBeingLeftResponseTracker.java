/*
 * Tracks the reply to a request to pick up a voicemail that a caller is still leaving. A
 * GenericResponse is turned into a user-facing message: the pickup text for code 200, the failure
 * text otherwise. That message is sent along with the response. Other message types are logged as
 * BAD_MESSAGE_TYPE. The sendResponse override stamps the voicemail handle and the call facility
 * name on the intent before handing over to the base class.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

public class PickupVoicemailBeingLeftResponseTracker extends ResponseTracker {

    private static ScsLog Log = new ScsLog(PickupVoicemailBeingLeftResponseTracker.class);
    /**
     * Set from the vm_handle argument, not from vmHandle, which goes to the base constructor as
     * the id. It is sent as the "vm_handle" extra.
     */
    private String mVmHandle;
    /**
     * sendResponse converts getCallFacility() to a string for "call_facility_extra". This field
     * must therefore be non-null whenever sendResponse runs.
     */
    private ScsCallFacility mFacility;

    public PickupVoicemailBeingLeftResponseTracker (ResponseTrackerOwner owner, Context context, String vm_handle,
                                                    ScsCallFacility facility, ScsResultListener listener, int requestType,
                                                    String vmHandle) {
        super(owner, context, listener, requestType, vmHandle, "PickupVoicemailResult");
        mVmHandle = vm_handle;
        mFacility = facility;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message) {

        ResponseTrackerResult result;

        if (message instanceof GenericResponse) {
            PaucGenericResponse pickupVoicemailBeingLeftResponse = (GenericResponse) message;

            // Only code 200 counts as success. For example, 404 and 500 both select
            // failed_to_pickup_voicemail, yet the response is still sent and SUCCESS is still
            // returned.
            String msg = getContext().getString(
                pickupVoicemailBeingLeftResponse.getResponseCode() == 200 ?
                        R.string.picking_up_voicemail :
                        R.string.failed_to_pickup_voicemail);


            sendResponse(pickupVoicemailBeingLeftResponse, msg);


            result = ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "PickupVoicemailBeingLeftResponseTracker did not expect right reponse type: " + message);
            result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
        return result;
    }

    @Override
    public void sendResponse(ScsResult result) {
        getIntent().putExtra("vm_handle", mVmHandle);
        getIntent().putExtra("call_facility_extra", mFacility.getCallFacility().toString());
        super.sendResponse(result);
    }

    public boolean isUserAction() {
        return true;
    }

}
