/*
 * Describes one client notification: a numeric code, severity, target user, description and
 * suggested action. The setter converts the severity and user codes to enums.
 */
package com.calmelio.beehd.defs;

public class RvV2oipClientNotifierData
{
	public long						notificationCode;
	public RvV2oipClientNotifierSeverityType	notificationSeverity; // use RvV2oipClientNotifierSeverityType enums 
	public RvV2oipClientNotifierUserType		notificationUserAddressed; // use RvV2oipClientNotifierUserType enums
	public String					notificationDescription;
	public String					suggestedAction;

	void setRvV2oipClientNotifierData(long code,
			int severity,
			int userAddressed,
			String description,
			String action)
	{
		// The long code is stored as is, with no lookup.
		this.notificationCode = code;
		// Unknown severity or user codes leave these fields null, so a reader must check for null
		// before using them.
		this.notificationSeverity = RvV2oipClientNotifierSeverityType.set(severity);
		this.notificationUserAddressed = RvV2oipClientNotifierUserType.set(userAddressed);
		this.notificationDescription = description;
		this.suggestedAction = action;
	}
}
