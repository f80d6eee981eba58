package com.jaltatia.clientplatform;

/**
 * Class responsible for creating DialingRules objects
 */
public class DialingRulesFactory{

    /**
     * Create DialingRules object
     * @return New created DialingRules object
     */
    public static DialingRules createDialingRules(){
        // Returns a new instance on every call, with all rules unset.
        return new DialingRulesImpl();
    }
}
