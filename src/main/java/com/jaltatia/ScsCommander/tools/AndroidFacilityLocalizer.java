/*
 * Maps a contact data type number to the string resource that names it, for phones, e-mails and
 * postal addresses. Each type goes to the platform's own label resource, except the VOIP phone
 * type, which gets the app's own string.
 */
package com.jaltatia.ScsCommander.tools;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.jaltatia.ScsCommander.R;

/**
 * String resources naming the Android contact data types (phone, e-mail, postal address).
 */
public class AndroidFacilityLocalizer {

    /**
     * The phone type that ScsCallFacility.Facility.voip stands for.
     */
    private static final int VOIP_PHONE_TYPE = -1;

    /**
     * The value -1 is checked before the platform lookup, so VOIP gets the app's label; any other
     * value, including custom types, goes to Phone.getTypeLabelResource.
     */
    public static int getStringResourceForPhoneType(int phoneType) {
        if (phoneType == VOIP_PHONE_TYPE) {
            return R.string.at_set_location_voip_cap;
        }
        return Phone.getTypeLabelResource(phoneType);
    }

    public static int getStringResourceForEmailType(int emailType) {
        return Email.getTypeLabelResource(emailType);
    }

    public static int getStringResourceForPostalAddressType(int postalAddressType) {
        return StructuredPostal.getTypeLabelResource(postalAddressType);
    }
}
