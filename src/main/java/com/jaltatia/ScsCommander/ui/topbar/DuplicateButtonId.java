/*
 * Checked exception; its constructor is package-private, so only this package can create it.
 */
package com.jaltatia.ScsCommander.ui.topbar;

public class DuplicateButtonId extends Exception{

    DuplicateButtonId(String detailMessage){
        super(detailMessage);
    }
}
