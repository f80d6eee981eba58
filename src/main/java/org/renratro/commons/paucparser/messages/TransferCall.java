/*
 * A ServerAction request combining a CallFacility object with a callId string, both built with the
 * flag true and this message as owner. Handlers receive it through handleTransferCallMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallFacility;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class TransferCall extends PaucMessage {
	private CallFacility mCallFacility = new CallFacility("callFacility", true, this);
	private PullParsableStringType mCallId = new PullParsableStringType("callId", true, this);
	
	public TransferCall(){
		super();
	}
	
	public TransferCall(String id) {
		super(id);
	}
	
	public PaucCategory getCategory() {
		return PaucCategory.Request;
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.ServerAction;
	}
	
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleTransferCallMessage(this);
	}
	
	/**
	 * Hands out the message's own CallFacility, which has no setter, so its details are set on the
	 * returned object.
	 */
	public CallFacility getCallFacility() {
		return this.mCallFacility;
	}
	
	public String getCallId() {
		return this.mCallId.getValue();
	}
	
	public void setCallId(String callId) {
		this.mCallId.setValue(callId);
	}
}
