package com.jaltatia.ScsCommander.smack;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Map;

import org.jivesoftware.smack.Connection;

/**
 * Stock Smack 3.2.1's ChatStateManager.getInstance, and the removeInstance that the patched
 * Smack 3.x this code was written against has.
 */
public class ChatStateManager {

    public static org.jivesoftware.smackx.ChatStateManager getInstance(Connection connection) {
        return org.jivesoftware.smackx.ChatStateManager.getInstance(connection);
    }

    /**
     * Forgets the connection's manager. Smack keeps the managers in a static weak map whose values
     * hold their connection, so without this a closed connection is never freed.
     */
    public static void removeInstance(Connection connection) {
        try {
            Field managers = org.jivesoftware.smackx.ChatStateManager.class.getDeclaredField("managers");
            managers.setAccessible(true);
            ((Map<?, ?>) managers.get(null)).remove(connection);
        } catch (Exception e) {
            Log.e("ScsCommander", "removeInstance failed", e);
        }
    }
}
