/*
 * Keeps one overlay button, built lazily as a singleton, that floats above other apps and opens
 * the current activity's options menu when tapped. Creation reads the feature switch from default
 * shared preferences and inflates the button. show() attaches the button to the WindowManager when
 * overlay drawing is permitted; otherwise it shows a CustomMessageBottomBar that leads the user to
 * the permission screen. Touches go first to onTouch, which drags the button and saves its
 * position, then to a GestureDetector whose listener records the drag origin on down and toggles
 * the menu on a single tap. dismiss() detaches the button and clears the activity reference that
 * show() stored.
 */
package com.jaltatia.ScsCommander.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.SettingsActivity;

import java.lang.reflect.Method;

/**
 * FloatingMenuButton - is a clickable floating button which is visible over the top of any running app
 * that triggers the opening of the overflow menu of Action bar when clicked.
 */
public class FloatingMenuButton implements View.OnTouchListener {

	private static ScsLog Log = new ScsLog(FloatingMenuButton.class);

	/**
	 * Display density truncated to an int and used as the pixels-per-dp factor, so a density of
	 * 2.625 gives 2 and 3.0 gives 3.
	 */
	private static final int DIP = (int) Resources.getSystem().getDisplayMetrics().density;
	
	private static final int MENU_BUTTON_MARGIN = 10 * DIP;
	/**
	 * The bottom margin is ten times the side margin; with DIP 3 the margins are 30 and 300
	 * pixels.
	 */
	private static final int MENU_BUTTON_MARGIN_BOTTOM = 10 * MENU_BUTTON_MARGIN;

	/**
	 * The one shared instance; getInstance creates it and nothing here resets it.
	 */
	private static FloatingMenuButton sInstance = null;

	private View mFloatingMenuView;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;

	private GestureDetector mGestureDetector;

	/**
	 * onDown captures the button position and the raw touch point here; ACTION_MOVE adds the
	 * finger's travel since then to the captured position.
	 */
	private int mInitialX;
	private int mInitialY;
	private float mInitialTouchX;
	private float mInitialTouchY;

	/**
	 * Set only in initialize; both the drag limits and the default corner position are computed
	 * from them.
	 */
	private int mWindowWidth;
	private int mWindowHeight;
	private int mStatusBarHeight;
	private int mMenuBtnHeight;

	private static final String SHARED_PREFERENCE_KEY_FLOATING_MENU_POS_X = "com.jaltatia.ScsCommander.FLOATING_MENU_BUTTON_X_POSITION";
	private int mMenuBtnXPosition;
	private static final String SHARED_PREFERENCE_KEY_FLOATING_MENU_POS_Y = "com.jaltatia.ScsCommander.FLOATING_MENU_BUTTON_Y_POSITION";
	public static final String SHARED_PREFERENCE_KEY_FLOATING_MENU_GUIDE_DIALOG_DONOT_SHOW_AGAIN = "com.jaltatia.ScsCommander.FLOATING_MENU_GUIDE";
	public static final int REQUEST_CODE_DRAW_OVER_OTHER_APPS = 1101;
	private int mMenuBtnYPosition;
	/**
	 * Assigned by isFloatingMenuButtonFeatureEnabled on every call, so initialize and onTouch rely
	 * on that method having run first.
	 */
	private SharedPreferences mSharedPreferences;
	public static final String SHARED_PREFERENCE_FLOATING_MENU = "com.jaltatia.ScsCommander.FLOATING_MENU_BUTTON";

	private ImageView mImageViewFloatingMenu;

	/**
	 * Context of current Activity
	 */
	private Context mCurrentActivityContext;
	
	/**
	 * Set when the permission bar is displayed and cleared by dismiss(); while it is set, show()
	 * adds the button without checking the permission.
	 */
	private boolean mIsDrawOverOtherAppsBottombarMsgShown = false;
	private CustomMessageBottomBar mCustomMessageBar;
	
	private FloatingMenuButton() {
		initialize(ScsCommander.getInstance().getApplicationContext());
	}

	/**
	 * The instance is created once. initialize() checks the feature preference then, and show()
	 * checks it again while the button has not been created.
	 */
	public static FloatingMenuButton getInstance() {
		if (sInstance == null) {
			sInstance = new FloatingMenuButton();
		}
		return sInstance;
	}

