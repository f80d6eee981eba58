package com.jaltatia.clientplatform;

import java.util.Iterator;
import java.util.Set;

/**
 * DialingRulesImpl object is the basic implementation of the DialingRules interface.
 * The rules are applied to a phone number by the native layer.
 */
class DialingRulesImpl implements DialingRules {
    static {
        // Loads native libraries before nativeApply or filterNumber can be called.
        RuntimeInitializer.loadNativeLibraries();
    }

    /**
     * Fields start as null, or false for the boolean. apply passes them to native code exactly as
     * they are, unset ones included.
     */
    String mCountryCode;
    Set<String>     mAreaCodes;
    /**
     * Array copy of mAreaCodes for the native call. It is rebuilt only by setAreaCodes, so later
     * edits to the set returned by getAreaCodes never reach apply.
     */
    String[]        mAreaCodesArray;
    boolean         mRemoveAreaCodeForLocalCalls;
    String          mInternationalAccessCode;
    String          mLongDistanceAccessCode;
    String          mOutsideLineAccessCode;
    Set<Integer>    mNationalNumberLengths;
    /**
     * Same rule as the area codes: this array is refreshed only by the setter, not by changes to
     * the stored set.
     */
    int[]           mNationalNumberLengthsArray;
    Set<Integer>    mExtensionLengths;
    int[]           mExtensionLengthsArray;
    String          mExtensionLocalNumberPrefix;

    /**
     * Get SIP Country Code
     * @return SIP Country Code
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Set SIP Country Code
     * @param countryCode SIP Country Code
     */
    public void  setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    /**
     * Get SIP Area Codes
     * @return Set of SIP Area Codes
     */
    public Set<String> getAreaCodes() {
        return mAreaCodes;
    }

    /**
     * Set SIP Area Codes
     * @param areaCodes Set of SIP Area Codes
     */
    public void        setAreaCodes(Set<String> areaCodes) {
        mAreaCodes = areaCodes;
        // Presized copy in the set's iteration order. A null set throws NullPointerException here.
        mAreaCodesArray = areaCodes.toArray(new String[areaCodes.size()]);
    }

    /**
     * Return boolean value indicating whether local area code should be stripped from the number before dialing
     * @return Boolean to imply whether local area code should be stripped from the number.
     */
    public boolean  getRemoveAreaCodeForLocalCalls() {
        return mRemoveAreaCodeForLocalCalls;
    }

    /**
     * Indicate whether area code should be stripped from the number before dialing
     * @param removeAreaCode boolean indicate value for the current rule set
     */
    public void     setRemoveAreaCodeForLocalCalls(boolean removeAreaCode) {
        mRemoveAreaCodeForLocalCalls = removeAreaCode;
    }

    /**
     * Get SIP International Access Dial Code
     * @return SIP International Access Dial Code
     */
    public String getInternationalAccessCode() {
        return mInternationalAccessCode;
    }

    /**
     * Set SIP International Access Dial Code
     * @param iac SIP International Access Dial Code
     */
    public void   setInternationalAccessCode(String iac) {
        mInternationalAccessCode = iac;
    }

    /**
     * Get SIP Long Distance Access Dial Code
     * @return SIP Long Distance Access Dial Code
     */
    public String getLongDistanceAccessCode() {
        return mLongDistanceAccessCode;
    }

    /**
     * Set SIP Long Distance Access Dial Code
     * @param inlcuc SIP Long Distance Access Dial Code
     */
    public void   setLongDistanceAccessCode(String inlcuc) {
        mLongDistanceAccessCode = inlcuc;
    }

    /**
     * Get SIP Outside Network Dial Code
     * @return SIP Outside Network Dial Code
     */
    public String getOutsideLineAccessCode() {
        return mOutsideLineAccessCode;
    }

    /**
     * Set SIP Outside Network Dial Code
     * @param oladc SIP Outside Network Dial Code
     */
    public void      setOutsideLineAccessCode(String oladc) {
        mOutsideLineAccessCode = oladc;
    }

