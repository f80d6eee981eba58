/*
 * A ServerAction request that names a call by its callId string, kept in a pull-parsable wrapper
 * built with the flag true and this message as owner. It reaches handlers through
 * handleStartCallRecordingMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class StartCallRecording extends PaucMessage {
	/**
	 * Same field name and flag as in StopCallRecording, so the two requests differ only in the
	 * handler method they dispatch to.
	 */
	private PullParsableStringType mCallId = new PullParsableStringType("callId", true, this);
	
	public StartCallRecording(){
		super();
	}
	
	public StartCallRecording(String id) {
		super(id);
	}
	
	public PaucCategory getCategory() {
		return PaucCategory.Request;
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.ServerAction;
	}
	
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleStartCallRecordingMessage(this);
	}
	
	public String getCallId() {
		return this.mCallId.getValue();
	}
	
	public void setCallId(String callId) {
		this.mCallId.setValue(callId);
	}
}
