/*
 * A QueryResponse with a single isFeatureAllowed boolean, held in a pull-parsable wrapper built
 * with the flag false and this message as owner. It dispatches to
 * handleTwinningAllowedResponseMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;

public class TwinningAllowedResponse extends PaucGenericResponse {
	private PullParsableBooleanType mIsFeatureAllowed = new PullParsableBooleanType("isFeatureAllowed", false, this);
	
	public TwinningAllowedResponse(){
		super();
	}
	
	public TwinningAllowedResponse(String id) {
		super(id);
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.QueryResponse;
	}
	
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleTwinningAllowedResponseMessage(this);
	}
	
	/**
	 * Reads through the wrapper, so the result is whatever value was last parsed into it or set
	 * with setIsFeatureAllowed.
	 */
	public boolean getIsFeatureAllowed() {
		return this.mIsFeatureAllowed.getValue();
	}
	
	public void setIsFeatureAllowed(boolean isFeatureAllowed) {
		this.mIsFeatureAllowed.setValue(isFeatureAllowed);
	}
}
