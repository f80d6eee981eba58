/*
 * Carries nine descriptive strings about one server and moves them between memory and the app's
 * default SharedPreferences. getPersistentServerInfo reads each value under a key that
 * ScsSharedPreferences.getServerKeyedPreferenceKey derives from a base name below. persistToPrefs
 * writes the values back under the same derived keys in one committed edit, so the two methods
 * must derive keys identically. Any value never stored reads back as DUMMY_VALUE. equals and
 * hashCode both concatenate the nine fields in one fixed order, which keeps equal objects hashing
 * alike.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;

/**
 * Holds SCS server information.
 * Implements a 'write' method to persist the information to shared preferences.
 */

public class ServerInformation
{

	// The preference keys for the persistent server information
	public static final String DUMMY_VALUE = "dummy-value";
	/**
	 * These are base names only; the stored key is whatever getServerKeyedPreferenceKey derives
	 * from them. Changing a base name strands values saved under the old key, and the next read
	 * returns DUMMY_VALUE for that field.
	 */
	private static final String SERVER_VERSION_PREF = "serverVersion";
	private static final String SERVER_VARIANT_PREF = "serverVariant";
	private static final String SERVER_TIMZONE_PREF = "serverTimeZone";
	private static final String SERVER_PAUC_VERSION_PREF = "serverPaucVersion";
	private static final String SERVER_HOSTNAME_PREF = "serverHostname";
	private static final String SERVER_IPADDRESS_PREF = "serverIpAddress";
	private static final String SERVER_BUILD_NUMBER_PREF = "serverBuildNumber";
	private static final String SERVER_INSTANCE_ID_PREF = "serverInstanceId";
	private static final String SERVER_TYPE_PREF = "serverType";

	// Server information details.
	private String mServerType;
	private String mBuildNumber;
	private String mHostname;
	private String mIpAddress;
	private String mPaucVersion;
	private String mTimeZone;
	private String mVariant;
	private String mVersion;
	/**
	 * Non-null whenever the nine-argument constructor is used, since a null argument is replaced
	 * by DUMMY_VALUE. The no-arg constructor leaves this and every other field null.
	 */
	private String mInstanceId;

	@Override
	public boolean equals(Object obj)
	{

		// instanceof also admits subclasses, whose extra state plays no part in the comparison
		// below.
		if (obj == null || !(obj instanceof ServerInformation))
			return false;

		final ServerInformation that = (ServerInformation)obj;

		if (this == that)
			return true;

		// Equality is decided on one concatenated string rather than field by field. StringBuffer
		// appends a null field as the text null, so a null field and the string "null" compare
		// equal. Example: two objects that differ only in mVersion give different strings, so this
		// returns false.
		StringBuffer bufferThis = new StringBuffer().append(this.mBuildNumber).append(this.mHostname).append(this.mIpAddress).append(this.mPaucVersion).append(
		    this.mTimeZone).append(this.mVariant).append(this.mVersion).append(this.mServerType).append(this.mInstanceId);

		StringBuffer bufferThat = new StringBuffer().append(that.mBuildNumber).append(that.mHostname).append(that.mIpAddress).append(that.mPaucVersion).append(
		    that.mTimeZone).append(that.mVariant).append(that.mVersion).append(that.mServerType).append(that.mInstanceId);

		return (bufferThis.toString().equals(bufferThat.toString()));
	}

	@Override
	public int hashCode()
	{

		// Uses the same field order as equals, so objects that equals accepts produce identical
		// strings and therefore identical hash codes; change both orders together.
		StringBuffer buffer = new StringBuffer().append(this.mBuildNumber).append(this.mHostname).append(this.mIpAddress).append(this.mPaucVersion).append(this.mTimeZone)
		    .append(this.mVariant).append(this.mVersion).append(this.mServerType).append(this.mInstanceId);

		return buffer.toString().hashCode();
	}

	/**
	 * Constructor
	 */
	public ServerInformation()
	{
	}

	/**
	 * Constructor
	 */
	public ServerInformation(
	    String serverType, String serverBuildNumber, String serverHostname, String serverIpAddress, String serverPaucVersion, String serverTimeZone,
	    String serverVariant, String serverVersion, String serverInstanceId)
	{

		mServerType = serverType;
		mBuildNumber = serverBuildNumber;
		mHostname = serverHostname;
		mIpAddress = serverIpAddress;
		mPaucVersion = serverPaucVersion;
		mTimeZone = serverTimeZone;
		mVariant = serverVariant;
		mVersion = serverVersion;
		mInstanceId = serverInstanceId;
		// Only the instance ID gets a default; the other eight fields keep whatever was passed,
		// including null.
		if (mInstanceId == null)
		{
			mInstanceId = DUMMY_VALUE;
		}
	}

	@Override
	public String toString()
	{

		// Labels the fields in constructor order, which differs from the order used by equals and
		// hashCode; the text is for display and plays no part in comparison.
		StringBuilder buf = new StringBuilder();

		buf.append("ServerInformation [");
		buf.append("mServerType=").append(mServerType).append(", ");
		buf.append("mBuildNumber=").append(mBuildNumber).append(", ");
		buf.append("mHostname=").append(mHostname).append(", ");
		buf.append("mIpAddress=").append(mIpAddress).append(", ");
		buf.append("mPaucVersion=").append(mPaucVersion).append(", ");
		buf.append("mTimeZone=").append(mTimeZone).append(", ");
		buf.append("mVariant=").append(mVariant).append(", ");
		buf.append("mVersion=").append(mVersion).append(", ");
		buf.append("mInstanceId=").append(mInstanceId);
		buf.append("]");

		return buf.toString();
	}

