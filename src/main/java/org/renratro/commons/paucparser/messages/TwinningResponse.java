/*
 * A QueryResponse reporting an enabled flag and a twinned number, each held in a pull-parsable
 * wrapper built with the flag false and this message as owner; it goes to
 * handleTwinningResponseMessage. The field names and accessors match SetTwinning, so values can be
 * copied between the two one field at a time.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class TwinningResponse extends PaucGenericResponse {
	private PullParsableBooleanType mEnabled = new PullParsableBooleanType("enabled", false, this);
	private PullParsableStringType mTwinnedNumber = new PullParsableStringType("twinnedNumber", false, this);
	
	public TwinningResponse(){
		super();
	}
	
	public TwinningResponse(String id) {
		super(id);
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.QueryResponse;
	}
	
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleTwinningResponseMessage(this);
	}
	
	public boolean getEnabled() {
		return this.mEnabled.getValue();
	}
	
	public void setEnabled(boolean enabled) {
		this.mEnabled.setValue(enabled);
	}
	
	/**
	 * Returns the stored string as held by its wrapper; setTwinnedNumber replaces it.
	 */
	public String getTwinnedNumber() {
		return this.mTwinnedNumber.getValue();
	}
	
	public void setTwinnedNumber(String twinnedNumber) {
		this.mTwinnedNumber.setValue(twinnedNumber);
	}
}
