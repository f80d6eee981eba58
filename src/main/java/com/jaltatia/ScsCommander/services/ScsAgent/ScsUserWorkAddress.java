/*
 * Builds a work address from either a Smack VCard's work address fields or a parsed UserAddress,
 * copying street, city, state, zip and country through the ScsUserAddress setters. A null source
 * leaves all five fields unset.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import org.jivesoftware.smackx.packet.VCard;
import org.renratro.commons.paucparser.messages.complextypes.UserAddress;

public class ScsUserWorkAddress extends ScsUserAddress
{
	public ScsUserWorkAddress(VCard vCard)
	{
		if (null != vCard)
		{
			// The vCard address part names map as STREET to street, LOCALITY to city, REGION to
			// state, PCODE to zip and CTRY to country.
			setStreet(vCard.getAddressFieldWork("STREET"));
			setCity(vCard.getAddressFieldWork("LOCALITY"));
			setState(vCard.getAddressFieldWork("REGION"));
			setZip(vCard.getAddressFieldWork("PCODE"));
			setCountry(vCard.getAddressFieldWork("CTRY"));
		}
	}

	public ScsUserWorkAddress(UserAddress path)
	{
		if (null != path)
		{
			setStreet(path.getStreet());
			setCity(path.getCity());
			setState(path.getState());
			setZip(path.getZip());
			setCountry(path.getCountry());
		}
	}
}
