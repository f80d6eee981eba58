package com.jaltatia.ScsCommander.ServerCapabilitiesManager;

import android.content.Intent;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/***
 * This class is responsible for determining what capabilities the server
 * supports, based on the server information and the capability descriptors
 * bundled with the application, and providing that information to the
 * application.
 * 
 * 
 */
public class ServerCapabilitiesManager implements CommanderMgrComponentIf {

  /***
   * Class to hold information about a capability. The information includes the
   * capability value and (if any) a string resource name that points to an
   * application string that can be used when alerting the user about the
   * capability.
   * 
   * 
   */
  public class CapabilityInfo {
    // capability value
    private String mValue;

    // string resource name
    private String mNamedString;

    /***
     * @param value
     * @param namedString
     */
    public CapabilityInfo(final String value, final String namedString) {
      mValue = value;
      mNamedString = namedString;
    }

    /***
     * returns the string resource name associated with this capability
     * 
     * @return String
     */
    public String getNamedString() {
      return mNamedString;
    }

    /***
     * returns the capability value
     * 
     * @return String
     */
    public String getValue() {
      return mValue;
    }
  };

  public static final String ELEMENT_SEPARATOR = "_";

  /**
   * Descriptor filenames carry their version after this separator, e.g. "srv_var_v_3.0-12.xml" for
   * server type "srv", variant "var" and version "3.0-12".
   */
  public static final String VERSION_ELEMENT_SEPARATOR = ELEMENT_SEPARATOR + "v" + ELEMENT_SEPARATOR;

  private static final String CAPABILITY_DESCRIPTOR_FILENAME_SUFFIX = ".xml";

  private static final String DEFAULT_CAPABILITY_DESCRIPTOR_FILENAME = "default.xml";

  private static final String CAPABILITIES_XML_TAG = "Capabilities";

  private static final String CAP_DESC_INCLUDE_ELEM = "include";

  private static final String CAPABILITY_DESC_ASSET_SUBDIR_NAME = "capabilitydescriptors/server";
  
  public static final String SERVER_CAPABILITIES_OBTAINED_INTENT  = "com.jaltatia.ScsCommander.CapabilitiesManager.CAPS_IN";

  // list of capability strings we currently care about
 
  // enterprise directory support
  public static final String CAP_ENTERPRISE_DIRECTORY_SUPPORT = "EnterpriseDirectory";

  // personal directory support
  public static final String CAP_PERSONAL_DIRECTORY_SUPPORT = "PersonalDirectory";

  // call logs support
  public static final String CAP_CALL_LOGS_SUPPORT = "CallLogs";

  // call recording support
  public static final String CAP_CALL_RECORDING_SUPPORT = "CallRecording";

  // voicemail deleted folder
  public static final String CAP_VOICEMAIL_DELETED_FOLDER = "VmDeletedFolder";

  // change password support
  public static final String CAP_CHANGE_PASSWORD_SUPPORT = "ChangePassword";
  
  // count of external calls received support
  public static final String CAP_QUERY_EXTERNAL_CALLS_SUPPORT = "QueryExternalCalls";

  // count of voicemail messages received support
  public static final String CAP_QUERY_VOICEMAIL_MESSAGE_SUPPORT = "QueryVoicemailMessage";

  // move calls support
  public static final String CAP_MOVE_CALLS_SUPPORT = "MoveCalls";
  
  // User contact information from PAUC
  public static final String CAP_USER_CONTACT_INFO_SUPPORT = "PaucUserContactInfo";

  // telephony DND control support
  public static final String CAP_TELEPHONY_DND_CONTROL_SUPPORT = "TelephonyDndControl";

  public static final String CAP_ROSTER_GROUP_FILTERING_SUPPORT = "FilterByRosterGroup";
  
  public static final String CAP_VOICEMAIL_SAVED_FOLDER = "VmSavedFolder";
  
  // Does the server provide us VoIP functionality
  public static final String CAP_VOIP_SUPPORT = "Voip";
  
  public static final String CAP_MOBILE_CALL_TWINNING_SUPPORT = "MobileTwinning";

