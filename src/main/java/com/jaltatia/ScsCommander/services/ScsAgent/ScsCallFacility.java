/*
 * Represents a call facility, either one of the fixed kinds in Facility or a free name or number,
 * and converts it between the PAUC parser's CallFacility, Android phone-type numbers, string names
 * and localized labels. Each Facility constant carries its PAUC value, two string resource ids and
 * a phone-type number; the lookups scan values() in declaration order, returning the first match
 * or throwing. An ScsCallFacility pairs one Facility with an optional name or number, which
 * getCallFacilityAsString shows in place of a label when the facility is name_or_number.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.Context;

import com.jaltatia.ScsCommander.R;

import org.renratro.commons.paucparser.messages.complextypes.CallFacility;
import org.renratro.commons.paucparser.messages.complextypes.CallFacility.FacilityEnum;

public class ScsCallFacility 
{	
    
    public static enum Facility 
    {  	
    	cell(FacilityEnum.cell, R.string.at_set_location_cell, R.string.at_set_location_cell_cap, 2),
    	home(FacilityEnum.home, R.string.at_set_location_home, R.string.at_set_location_home_cap, 1),
    	work(FacilityEnum.work, R.string.at_set_location_work, R.string.at_set_location_work_cap, 3),
		name_or_number(FacilityEnum.name_or_number, R.string.at_set_location_phone_number, 
				R.string.at_set_location_phone_number_cap, 0),
		// shares the PAUC value of work; listed after it, so fromPaucCallFacility() yields work
		voip(FacilityEnum.work, R.string.at_set_location_voip, R.string.at_set_location_voip_cap, -1)
		;
				
		private org.renratro.commons.paucparser.messages.complextypes.CallFacility.FacilityEnum mPaucCallFacilityValue;
		private int mLocalizedCallFacilityResourceId;
		private int mLocalizedCapCallFacilityResourceId;
		private int mEquivalentAndroidPhoneType;
		
		Facility(FacilityEnum scsCallFacility, int localizedCallFacilityResourceId, int localizedCapCallFacilityResourceId,
				int equivalentAndroidPhoneType)
		{
			mPaucCallFacilityValue = scsCallFacility;
			mLocalizedCallFacilityResourceId = localizedCallFacilityResourceId;
			mEquivalentAndroidPhoneType = equivalentAndroidPhoneType;
			mLocalizedCapCallFacilityResourceId = localizedCapCallFacilityResourceId;
		}
		
		public FacilityEnum toPaucCallFacility()
		{
			return mPaucCallFacilityValue; 
		}
		
		public int getLocalizedCallFacilityResourceId()
		{
			return mLocalizedCallFacilityResourceId;
		}
		
		public int getLocalizedCapitalizedCallFacilityResourceId()
		{
			return mLocalizedCapCallFacilityResourceId;
		}

		
		/**
		 * The scan runs in declaration order, so for FacilityEnum.work it stops at work before
		 * reaching voip; a value no constant carries, including null, ends in the Exception.
		 */
		public static Facility fromPaucCallFacility(FacilityEnum paucCallFacility) throws Exception
		{
			for (Facility scsCallFacility : Facility.values())
			{
				if (scsCallFacility.toPaucCallFacility() == paucCallFacility)
				{
					return scsCallFacility;
				}
			}
				
			throw new Exception("No ScsCallFacility corresponding to PAUC FacilityEnum "  + paucCallFacility);
		}
		
		/**
		 * Compares the stored phone-type number exactly: -1 gives voip, 0 gives name_or_number,
		 * and a number no constant stores throws.
		 */
		public static Facility fromAndroidPhoneType(int androidPhoneType) throws Exception
		{
			for (Facility scsCallFacility : Facility.values())
			{
				if (scsCallFacility.toAndroidPhoneType() == androidPhoneType)
				{
					return scsCallFacility;
				}
			}
				
			throw new Exception("No ScsCallFacility corresponding to Android phone type "  + androidPhoneType);
		}
		
		public int toAndroidPhoneType()
		{
			return mEquivalentAndroidPhoneType;
		}
    	
    }
    
    private Facility mCallFacility;
    private String mNameOrNumber;
    
    /*
     * Takes the name of a Facility; any other string is kept as a name or number.
     */
    public ScsCallFacility(String nameOrNumber) 
    {
    	// Facility.valueOf is case sensitive: "home" gives home with no name, while "Home" or
    	// "12345" land in the catch and are kept as name_or_number text; a null argument also
    	// lands there, leaving a null name.
    	try
    	{
    		mCallFacility = Facility.valueOf(nameOrNumber);
    		mNameOrNumber = null;
    	}
    	catch(Exception e)
    	{
    		mCallFacility = Facility.name_or_number;
    		mNameOrNumber = nameOrNumber;
    	}
    }
    
    public ScsCallFacility(CallFacility facility) throws Exception
	{
		// Throws when the PAUC value matches no Facility; the name or number is copied for every
		// facility, not only for name_or_number.
		mCallFacility = Facility.fromPaucCallFacility(facility.getFacility());
		mNameOrNumber = facility.getNameOrNumber();
	}

	public ScsCallFacility(Facility callFacility) 
    {
    	mCallFacility = callFacility;
    	mNameOrNumber = null;
    }

	public Facility getCallFacility() 
	{
		return mCallFacility;
	}

	public void setCallFacility(Facility callFacility) 
	{
		mCallFacility = callFacility;
	}

	public String getNameOrNumber() 
	{
		return mNameOrNumber;
	}

	public void setNameOrNumber(String nameOrNumber) 
	{
		mNameOrNumber = nameOrNumber;
	}
    
    public int getLocalizedCallFacilityResourceId()
    {
    	return mCallFacility.getLocalizedCallFacilityResourceId();
    }
    
    public String getCallFacilityAsString(Context ctx)
    {
    	// For name_or_number the stored text comes back as is, and may be null; every other
    	// facility yields the label from getLocalizedCallFacilityResourceId, not the capitalized
    	// one.
    	if (mCallFacility == Facility.name_or_number)
    	{
    		return mNameOrNumber;
    	}
    	
    	return ctx.getString(getLocalizedCallFacilityResourceId());
    }
    
    
}
