/*
 * Fills the inherited five address fields from either the home address of a Smack vCard or a
 * UserAddress message object. A null source leaves every field null.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import org.jivesoftware.smackx.packet.VCard;
import org.renratro.commons.paucparser.messages.complextypes.UserAddress;

public class ScsUserHomeAddress extends ScsUserAddress
{

    /**
     * Reads the vCard home address using the standard vCard part keys for street, locality,
     * region, postal code and country.
     */
    public ScsUserHomeAddress(VCard vcard) {
    	if(vcard != null){
	        this.setStreet(vcard.getAddressFieldHome("STREET"));
	        this.setCity(vcard.getAddressFieldHome("LOCALITY"));
	        this.setState(vcard.getAddressFieldHome("REGION"));
	        this.setZip(vcard.getAddressFieldHome("PCODE"));
	        this.setCountry(vcard.getAddressFieldHome("CTRY"));
    	}
    }

	public ScsUserHomeAddress(UserAddress address) {
		if (address != null) {
		this.setStreet(address.getStreet());
		this.setCity(address.getCity());
		this.setState(address.getState());
		this.setZip(address.getZip());
		this.setCountry(address.getCountry());
		}
	}

}
