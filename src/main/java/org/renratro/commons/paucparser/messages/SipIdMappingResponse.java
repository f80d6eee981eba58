/*
 * A QueryResponse carrying a single imId string, stored in a pull-parsable wrapper built with the
 * flag false and this message as owner; it dispatches to handleSipIdMappingResponseMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class SipIdMappingResponse extends PaucGenericResponse {
	private PullParsableStringType mImId = new PullParsableStringType("imId", false, this);
	
	public SipIdMappingResponse(){
		super();
	}
	
	public SipIdMappingResponse(String id) {
		super(id);
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.QueryResponse;
	}
	
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleSipIdMappingResponseMessage(this);
	}
	
	/**
	 * Returns the wrapper's current value; setImId writes to that same wrapper.
	 */
	public String getImId() {
		return this.mImId.getValue();
	}
	
	public void setImId(String imId) {
		this.mImId.setValue(imId);
	}
}
