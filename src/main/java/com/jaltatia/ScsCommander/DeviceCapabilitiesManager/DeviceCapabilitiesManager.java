/*
 * Loads per-device settings from a bundled XML asset and serves them as typed values. On
 * application start or restart, initialize records every String field of android.os.Build by name,
 * then parseAssetFile streams the asset through parse, which picks the first <device> section
 * whose attributes all match those Build values as regular expressions. Within that section,
 * parseMatchingDeviceSettings chooses the <android_os> block with the highest version not above
 * the running SDK level. parseAndroidVersionSection then copies that block's child elements into
 * mDeviceSpecificSettings. Only after that is the ready flag set and a broadcast sent, so the
 * getters return the caller's defaults until then.
 */
package com.jaltatia.ScsCommander.DeviceCapabilitiesManager;

import android.content.Intent;
import android.os.Build;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.utils.ToStringHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceCapabilitiesManager implements CommanderMgrComponentIf
{
	//========================================================================
	// Public Explicit Constant Definitions
	//========================================================================
	public static final String  DEVICE_XML_TAG = "device";
	public static final String  DISPLAY_NAME_TAG = "display_name";
	public static final String  ANDROID_OS_TAG = "android_os";
	/**
	 * Same text as VERSION_XML_TAG but a different role: this is the attribute on <android_os>,
	 * while VERSION_XML_TAG is an element whose text goes into mVersion.
	 */
	public static final String  OS_VERSION_ATTRIBUTE = "version";
	public static final String  VERSION_XML_TAG = "version";
	public static final String  DEVICE_DESCRIPTOR_FILENAME = "device_capabilities.xml";
	public static final String  CAPABILITY_DESC_ASSET_SUBDIR_NAME = "capabilitydescriptors/device";
	/**
	 * Action of the broadcast sent by announceCapabilitiesSet once loading finishes; receivers can
	 * then read settings through the getters.
	 */
	public static final String  DEVICE_CAPABILITIES_OBTAINED_INTENT = "com.jaltatia.ScsCommander.DeviceCapabilitiesManager.DEV_CAPS_IN";
	
   //========================================================================
   // Instance Property Definitions:
   //========================================================================
   private HashMap<String, String>   mBuildValues = new HashMap<String, String>();
   /**
    * Tag name to text for the children of the chosen <android_os> section; emptied before each
    * load and whenever parsing fails, and read by every getter.
    */
   private HashMap<String, String>   mDeviceSpecificSettings = new HashMap<String, String>();
   private String      mVersion;
   private String      mDeviceDisplayName;
   
   /**
    * Set true at the end of initialize even when the asset could not be opened or parsed; in that
    * case the map is empty and every getter returns its default.
    */
   private boolean mbCapabilitiesSet;
   
   
   
   //========================================================================
   // Reference to Class' Logger Instance:
   //========================================================================
   private static ScsLog  Log  =  new ScsLog( DeviceCapabilitiesManager.class );

   //========================================================================
   // Reference to Application Singleton instance
   //========================================================================
   private ScsCommander mApp;
   
   
   //========================================================================
   // Constructors
   //========================================================================

	public DeviceCapabilitiesManager( ScsCommander bci_app )
	{
		// Used to send the completion broadcast; the asset itself is opened through
		// ScsCommander.getInstance().
		mApp = bci_app;
	}
	
   //========================================================================
   // Public Methods: (from ScsCommanderMgrComponentIf )
   //========================================================================

	@Override
   public String getComponentName() 
   {
      return "DeviceCapabilitiesManager";
   }

	@Override
   public void onApplicationStarted( ScsCommander bci_app )
   {
      // Start and restart both run the full load, so Build values are recorded again and the
      // settings map is rebuilt from scratch.
      initialize();
   }

	@Override
   public void onApplicationRestarted( ScsCommander bci_app )
   {
      initialize();
   }

	@Override
	public void onScsAgentServiceBound( ScsCommander bci_app, ScsAgentService.LocalBinder gAgentBinder )
	{
		;
	}
	
	
	@Override
	public void onAppOperational( ScsCommander bci_app, ServerInformation server_info )
	{
		;
	}
	
	
	@Override
   public void onApplicationReconnect(ScsCommander bci_app, ScsAgentService.LocalBinder gAgentBinder) 
   {
	   ;
   }

	@Override
	public void onScsAgentServiceUnbound( ScsCommander bci_app )
	{
		;
	}

	@Override
	public void onApplicationShutdown( ScsCommander bci_app, ScsCommander.AppShutdownOrigin shutdownOrigin )
	{
		terminate();
	}
	
	
   @Override
	public void onXmppConnected( ScsCommander bci_app, XmppConnection xmppConnection, boolean reconnection )
	{
		;
	}

	
	@Override
   public void onXmppDisconnected( ScsCommander bci_app )
   {
	   ;
   }

	
	@Override
	public void onUserImInfoObtained( ScsCommander bci_app, ScsUserImInfo userImInfo )
	{
		;
	}
	

   @Override
   public void onNetworkConnected( ScsCommander bci_app )
   {
	   ;
   }

   @Override
   public void onNetworkDisconnected( ScsCommander bci_app )
   {
	   ;
   }

   @Override
   public boolean onApplicationSettingsChanged(ScsCommander bci_app)
   {
      return false;
   }

	@Override
	public void onMediaMounted( ScsCommander bci_app )
	{
		;
	}

	
	@Override
	public void onMediaUnMounted( ScsCommander bci_app )
	{
		;
	}

	
   //========================================================================
   // Public Methods:
   //========================================================================
	public boolean areCapabilitiesReady()
	{
		return mbCapabilitiesSet;
	}
	

	/**
 	 * @param property_name
 	 * @param default_value
 	 * 
 	 * @return String value for named setting.  Default value if setting not found or capabilities not ready
 	 */
	public String getDeviceStringSetting( String property_name, String default_value )
	{
		// Example: with settings {a=x} and capabilities ready, ("a","d") gives "x" and ("b","d")
		// gives "d", as does any call made before initialize finishes.
		String  result = default_value;
		if ( areCapabilitiesReady() )
		{
			String  value = mDeviceSpecificSettings.get( property_name );
			if ( value != null )
			{
				result = value;
			}
		}
		
		return result;
	}
	
	
	/**
	 * @param property_name
	 * @param default_value
	 * 
	 * @return integer value for named setting.  Default value if setting not found or capabilities not ready
	 * 
	 * @throws NumberFormatException
	 */
	public int getDeviceIntSetting( String property_name, int default_value ) throws NumberFormatException
	{
		int  result = default_value;
		if ( areCapabilitiesReady() )
		{
			String  value = mDeviceSpecificSettings.get( property_name );
			// A stored value that is not a decimal integer, such as "12a", makes parseInt throw,
			// and the exception reaches the caller instead of falling back to the default.
			try
			{
				if ( value != null )
				{
					result = Integer.parseInt( value );
				}
			}
			catch ( NumberFormatException nfe )
			{
				throw nfe;
			}
		}
		
		return result;
	}
	
	
	/**
	 * @param property_name
	 * @param default_value
	 * 
	 * @return boolean value for named setting.  Default value if setting not found or capabilities not ready
	 */
	public boolean getDeviceBooleanSetting( String property_name, boolean default_value )
	{
		boolean  result = default_value;
		if ( areCapabilitiesReady() )
		{
			String  value = mDeviceSpecificSettings.get( property_name );
			if ( value != null )
			{
				// Boolean.parseBoolean yields true only for "true" in any letter case; any other
				// stored text, such as "yes" or "1", yields false, overriding a default of true.
				result = Boolean.parseBoolean( value );
			}
		}
		
		return result;
	}
	
	/**
	 * @param property_name
	 * @param default_value
	 * 
	 * @return double value for named setting.  Default value if setting not found or capabilities not ready
	 * 
	 * @throws NumberFormatException
	 */
	public double getDeviceDoubleSetting( String property_name, double default_value ) throws NumberFormatException
	{
		double  result = default_value;
		if ( areCapabilitiesReady() )
		{
			String  value = mDeviceSpecificSettings.get( property_name );
			// Double.parseDouble accepts forms such as "1.5" or "2e3"; unparsable text throws
			// NumberFormatException to the caller, as in the integer getter.
			try
			{
				if ( value != null )
				{
					result = Double.parseDouble( value );
				}
			}
			catch ( NumberFormatException nfe )
			{
				throw nfe;
			}
		}
		
		return result;
	}
	
	//========================================================================
	// Private Methods:
	//========================================================================
	private void initialize()
	{
		// grab all the BuildValues, put in the map by member name
		Field[]  fields = Build.class.getDeclaredFields();
		
		Log.d( "ScsCommander", "DeviceCapabilitiesManager: Build values for device running OS version " + Build.VERSION.SDK_INT );
		Log.d( "ScsCommander", "==========================================================================" );
		// getDeclaredFields covers Build itself, not nested classes such as Build.VERSION, and
		// only String-typed fields are kept, so only those names can serve as selector attributes.
		for ( Field field : fields )
		{
			try
			{
				if ( field.getType() == String.class )
				{
	           // get(null) reads a static field; an exception for any one field is logged and the
	           // loop moves on to the next.
	           String  value = (String)field.get(null);
	           
	           mBuildValues.put( field.getName(), value );
	           
	           Log.d( "ScsCommander",  field.getName() + " -> '" + value + "'" );
				}
			}
			catch ( Exception e )
			{
				Log.d( "ScsCommander", "DeviceCapabilitiesManager: caught exception " + e.getMessage(), e ); 
			}
      }
		Log.d( "ScsCommander", "==========================================================================" );
		
		// Must run after the Build values are recorded, because device matching reads them.
		parseAssetFile();
		
		Log.d( "ScsCommander", "initialize: found following device capabilities: " + ToStringHelper.toString( mDeviceSpecificSettings ) );
		mbCapabilitiesSet = true;
		
		// Announce we're done.
		announceCapabilitiesSet();
	}

	
	private void parseAssetFile()
	{
		InputStream in_s = null;;
		
		try
		{
			// Clearing first means a restart never keeps settings from an earlier load, and a
			// missing asset leaves the map empty.
			mDeviceSpecificSettings.clear();
			in_s = new BufferedInputStream( ScsCommander.getInstance().getAssets().open( CAPABILITY_DESC_ASSET_SUBDIR_NAME + File.separator + DEVICE_DESCRIPTOR_FILENAME ) );
			boolean  bParseSucceeded = parse( in_s );
			
			// parse can fail after some entries were already added, so the map is cleared rather
			// than serving a partial set.
			if ( !bParseSucceeded )
			{
				Log.d( "ScsCommander", "parseAssetFile: parse failed - clear all device settings" );
				mDeviceSpecificSettings.clear();
			}
		}
		catch ( Exception e )
		{
			Log.e( "ScsCommander", "initializeCapabilitiesFromAsset threw " + e.getMessage(), e );
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed whether parsing succeeded, failed or threw; a failing close is
			// only logged.
			if ( in_s != null )
			{
				try
				{
					in_s.close();
				}
				catch ( IOException ioe )
				{
					Log.e( "ScsCommander", "initializeCapabilitiesFromAsset close threw " + ioe.getMessage(), ioe );
					ioe.printStackTrace();
				}
			}
		}
	}

	
	private void announceCapabilitiesSet()
	{
		Intent in = new Intent();
		in.setAction( DEVICE_CAPABILITIES_OBTAINED_INTENT );
		
		// Sent through the application object held in mApp.
		mApp.sendBroadcast( in );
	}
	
	
	private boolean parse( String xml )
	{
		return false;
	}
	

	/**
	 * Returns the result of parseMatchingDeviceSettings for the first matching <device>. If no
	 * section matches, it reaches END_DOCUMENT and returns true with the map left empty, so the
	 * getters give defaults. Any parser exception returns false.
	 */
	private boolean parse( InputStream asset_s )
	{
		XmlPullParserFactory  pp_factory;
		XmlPullParser         xml_parser;
		
		try
		{
			pp_factory = XmlPullParserFactory.newInstance();
			xml_parser = pp_factory.newPullParser();
			// A null encoding lets the parser work out the encoding from the stream itself.
			xml_parser.setInput( asset_s, null );
			
			int eventType = xml_parser.getEventType();
			String  currentTag = null;
			int     deviceSectionPosition = 0;
			
			while ( eventType != XmlPullParser.END_DOCUMENT )
			{
				switch ( eventType )
				{
					case XmlPullParser.START_TAG:
						// detect device start  <device>
						currentTag = xml_parser.getName();
						// nextText leaves the parser on </version>, which the next() at the bottom
						// of the loop then steps past.
						if ( currentTag.equals( VERSION_XML_TAG ) )
						{
							mVersion = xml_parser.nextText();
							Log.d( "ScsCommander", "parse: device descriptor version = " + mVersion );
						} 
						else if ( currentTag.equals( DEVICE_XML_TAG ) )
						{
							// Sections are tried in document order and the first match wins; a
							// <device> with no attributes matches every device, so sections placed
							// after it are never reached.
							if ( doesDeviceMatchSelector( xml_parser ) )
							{
								Log.d( "ScsCommander", "parse: found match at device section index " + deviceSectionPosition );
								// Steps off the <device> start tag so parseMatchingDeviceSettings
								// begins at the first event inside the section.
								eventType = xml_parser.next();	  // skip device tag and continue
								return parseMatchingDeviceSettings( xml_parser );
							}
							else
							{
								// no match, move on to next device tag
								deviceSectionPosition++;
							}
						}
						break;
						
					default:
						break;
		      }
				
				// Move to the next event.
				eventType = xml_parser.next();
			}
		}
		catch ( Exception e )
		{
			Log.e( "ScsCommander", "initializeCapabilitiesFromAsset threw " + e.getMessage(), e );
			e.printStackTrace();
			return false;
		}
		
		return true;
   }
	
	
	private boolean doesDeviceMatchSelector( XmlPullParser xml_parser )
	{
		// Starts true so a <device> with no attributes acts as a catch-all; any failing attribute
		// turns it false and ends the loop.
		boolean  bResult = true;
		int      attrCount = xml_parser.getAttributeCount();
		String   attrName, attrValue, buildFieldValue;
		
		Log.d( "ScsCommander", "doesDeviceMatchSelector: attributeCount = " + attrCount );
		
		if ( attrCount == 0 )
		{
			// <device> tag has no attributes - default to catch all
		}
		else
		{
			for ( int a = 0; a < attrCount; a++ )
			{
				attrName = xml_parser.getAttributeName( a );
				attrValue = xml_parser.getAttributeValue( a );
				
				Log.d( "ScsCommander", "doesDeviceMatchSelector: attribute " + attrName + " = " + attrValue );
				
				try
				{
					// A Build field whose value is null is stored as null and takes the else
					// branch, the same as a name Build does not define.
					buildFieldValue = mBuildValues.get( attrName );
					
					if ( buildFieldValue != null )
					{
						Log.d( "ScsCommander", "doesDeviceMatchSelector: BuildFieldValue = " + buildFieldValue );
						
						// Each attribute value is a regular expression, matched case-insensitively
						// against the whole Build value, and every attribute must match. Example:
						// MODEL="ab.*" matches "AB-100" but not "XAB", because matches() requires
						// the full string to fit.
						Pattern  ptn = Pattern.compile( attrValue, Pattern.CASE_INSENSITIVE );
						Matcher  m = ptn.matcher( buildFieldValue );
						
						if ( !m.matches() )
						{
							bResult = false;
							Log.d( "ScsCommander", "doesDeviceMatchSelector: " + buildFieldValue + " did not match pattern " + attrValue );
							break;
						}
					}
					else
					{
						// attribute name does not exist within Build class
						// We cannot do a match based on a non-existent field
						Log.d( "ScsCommander", "doesDeviceMatchSelector: android.os.Build does not define a field called " + attrName + "; No match" );
						bResult = false;
						break;
					}
				}
				catch ( Exception e )
				{
					// An invalid pattern makes Pattern.compile throw, which counts as no match.
					Log.d( "ScsCommander", "doesDeviceMatchSelector: caught exception: " + e.getMessage(), e );
					bResult = false;
					break;
				}
			}
		}
		
		return bResult;
	}
	
	
	private boolean parseMatchingDeviceSettings( XmlPullParser xml_parser )
	{
		Log.d( "ScsCommander", "parseMatchingDeviceSettings: " );
		
		try
		{
			int  currentVersion = Build.VERSION.SDK_INT;
			// With -1 as the starting best, the first qualifying section is always taken: its
			// diff, currentVersion - v, is below currentVersion + 1 for any v of 0 or more.
			int  bestDeviceSectionAndroidVersion = -1;  // -1 is invalid version
			
			// Find the <android_os> tag that has a version attribute that is the best match for current OS version
			// Search for end of device section.
			
			int eventType = xml_parser.getEventType();
			while ( eventType != XmlPullParser.END_DOCUMENT )
			{
				String  tagName = xml_parser.getName();
				
				if ( eventType == XmlPullParser.END_TAG )
				{
					if ( tagName.equals( DEVICE_XML_TAG ) )
					{
						Log.d( "ScsCommander", "parseMatchingDeviceSettings: end of device section reached.  Best android version fit: " + bestDeviceSectionAndroidVersion );
						return true;
					}
				}
				else if ( eventType == XmlPullParser.START_TAG )
				{
					if ( tagName.equals( ANDROID_OS_TAG ) )
					{
						// parse version
						String  attr_version = xml_parser.getAttributeValue( null, OS_VERSION_ATTRIBUTE );
						if ( attr_version != null )
						{
							try
							{
								Integer  versionOfOS = Integer.parseInt( attr_version );
								
								// OS versions older than currentVersion are fine, newer ones are not
								if ( versionOfOS <= currentVersion )
								{
									// Example: running SDK 23 with sections 19, 21 and 26 in that
									// order, 19 is taken (diff 4 < 24), 21 replaces it (2 < 4),
									// and 26 is skipped as newer, leaving the settings of 21. A
									// repeated version is not taken again because the comparison
									// is strict.
									int  diff = currentVersion - versionOfOS;
									
									// accept the version IF it is closer to current than previous bestfit
									if ( diff < (currentVersion - bestDeviceSectionAndroidVersion ) )
									{
										Log.d( "ScsCommander", "parseMatchingDeviceSettings: parsing section for os version " + versionOfOS );	
										bestDeviceSectionAndroidVersion = versionOfOS;
										
										// Parse Android version properties, storing in map, up to </android_os>
										mDeviceSpecificSettings.clear();
										xml_parser.next();   // skip past the start_tag.  
										if ( parseAndroidVersionSection( xml_parser ) )
										{
											// if exact, stop looking for best match
											if ( bestDeviceSectionAndroidVersion == currentVersion )
											{
												return true;
											}
										}
										else
										{
											Log.e( "ScsCommander", "parseMatchingDeviceSettings: parseAndroidVersionSection returned an error - all bets are off; abort" );
											return false;
										}
									}
								}
							}
							catch ( Exception e )
							{
								// A non-numeric version attribute lands here; the section is
								// skipped and scanning continues.
								Log.e( "ScsCommander", "parseMatchingDeviceSettings: caught exception " + e.getMessage(), e );
							}
						}
						else
						{
							Log.e( "ScsCommander", "parseMatchingDeviceSettings: android_os tag does not have a version attribute - skip" );
						}
					}
					else if ( tagName.equals( DISPLAY_NAME_TAG ) )
					{
						mDeviceDisplayName = xml_parser.nextText();   // consumes the text to </display_name>
						
						Log.d( "ScsCommander", "parseMatchingDeviceSettings: Device Display Name = "  + mDeviceDisplayName );	
					}
				}
				
				// Move to the next event.
				eventType = xml_parser.next();
			}	
		}
		catch ( Exception e )
		{
			Log.d( "ScsCommander", "parseMatchingDeviceSettings: caught exception: " + e.getMessage(), e );
			return false;
		}

		// Missing device tag
		mDeviceSpecificSettings.clear();
		Log.e( "ScsCommander", "parseMatchingDeviceSettings: no </device> detected" );
		return false;  
	}
	
	
	// Parses tags under a starting <android_os> tag up to an </android_os> tag
	// Settings parsed are put into mDeviceSpecificSettings.  the caller needs to clear the map if parse fails
	private boolean parseAndroidVersionSection( XmlPullParser xml_parser )
	{
		try
		{
			int eventType = xml_parser.getEventType();
			String  currentTag = null;
			
			while ( eventType != XmlPullParser.END_DOCUMENT )
			{
				currentTag = xml_parser.getName();
				
				if ( eventType == XmlPullParser.END_TAG )
				{
					// Only </android_os> ends the section; end tags of the children are stepped
					// over.
					if ( currentTag.equals( ANDROID_OS_TAG ) )
					{
						Log.d( "ScsCommander", "parseAndroidVersionSection: android_os section reached" );
						return true;
					}
				}
				else if ( eventType == XmlPullParser.START_TAG )
				{
					// nextText needs text-only content, so a child with nested elements throws,
					// and the resulting false makes the caller abort. A repeated tag overwrites
					// the earlier value, and an empty element stores an empty string.
					String  tagValue = xml_parser.nextText();   // consumes the text to the end tag
					mDeviceSpecificSettings.put( currentTag, tagValue );
				}
				
				// Move to the next event.
				eventType = xml_parser.next();
			}	
		}
		catch ( Exception e )
		{
			Log.d( "ScsCommander", "parseMatchingDeviceSettings: caught exception: " + e.getMessage(), e );
			return false;
		}
		
		// Missing android_os tag
		mDeviceSpecificSettings.clear();
		Log.e( "ScsCommander", "parseMatchingDeviceSettings: no </android_os> detected" );
		return false;
	}	
	
	
	private void terminate()
	{
		
	}

}
