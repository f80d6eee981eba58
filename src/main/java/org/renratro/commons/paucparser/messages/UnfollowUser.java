/*
 * A ServerAction request naming one user in userToUnfollow, a string wrapper built with the flag
 * true and this message as owner. It dispatches through handleUnfollowUserMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class UnfollowUser extends PaucMessage {
	private PullParsableStringType mUserToUnfollow = new PullParsableStringType("userToUnfollow", true, this);
	
	public UnfollowUser(){
		super();
	}
	
	public UnfollowUser(String id) {
		super(id);
	}
	
	public PaucCategory getCategory() {
		return PaucCategory.Request;
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.ServerAction;
	}
	
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleUnfollowUserMessage(this);
	}
	
	/**
	 * Returns the wrapper's value as last parsed or set; setUserToUnfollow writes to the same
	 * wrapper.
	 */
	public String getUserToUnfollow() {
		return this.mUserToUnfollow.getValue();
	}
	
	public void setUserToUnfollow(String userToUnfollow) {
		this.mUserToUnfollow.setValue(userToUnfollow);
	}
}
