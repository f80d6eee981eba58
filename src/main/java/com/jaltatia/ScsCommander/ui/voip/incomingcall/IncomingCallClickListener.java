/*
 * Callbacks the incoming-call list adapter fires when a row's accept or reject button is clicked.
 */
package com.jaltatia.ScsCommander.ui.voip.incomingcall;

public interface IncomingCallClickListener
{
    void onIncomingCallAccepted(IncomingCallScreen.IncomingCallRow callRow);
    /**
     * Rejected rows stay listed but get no click listeners.
     */
    void onIncomingCallRejected(IncomingCallScreen.IncomingCallRow callRow);
}
