/*
 * Supplies a list of strings to offer for redialling.
 */
package com.jaltatia.ScsCommander.ui.ActiveCallScreen;

import java.util.List;

public interface RedialListProvider {
    public abstract List<String> getRedialList();
}