  public static final String CAP_MOBILE_CALL_TWINNING_FEATURE_STATE_REPORTING_SUPPORT = "MobileTwinningFeatureStateReporting";

  // CLASS MEMBERS
  private static ScsLog Log = new ScsLog(ServerCapabilitiesManager.class);

  // capabilities related data (in map for easy access)
  private HashMap<String, CapabilityInfo> mCapabilities = new HashMap<String, CapabilityInfo>();

  /**
   * False until onAppOperational has loaded descriptors. It is cleared again on shutdown, on XMPP
   * disconnect, and on an XMPP connect without reconnectAll.
   */
  private boolean mbCapabilitiesSet;
  
  private ScsCommander mApp;

  private ServerInformation mServerInformation;

  public ServerCapabilitiesManager(ScsCommander app) {
    mApp = app;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#getComponentName()
   */
  @Override
  public String getComponentName() {
    return ServerCapabilitiesManager.class.getSimpleName();
  }

  /***
   * Called when the application is operational; determines the server
   * capabilities from the given server information and announces them.
   * 
   * @param app
   *          ScsCommander
   * @param serverInformation
   *          ServerInformation
   */
  @Override
  public void onAppOperational(ScsCommander app, ServerInformation serverInformation) {
    mServerInformation = serverInformation;
    Log.d("ScsCommander", "onAppOperational: obtained server information: " + mServerInformation.toString());

    initializeCapabilities(mServerInformation);
    // The flag is set before the broadcast so that receivers calling isSupported see the
    // capabilities as ready.
    mbCapabilitiesSet = true;
    announceCapabilitiesSet();
  }    

  public boolean areCapabilitiesReady() {
    return( mbCapabilitiesSet );
  }
  public boolean isCurrentServerKnownToApp() {
    // A name is stored only after some descriptor has matched, so this stays false until a server
    // has been recognised at least once.
    final String descriptorAssetName = ScsSharedPreferences.getInstance().getString(ScsSharedPreferences.getCapabilityDescriptorAssetNameKey(), null);
    return( descriptorAssetName != null );
  }
  
  /**
   * defaultResult is returned when capabilities are not ready (unless ignored), the capability is
   * unknown, or its value is null. Any other value that is not "true" (case-insensitive) gives
   * false, not defaultResult.
   */
  public boolean isSupported(final String cap, final boolean defaultResult, final boolean ignoreWhetherCapabilitiesAreReady) {
    boolean result = defaultResult;
    if( areCapabilitiesReady() || ignoreWhetherCapabilitiesAreReady ) {
      // Keys are stored lowercased, so lookups are case-insensitive. A null cap throws
      // NullPointerException.
      final CapabilityInfo capInfo = mCapabilities.get(cap.toLowerCase());
      if( null != capInfo ) {
        final String capValue = capInfo.getValue();
        if( null != capValue ) {
          try {
            result = Boolean.valueOf(capInfo.getValue());
          } catch (Exception e) {
            e.printStackTrace();
            Log.e("ScsCommander", "isSupported: feature named " + cap + " has invalid value (should be true or false): " + capInfo.getValue());
          }
        }
      }
    }
    return( result );
  }
  
  /***
   * Returns the server capability setting value given the capability name.
   * A null value will be returned if the specified capability name is unknown
   * or has not been assigned a value.
   * 
   * @param cap String
   * @return String
   */
  public String getCapabilitySettingValue(String cap) {
    // Unlike isSupported, this does not check whether capabilities are ready, so it can return
    // values left from an earlier load.
    final CapabilityInfo capInfo = mCapabilities.get(cap.toLowerCase());
    final String result;
    if( null != capInfo ) {
      result = capInfo.getValue();
    } else {
      result = null;
    }
    return( result );
  }
  
  
  /***
   * Returns the application string resource named by the capability, or the
   * given default string if the capability is unknown, names no string, or the
   * named string resource does not exist.
   * 
   * 
   * @param capabilityName
   *          String
   * @param defaultString
   *          String
   * @return String
   */
  public String getCapabilityDetailString(final String capabilityName, final String defaultString) {
    // Look in the server capability map for technical description
    CapabilityInfo capInfo = mCapabilities.get(capabilityName.toLowerCase());
    if (capInfo == null || capInfo.getNamedString() == null) {
      return defaultString;
    }
    // getIdentifier returns 0 when no such string exists. getString(0) then throws, and the catch
    // below falls back to defaultString.
    final int resourceId = mApp.getApplicationContext().getResources().getIdentifier(capInfo.getNamedString(), "string",
        mApp.getApplicationContext().getPackageName());

    try {
      return mApp.getApplicationContext().getResources().getString(resourceId);
    } catch (Exception e) {
      Log.e("ScsCommander", "getCapabilityDetailString: no string resource for named string " + capInfo.getNamedString());
    }

    return defaultString;
  }

  /***
   * Initializes the capabilities from the capability descriptor remembered
   * for the user-entered server, if any.
   */
  private void initializeCapabilities(final String server) {
    // recall capability descriptor that was configured based on user-entered server (if any)
    final String capabilityDescriptorAssetFile = ScsSharedPreferences.getInstance().getString(ScsSharedPreferences.getCapabilityDescriptorAssetNameKey(), null);
    Log.d("ScsCommander", "initializeCapabilities: Recalling cap descriptor for user-entered server: " + server + "; desc=" + capabilityDescriptorAssetFile);
    if( capabilityDescriptorAssetFile != null ) {
      initializeCapabilitiesFromAsset(capabilityDescriptorAssetFile);
    }
  }
    
  /**
   * Builds candidate filenames from most to least specific and loads only the first that exists.
   * For type "srv", variant "var", version "3.0" and build "12", the order is:
   * srv_var_v_3.0-12.xml, the highest srv_var_v_*.xml not above 3.0-12, srv_var.xml,
   * srv_v_3.0-12.xml, the highest srv_v_*.xml not above 3.0-12, srv.xml, then default.xml.
   */
  private void initializeCapabilities(final ServerInformation serverInfo) {
    final List<FilenameMatcher> filenameMatchers = new LinkedList<FilenameMatcher>();
    if (serverInfo != null && serverInfo.getServerType() != null) {
      // The map is cleared only when a server type is known. Otherwise the old entries remain and
      // only default.xml is tried on top of them.
      mCapabilities.clear();
      final String serverName = serverInfo.getServerType();
      if (serverName != null && serverName.length() > 0 ) {
        // Prepare list of filename matchers in preference order for our capability descriptor
        final String variantName = serverInfo.getVariant();
        String versionString = serverInfo.getVersion();
        // The build number is appended only when a version exists. A build number without a
        // version is ignored.
        if (versionString != null && serverInfo.getBuildNumber() != null) {
          versionString = versionString + "-" + serverInfo.getBuildNumber();
        }
      
        if( variantName != null && variantName.length() > 0 ) {
          if( versionString != null && versionString.length() > 0 ) {
            filenameMatchers.add(new ExactFilenameMatcher(serverName + ELEMENT_SEPARATOR + variantName + VERSION_ELEMENT_SEPARATOR + versionString + CAPABILITY_DESCRIPTOR_FILENAME_SUFFIX));
            filenameMatchers.add(new VersionedFilenameMatcher(serverName + ELEMENT_SEPARATOR + variantName, versionString, CAPABILITY_DESCRIPTOR_FILENAME_SUFFIX));
          }
          filenameMatchers.add(new ExactFilenameMatcher(serverName + ELEMENT_SEPARATOR + variantName + CAPABILITY_DESCRIPTOR_FILENAME_SUFFIX));
        }
        if( versionString != null && versionString.length() > 0 ) {
          filenameMatchers.add(new ExactFilenameMatcher(serverName + VERSION_ELEMENT_SEPARATOR + versionString + CAPABILITY_DESCRIPTOR_FILENAME_SUFFIX));
          filenameMatchers.add(new VersionedFilenameMatcher(serverName, versionString, CAPABILITY_DESCRIPTOR_FILENAME_SUFFIX));
        }
        
        filenameMatchers.add(new ExactFilenameMatcher(serverName + CAPABILITY_DESCRIPTOR_FILENAME_SUFFIX));
      }
    }

    // Always the last candidate, so any server falls back to default.xml if it is present.
    filenameMatchers.add(new ExactFilenameMatcher(DEFAULT_CAPABILITY_DESCRIPTOR_FILENAME));

    Log.d("ScsCommander", "initializeCapabilities: Looking for the following capability descriptors: " + filenameMatchers.toString());
    
    try {
      final String[] capabilityDescriptorAssetNames = ScsCommander.getInstance().getAssets().list(CAPABILITY_DESC_ASSET_SUBDIR_NAME);
      // If the asset directory is empty, nothing is loaded and the remembered descriptor name is
      // left unchanged.
      if( capabilityDescriptorAssetNames != null && capabilityDescriptorAssetNames.length > 0 ) {
        for( final FilenameMatcher filenameMatcher : filenameMatchers ) {
          final String matchedFilename = filenameMatcher.matches(capabilityDescriptorAssetNames);
          if( null != matchedFilename ) {
            Log.d("ScsCommander", "initializeCapabilities: Found matching capability descriptor: " + matchedFilename);
            
            // remember capability descriptor for future use
            ScsSharedPreferences.getInstance().edit().putString(ScsSharedPreferences.getCapabilityDescriptorAssetNameKey(), matchedFilename).commit();

            initializeCapabilitiesFromAsset(matchedFilename);
            // The first matcher in preference order wins, so only one top-level descriptor (plus
            // its includes) is loaded.
            break;
          }
        }
      }
    } catch (IOException e) {
      // On failure the map stays as cleared above, and callers of isSupported get their defaults.
      Log.e("ScsCommander", "initializeCapabilities caught exception", e);
    }
  }

  private void initializeCapabilitiesFromAsset(final String filename) {
    BufferedInputStream is = null;

    Log.d("ScsCommander", "initializeCapabilitiesFromAsset from " + filename);

    try {
      // open capabilities descriptor asset file for configuration reading
      is = new BufferedInputStream(ScsCommander.getInstance().getAssets().open(CAPABILITY_DESC_ASSET_SUBDIR_NAME + File.separator + filename));
      final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      final XmlPullParser parser = factory.newPullParser();
      parser.setInput(is, null);

      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        // Skips everything before the first Capabilities element. next() moves past its start tag
        // so the child loop begins on its content.
        if (eventType == XmlPullParser.START_TAG && parser.getName().equals(CAPABILITIES_XML_TAG)) {
          parser.next();
          // Only the first Capabilities element is read; any later one in the file is ignored.
          initializeCapabilitiesFromXmlCapabilitiesTag(parser);
          break;
        }
        eventType = parser.next();
      }
    } catch (Exception ex) {
      Log.e("ScsCommander", "initializeCapabilitiesFromAsset threw " + ex.getMessage(), ex);
      ex.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          Log.e("ScsCommander", "initializeCapabilitiesFromAsset close threw " + e.getMessage(), e);
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Each child element is a capability whose name is the tag and whose value is its text. The loop
   * runs to END_DOCUMENT rather than to the end of Capabilities, so start tags after that element
   * are read as well. A child with nested elements makes nextText throw, which stops this file's
   * remaining entries but keeps those already stored.
   */
  private void initializeCapabilitiesFromXmlCapabilitiesTag(final XmlPullParser parser) {
    try {
      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
        if (eventType == XmlPullParser.START_TAG) {
          final String name = parser.getName();
          // The attribute must be read before nextText, which moves the parser off the start tag.
          final String valueStringResourceName = parser.getAttributeValue(null, "detailsStringName");
          final String value = parser.nextText();
          if (name.equalsIgnoreCase(CAP_DESC_INCLUDE_ELEM)) {
            final String otherFilename = value;
            // The included file is loaded at this point, so its entries override earlier ones in
            // this file and are overridden by later ones.
            initializeCapabilitiesFromAsset(otherFilename);
          } else {
            Log.d("ScsCommander", "initializeCapabilitiesFromAsset: capability: " + name.toLowerCase() + " value: " + value + " detailsStringName: " + valueStringResourceName);
            // A repeated name, in any letter case, replaces the earlier value.
            mCapabilities.put(name.toLowerCase(), new CapabilityInfo(value, valueStringResourceName));
          }
        }
      }
    } catch (Exception ex) {
      Log.e("ScsCommander", "initializeCapabilitiesFromXmlCapabilitiesTag caugth exception", ex);
    }
  }

  private void announceCapabilitiesSet() {
    final Intent intentOut = new Intent();
    intentOut.setAction(ServerCapabilitiesManager.SERVER_CAPABILITIES_OBTAINED_INTENT);
    mApp.sendBroadcast(intentOut);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.jaltatia.ScsCommander.CommanderMgrComponentIf#onApplicationStarted(com
   * .jaltatia.ScsCommander.ScsCommander)
   */
  @Override
  public void onApplicationStarted(ScsCommander app) {
    initializeCapabilities(app.getUserEnteredServerName());
  }

  @Override
  public void onApplicationRestarted(ScsCommander app) {
    initializeCapabilities(app.getUserEnteredServerName());
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.jaltatia.ScsCommander.CommanderMgrComponentIf#onApplicationSettingsChanged
   * (com.jaltatia.ScsCommander.ScsCommander)
   */
  @Override
  public boolean onApplicationSettingsChanged(ScsCommander app) {
    initializeCapabilities(app.getUserEnteredServerName());

    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onApplicationShutdown()
   */
  @Override
  public void onApplicationShutdown(ScsCommander app, com.jaltatia.ScsCommander.ScsCommander.AppShutdownOrigin origin) {
    mbCapabilitiesSet = false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#
   * onApplicationReconnect(com.jaltatia.ScsCommander.ScsCommander)
   */
  @Override
  public void onApplicationReconnect(ScsCommander theApp, ScsAgentService.LocalBinder mBinderToScsAgentService) {
    // Nothing to do here
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.jaltatia.ScsCommander.CommanderMgrComponentIf#onNetworkConnected(com.jaltatia
   * .ScsCommander.ScsCommander)
   */
  @Override
  public void onNetworkConnected(ScsCommander theApp) {
    // Nothing to do here
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.jaltatia.ScsCommander.CommanderMgrComponentIf#onNetworkDisconnected(com
   * .jaltatia.ScsCommander.ScsCommander)
   */
  @Override
  public void onNetworkDisconnected(ScsCommander theApp) {
    // Nothing to do here
  }

  @Override
  public void onMediaMounted(ScsCommander theApp) {
    // Nothing to do here
  }

  @Override
  public void onMediaUnMounted(ScsCommander theApp) {
    // Nothing to do here
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.jaltatia.ScsCommander.CommanderMgrComponentIf#onScsAgentServiceBound(com
   * .jaltatia.ScsCommander.ScsCommander,
   * com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.LocalBinder)
   */
  @Override
  public void onScsAgentServiceBound(ScsCommander theApp, ScsAgentService.LocalBinder mBinderToScsAgentService) {
    // Nothing to do here
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.jaltatia.ScsCommander.CommanderMgrComponentIf#onScsAgentServiceUnbound(
   * com.jaltatia.ScsCommander.ScsCommander)
   */
  @Override
  public void onScsAgentServiceUnbound(ScsCommander theApp) {
    // Nothing to do here
  }

  @Override
  public void onXmppConnected(ScsCommander theApp, XmppConnection xmppConnection, boolean reconnectAll) {
    // A connect with reconnectAll keeps the current capabilities ready. Any other connect waits
    // for onAppOperational to load them again.
    if( ! reconnectAll ) {
      mbCapabilitiesSet = false;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onXmppDisconnected(com
   * .jaltatia.ScsCommander.ScsCommander)
   */
  @Override
  public void onXmppDisconnected(ScsCommander theApp) {
    mbCapabilitiesSet = false;
  }

  @Override
  public void onUserImInfoObtained(ScsCommander theApp, ScsUserImInfo imInfo) {
    // nothing to do here
  }


}