	/**
	 * Gets the persistent server information.
	 * 
	 * @return The server information.
	 */
	public static ServerInformation getPersistentServerInfo()
	{

		// Get our shared preferences.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());

		// Read server information from shared prefs, using server keyed
		// preference keys.
		String keySERVER_INSTANCE_ID_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_INSTANCE_ID_PREF);
		// Each base name goes through the same derivation as in persistToPrefs. A value written
		// there is found here as long as the derivation returns the same key on both calls.
		String keySERVER_TYPE_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_TYPE_PREF);
		String keySERVER_BUILD_NUMBER_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_BUILD_NUMBER_PREF);
		String keySERVER_HOSTNAME_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_HOSTNAME_PREF);
		String keySERVER_IPADDRESS_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_IPADDRESS_PREF);
		String keySERVER_PAUC_VERSION_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_PAUC_VERSION_PREF);
		String keySERVER_TIMZONE_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_TIMZONE_PREF);
		String keySERVER_VARIANT_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_VARIANT_PREF);
		String keySERVER_VERSION_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_VERSION_PREF);

		// Arguments follow the constructor's order: type, build number, hostname, IP address, PAUC
		// version, time zone, variant, version, instance ID. On a device where nothing has been
		// persisted, every field comes back as DUMMY_VALUE.
		return new ServerInformation(
		    prefs.getString(keySERVER_TYPE_PREF, DUMMY_VALUE), prefs.getString(keySERVER_BUILD_NUMBER_PREF, DUMMY_VALUE), prefs.getString(
		        keySERVER_HOSTNAME_PREF, DUMMY_VALUE), prefs.getString(keySERVER_IPADDRESS_PREF, DUMMY_VALUE), prefs.getString(keySERVER_PAUC_VERSION_PREF,
		        DUMMY_VALUE), prefs.getString(keySERVER_TIMZONE_PREF, DUMMY_VALUE), prefs.getString(keySERVER_VARIANT_PREF, DUMMY_VALUE), prefs.getString(
		        keySERVER_VERSION_PREF, DUMMY_VALUE), prefs.getString(keySERVER_INSTANCE_ID_PREF, DUMMY_VALUE));
	}

	/**
	 * Persist the server information.
	 * 
	 * @return Returns true if and only if the information was successfully
	 *         persisted.
	 */
	public boolean persistToPrefs()
	{

		// Get our shared preferences.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());

		// Write server information to shared prefs, using server keyed
		// preference keys.
		String keySERVER_INSTANCE_ID_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_INSTANCE_ID_PREF);
		// Mirrors the key derivation in getPersistentServerInfo; the two lists must stay in step
		// for a round trip to return the same values.
		String keySERVER_TYPE_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_TYPE_PREF);
		String keySERVER_BUILD_NUMBER_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_BUILD_NUMBER_PREF);
		String keySERVER_HOSTNAME_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_HOSTNAME_PREF);
		String keySERVER_IPADDRESS_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_IPADDRESS_PREF);
		String keySERVER_PAUC_VERSION_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_PAUC_VERSION_PREF);
		String keySERVER_TIMZONE_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_TIMZONE_PREF);
		String keySERVER_VARIANT_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_VARIANT_PREF);
		String keySERVER_VERSION_PREF = ScsSharedPreferences.getServerKeyedPreferenceKey(SERVER_VERSION_PREF);

		// All nine puts go through one Editor and are committed together; commit writes
		// synchronously, and its boolean is the return value. A null field passed to putString
		// removes that key, so it later reads back as DUMMY_VALUE rather than null.
		return prefs.edit().putString(keySERVER_INSTANCE_ID_PREF, mInstanceId).putString(keySERVER_TYPE_PREF, mServerType).putString(
		    keySERVER_BUILD_NUMBER_PREF, mBuildNumber).putString(keySERVER_HOSTNAME_PREF, mHostname).putString(keySERVER_IPADDRESS_PREF, mIpAddress).putString(
		    keySERVER_PAUC_VERSION_PREF, mPaucVersion).putString(keySERVER_TIMZONE_PREF, mTimeZone).putString(keySERVER_VARIANT_PREF, mVariant).putString(
		    keySERVER_VERSION_PREF, mVersion).commit();
	}

	/**
	 * @return Returns server type value (as is).
	 */
	public String getServerType()
	{

		return mServerType;
	}

	/**
	 * @return Returns server build number.
	 */
	public String getBuildNumber()
	{

		return mBuildNumber;
	}

	/**
	 * @return Returns server hostname.
	 */
	public String getHostname()
	{

		return mHostname;
	}

	/**
	 * @return Returns server IP address.
	 */
	public String getIpAddress()
	{

		return mIpAddress;
	}

	/**
	 * @return Returns PAUC version on server.
	 */
	public String getPaucVersion()
	{

		return mPaucVersion;
	}

	/**
	 * @return Returns server timezone.
	 */
	public String getTimeZone()
	{

		return mTimeZone;
	}

	/**
	 * @return Returns server variant.
	 */
	public String getVariant()
	{

		return mVariant;
	}

	/**
	 * @return Returns server version.
	 */
	public String getVersion()
	{

		return mVersion;
	}

	/**
	 * @return Returns instance ID of server.
	 */
	public String getInstanceId()
	{

		// Never null for objects built by the nine-argument constructor or read by
		// getPersistentServerInfo; it is null only after the no-arg constructor.
		return mInstanceId;
	}

}
