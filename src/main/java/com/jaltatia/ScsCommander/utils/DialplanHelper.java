package com.jaltatia.ScsCommander.utils;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.services.ScsAgent.DialPlanProvider;

public class DialplanHelper {
    
    /**
     * Strips characters that cannot be dialed and applies the dial plan, if any.
     * @param number: Original number
     * @return Formatted number
     */
    public static String makePhoneNumberDialable(String number) {
        String normalized = null;
        if (null != number) {
            // Keeps only digits, '#', '*' and '+'; for example "(555) 123-4567" becomes
            // "5551234567". A null input returns null, and with no dial plan manager only the
            // stripping is applied.
            normalized = number.replaceAll("[^0-9#*+]", "");
            DialPlanProvider dial = ScsCommander.getInstance().getDialPlanManager();
            if (null != dial) {
                normalized = dial.transform(normalized);
            }
        }
        return normalized;
    }
}
