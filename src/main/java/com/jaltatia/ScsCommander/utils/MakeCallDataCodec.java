package com.jaltatia.ScsCommander.utils;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Custom data format that describes a Make Call command.
 */
public class MakeCallDataCodec
{
	private static ScsLog Log = new ScsLog(MakeCallDataCodec.class);

    private static final String SEPARATOR = "~-~";
	private static final String ENCODING_TYPE_1 = "T1";	

    private boolean mbIsValidString;
    private ScsCallFacility mScsCallFacility;
    private String mDeviceId;
    
    public MakeCallDataCodec(String callDataEncoding)
    {
    	Log.d("ScsCommander", "MakeCallDataCodec: " + callDataEncoding);
        mbIsValidString = false;
        
        if (callDataEncoding != null)
        {
            String[] rgTokens = callDataEncoding.split(SEPARATOR);
            
            if (rgTokens.length > 0)
            {
                if (ENCODING_TYPE_1.equals(rgTokens[0]))
                {
                    mbIsValidString = decodeType1Tokens(rgTokens);
                }
                else
                {
                	Log.i("ScsCommander", "MakeCallDataCodec: unrecognized encoding type");
                }
            }
            else
            {
            	Log.e("ScsCommander", "MakeCallDataCodec: no tokens found: " + callDataEncoding);
            }
        }
        else
        {
        	throw new NullPointerException("MakeCallDataCodec cannot accept NULL value");
        }
    }
    
    /**
     * Encodes the given call facility requested to place the call, plus other info needed to validate the data
     * 
     * @return the encoded string
     */
    static public String encode(ScsCallFacility callFacility)
    {
        String encodedString = "";
        
        encodedString = ENCODING_TYPE_1 + SEPARATOR;

        /*
         * Add in random number
         */
        Random r = new SecureRandom();
        int nRand = r.nextInt();
        encodedString += Integer.toString(nRand) + SEPARATOR;

        /*
         * Add in Device's ID
         */
        encodedString += ScsCommander.getInstance().getUniqueDeviceId() + SEPARATOR;
        
        /*
         * Add in call facility
         */
        encodedString += callFacility.getCallFacility().toString();
        
        return (encodedString);
    }
    
    /**
     * Whether or not the string contained Device ID matches this device
     * 
     * @return true if matches
     */
    public boolean isFromThisDevice()
    {
        return (mDeviceId == null ? false : mDeviceId.equals(ScsCommander.getInstance().getUniqueDeviceId()));
    }
    
    public ScsCallFacility getCallFacility() 
    {
        return mScsCallFacility;
    }
    
    public boolean isValid()
    {
        return (mbIsValidString);
    }
    
    private boolean decodeType1Tokens(String[] rgTokens)
    {
        boolean bIsOK = false;

        if (rgTokens.length == 4)
        {
            /*
             * Here rgTokens[1] is the random number, which is ignored
             */

            /*
             * rgTokens[2] is device ID
             */
            mDeviceId = rgTokens[2];

            /*
             * rgTokens[3] is the call facility
             */
            try
            {
                mScsCallFacility = new ScsCallFacility(ScsCallFacility.Facility.valueOf(rgTokens[3]));
                bIsOK = true;
            }
            catch (Exception x)
            {
            	Log.e("ScsCommander", "MakeCallDataCodec: could not resolve call facility from " + rgTokens[3]);
            }
        }
        else
        {
        	Log.e("ScsCommander", "MakeCallDataCodec: improper format for type 1 encoded string");
        }
        
        return (bIsOK);
    }
}
