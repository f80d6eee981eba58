/*
 * Dialog that asks for a Facebook account name and hands the answer back to the SelfAvatarPicker
 * that opened it. OK passes the typed text and Cancel passes null, and both close the dialog, so
 * the picker can tell a cancel from an empty entry.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;

class GetFacebookAccountDialog extends Dialog {

	private TextView mAccount;
	
	SelfAvatarPicker mPicker;
	
	public GetFacebookAccountDialog (Context context, SelfAvatarPicker picker){
		super(context);
		
		mPicker = picker;
		
		String title = ScsCommander.getInstance().getResources().getString(R.string.facebook_title);		
		setTitle(title);

		setContentView(R.layout.facebook_dialog);
		
		mAccount = (TextView) findViewById(R.id.facebook_input_text);
				

		// Forces the soft keyboard open whenever the input field gains focus.
		mAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
						

		Button ok = (Button)findViewById(R.id.facebook_ok_button);
		ok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onOk();
			}});

		Button c = (Button)findViewById(R.id.facebook_cancel_button);
		c.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onCancel();
			}});			
	}

	@Override
	protected void onStart() {
		super.onStart();
	}



	protected void onOk() {
		String account = mAccount.getText().toString();

		// Turns a null text into an empty string, keeping null reserved for Cancel.
		if (account == null){
			account = "";
		}
		
		mPicker.onFacebookAccountSet(account);

		dismiss();
	}
	
	protected void onCancel() {
		mPicker.onFacebookAccountSet(null);

		dismiss();
	}

}
