/*
 * A ServerAction request carrying a single DNDOn boolean in a pull-parsable wrapper built with the
 * flag true and this message as owner. Handlers receive it through handleSetDNDStateMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;

public class SetDNDState extends PaucMessage {
	private PullParsableBooleanType mDNDOn = new PullParsableBooleanType("DNDOn", true, this);
	
	public SetDNDState(){
		super();
	}
	
	public SetDNDState(String id) {
		super(id);
	}
	
	public PaucCategory getCategory() {
		return PaucCategory.Request;
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.ServerAction;
	}
	
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleSetDNDStateMessage(this);
	}
	
	/**
	 * Reads the flag from the wrapper, so the result reflects whatever was last parsed into it or
	 * set on it.
	 */
	public boolean getDNDOn() {
		return this.mDNDOn.getValue();
	}
	
	public void setDNDOn(boolean dNDOn) {
		this.mDNDOn.setValue(dNDOn);
	}
}
