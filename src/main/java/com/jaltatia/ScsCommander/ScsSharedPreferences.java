/*
 * Every read and write goes to the application's default preferences, looked up again on each call
 * through ScsCommander's context, so the single instance holds no state of its own. Keys are
 * either fixed names shared by all servers, or a base name followed by "_" and the user-entered
 * server name. String lists are stored as the text of a JSON array. Per-contact primary phone and
 * e-mail types are stored as ints under a prefix plus the contact's unique key string.
 */
package com.jaltatia.ScsCommander;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.UniversalContactProvider.UniqueKey;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The application's default shared preferences, with string lists, per-contact primary phone and
 * e-mail types, and keys scoped to the configured server.
 *
 * Other classes read and write the same keys through PreferenceManager.getDefaultSharedPreferences.
 */
public class ScsSharedPreferences
{
    /**
     * Built eagerly when the class loads; it needs no context until a method runs.
     */
    private static final ScsSharedPreferences sInstance = new ScsSharedPreferences();

    private static final String PRIMARY_PHONE_NUMBER_TYPE_PREFIX = "PRIMARY_PHONE_NUMBER_TYPE_";
    private static final String PRIMARY_EMAIL_TYPE_PREFIX = "PRIMARY_EMAIL_TYPE_";

    public static ScsSharedPreferences getInstance()
    {
        return sInstance;
    }

    /**
     * @return the key scoped to the user-entered server name, so each server keeps its own value
     */
    public static String getServerKeyedPreferenceKey(String key)
    {
        // With key "MISSED_CALL_LAST_SEEN_TIME" and server name "a" this gives
        // "MISSED_CALL_LAST_SEEN_TIME_a". After the server name changes, values under the old key
        // are no longer found, but they are not deleted.
        return key + "_" + ScsCommander.getInstance().getUserEnteredServerName();
    }

    public static String getServerKeyedCertificateValidationSettingKey()
    {
        return getServerKeyedPreferenceKey(ScsCommander.sLegacyCheckCertsSharedPreference);
    }

    public static String getServerKeyedLockCertificateValidationSettingKey()
    {
        // "LOCK_" goes before the legacy key and the server suffix goes after it, so the lock flag
        // is scoped to the server just like the setting it locks.
        return getServerKeyedPreferenceKey("LOCK_" + ScsCommander.sLegacyCheckCertsSharedPreference);
    }

    public static String getCapabilityDescriptorAssetNameKey()
    {
        return getServerKeyedPreferenceKey("CAPABILITY_DESCRIPTOR_ASSET_NAME");
    }

    public static String getMissedCallLastSeenTimeKey()
    {
        return getServerKeyedPreferenceKey("MISSED_CALL_LAST_SEEN_TIME");
    }

    public static String getVisibleRosterGroupsPreferenceKey()
    {
        return getServerKeyedPreferenceKey("VISIBLE_ROSTER_GROUPS");
    }

    public static String getInvisibleRosterGroupsPreferenceKey()
    {
        return getServerKeyedPreferenceKey("INVISIBLE_ROSTER_GROUPS");
    }

    public static String getRedialListKey()
    {
        // This key and the visibility flags below have no server suffix, so they are shared by
        // every server.
        return "REDIAL_LIST";
    }

    public static String getNativeContactsVisibilityFlagPreferenceKey()
    {
        return "NATIVE_CONTACTS_VISIBLE";
    }

    public static String getCorporateContactsVisibilityFlagPreferenceKey()
    {
        return "CORPORATE_CONTACTS_VISIBLE";
    }

    public static String getPersonalContactsVisibilityFlagPreferenceKey()
    {
        return "PERSONAL_CONTACTS_VISIBLE";
    }

    public static String getLocalGroupsVisibilityFlagPreferenceKey()
    {
        return "LOCAL_GROUPS_VISIBLE";
    }

    /**
     * ContactSettingsActivity watches this key.
     */
    public static String getHideOfflineFlagPreferenceKey()
    {
        return "HIDE_OFFLINE";
    }

    private SharedPreferences getPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance());
    }

    public SharedPreferences.Editor edit()
    {
        // Nothing is saved until the caller calls commit or apply on the returned editor.
        return getPreferences().edit();
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        return getPreferences().getBoolean(key, defValue);
    }

    public long getLong(String key, long defValue)
    {
        return getPreferences().getLong(key, defValue);
    }

    public String getString(String key, String defValue)
    {
        return getPreferences().getString(key, defValue);
    }

    /**
     * @return the stored list, or defValue when none is stored under the key
     */
    public LinkedList<String> getStringList(String key, LinkedList<String> defValue)
    {
        // A null default tells a missing key apart from a stored value, so defValue is returned
        // untouched when there is no stored list.
        String stored = getPreferences().getString(key, null);
        if (stored == null)
        {
            return defValue;
        }
        try
        {
            // Text that is not a JSON array throws JSONException here, and the catch below returns
            // defValue instead of a partial list.
            JSONArray array = new JSONArray(stored);
            LinkedList<String> list = new LinkedList<String>();
            for (int i = 0; i < array.length(); i++)
            {
                list.add(array.getString(i));
            }
            return list;
        }
        catch (JSONException e)
        {
            return defValue;
        }
    }

    /**
     * @return true when the list was written
     */
    public boolean putStringList(String key, LinkedList<String> list)
    {
        // The list ["a","b"] is stored as the text ["a","b"]. commit writes synchronously and
        // reports whether the write succeeded.
        return getPreferences().edit().putString(key, new JSONArray(list).toString()).commit();
    }

    public void removeStringList(String key)
    {
        // The result of commit is ignored, so a failed removal goes unnoticed.
        getPreferences().edit().remove(key).commit();
    }

    /**
     * @return the type chosen for the contact, or defValue when none is
     */
    public int getPrimaryPhoneNumberType(UniqueKey contactKey, int defValue)
    {
        // The key has no server suffix, so a contact's choice holds across servers.
        return getPreferences().getInt(PRIMARY_PHONE_NUMBER_TYPE_PREFIX + contactKey.getUniqueKeyString(), defValue);
    }

    /**
     * A type of -1 clears the choice.
     */
    public void setPrimaryPhoneNumberType(UniqueKey contactKey, int type)
    {
        setType(PRIMARY_PHONE_NUMBER_TYPE_PREFIX + contactKey.getUniqueKeyString(), type);
    }

    public int getPrimaryEmailType(UniqueKey contactKey, int defValue)
    {
        return getPreferences().getInt(PRIMARY_EMAIL_TYPE_PREFIX + contactKey.getUniqueKeyString(), defValue);
    }

    /**
     * A type of -1 clears the choice.
     */
    public void setPrimaryEmailType(UniqueKey contactKey, int type)
    {
        setType(PRIMARY_EMAIL_TYPE_PREFIX + contactKey.getUniqueKeyString(), type);
    }

    private void setType(String key, int type)
    {
        // -1 means no choice, so it is never stored as a type. Removing the key lets a later get
        // return the caller's own defValue.
        if (type == -1)
        {
            getPreferences().edit().remove(key).commit();
        }
        else
        {
            getPreferences().edit().putInt(key, type).commit();
        }
    }
}
