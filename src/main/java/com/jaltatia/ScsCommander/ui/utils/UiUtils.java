/*
 * Static UI helpers: dp-to-pixel conversion, long feedback messages through the application's
 * feedback renderer, device checks for an on-screen navigation bar and a hardware menu key, and
 * appending an inline icon to text.
 */
package com.jaltatia.ScsCommander.ui.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ViewConfiguration;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;

public class UiUtils {

	public static int dipToPx(int dip) {
		Resources r = ScsCommander.getInstance().getApplicationContext()
				.getResources();
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5 px.
		int px = (int) (dip * r.getDisplayMetrics().density + 0.5f);
		return px;
	}

	public static void showFeedback(int resId) {
		showFeedback(ScsCommander.getInstance().getApplicationContext()
				.getResources().getString(resId));
	}

	public static void showFeedback(String message) {
		// The message text is passed both as the displayed text and as the renderer's third
		// argument.
		ScsCommander
				.getInstance()
				.getScsUserFeedbackRenderer()
				.provideUserFeedback(message, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, message);
	}

	public static void showOperationFailedFeedback() {
		showFeedback(R.string.operation_failed);
	}

	public static void showOperationFailedFeedback(ScsResult result) {
		// Only the not-connected result gets its own message; any other result, including null,
		// falls back to the generic failure text.
		if (result == ScsResult.SCS_XMPP_NOT_CONNECTED) {
			showFeedback(R.string.not_avail_until_fully_connected);
		} else {
			showOperationFailedFeedback();
		}
	}

	/**
	 * Returns whether the device shows an on-screen navigation bar.
	 */
	public static boolean hasNavigationBar(Context context) {
		Resources resources = context.getResources();

		// Looks up the framework boolean config_showNavigationBar; a zero id means the resource is
		// absent, and the result is then false.
		int id = resources.getIdentifier("config_showNavigationBar", "bool",
				"android");
		boolean hasNavigationBar = id > 0 ? resources.getBoolean(id) : false;

		Log.d("ScsCommander", "hasNavigationBar -- contains navigation bar "
				+ hasNavigationBar);
		return hasNavigationBar;
	}
	
	@SuppressLint("NewApi")
	public static boolean doesNothavePermanentMenuKey() {
		// Before Ice Cream Sandwich this returns false, which treats the device as having a menu
		// key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return !ViewConfiguration.get(
					ScsCommander.getInstance().getApplicationContext())
					.hasPermanentMenuKey();
		}
		return false;
	}
	
	public static SpannableString formatTextWithImageAtEnd(String text1, int imageId) {
		// Two spaces are appended so the image covers the last one and stays separated from the
		// text: "Tap" becomes "Tap  " with the image over index 4.
		SpannableString spanText = new SpannableString(text1+"  ");
		ImageSpan image = new ImageSpan(ScsCommander.getInstance().getApplicationContext(), imageId);
		// the image replaces the last of the two appended spaces
		spanText.setSpan(image, spanText.length() - 1, spanText.length(),
				0);
		return spanText;
	}
}
