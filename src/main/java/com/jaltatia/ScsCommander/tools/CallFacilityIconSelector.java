/*
 * Picks the drawable for a call facility or an Android phone type number. A facility is first
 * turned into its phone type, so both overloads share one switch. Home, mobile, work and the VOIP
 * value -1 have their own icons, and every other type gets the custom-phone icon.
 */
package com.jaltatia.ScsCommander.tools;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;

/**
 * Drawable resources picturing a call facility or an Android phone type.
 */
public class CallFacilityIconSelector {

    public enum Style { LIGHT }

    /**
     * The phone type that ScsCallFacility.Facility.voip stands for.
     */
    private static final int VOIP_PHONE_TYPE = -1;

    public static int getIcon(ScsCallFacility.Facility facility, Style style) {
        return getIcon(facility.toAndroidPhoneType(), style);
    }

    /**
     * The Integer is unboxed for the switch, so a null phoneType throws NullPointerException. A
     * type such as Phone.TYPE_FAX falls through to the default icon.
     */
    public static int getIcon(Integer phoneType, Style style) {
        switch (phoneType) {
        case Phone.TYPE_HOME:
            return R.drawable.default_cab_home_phone;
        case Phone.TYPE_MOBILE:
            return R.drawable.default_cab_phone;
        case Phone.TYPE_WORK:
            return R.drawable.default_cab_office_phone;
        case VOIP_PHONE_TYPE:
            return R.drawable.default_cab_voip_phone;
        default:
            return R.drawable.default_cab_custom_phone2;
        }
    }
}
