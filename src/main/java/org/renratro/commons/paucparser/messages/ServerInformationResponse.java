/*
 * Holds the fields of a query response that describes a server: build number, hostname, IP
 * address, server type, supportedPaucVersion, time zone, variant and version. Each field is a
 * pull-parsable wrapper built with its wire name, a flag and this message as owner. Every getter
 * and setter reads or writes that wrapper's value rather than a plain Java field. The class
 * reports the QueryResponse subcategory and passes itself to the handler's server-information
 * method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class ServerInformationResponse extends PaucGenericResponse {
	/**
	 * A stored serverType string must match one of these constant names exactly, since
	 * getServerType turns it back into a constant with valueOf.
	 */
	public enum ServerTypeEnum {
		IPO, SCS, NOT_INITIALIZED
	}
	/**
	 * The second constructor argument is true for buildNumber, serverType, supportedPaucVersion
	 * and version, and false for the other four fields.
	 */
	private PullParsableStringType mBuildNumber = new PullParsableStringType("buildNumber", true, this);
	private PullParsableStringType mHostname = new PullParsableStringType("hostname", false, this);
	private PullParsableStringType mIpAddress = new PullParsableStringType("ipAddress", false, this);
	/**
	 * The wrapper also receives ServerTypeEnum.class, but the value itself is still stored and
	 * returned as a string, as the getter and setter below show.
	 */
	private PullParsableEnumeratedStringType mServerType = new PullParsableEnumeratedStringType("serverType", true, this, ServerTypeEnum.class);
	private PullParsableStringType mSupportedPaucVersion = new PullParsableStringType("supportedPaucVersion", true, this);
	private PullParsableStringType mTimeZone = new PullParsableStringType("timeZone", false, this);
	private PullParsableStringType mVariant = new PullParsableStringType("variant", false, this);
	private PullParsableStringType mVersion = new PullParsableStringType("version", true, this);
	
	public ServerInformationResponse(){
		super();
	}
	
	public ServerInformationResponse(String id) {
		super(id);
	}
	
	public PaucSubCategory getSubCategory() {
		return PaucSubCategory.QueryResponse;
	}
	
	/**
	 * Double dispatch: the handler is called on its method for this exact type, so it receives a
	 * typed ServerInformationResponse without casting.
	 */
	public void notifyHandler(PaucMessageHandler handler) {
		handler.handleServerInformationResponseMessage(this);
	}
	
	public String getBuildNumber() {
		return this.mBuildNumber.getValue();
	}
	
	public void setBuildNumber(String buildNumber) {
		this.mBuildNumber.setValue(buildNumber);
	}
	
	public String getHostname() {
		return this.mHostname.getValue();
	}
	
	public void setHostname(String hostname) {
		this.mHostname.setValue(hostname);
	}
	
	public String getIpAddress() {
		return this.mIpAddress.getValue();
	}
	
	public void setIpAddress(String ipAddress) {
		this.mIpAddress.setValue(ipAddress);
	}
	
	/**
	 * Converts the stored string with Enum.valueOf, so a stored "SCS" yields SCS. A string that
	 * names no constant throws IllegalArgumentException, and a null one throws
	 * NullPointerException.
	 */
	public ServerTypeEnum getServerType() {
		return ServerTypeEnum.valueOf(this.mServerType.getValue());
	}
	
	/**
	 * Stores the constant's name, because the enum does not override toString, so IPO is saved as
	 * "IPO" and getServerType returns it unchanged. A null argument throws NullPointerException
	 * here.
	 */
	public void setServerType(ServerTypeEnum serverType) {
		this.mServerType.setValue(serverType.toString());
	}
	
	public String getSupportedPaucVersion() {
		return this.mSupportedPaucVersion.getValue();
	}
	
	public void setSupportedPaucVersion(String supportedPaucVersion) {
		this.mSupportedPaucVersion.setValue(supportedPaucVersion);
	}
	
	public String getTimeZone() {
		return this.mTimeZone.getValue();
	}
	
	public void setTimeZone(String timeZone) {
		this.mTimeZone.setValue(timeZone);
	}
	
	public String getVariant() {
		return this.mVariant.getValue();
	}
	
	public void setVariant(String variant) {
		this.mVariant.setValue(variant);
	}
	
	public String getVersion() {
		return this.mVersion.getValue();
	}
	
	public void setVersion(String version) {
		this.mVersion.setValue(version);
	}
}
