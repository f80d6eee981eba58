package com.jaltatia.ScsCommander.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XMPP resource of this app's connections: "pauc", the connection counter, "-", the device id.
 * The counter changes on every connection, so a device is matched across reconnects by the
 * constant form, which leaves the counter out ("pauc-" and the device id).
 */
public class ScsJidStringUtils {

    private static final String PAUC_RESOURCE_PREFIX = "pauc";

    // a resource made by genPaucResource, or its constant form (no counter)
    private static final Pattern PAUC_RESOURCE = Pattern.compile(PAUC_RESOURCE_PREFIX + "(\\d*)-([^/@]+)");

    public static String genPaucResource(String deviceId, int connectionCounter) {
        return PAUC_RESOURCE_PREFIX + connectionCounter + "-" + deviceId;
    }

    /**
     * @param fullJid a full JID (user@domain/resource)
     * @return true if the resource is one made by genPaucResource, or its constant form
     */
    public static boolean isPaucJid(String fullJid) {
        return PAUC_RESOURCE.matcher(fullJid.substring(fullJid.indexOf('/') + 1)).matches();
    }

    /**
     * @param jid a full JID, or a resource alone
     * @return the same with a PAUC resource in its constant form; any other JID unchanged
     */
    public static String getConstantFullJid(String jid) {
        int resourceStart = jid.indexOf('/') + 1;
        Matcher matcher = PAUC_RESOURCE.matcher(jid.substring(resourceStart));
        if (!matcher.matches()) {
            return jid;
        }
        return jid.substring(0, resourceStart) + PAUC_RESOURCE_PREFIX + "-" + matcher.group(2);
    }
}