    /**
     * Get set of Lengths to indicate which lengths of the phone number are treated as full phone numbers
     * @return Set of SIP Lengths
     */
    public Set<Integer>   getNationalNumberLengths() {
        return mNationalNumberLengths;
    }

    /**
     * SIP Lengths to indicate which lengths of the phone number are treated as national numbers
     * @param nationallys SIP Lengths
     */
    public void setNationalNumberLengths(Set<Integer> nationallys) {
        // Unboxes into an int[] for the native call, in the set's iteration order. For {7, 10}
        // this gives a two-element array in either order. A null set throws at size(), and a null
        // element throws on unboxing.
        int[] lengths = new int[nationallys.size()];
        Iterator<Integer> iterator = nationallys.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            lengths[i] = iterator.next().intValue();
            ++i;
        }
        // Both fields change only after the array is fully built, so a failure above leaves the
        // old rules in place.
        mNationalNumberLengthsArray = lengths;
        mNationalNumberLengths = nationallys;
    }

    /**
     * Get set of SIP Extension Lengths
     * @return SIP Extension Length
     */
    public Set<Integer>   getExtensionLengths() {
        return mExtensionLengths;
    }

    /**
     * Set SIP Extension Lengths
     * @param extlens SIP Extension Lengths
     */
    public void      setExtensionLengths(Set<Integer> extlens) {
        // Same conversion as the national lengths, e.g. {4, 5} becomes a two-element int[]. Null
        // set or null element throws before any field changes.
        int[] lengths = new int[extlens.size()];
        Iterator<Integer> iterator = extlens.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            lengths[i] = iterator.next().intValue();
            ++i;
        }
        // Array and set are assigned together so apply and the getter agree.
        mExtensionLengthsArray = lengths;
        mExtensionLengths = extlens;
    }

    /**
     * Get SIP Local Number Prefix used in the calling context
     * @return SIP Extension Local Number Prefix
     */
    public String getExtensionLocalNumberPrefix() {
        return mExtensionLocalNumberPrefix;
    }

    /**
     * Set SIP Extension Local Number Prefix
     * @param extlnp Set SIP Extension Local Number Prefix
     */
    public void      setExtensionLocalNumberPrefix(String extlnp) {
        mExtensionLocalNumberPrefix = extlnp;
    }

    /**
     * Apply set of dialing rules to the current phone number provided
     * @param phoneNumber phone number which the dialing rules need to be applied to
     * @return phone number processed with current rule set
     */
    public String apply(String phoneNumber) {

        // Every rule goes to native code on every call. Rules never set reach it as null (or
        // false), and the arrays reflect the last setter call.
        return nativeApply(phoneNumber,
                           mCountryCode,
                           mAreaCodesArray,
                           mRemoveAreaCodeForLocalCalls,
                           mInternationalAccessCode,
                           mLongDistanceAccessCode,
                           mOutsideLineAccessCode,
                           mNationalNumberLengthsArray,
                           mExtensionLengthsArray,
                           mExtensionLocalNumberPrefix);

    }

    /**
     * Filter out any illegal characters from the phone number string, but still allow +
     *
     * @param phoneNumber Phone number to apply the filtering to
     * @return Filtered phone number
     */
    public native String filterNumber(final String phoneNumber);

    /**
     * Argument order must match the native implementation. The int arrays carry national number
     * lengths, then extension lengths.
     */
    private native String nativeApply(String phoneNumber,
                                      String dialingRulesCountryCode,
                                      String[] dialingRulesAreaCodes,
                                      boolean dialingRulesRemoveAreaCodeForLocalCalls,
                                      String dialingRulesIntlDACNumberPrefix,
                                      String dialingRulesLongDistanceNumberPrefix,
                                      String dialingRulesOutsideLineDialCode,
                                      int[]  dialingRulesNumberOfDigitsInPhoneNumbers,
                                      int[]  dialingRulesNumberOfDigitsInExtension,
                                      String dialingRulesLocalExtensionPrefix);
}
