/*
 * A ServerAction request carrying one conferenceExtension string, held in a pull-parsable wrapper
 * built with the flag false and this message as owner. Handlers receive it through
 * handleUnmuteAllConferenceParticipantsMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class UnmuteAllConferenceParticipants extends PaucMessage {
	private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);
	
	public UnmuteAllConferenceParticipants(){
		super();
	}
	
	public UnmuteAllConferenceParticipants(String id) {
		super(id);
	}
	
	public PaucCategory getCategory() {
		return PaucCategory.Request;
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.ServerAction;
	}
	
	/**
	 * The dispatch target is the only difference from UnlockConference, which has the same single
	 * conferenceExtension field.
	 */
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleUnmuteAllConferenceParticipantsMessage(this);
	}
	
	public String getConferenceExtension() {
		return this.mConferenceExtension.getValue();
	}
	
	public void setConferenceExtension(String conferenceExtension) {
		this.mConferenceExtension.setValue(conferenceExtension);
	}
}
