package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.tools.LocalizableDateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.renratro.commons.paucparser.messages.complextypes.FullLocation;
import org.renratro.commons.paucparser.messages.complextypes.LocationInformation;

/**
 * <pre>
 * Android based location object, which defines the different location fields
 * as they appear on server side.
 * Object keeps both the location and the time on which the location was reported.
 * Object can be flattened/freezed into byte array through Parcelable interface.
 * Also this object can be built from the location objects produced by the PAUC parser.
 * </pre>
 */
public class ScsLocation implements Parcelable
{
    /**
     * This one formatter is shared by all instances and is used both to write parcels and to parse
     * PAUC timestamps. Output is day-month-year, 24-hour time, then a zone offset such as +0200.
     */
    private static SimpleDateFormat sFormatter = new SimpleDateFormat( "dd-MM-yyyy HH:mm:ss Z" );
    
    private double mLongitude;
    private double mLatitude;
    private String mFullJid;
    private String mStreet;
    private String mNeighborhood;
    private String mCity;
    private String mTerritory;
    private String mCountry;
    /**
     * CITY is used whenever no precision is supplied, including by the no-argument constructor.
     */
    private LocationPrecision mLocationPrecision = LocationPrecision.CITY;
    private Date mDate;
    
    /**
     * Android looks up this static field by the name CREATOR when unparcelling.
     */
    public static final Parcelable.Creator<ScsLocation> CREATOR = new Parcelable.Creator<ScsLocation>()
    {
        public ScsLocation createFromParcel( Parcel in )
        {
            return new ScsLocation( in );
        }

        public ScsLocation[] newArray( int size )
        {
            return new ScsLocation[size];
        }
    };

    /**
     * Constructs a new location object. 
     * Set the time of the location to the local phone's current time.
     */
    public ScsLocation()
    {
        // Only the date is set. Text fields stay null and coordinates stay 0.0.
        setDate();
    }
    
    /**
     * Construction of location object given all of the fields
     * @param reporter the user to which the location is attributed to
     * @param longitude location's longitude
     * @param latitude location's latitude
     * @param street location's street
     * @param neighborhood location's neighborhood
     * @param city location's city
     * @param territory location's territory
     * @param country location's country
     * @param precision definition of the precision level of the given location
     */
    public ScsLocation(
        String reporter,
        double longitude, 
        double latitude, 
        String street, 
        String neighborhood, 
        String city, 
        String territory,
        String country, 
        LocationPrecision precision)
    {
        setFullJid( reporter );
        setLongitude( longitude );
        setLatitude( latitude );
        setStreet( street );
        setNeighborhood( neighborhood );
        setCity( city );
        setTerritory( territory );
        setCountry( country );
        setLocationPrecision( precision );
        setDate();
    }
    
    /**
     * Construction of location object given {@link FullLocation} object as presented in PAUC parser 
     * @param fullLocation the location information in PAUC parser form
     */
    public ScsLocation( FullLocation fullLocation )
    {
        // The territory always ends up null on this path, because fromPaucLocationInformation
        // never sets it. A NumberFormatException or IllegalArgumentException from parsing
        // propagates out of this constructor.
        ScsLocation loc = fromPaucLocationInformation( fullLocation.getFullJid(), fullLocation.getLocationInformation() );
        
        setFullJid( loc.getFullJid() );
        setLongitude( loc.getLongitude() );
        setLatitude( loc.getLatitude() );
        setStreet( loc.getStreet() );
        setNeighborhood( loc.getNeighborhood() );
        setCity( loc.getCity() );
        setTerritory( loc.getTerritory() );
        setCountry( loc.getCountry() );
        // This is the current time unless the PAUC data carried a timestamp. An unparseable
        // timestamp gives the epoch.
        setDate( loc.getDate() );
        setLocationPrecision( loc.getLocationPrecision() );
    }    
    
    /**
     * Reads must follow the exact field order and types of writeToParcel. A shift puts strings
     * into the wrong fields, and LocationPrecision.valueOf then throws on a name that is not a
     * constant.
     */
    private ScsLocation( Parcel in )
    {
        // Order of reading parameters is VERY important!
        mFullJid = in.readString();
        mLongitude = in.readDouble();
        mLatitude = in.readDouble();
        mStreet = in.readString();
        mNeighborhood = in.readString();
        mCity = in.readString();
        mTerritory = in.readString();
        mCountry = in.readString();
        // The date travels as text with whole seconds only, so milliseconds are lost and equals()
        // can fail between a location and its own unparcelled copy. Text that does not parse
        // leaves the date at the epoch.
        setDateFromNonlocalizedDate( in.readString() );
        mLocationPrecision = LocationPrecision.valueOf( in.readString() );
    }
    
