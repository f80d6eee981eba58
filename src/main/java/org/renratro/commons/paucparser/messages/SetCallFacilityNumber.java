/*
 * A ServerAction request that pairs a CallFacility object with a number string, and sends itself
 * to handleSetCallFacilityNumberMessage. The CallFacility is built with the flag true and the
 * number with false.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallFacility;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class SetCallFacilityNumber extends PaucMessage {
	/**
	 * Created once per message with this message as owner, and there is no setter to replace it.
	 */
	private CallFacility mCallFacility = new CallFacility("callFacility", true, this);
	private PullParsableStringType mNumber = new PullParsableStringType("number", false, this);
	
	public SetCallFacilityNumber(){
		super();
	}
	
	public SetCallFacilityNumber(String id) {
		super(id);
	}
	
	public PaucCategory getCategory() {
		return PaucCategory.Request;
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.ServerAction;
	}
	
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleSetCallFacilityNumberMessage(this);
	}
	
	/**
	 * Returns the held CallFacility instance, not a copy made here, so callers read or fill in its
	 * contents through the returned object.
	 */
	public CallFacility getCallFacility() {
		return this.mCallFacility;
	}
	
	public String getNumber() {
		return this.mNumber.getValue();
	}
	
	public void setNumber(String number) {
		this.mNumber.setValue(number);
	}
}
