/*
 * Callbacks fired by the buttons on the active call screen. Most of them receive the
 * ActiveCallData for the call the button belongs to and the clicked View. The merge callback gets
 * only the View, and the call callback gets only the number to dial.
 */
package com.jaltatia.ScsCommander.ui.ActiveCallScreen;

import android.view.View;

import com.jaltatia.ScsCommander.ui.ActiveCallScreen.ActiveCallData.ActiveCallData;

public interface ActiveCallButtonClickListener
{
    public void onMergeButtonClicked(View v);
    public void onCallButtonClicked(String calleeNumber);
    public void onMuteButtonClicked(ActiveCallData callData, View v);
    public void onKeypadButtonClicked(ActiveCallData callData, View v);
    public void onCallRecordButtonClicked(ActiveCallData callData, View v);
	public void onTransferButtonClicked(ActiveCallData callData, View v);
    public void onDetailsButtonClicked(ActiveCallData callData, View v);
    public void onTransducerButtonClicked(ActiveCallData callData, View v);
    public void onHoldButtonClicked(ActiveCallData callData, View v);
    public void onEndButtonClicked(ActiveCallData callData, View v);
    public void onSipCallMoreClicked(ActiveCallData callData,View v);
}
