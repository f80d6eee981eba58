package com.jaltatia.ScsCommander.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class provides support for parsing info regarding auto provisioning data received via the Android Market. It
 * accepts the Intent that is received via a BroadcastReceiver that was registered to handle ANDROID_REFERRER_INTENT_ACTION.
 * <p/>
 */
public class ReferrerIntentParser
{
    /**
     * Returns an Intent suitable for use by this parser created from the specified Android market URL.
     * <p/>
     * Note that the marketUrl string may arrive to the app in any number of ways. This function uses 'android.net.Uri' in
     * order to protect itself against changes in the way the application is activated. It is expected that the market URL
     * is nested within a referrer=<marketUrl>.
     * <pre>
     * market://details?referrer=<marketUrl>
     * </pre>
     *
     * @param marketUrl the market URL carrying the referrer query parameter
     * @return the referrer intent, or null if the URL could not be parsed
     */
    public static Intent makeReferrerIntentfromMarketUrl(String marketUrl)
    {
        String referrer = null;
        Intent referrerIntent = null;
        try
        {
            referrerIntent = new Intent(ANDROID_REFERRER_INTENT_ACTION);
            Uri theUri = Uri.parse(marketUrl);
            referrer = theUri.getQueryParameter("referrer");
            if (null != referrer)
            {
                referrerIntent.putExtra("referrer", referrer);
            }
        }
        catch (Exception e)
        {
            Log.i("ScsCommander", "makeReferrerIntentfromMarketUrl: invalid URI: " + marketUrl, e);
            referrerIntent = null;
        }

        return referrerIntent;
    }

