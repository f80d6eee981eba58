/*
 * A ServerAction request whose only payload is an AliasMapping, built with the flag true and this
 * message as owner; it passes itself to handleSetConferenceParticipantAliasMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.AliasMapping;

public class SetConferenceParticipantAlias extends PaucMessage {
	private AliasMapping mAliasMapping = new AliasMapping("aliasMapping", true, this);
	
	public SetConferenceParticipantAlias(){
		super();
	}
	
	public SetConferenceParticipantAlias(String id) {
		super(id);
	}
	
	public PaucCategory getCategory() {
		return PaucCategory.Request;
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.ServerAction;
	}
	
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleSetConferenceParticipantAliasMessage(this);
	}
	
	/**
	 * Returns the message's own AliasMapping instance. There is no setter, so its content is
	 * changed through this reference.
	 */
	public AliasMapping getAliasMapping() {
		return this.mAliasMapping;
	}
}
