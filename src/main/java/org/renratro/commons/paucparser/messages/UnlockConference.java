/*
 * A ServerAction request carrying one conferenceExtension string in a wrapper built with the flag
 * false and this message as owner. Handlers receive it through handleUnlockConferenceMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class UnlockConference extends PaucMessage {
	/**
	 * Same field name and flag as in UnmuteAllConferenceParticipants, so the two classes differ
	 * only in the handler method they call.
	 */
	private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);
	
	public UnlockConference(){
		super();
	}
	
	public UnlockConference(String id) {
		super(id);
	}
	
	public PaucCategory getCategory() {
		return PaucCategory.Request;
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.ServerAction;
	}
	
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleUnlockConferenceMessage(this);
	}
	
	public String getConferenceExtension() {
		return this.mConferenceExtension.getValue();
	}
	
	public void setConferenceExtension(String conferenceExtension) {
		this.mConferenceExtension.setValue(conferenceExtension);
	}
}
