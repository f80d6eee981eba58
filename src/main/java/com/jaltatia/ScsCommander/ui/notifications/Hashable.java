/*
 * Lets a value supply the integer that NotifyingHashMap XORs into its running hash.
 */
package com.jaltatia.ScsCommander.ui.notifications;

public interface Hashable {

    public int getHash();

}
