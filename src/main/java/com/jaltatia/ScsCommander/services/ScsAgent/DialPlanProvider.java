/*
 * Declares one method that maps an input string to a transformed string.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

public interface DialPlanProvider
{
    public String transform(String original);    
}
