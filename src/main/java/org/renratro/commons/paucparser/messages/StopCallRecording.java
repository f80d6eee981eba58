/*
 * A ServerAction request that names a call by its callId string, held in a pull-parsable wrapper
 * built with the flag true and this message as owner. It reaches handlers through
 * handleStopCallRecordingMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class StopCallRecording extends PaucMessage {
	private PullParsableStringType mCallId = new PullParsableStringType("callId", true, this);
	
	public StopCallRecording(){
		super();
	}
	
	public StopCallRecording(String id) {
		super(id);
	}
	
	public PaucCategory getCategory() {
		return PaucCategory.Request;
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.ServerAction;
	}
	
	/**
	 * Dispatch is the only behavioural difference from StartCallRecording: the same callId field
	 * is delivered to handleStopCallRecordingMessage instead.
	 */
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleStopCallRecordingMessage(this);
	}
	
	public String getCallId() {
		return this.mCallId.getValue();
	}
	
	public void setCallId(String callId) {
		this.mCallId.setValue(callId);
	}
}