    /**
     * Given a server name or a numeric server code (optionally prefixed with '*') this method returns the fully
     * qualified server name. Returns null for a lone '*'.
     *
     * @param serverCodeOrNumber the server name or server code
     * @return the expanded server name
     */
    public static String expandServerName(String serverCodeOrNumber)
    {
        String expandedNameFrontHalf = "";
        String expandedNameBackHalf = "";

        if ((serverCodeOrNumber == null)
                || (serverCodeOrNumber.length() <= 0)
                || (!Pattern.compile("\\*?[0-9]+").matcher(serverCodeOrNumber).matches()))
        {
            expandedNameFrontHalf = "";
        }
        else
        {
            expandedNameFrontHalf = UNSTARRED_SERVER_CODE_DOMAIN_PREFIX;
            if (serverCodeOrNumber.charAt(0) == '*')
            {
                if (serverCodeOrNumber.length() > 1)
                {
                    expandedNameBackHalf = STARRED_SERVER_CODE_DOMAIN_SUFFIX;
                    serverCodeOrNumber = serverCodeOrNumber.substring(1);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                expandedNameBackHalf = UNSTARRED_SERVER_CODE_DOMAIN_SUFFIX;
            }
        }

        return expandedNameFrontHalf + serverCodeOrNumber + expandedNameBackHalf;
    }

    /**
     * Constructor. Note that this context will be held on for the lifetime of this object so it's not suitable to be a
     * short-lived context like an Activity context, for example. Rather, it's suitable for something like an application
     * context that will continue to exist over the lifetime of this object.
     *
     * @param ctx the context to hold
     */
    public ReferrerIntentParser(Context ctx)
    {
        mContext = ctx;
    }

    /**
     * This function will parse the provided Intent for auto provisioning data delivered by the Android Market. Note that
     * this method should only be called with an Intent that's received via a BroadcastReceiver through the registered
     * ANDROID_REFERRER_INTENT_ACTION. The referrer is expected to contain this:
     * <p/>
     * ?referrer=utm_source%3Dtest%26utm_medium%3Davayaautoprov%26utm_campaign%3Dtest%26utm_content%3Dtestpassword
     * <p/>
     * the portion we care about is everything after the question mark, which is typically encoded via the market UPI as
     * shown
     * <p/>
     * No assumption can be made about where the parameters appear/exist. For example, we need to look for and find only
     * the following similar to how we look for 'Username' and 'Password'.
     * <pre>
     * utm_source = contains <sip domain name or ip>:<port number>
     * utm_medium = 'avayaautoprov'
     * utm_campaign = <sip account username>
     * utm_content = <sip account password>
     * </pre>
     *
     * @param referrerIntent the referrer intent to parse
     * @return SCS_OK on success, SCS_INVALID_PARAMS otherwise
     */
    public ScsResult parse(Intent referrerIntent)
    {
        ScsResult parserStatus = ScsResult.SCS_OK;

        // NULL intent: fail the parsing
        if (null != referrerIntent)
        {
            String intentAsUri = referrerIntent.toUri(0);
            Log.d("ScsCommander", "parsing intent with action: " + referrerIntent.getAction());

            // Confirm the correct Intent action
            if (referrerIntent.getAction().equals(ReferrerIntentParser.ANDROID_REFERRER_INTENT_ACTION))
            {
                String wrappedParameter = referrerIntent.getStringExtra("referrer");
                if (null != wrappedParameter)
                {
                    // Make a hash map of all the items passed within the URI
                    Map<String, String> map = new HashMap<String, String>();
                    String parameters = wrappedParameter;
                    try
                    {
                        parameters = URLDecoder.decode(parameters);
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.e("ScsCommander", "referrer parameter could not be decoded");
                        return ScsResult.SCS_INVALID_PARAMS;
                    }
                    String[] segments = parameters.split("&");
                    for (String str : segments)
                    {
                        String[] parts = str.split("=", 2);
                        if (parts.length == 2)
                        {
                            map.put(parts[0], parts[1]);
                        }
                    }

                    // check that utm_medium is 'avayaautoprov'
                    boolean medium_avayaautoprovision = false;
                    String medium = map.get("utm_medium");
                    if (medium != null)
                    {
                        medium_avayaautoprovision = medium.equalsIgnoreCase(JALTATIA_REFERRAL_TAG);
                    }
                    if (medium_avayaautoprovision)
                    {
                        // Now search the keys and set the values of interest
                        String value = map.get("utm_source");
                        if (value != null)
                        {
                            // server name [ ":" port ]
                            String[] parts = value.split(":");
                            mServerName = parts[0];
                            Log.d("ScsCommander", "server name is '" + mServerName + "'");

                            // process the server name
                            mServerName = expandServerName(mServerName);
                            Log.d("ScsCommander", "server name after expansion is '" + mServerName + "'");

                            if (parts.length > 1)
                            {
                                mPort = parts[1];
                                Log.d("ScsCommander", "server port number is '" + mPort + "'");
                            }
                        }

                        value = map.get("utm_campaign");
                        if (value != null)
                        {
                            mUsername = value;
                            Log.d("ScsCommander", "Username is '" + mUsername + "'");
                        }

                        value = map.get("utm_content");
                        if (value != null)
                        {
                            mPassword = value;
                            Log.d("ScsCommander", "password is set");
                        }
                    }
                    else
                    {
                        parserStatus = ScsResult.SCS_INVALID_PARAMS;
                        Log.e("ScsCommander", "referrer parameters found but do not contain auto-provisioning data: " + intentAsUri);
                    }
                }
                else
                {
                    parserStatus = ScsResult.SCS_INVALID_PARAMS;
                    Log.e("ScsCommander", "bad referrer parameter " + intentAsUri);
                }
            }
            else
            {
                parserStatus = ScsResult.SCS_INVALID_PARAMS;
                Log.e("ScsCommander", "bad referrer intent action " + referrerIntent.getAction());
            }
        }
        else
        {
            parserStatus = ScsResult.SCS_INVALID_PARAMS;
            Log.e("ScsCommander", "null intent");
        }

        return parserStatus;
    }

    /**
     * accessor used to query the data obtained from the parsed intent
     *
     * @return boolean value as to whether the server Name is set
     */
    public boolean isServerNameSet()
    {
        return (mServerName != null);
    }

    /**
     * accessor used to query the data obtained from the parsed intent
     *
     * @return the server name
     */
    public String getServerName()
    {
        return mServerName;
    }

    /**
     * accessor used to query the data obtained from the parsed intent
     *
     * @return boolean value as to whether the port number is set
     */
    public boolean isPortSet()
    {
        return (mPort != null);
    }

    /**
     * accessor used to query the data obtained from the parsed intent
     *
     * @return the port number, at this point in time it's still a string
     */
    public String getPort()
    {
        return mPort;
    }

    /**
     * accessor used to query the data obtained from the parsed intent
     *
     * @return boolean value as to whether the username is set
     */
    public boolean isUsernameSet()
    {
        return (mUsername != null);
    }

    /**
     * accessor used to query the data obtained from the parsed intent
     *
     * @return the username
     */
    public String getUsername()
    {
        return mUsername;
    }

    /**
     * accessor used to query the data obtained from the parsed intent
     *
     * @return boolean value as to whether the password is set
     */
    public boolean isPasswordSet()
    {
        return (mPassword != null);
    }

    /**
     * accessor used to query the data obtained from the parsed intent
     *
     * @return the password
     */
    public String getPassword()
    {
        return mPassword;
    }

    /**
     * Utility method used to persist settings in shared preferences so that they show up in the settings dialog (if need be)
     * and are watched by the app.
     */
    public void persistSettings()
    {
        Log.d("ScsCommander", "persistSettings");

        // Set the values specified in the referrer intent (or SCS defaults in the case of the port number if it wasn't specified)
        //
        int port = 9443;
        if (isPortSet())
        {
            try
            {
                port = Integer.decode(getPort());
            }
            catch (NumberFormatException e)
            {
                Log.e("ScsCommander", "invalid port number '" + getPort() + "', using default");
            }
        }
        ScsCommander.getInstance().setUserEnteredServerNameInSharedPreferences(isServerNameSet() ? getServerName() : "");
        ScsCommander.getInstance().setServerPort(port);
        ScsCommander.getInstance().setUserNameInSharedPreferences(isUsernameSet() ? getUsername() : "");
        ScsCommander.getInstance().setPasswordInSharedPreferences(isPasswordSet() ? getPassword() : "");

        // Track that these settings were set via auto provisioning
        ScsCommander.getInstance().setAutoProvUsedInSharedPreferences(true);

        // Tell the app to pick these changes up
        ScsCommander.getInstance().onApplicationSettingsChange();
    }

    // mServerName/Port/Username/Password are set as the data is received from the Android market via the intent
    private String mServerName = null;
    private String mPort = null;
    private String mUsername = null;
    private String mPassword = null;

    // This context will be held on for the lifetime of this object so it's not suitable to be a short-lived context
    // like an Activity context, for example.
    private Context mContext;

    // Used for logging
    private static ScsLog Log = new ScsLog(ReferrerIntentParser.class);

    // Statics
    public final static String ANDROID_REFERRER_INTENT_ACTION = "com.android.vending.INSTALL_REFERRER";
    private static final String JALTATIA_REFERRAL_TAG = "avayaautoprov";

    // server codes check and parse
    private static final String STARRED_SERVER_CODE_DOMAIN_PREFIX   = "connect";
    private static final String STARRED_SERVER_CODE_DOMAIN_SUFFIX   = ".dev.avayalive.com";
    private static final String UNSTARRED_SERVER_CODE_DOMAIN_PREFIX = "connect";
    private static final String UNSTARRED_SERVER_CODE_DOMAIN_SUFFIX = ".avayalive.com";
}
