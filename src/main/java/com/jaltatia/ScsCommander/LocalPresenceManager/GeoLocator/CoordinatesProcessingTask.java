package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes one fix to an ScsLocation at the requested precision and reports it to the
 * listener at most once; execute runs on the caller's thread.
 */
public class CoordinatesProcessingTask
{
	private static ScsLog	Log																									= new ScsLog(CoordinatesProcessingTask.class);

	private String																mFullJid;
	private Location															mLocation;
	private LocationPrecision													mPrecision;
	private CoordinatesProcessingResultListener	mListener													= null;
	/**
	 * Shared by every task; it must be set before the first execute, and it is replaced after a
	 * geocoder IOException.
	 */
	static Geocoder																sGeocoder;

	/**
	 * Sets the geocoder shared by all tasks
	 * 
	 * @param coder
	 *            A reference to a geocoder to use
	 */
	public static void setGeocoder(Geocoder coder)
	{
		sGeocoder = coder;
	}


	/**
	 * Ctor
	 * 
	 * @param Jid
	 *            JID of buddy whose coordinates are provided
	 * @param loc
	 *            A location object containing coordinates
	 * @param precision
	 *            The precision with which to process the coordinates
	 * @param listener
	 *            CoordinatesProcessingResultListener to update once done processing coordinates
	 */
	public CoordinatesProcessingTask( String Jid, Location loc, LocationPrecision precision, CoordinatesProcessingResultListener listener )
	{
		mFullJid = Jid;
		mLocation = loc;
		mPrecision = precision;
		mListener = listener;
	}

	/**
	 * Process coordinates and notify result listener
	 */
	public void execute()
	{
		// A task with a null listener, location or precision does nothing; the terminate sentinel
		// relies on this.
		if ( mListener != null && mLocation != null && mPrecision != null )
		{
			Address addr = null;
			ScsLocation theLoc = null;
			
			List<Address> addresses = null;
			try
			{
				// Only the first reverse-geocode result is used.
				addresses = sGeocoder.getFromLocation( mLocation.getLatitude(), mLocation.getLongitude(), 1 );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				// This task continues with no address; the new geocoder serves later tasks.
				sGeocoder = new Geocoder( ScsCommander.getInstance().getApplicationContext(), Locale.getDefault() );
			}
			catch ( Exception e )
			{
				// Any other failure, including an unset geocoder, ends the task without notifying
				// the listener.
				Log.e( "ScsCommander", "execute: getFromLocation generated exception " + e );
				return;
			}

			if ( addresses != null && !addresses.isEmpty() )
			{
				addr = addresses.get( 0 );

				// Replaces the address with one re-geocoded from coarser text; this is null if
				// that fails, which leads to the branches below.
				if (mPrecision.isObscurationRequired())
				{
					addr = obscureAddress( addr, mPrecision );
				} 
				else if ( mPrecision == LocationPrecision.TRACK )
				{
					// TRACK keeps the exact fix coordinates instead of those of the geocoded
					// address.
					addr.setLatitude( mLocation.getLatitude() );  
					addr.setLongitude( mLocation.getLongitude() );
				}
			}

			// If no address with coordinates is available, raw coordinates are reported only when
			// obscuration is not required; otherwise the listener is not called.
			if ( addr != null && addr.hasLatitude() && addr.hasLongitude() )
			{
				// ScsLocation takes longitude before latitude.
				theLoc = new ScsLocation( mFullJid,
											addr.getLongitude(),
											addr.getLatitude(),
											getStreetInfo( addr ) ,
											getNeighborhoodInfo( addr ) ,
											getCityInfo( addr ) ,
											getTerritoryInfo( addr ) ,
											getCountryInfo( addr ) ,
											mPrecision); 
				// The timestamp comes from the fix, not from when it was geocoded.
				theLoc.setDateFromEpoch( mLocation.getTime() );
				mListener.onCoordinatesProcessingDone( theLoc );
			}
			else if (!mPrecision.isObscurationRequired())
			{
				// No usable address could be resolved from the coordinates;
				// report the raw coordinates instead
				theLoc = new ScsLocation( mFullJid,
											mLocation.getLongitude(),
											mLocation.getLatitude(),
											null, 
											null, 
											null, 
											null, 
											null, 
											mPrecision); 
				theLoc.setDateFromEpoch( mLocation.getTime() );
				mListener.onCoordinatesProcessingDone( theLoc );
			}
		}
	}

