package com.jaltatia.clientplatform;

import java.util.Set;

/**
 * Interface describing responsibilities of Dialing Rules objects
 */
public interface DialingRules {

    /**
     * Get SIP Country Code.
     * @return SIP Country Code
     */
    public String getCountryCode();

    /**
     * Set SIP Country Code.
     * @param countryCode SIP Country Code
     */
    public void  setCountryCode(String countryCode);

    /**
     * Get SIP Area Codes.
     * @return Set of SIP Area Codes
     */
    public Set<String> getAreaCodes();

    /**
     * Set SIP Area Codes.
     * @param areaCodes Set of SIP Area Codes
     */
    public void        setAreaCodes(Set<String> areaCodes);

    /**
     * Return boolean value indicating whether local area code should be stripped from the number
     * before dialing.
     * @return Boolean to imply whether local area code should be stripped from the number.
     */
    public boolean     getRemoveAreaCodeForLocalCalls();

    /**
     * Indicate whether area code should be stripped from the number before dialing.
     * @param removeAreaCode boolean indicate value for the current rule set
     */
    public void        setRemoveAreaCodeForLocalCalls(boolean removeAreaCode);

    /**
     * Get SIP International Access Dial Code.
     * @return SIP International Access Dial Code
     */
    public String getInternationalAccessCode();

    /**
     * Set SIP International Access Dial Code.
     * @param iac SIP International Access Dial Code
     */
    public void   setInternationalAccessCode(String iac);

    /**
     * Get SIP Long Distance Access Dial Code.
     * @return SIP Long Distance Access Dial Code
     */
    public String getLongDistanceAccessCode();

    /**
     * Set SIP Long Distance Access Dial Code.
     * @param inlcuc SIP Long Distance Access Dial Code
     */

    public void   setLongDistanceAccessCode(String inlcuc);

    /**
     * Get SIP Outside Network Dial Code.
     * @return SIP Outside Network Dial Code
     */
    public String getOutsideLineAccessCode();

    /**
     * Set SIP Outside Network Dial Code.
     * @param oladc SIP Outside Network Dial Code
     */
    public void   setOutsideLineAccessCode(String oladc);

    /**
     * Get set of Lengths to indicate which lengths of the phone number are treated as full phone numbers
     * @return Set of SIP Lengths
     */
    public Set<Integer>   getNationalNumberLengths();

    /**
     * Set lengths to indicate which lengths of the phone number are treated as national numbers
     * @param nationallys set describing National Number Lengths parameter
     */
    public void setNationalNumberLengths(Set<Integer> nationallys);

    /**
     * Get set of SIP Extension Lengths
     * @return SIP Extension Length
     */
    public Set<Integer>   getExtensionLengths();

    /**
     * Set SIP Extension Lengths
     * @param extlens SIP Extension Lengths
     */
    public void   setExtensionLengths(Set<Integer> extlens);

    /**
     * Get SIP Local Number Prefix used in the calling context
     * @return SIP Extension Local Number Prefix
     */
    public String getExtensionLocalNumberPrefix();

    /**
     * Set SIP Extension Local Number Prefix
     * @param extlnp Set SIP Extension Local Number Prefix
     */
    public void   setExtensionLocalNumberPrefix(String extlnp);

    /**
     * Apply set of dialing rules to the current phone number provided
     * @param phoneNumber phone number which the dialing rules need to be applied to
     * @return phone number processed with current rule set
     */
    public String apply(String phoneNumber);

    /**
     * Filter out any illegal characters from the phone number string, but still allow +
     * @param phoneNumber Phone number to apply the filtering to
     * @return Filtered phone number
     */
    public String filterNumber(final String phoneNumber);

}
