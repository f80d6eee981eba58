/*
 * A ServerAction request with two values, an enabled flag and a twinned number, each held in a
 * pull-parsable wrapper owned by this message. Handlers receive it through
 * handleSetTwinningMessage. Its field names match those of TwinningResponse, but it is a Request
 * rather than a response.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class SetTwinning extends PaucMessage {
	/**
	 * Both wrappers here are built with the flag false, unlike single-field requests such as
	 * SetDNDState, where the flag is true.
	 */
	private PullParsableBooleanType mEnabled = new PullParsableBooleanType("enabled", false, this);
	private PullParsableStringType mTwinnedNumber = new PullParsableStringType("twinnedNumber", false, this);
	
	public SetTwinning(){
		super();
	}
	
	public SetTwinning(String id) {
		super(id);
	}
	
	public PaucCategory getCategory() {
		return PaucCategory.Request;
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.ServerAction;
	}
	
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleSetTwinningMessage(this);
	}
	
	public boolean getEnabled() {
		return this.mEnabled.getValue();
	}
	
	public void setEnabled(boolean enabled) {
		this.mEnabled.setValue(enabled);
	}
	
	public String getTwinnedNumber() {
		return this.mTwinnedNumber.getValue();
	}
	
	public void setTwinnedNumber(String twinnedNumber) {
		this.mTwinnedNumber.setValue(twinnedNumber);
	}
}