	/**
	 * Obscure an Address object per the provided LocationPrecision
	 (e.g., remove a street address for limited location precision) 
	 * 
	 * @param src
	 *            Source address to obscure
	 * @param precision
	 *            Precision with which to obscure the source address
	 * @return Obscured Address on SUCCESS; null otherwise
	 */
	private Address obscureAddress(Address src, LocationPrecision precision)
	{
		// Returns null on any failure; the caller then reports nothing for precisions that need
		// obscuration.
		if ( src.hasLatitude() && src.hasLongitude() )
		{
			StringBuffer buf = new StringBuffer();
			String streetInfo = null;
			String neighborhoodInfo = null;
			String cityInfo = null;
			String territoryInfo = null;
			String countryInfo = null;

			// Each case falls through into every coarser level, so the query holds the chosen
			// level and all above it. For example, NEIGHBORHOOD gives "locality, sub-admin area,
			// admin area, country"; other precisions reach default and build no text.
			switch ( mPrecision )
			{
				case TRACK: // fall thru
				case STREET:
				{
					streetInfo = getStreetInfo( src );
					if ( streetInfo != null )
					{
						buf.append( streetInfo );
						buf.append( ", " );
					}
					// fall thru
				}

				case NEIGHBORHOOD:
				{
					neighborhoodInfo = getNeighborhoodInfo( src );
					if ( neighborhoodInfo != null )
					{
						buf.append( neighborhoodInfo );
						buf.append( ", " );
					}
					// fall thru
				}

				case CITY:
				{
					cityInfo = getCityInfo( src );
					if ( cityInfo != null )
					{
						buf.append( cityInfo );
						buf.append( ", " );
					}
					else if( neighborhoodInfo == null )
					{
						// With no sub-admin area, CITY falls back to the neighborhood name; the
						// null check keeps NEIGHBORHOOD and finer levels from appending it twice.
						neighborhoodInfo = getNeighborhoodInfo( src );
						if ( neighborhoodInfo != null )
						{
							buf.append( neighborhoodInfo );
							buf.append( ", " );
						}
					}
				}

				{
					// These unlabeled blocks belong to CITY, so they run for every level that
					// falls through to it.
					territoryInfo = getTerritoryInfo( src );
					if ( territoryInfo != null )
					{
						buf.append( territoryInfo );
						buf.append( ", " );
					}
				}

				{
					countryInfo = getCountryInfo( src );
					if ( countryInfo != null )
					{
						// No separator follows the country; if the country is missing, the text
						// ends with ", ".
						buf.append( countryInfo );
					}

					break;
				}

				default:
					break;
			}
			
			for ( int i = 0; i <= src.getMaxAddressLineIndex(); ++i)
			{
				Log.d( "ScsCommander", "Address line: " + src.getAddressLine( i ) );
			}
			

			Log.d( "ScsCommander", "Subthouroughfare: " + src.getSubThoroughfare());
			Log.d( "ScsCommander", "thouroughfare: " + src.getThoroughfare());
			Log.d( "ScsCommander", "sublocality: " + src.getSubLocality());
			Log.d( "ScsCommander", "locality: " + src.getLocality());
			Log.d( "ScsCommander", "subadmin: " + src.getSubAdminArea());
			Log.d( "ScsCommander", "admin: " + src.getAdminArea());
			Log.d( "ScsCommander", "premises: " + src.getPremises());
			Log.d( "ScsCommander", "country: " + src.getCountryName());
			Log.d( "ScsCommander", "lat" + src.getLatitude());
			Log.d( "ScsCommander", "long" + src.getLongitude());
			Log.d( "ScsCommander", "url" + src.getUrl());
			
			Log.d( "ScsCommander", "obscured: " + buf.toString());
			
			Address obscured = null;
			try
			{
				// Forward-geocoding the coarse text gives the coordinates of that place rather
				// than of the original fix, which is what hides the exact position.
				List<Address> localAddresses = sGeocoder.getFromLocationName( buf.toString(), 1);
				if ( localAddresses != null && !localAddresses.isEmpty() )
				{
					obscured = localAddresses.get( 0 );
				}
				else
				{
					return null;
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				return null;
			}

			
			
			// obscured is non-null here, since empty and null results returned above.
			if (obscured.hasLatitude() && obscured.hasLongitude())
			{
				Log.d( "ScsCommander", "===============OBSCURED ADDRESS=============================");
				for ( int i = 0; i <= obscured.getMaxAddressLineIndex(); ++i)
				{
					Log.d( "ScsCommander", "Address line: " + obscured.getAddressLine( i ) );
				}
				

				Log.d( "ScsCommander", "Subthouroughfare: " + obscured.getSubThoroughfare());
				Log.d( "ScsCommander", "thouroughfare: " + obscured.getThoroughfare());
				Log.d( "ScsCommander", "sublocality: " + obscured.getSubLocality());
				Log.d( "ScsCommander", "locality: " + obscured.getLocality());
				Log.d( "ScsCommander", "subadmin: " + obscured.getSubAdminArea());
				Log.d( "ScsCommander", "admin: " + obscured.getAdminArea());
				Log.d( "ScsCommander", "premises: " + obscured.getPremises());
				Log.d( "ScsCommander", "country: " + obscured.getCountryName());
				Log.d( "ScsCommander", "lat" + obscured.getLatitude());
				Log.d( "ScsCommander", "long" + obscured.getLongitude());
				
				// Overwriting with the fields taken from the source leaves levels finer than the
				// precision null. For example, CITY clears street info and, unless it was the
				// fallback, neighborhood info.
				setStreetInfo( obscured, streetInfo );
				setNeighborhoodInfo( obscured, neighborhoodInfo );
				setCityInfo( obscured, cityInfo );
				setTerritory( obscured, territoryInfo );
				setCountryInfo( obscured, countryInfo );
				
				return obscured;
			}
			else
			{
				Log.e( "ScsCommander", "obscureAddress(): cannot proceed because longitude and/or latitude was not set on obscured address" );
				return null;
			}
			}
		else
		{
			Log.e( "ScsCommander", "obscureAddress(): cannot proceed because longitude and/or latitude was not set on source address" );
			return null;
		}
	}

	/**
	 * Check address object for street address info; uses its thoroughfare,
	 or its sub-thoroughfare if no thoroughfare is set
	 * AND
	 if one of them is not null, 
	 * then adds a local feature name if such exists (e.g, a landmark)
	 * 
	 * @param addr
	 *            Address object to check
	 * @return Street info if available; null otherwise
	 */
	private String getStreetInfo(Address addr)
	{
		// Thoroughfare wins over sub-thoroughfare; a feature name is added only when one of them
		// exists.
		String streetInfo = addr.getThoroughfare();
		if ( streetInfo == null )
		{
			streetInfo = addr.getSubThoroughfare();
		}

		if ( streetInfo != null )
		{
			String featureName = addr.getFeatureName();
			if ( featureName != null )
			{
				// Neat, now that we have a "real" location maybe we can
				// get more specific, like the name of a building or park
				

				// Hack alert - order of thoroughfare and feature name in software
				// is language-dependent. :) For those languages that cannot be
				// tested, we will place the feature name before the thoroughfare
				// (which is an approximation).
				String lang = ScsCommander.getInstance().getApplicationContext().getResources().getConfiguration().locale.getLanguage();
				// The order follows the language of the app configuration, not the geocoder's
				// locale. For example, thoroughfare "Main St" with feature "City Park" gives "Main
				// St City Park" for the listed languages and "City Park Main St" otherwise.
				if ( lang.equalsIgnoreCase( Locale.GERMAN.getLanguage() ) 
						|| lang.equalsIgnoreCase( "ru" ) 
						|| lang.equalsIgnoreCase( "es" )
						|| lang.equalsIgnoreCase( "sv" )
						|| lang.equalsIgnoreCase( "tr" )
						|| lang.equalsIgnoreCase( Locale.PRC.getLanguage() )
						|| lang.equalsIgnoreCase( "nl" )
						|| lang.equalsIgnoreCase( Locale.ITALIAN.getLanguage() )
						|| lang.equalsIgnoreCase( "cs" ) )
				{
					streetInfo += " ";
					streetInfo += featureName;
				}
				else
				{
					streetInfo = featureName + " " + streetInfo;
				}
			}
		}

		return streetInfo;
	}

	/**
	 * Check address object for neighborhood info; 
	 uses its locality, or its sub-locality if no locality is set
	 * 
	 * @param addr
	 *            Address object to check
	 * @return neighborhood info if available; null otherwise
	 */
	private String getNeighborhoodInfo(Address addr)
	{
		String neighborhoodInfo = addr.getLocality();
		if (neighborhoodInfo == null)
		{ // Try getting a subLocality if there is no default locality
			neighborhoodInfo = addr.getSubLocality();
		}

		return neighborhoodInfo;
	}

	/**
	 * Check address object for city info (its sub-admin area)
	 * 
	 * @param addr
	 *            Address object to check
	 * @return City info if available; null otherwise
	 */
	private String getCityInfo(Address addr)
	{
		String cityInfo = addr.getSubAdminArea();
		
		return cityInfo;
	}

	/**
	 * Check address object for territory info (its admin area)
	 * 
	 * @param addr
	 *            Address object to check
	 * @return Territory info if available; null otherwise
	 */
	private String getTerritoryInfo(Address addr)
	{
		String territoryInfo = addr.getAdminArea();
		
		return territoryInfo;
	}

	/**
	 * Check address object for country info
	 * 
	 * @param addr
	 *            Address object to check
	 * @return country info if available; null otherwise
	 */
	private String getCountryInfo(Address addr)
	{
		String countryInfo = addr.getCountryName();
		
		return countryInfo;
	}

	/**
	 * Sets street info on provided Address object; 
	 if a sub-thoroughfare is present in the Address,
	 * then it will be removed
	 * 
	 * @param src
	 *            Address object whose street info to set
	 */
	private void setStreetInfo(Address src, String streetInfo)
	{
		src.setThoroughfare( streetInfo );
		// Clearing the sub-field makes getStreetInfo read back only the value set here.
		src.setSubThoroughfare( null );
	}

	/**
	 * Sets neighborhood info on provided Address object; 
	 * if a subLocality is present in the Address, then it will be removed
	 * 
	 * @param src
	 *            Address object whose neighborhood info to set
	 */
	private void setNeighborhoodInfo(Address src, String neighborhoodInfo)
	{
		src.setLocality( neighborhoodInfo );
		// Clearing the sub-locality makes getNeighborhoodInfo read back only the value set here.
		src.setSubLocality( null );
	}

	/**
	 * Sets city info on provided Address object
	 * 
	 * @param src
	 *            Address object whose city info to set
	 */
	private void setCityInfo(Address src, String cityInfo)
	{
		src.setSubAdminArea( cityInfo );
	}

	/**
	 * Sets territory info on provided Address object
	 * 
	 * @param src
	 *            Address object whose territory info to set
	 */
	private void setTerritory(Address src, String territorInfo)
	{
		src.setAdminArea( territorInfo );
	}

	/**
	 * Sets country info on provided Address object
	 * 
	 * @param src
	 *            Address object whose country info to set
	 */
	private void setCountryInfo(Address src, String countryInfo)
	{
		src.setCountryName( countryInfo );
	}
}