    private synchronized void setDate()
    {
        mDate = Calendar.getInstance().getTime();
    }
    
    @Override
    public String toString()
    {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append( "ScsLocation Data:\n" );
        strBuf.append( "Reporter: " ).append( mFullJid ).append( '\n' );
        strBuf.append( "Longitude: " ).append( mLongitude ).append( '\n' );
        strBuf.append( "Latitude: " ).append( mLatitude ).append( '\n' );
        strBuf.append( "Street: " ).append( mStreet ).append( '\n' );
        strBuf.append( "Neighborhood: " ).append( mNeighborhood ).append( '\n' );
        strBuf.append( "City: " ).append( mCity ).append( '\n' );
        strBuf.append( "Territory: " ).append( mTerritory ).append( '\n' );
        strBuf.append( "Country: " ).append( mCountry ).append( '\n' );
        strBuf.append( "Date: " ).append( getNonlocalizedDate() ).append( '\n');
        strBuf.append( "Precision: " ).append( mLocationPrecision.toString() ).append( '\n');
        return strBuf.toString();
    }
    
    public boolean equals( Object o )
    {
        // Check for ourself
        if( this == o )
        {
            return true;
        }
        // Check type
        if( !(o instanceof ScsLocation) )
        {
            return false;
        }
        // All fields are the same?
        ScsLocation loc = (ScsLocation)o;
        // Null-safe comparison: two nulls match, but null and an empty string do not.
        if(((mFullJid == null) && (loc.mFullJid != null)) || ((mFullJid != null) && (!mFullJid.equals( loc.mFullJid ))))
        {
            return false;
        }
        if(((mStreet == null) && (loc.mStreet != null)) || ((mStreet != null) && (!mStreet.equals( loc.mStreet ))))
        {
            return false;
        }
        if(((mNeighborhood == null) && (loc.mNeighborhood != null)) || ((mNeighborhood != null) && (!mNeighborhood.equals( loc.mNeighborhood ))))
        {
            return false;
        }
        if(((mCity == null) && (loc.mCity != null)) || ((mCity != null) && (!mCity.equals( loc.mCity ))))
        {
            return false;
        }
        if(((mTerritory == null) && (loc.mTerritory != null)) || ((mTerritory != null) && (!mTerritory.equals( loc.mTerritory ))))
        {
            return false;
        }
        if(((mCountry == null) && (loc.mCountry != null)) || ((mCountry != null) && (!mCountry.equals( loc.mCountry ))))
        {
            return false;
        }
        // Longitude and latitude are not compared, so two locations that differ only in
        // coordinates are equal. The date must be non-null on this side. Precision is compared by
        // identity, which works for enum constants.
        if( (!mDate.equals( loc.getDate() )) || 
            (((mLocationPrecision == null ) && (loc.mLocationPrecision != null)) ||
             ((mLocationPrecision != null ) && (mLocationPrecision != loc.mLocationPrecision))) )
        {
            return false;
        }
        return true;
    }

    public void setDateFromEpoch( long epoch )
    {
        // The epoch value is in milliseconds, as the Date constructor takes it.
        mDate = new Date( epoch );
    }
    public double getLongitude()
    {
        return mLongitude;
    }