	private void initialize(Context context) {
		// When the feature is off, no view is inflated and mFloatingMenuView stays null; show()
		// checks for null and retries initialize.
		if(isFloatingMenuButtonFeatureEnabled(context)){
			Log.d("ScsCommander", " initialize");
			LayoutInflater layoutInflaterObj = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mFloatingMenuView = layoutInflaterObj.inflate(R.layout.floating_menu_button, null);
			mImageViewFloatingMenu = (ImageView) mFloatingMenuView.findViewById(R.id.imageview_menu);
			// An overlay window that never takes focus, so key input keeps going to the window
			// underneath; the translucent format allows see-through pixels around the button.
			mParams = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);

			DisplayMetrics displaymetrics = Resources.getSystem().getDisplayMetrics();
			mWindowHeight = displaymetrics.heightPixels;
			mWindowWidth = displaymetrics.widthPixels;
			// The status bar height is fixed at 25 dp-units, e.g. 75 px with DIP 3, and serves
			// only as the top limit when dragging.
			mStatusBarHeight = 25 * DIP;			
			mMenuBtnHeight = context.getResources().getDimensionPixelSize(R.dimen.floating_menu_button_size);

			// Reads the preferences object that isFloatingMenuButtonFeatureEnabled assigned in the
			// enclosing condition.
			mMenuBtnXPosition = mSharedPreferences.getInt(SHARED_PREFERENCE_KEY_FLOATING_MENU_POS_X, 0);
			mMenuBtnYPosition = mSharedPreferences.getInt(SHARED_PREFERENCE_KEY_FLOATING_MENU_POS_Y, 0);

			// A stored (0,0) is treated the same as no stored position. Example with a 1080×1920
			// screen, DIP 3 and a 168 px button: x = 1080 − (30 + 168) = 882 and y = 1920 − (168 +
			// 300) = 1452.
			if (mMenuBtnXPosition == 0 && mMenuBtnYPosition == 0) {
				//Initially Floating Menu button will be placed on the right-bottom corner of the window.
				mParams.x = mWindowWidth - (MENU_BUTTON_MARGIN + mMenuBtnHeight);
				mParams.y = mWindowHeight - (mMenuBtnHeight + MENU_BUTTON_MARGIN_BOTTOM);
			} else {
				//Set Floating menu Button last position.
				mParams.x = mMenuBtnXPosition;
				mParams.y = mMenuBtnYPosition;
			}

			// Top-left gravity makes x and y plain offsets from the screen's top-left corner,
			// which the drag arithmetic in onTouch depends on.
			mParams.gravity = Gravity.TOP | Gravity.LEFT;
			mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			mGestureDetector = new GestureDetector(context, new FloatingMenuGestureListener());
		} else {
			Log.d("ScsCommander", " initialize ::: Floating Menu Button Not Created - Floating Menu Button Feature is disabled in settings.");
		}
	}

	/**
	 * Display the view on current screen.
	 */
	public void show(Context currentActivityContext) {
		try {
			if (mFloatingMenuView == null) {
				// The feature may have been turned on in the settings since the instance was created.
				initialize(ScsCommander.getInstance().getApplicationContext());
			}
			if (mFloatingMenuView != null) {
				// The listener is attached again on each show because dismiss() clears it.
				mFloatingMenuView.setOnTouchListener(this);
				// The preference is checked again here, so turning the feature off after the
				// button was created keeps it from appearing.
				if(isFloatingMenuButtonFeatureEnabled(currentActivityContext)){
					/*
					 * To show the floating button on top of other apps, user first have to grant draw over other apps permission.
					 * So, we will ask the user to grant this permission.
					 */
					if(canDrawOverOtherAppsUsingReflection(currentActivityContext) || (currentActivityContext instanceof SettingsActivity) || mIsDrawOverOtherAppsBottombarMsgShown){
						Log.d("ScsCommander", " show ::: current activity context : "+currentActivityContext.toString());
						try {
							// Attaching only while the view has no parent means repeated show()
							// calls add it to the window manager once.
							if (mFloatingMenuView.getParent() == null) {
								mWindowManager.addView(mFloatingMenuView, mParams);
							}
							mFloatingMenuView.setVisibility(View.VISIBLE);
							// Kept for onSingleTapUp, which casts it to Activity to toggle that
							// activity's options panel.
							mCurrentActivityContext = currentActivityContext;
						}catch(Exception e) {
							Log.d("ScsCommander", "Exception throwing "+e.getMessage());
							e.printStackTrace();
						}
					} else{
						Log.d("ScsCommander", "show ::: Draw over other apps settings not enabled :: show bottom message bar");
						displayMessageToEnableSettingsInBottombar(currentActivityContext);
					}
				}else{
					Log.d("ScsCommander", " show ::: Don't display Floating menu button because its not enabled in settings");
				}			
			}
		}catch(Exception e) {
			Log.e("ScsCommander", "show ::: Exception : "+e.getMessage());
			e.printStackTrace();
		}	
	}	

	/**
	 * Hides the view from the current screen.
	 */
	public void dismiss() {
		try {
			if (mFloatingMenuView != null) {
				Log.d("ScsCommander", " dismiss ");
				if(mCustomMessageBar != null){
					mCustomMessageBar.cancel();
				}
				// Resetting the flag makes the next show() check the overlay permission again.
				mIsDrawOverOtherAppsBottombarMsgShown = false;
				if (mFloatingMenuView.getParent() != null) {
					mWindowManager.removeView(mFloatingMenuView);
				}
				// Clearing the listener and the activity reference drops the link to the departing
				// activity; show() sets both again.
				mFloatingMenuView.setOnTouchListener(null);
				mCurrentActivityContext = null; 
			}
		}catch(Exception e) {
			Log.e("ScsCommander", "dismiss ::: Exception : "+e.getMessage());
			e.printStackTrace();
		}	
	}

	/**
	 * Observes button state and decides whether to move the Floating button as per User input.
	 * Also maintains the Floating button last position.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN matches no case and goes straight to the gesture detector below, whose
		// onDown records the start point that ACTION_MOVE uses.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			mImageViewFloatingMenu.setBackgroundResource(R.drawable.floating_menu_background_circle);
			break;

		case MotionEvent.ACTION_MOVE:
			mImageViewFloatingMenu.setBackgroundResource(R.drawable.floating_menu_background_circle_focused);
			// The new position is the start position plus the finger's total travel: start y 1452
			// with the raw y moving from 1500 to 1400 gives y 1352.
			mParams.x = mInitialX + (int) (event.getRawX() - mInitialTouchX);
			mParams.y = mInitialY + (int) (event.getRawY() - mInitialTouchY);

			// Only y is clamped, and x may go past either screen edge. With a 1920 px screen, a
			// 168 px button and a 30 px margin the lower limit is 1722; a y above the 75 px status
			// bar becomes 105.
			if (mParams.y > (mWindowHeight - (mMenuBtnHeight + MENU_BUTTON_MARGIN))) {
				mParams.y =  mWindowHeight - (mMenuBtnHeight + MENU_BUTTON_MARGIN);
			} else if (mParams.y < (mStatusBarHeight)) {
				mParams.y = mStatusBarHeight + MENU_BUTTON_MARGIN;
			}

			// Each move event writes the position synchronously with commit(), so initialize finds
			// the last dragged spot when the button is built in a later process.
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt(SHARED_PREFERENCE_KEY_FLOATING_MENU_POS_X, mParams.x);
			editor.putInt(SHARED_PREFERENCE_KEY_FLOATING_MENU_POS_Y, mParams.y);
			editor.commit();             


			mWindowManager.updateViewLayout(mFloatingMenuView, mParams);
			break;
		}
		// Every event, including those handled above, is passed on so that onDown and
		// onSingleTapUp fire; the detector's result is reported as whether the touch was handled.
		return mGestureDetector.onTouchEvent(event);
	}

	private boolean isFloatingMenuButtonFeatureEnabled(Context context){
		// Side effect: stores the default preferences in mSharedPreferences for the other methods.
		// The feature counts as off when the key is missing.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return mSharedPreferences.getBoolean(SHARED_PREFERENCE_FLOATING_MENU, false);
	}

	/**
	 * Inflates custom message bar with text information to navigate users to draw over other apps settings
	 */
	private void displayMessageToEnableSettingsInBottombar(Context context) {
		Log.d("ScsCommander", "displayMessageToEnableSettingsInBottombar");

		// Set before the bar is shown, so the next show() call skips the permission check until
		// dismiss() clears the flag.
		mIsDrawOverOtherAppsBottombarMsgShown = true;

		// The bar is created once and kept, so its canceled state lasts as long as this singleton.
		if (mCustomMessageBar == null) {
			mCustomMessageBar = new CustomMessageBottomBar();
		}
		if(!mCustomMessageBar.isCanceled()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customView = inflater.inflate(R.layout.custom_message_bar, null);
			Button buttonOk = (Button) customView.findViewById(R.id.button_ok);
			Button buttonCancel = (Button) customView.findViewById(R.id.button_cancel);

			// CustomMessageBottomBar.show ignores calls while it is already showing, so the old
			// view is removed first to let the newly inflated one in.
			if(mCustomMessageBar.isShowing()){
				mCustomMessageBar.cancel();
			}

			// The context has to be an Activity; any other context makes this cast throw, and
			// show() catches and logs the exception.
			final Activity activity = (Activity) context;
			mCustomMessageBar.show(activity, customView);

			buttonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d("ScsCommander", "displayMessageToEnableSettingsInBottombar ::: ok button clicked jordan :: Navigate to draw over other apps settings");
					// Opens the system overlay-permission screen for this package; the result
					// comes back to the activity's onActivityResult with
					// REQUEST_CODE_DRAW_OVER_OTHER_APPS.
					Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
					activity.startActivityForResult(i, REQUEST_CODE_DRAW_OVER_OTHER_APPS);
					mCustomMessageBar.cancel();
				}
			});

			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d("ScsCommander", "displayMessageToEnableSettingsInBottombar ::: cancel button clicked");
					// Cancel hides the bar and also marks it canceled, so later calls only log and
					// show nothing.
					mCustomMessageBar.cancel();
					mCustomMessageBar.setCanceled();
				}
			});
		} else {
			Log.d("ScsCommander", "displayMessageToEnableSettingsInBottombar ::: BottomMessagebar already cancelled by user"); 
		}
	}

	/**
	 * Derive the float button drawOverOtherApps permission value through reflection.
	 * @param context - context of current Activity.
	 * @return      boolean value indicating the granting of the said permission
	 */
	public boolean canDrawOverOtherAppsUsingReflection(Context context) {
		// The overlay permission exists from Android M on; earlier versions are reported as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				Class<?> cls = Class.forName("android.provider.Settings");
				// Finds the non-public Settings method by its signature and invokes it statically
				// with this process's uid, the package name and false; any failure, including a
				// missing method, counts as not granted.
				Method method = cls.getDeclaredMethod("isCallingPackageAllowedToDrawOverlays", Context.class, int.class, String.class, boolean.class);
				return (Boolean) method.invoke(null, context, Process.myUid(), context.getPackageName(), false);
			} catch (Exception e) {
				Log.e("ScsCommander", "canDrawOverlaysUsingReflection :::  Exception :" + e.getLocalizedMessage());
				return false;
			}
		} else {
			Log.i("ScsCommander", "canDrawOverOtherAppsUsingReflection ::: Draw over other apps enabled by default for SDK version : "+Build.VERSION.SDK_INT);
			return true;
		}
	}

	public void showFloatingMenuGuideInfoAlertDialog(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());
		boolean doNotShowFloatingMenuDialogAgain = sharedPreferences.getBoolean(SHARED_PREFERENCE_KEY_FLOATING_MENU_GUIDE_DIALOG_DONOT_SHOW_AGAIN, false);
		// Shown only while the user has not opted out and the overlay permission is granted, that
		// is, when the button can actually appear.
		if (!doNotShowFloatingMenuDialogAgain && canDrawOverOtherAppsUsingReflection(context)) {
			Log.d("ScsCommander", "showFloatingMenuGuideInfoAlertDialog ::: showDialog");
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.menu_guide_dialog_title);
			// Not cancelable, so only the Close button dismisses it and the checkbox is always
			// read.
			builder.setCancelable(false);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.menu_guide_info_dialog, null);
			TextView menuInfo = (TextView) v.findViewById(R.id.menu_guide_info_line);
			// The message text gets the floating-button icon appended as an inline image.
			menuInfo.setText(UiUtils.formatTextWithImageAtEnd(context.getString(R.string.hardware_menu_unavailability_message_for_floating_button), R.drawable.ic_floating_menu_button));
			((TextView) v.findViewById(R.id.menu_guide_info_line_back_button)).setVisibility(View.GONE);
			final CheckBox dontShowMenuCheckBox = (CheckBox) v.findViewById(R.id.menu_guide_info_chkbx);
			builder.setView(v);
			builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The opt-out is stored only if the box is ticked at close; otherwise the
					// dialog is offered again next time.
					if (dontShowMenuCheckBox.isChecked()) {
						PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext()).edit()
								.putBoolean(SHARED_PREFERENCE_KEY_FLOATING_MENU_GUIDE_DIALOG_DONOT_SHOW_AGAIN, true)
								.commit();
					}
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			Log.d("ScsCommander", "showFloatingMenuGuideInfoAlertDialog ::: Don't show Dialog : doNotShowFloatingMenuDialogAgain " + doNotShowFloatingMenuDialogAgain);
		}
	}

	/**
	 * Only onDown and onSingleTapUp do anything; onDown must return true for the detector to go on
	 * and report a single tap.
	 */
	private class FloatingMenuGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			mInitialX = mParams.x;
			mInitialY = mParams.y;
			mInitialTouchX = e.getRawX();
			mInitialTouchY = e.getRawY();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		/**
		 * Toggles the options menu of the activity stored by show(). dismiss() clears that
		 * reference and also removes the touch listener, so no tap arrives while it is null.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			((Activity)mCurrentActivityContext).getWindow().togglePanel(Window.FEATURE_OPTIONS_PANEL, null);
			return true;
		}
	}
}
