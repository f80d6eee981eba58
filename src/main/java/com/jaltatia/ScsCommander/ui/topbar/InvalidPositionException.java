/*
 * Checked exception that carries only a message and can be constructed from anywhere.
 */
package com.jaltatia.ScsCommander.ui.topbar;

public class InvalidPositionException extends Exception{

    public InvalidPositionException(String message) {
        super(message);
    }
}