    public void setLongitude( double longitude )
    {
        mLongitude = longitude;
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public void setLatitude( double latitude )
    {
        mLatitude = latitude;
    }

    public String getFullJid()
    {
        return mFullJid;
    }

    public void setFullJid( String fullJid )
    {
        mFullJid = fullJid;
    }

    public String getStreet()
    {
        return mStreet;
    }

    public void setStreet( String street )
    {
        mStreet = street;
    }

    public String getNeighborhood()
    {
        return mNeighborhood;
    }

    public void setNeighborhood( String neighborhood )
    {
        mNeighborhood = neighborhood;
    }

    public String getCity()
    {
        return mCity;
    }

    public void setCity( String city )
    {
        mCity = city;
    }

    public String getTerritory()
    {
        return mTerritory;
    }

    public void setTerritory( String territory )
    {
        mTerritory = territory;
    }

    public String getCountry()
    {
        return mCountry;
    }

    public void setCountry( String country )
    {
        mCountry = country;
    }

    public String getLocalizedDate()
    {
        LocalizableDateFormat formatter = LocalizableDateFormat.getInstance();
        // Only the time of day is shown, with no day or month.
        return formatter.format( mDate, "HH:mm:ss", false, true );
    }

    public synchronized String getNonlocalizedDate()
    {
        synchronized( sFormatter )
        {
            return sFormatter.format( mDate );
        }
    }
    
    public Date getDate()
    {
        return mDate;
    }
    
    /**
     * On failure the previous date is not kept. It is replaced by the epoch and false is returned.
     */
    public synchronized boolean setDateFromNonlocalizedDate( String nonlocalizedDate )
    {
        boolean success;
        try
        {
            synchronized( sFormatter )
            {
                mDate = sFormatter.parse( nonlocalizedDate );
            }
            success = true;
        }
        catch( ParseException e )
        {
            e.printStackTrace();
            mDate = new Date( 0 );
            success = false;
        }
        
        return success;
    }
    
    public void setDate( Date date )
    {
        mDate = date;
    }
    
    public LocationPrecision getLocationPrecision()
    {
        return mLocationPrecision;
    }
    
    public void setLocationPrecision( LocationPrecision precision )
    {
        mLocationPrecision = precision;
    }
    
    public int describeContents()
    {
        // According to interface documentation this should be a bit-mask of flags describing special elements.
        return 0;
    }

    public void writeToParcel( Parcel parcel, int flags )
    {
        // Order of writing parameters is VERY important!
        parcel.writeString( mFullJid );
        parcel.writeDouble( mLongitude );
        parcel.writeDouble( mLatitude );
        parcel.writeString( mStreet );
        parcel.writeString( mNeighborhood );
        parcel.writeString( mCity );
        parcel.writeString( mTerritory );
        parcel.writeString( mCountry );
        // The date must be non-null here, since the formatter cannot format null.
        parcel.writeString( getNonlocalizedDate() );
        // The precision must be non-null here, or this throws NullPointerException. Its toString()
        // must give the constant name, because the reading constructor passes it to valueOf.
        parcel.writeString( mLocationPrecision.toString() );
    }
    
    /**
     * Present the {@link ScsLocation} object data as a user-friendly text.
     * Format of the output text depends on the current language - for Chinese, Dutch and all the rest
     * we have different formats.
     * In general this is the list of places printed - Country, Territory, City, Neighborhood, Street. 
     * @return textual recognizable form for the location information
     */
    public String getAsText()
    {
        // The language comes from the application-wide configuration, so the output follows the
        // device language at the time of the call.
        Context context = ScsCommander.getInstance().getApplicationContext();
        String lang = context.getResources().getConfiguration().locale.getLanguage();

        StringBuffer strBuf;
        // Only the language code is checked, so every Chinese-language locale gets this format,
        // not just the PRC one.
        if( lang.equalsIgnoreCase( Locale.PRC.getLanguage() ) )
        {
            strBuf = getAsTextWithChineseFormat();
        }
        else if( lang.equalsIgnoreCase( new Locale( "nl" ).getLanguage() ) )
        {
            strBuf = getAsTextWithDutchFormat();
        }
        else
        {
            strBuf = getAsTextWithDefaultFormat();
        }
        
        // All text fields are null or empty, so coordinates are shown in decimal degrees instead.
        // Untouched coordinates are 0.0, so 0, 0 is printed. Values that Location.convert rejects,
        // such as NaN or values beyond ±180, show the unavailable string.
        if( strBuf.length() == 0 )
        {
            try
            {
                strBuf.append( Location.convert( mLatitude, Location.FORMAT_DEGREES ) ).append( ", " ).append( Location.convert( mLongitude, Location.FORMAT_DEGREES ) );
            }
            catch( IllegalArgumentException e )
            {
                strBuf.append( context.getString( R.string.unavailable ) );
            }
        }

        return strBuf.toString();
    }

    /**
     * Turn the location object into a human recognizable form - used also as a base for other languages (like Dutch)
     * @return default user recognizable location text
     */
    private StringBuffer getAsTextWithDefaultFormat()
    {
        // Fields run from street to country, and null or empty ones are skipped without leaving a
        // separator. With only street "Main St" and city "Springfield" set, the result is "Main
        // St, Springfield".
        StringBuffer strBuf = new StringBuffer();
        if( (mStreet != null) && (mStreet.length() > 0) )
        {
            strBuf.append( mStreet );
        }
        if( (mNeighborhood != null) && (mNeighborhood.length() > 0) )
        {
            if( strBuf.length() > 0 )
            {
                strBuf.append( ", " );
            }
            strBuf.append( mNeighborhood );
        }
        if( (mCity != null) && (mCity.length() > 0) )
        {
            if( strBuf.length() > 0 )
            {
                strBuf.append( ", " );
            }
            strBuf.append( mCity );
        }
        if( (mTerritory != null) && (mTerritory.length() > 0) )
        {
            if( strBuf.length() > 0 )
            {
                strBuf.append( ", " );
            }
            strBuf.append( mTerritory );
        }
        if( (mCountry != null) && (mCountry.length() > 0) )
        {
            if( strBuf.length() > 0 )
            {
                strBuf.append( ", " );
            }
            strBuf.append( mCountry );
        }
        return strBuf;
    }
    
    /**
     * Turn the location object into a Dutch language specific writing.
     * Methods of formatting vary form default by method of writing the neighborhood & city.
     * @return Dutch specific user recognizable location text
     */
    private StringBuffer getAsTextWithDutchFormat()
    {
        StringBuffer strBuf = new StringBuffer();
        if( (mStreet != null) && (mStreet.length() > 0) )
        {
            strBuf.append( mStreet );
        }
        if( (mNeighborhood != null) && (mNeighborhood.length() > 0) )
        {
            if( strBuf.length() > 0 )
            {
                strBuf.append( ", " );
            }
            strBuf.append( mNeighborhood );
        }
        if( (mCity != null) && (mCity.length() > 0) )
        {
            if( strBuf.length() > 0 )
            {
                // Two spaces, not a comma, go between the preceding part and the city. With
                // neighborhood "Centrum" and city "Utrecht" the result is "Centrum  Utrecht".
                strBuf.append( "  " );
            }
            strBuf.append( mCity );
        }
        if( (mTerritory != null) && (mTerritory.length() > 0) )
        {
            if( strBuf.length() > 0 )
            {
                strBuf.append( ", " );
            }
            strBuf.append( mTerritory );
        }
        if( (mCountry != null) && (mCountry.length() > 0) )
        {
            if( strBuf.length() > 0 )
            {
                strBuf.append( ", " );
            }
            strBuf.append( mCountry );
        }
        return strBuf;
    }

    /**
     * Turn the location object into a Chinese language specific writing/order.
     * Methods of formatting vary from default order of fields & separators.
     * @return Chinese specific user recognizable location text
     */
    private StringBuffer getAsTextWithChineseFormat()
    {
        // Fields run in reverse order, from country down to street, with single spaces between
        // them. Null or empty fields are skipped.
        StringBuffer strBuf = new StringBuffer();
        if( (mCountry != null) && (mCountry.length() > 0) )
        {
            strBuf.append( mCountry );
        }
        if( (mTerritory != null) && (mTerritory.length() > 0) )
        {
            if( strBuf.length() > 0 )
            {
                strBuf.append( " " );
            }
            strBuf.append( mTerritory );
        }
        if( (mCity != null) && (mCity.length() > 0) )
        {
            if( strBuf.length() > 0 )
            {
                strBuf.append( " " );
            }
            strBuf.append( mCity );
        }
        if( (mNeighborhood != null) && (mNeighborhood.length() > 0) )
        {
            if( strBuf.length() > 0 )
            {
                strBuf.append( " " );
            }
            strBuf.append( mNeighborhood );
        }
        if( (mStreet != null) && (mStreet.length() > 0) )
        {
            if( strBuf.length() > 0 )
            {
                strBuf.append( " " );
            }
            strBuf.append( mStreet );
        }
        
        return strBuf;
    }
    
    /**
     * <pre>
     * Convert a {@link LocationInformation} object - as a product of the XML parser functionality (PAUC)
     * to {@link ScsLocation} object. If fields are not filled in the PAUC object - they will remain empty (default value)
     * </pre>
     * @param reporter - Full JID of whoever notified the location for this user
     * @param info - location contents of the contained {@link FullLocation}
     * @return {@link ScsLocation} containing the inner location information
     */
    public static ScsLocation fromPaucLocationInformation( String reporter, LocationInformation info )
    {
        ScsLocation loc = new ScsLocation();
        loc.setFullJid( reporter );
        
        String property;
        // Double.parseDouble throws NumberFormatException on non-numeric text, and nothing here
        // catches it. Absent values keep the defaults: coordinates 0.0 and text fields null.
        if( (property = info.getLatitude()) != null )
            loc.setLatitude( Double.parseDouble( property ) );

        if( (property = info.getLongitude()) != null )
            loc.setLongitude( Double.parseDouble( property ) );

        if( (property = info.getStreet()) != null )
            loc.setStreet( property );

        if( (property = info.getNeighborhood()) != null )
            loc.setNeighborhood( property );
            
        if( (property = info.getCity()) != null )
            loc.setCity( property );

        if( (property = info.getCountry()) != null )
            loc.setCountry( property );
        
        // A missing timestamp keeps the creation time, and a malformed one becomes the epoch.
        if( (property = info.getTimestamp()) != null )
            loc.setDateFromNonlocalizedDate( property );
        
        // The precision text must exactly match a LocationPrecision constant name, or valueOf
        // throws IllegalArgumentException. Without it the precision stays CITY.
        if( (property = info.getPrecision()) != null )
            loc.setLocationPrecision( LocationPrecision.valueOf( property ) );
        
        return loc;
    }

}
