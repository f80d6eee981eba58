/*
 * Receives the action-button clicks that ContactListAdapter forwards, with one method per button
 * and the row's SelectableContact as the argument. The notify button maps to either the notify or
 * the stop-notifying method, depending on whether the contact is already followed. Only the call
 * long-click returns a value, which the adapter passes back as the long-click's consumed flag.
 */
package com.jaltatia.ScsCommander.ui.ContactScreen;

import android.view.View;

import com.jaltatia.ScsCommander.ui.AbstractContactScreen.SelectableContact;

public interface OnContactEntryClickListener {

    public void onDetailsButtonClicked(SelectableContact selectableContact);

    public void onAddToConferenceButtonClicked(SelectableContact selectableContact);

    public void onNotifyMeButtonClicked(SelectableContact selectableContact);

    public void onStopNotifyingMeButtonClicked(SelectableContact selectableContact);

    public void onSendImButtonClicked(SelectableContact selectableContact);

    public void onAddToRosterButtonClicked(SelectableContact selectableContact);

    public void onSelectButtonClicked(SelectableContact selectableContact);

    public void onCallButtonClicked(SelectableContact selectableContact);

    public void onLocateButtonClicked(SelectableContact selectableContact);

    public void onSendEmailButtonClicked(SelectableContact selectableContact);

    /**
     * Returning true consumes the long click; the clicked view is passed along as well as the
     * contact.
     */
    public boolean onCallButtonLongClicked(View v, SelectableContact contact);

}
