package com.jaltatia.ScsCommander;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.acra.ErrorReporter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.FileProvider;
import android.widget.TabHost;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;

/**
 * The host's part for tests: what Android gives a real installation that Robolectric leaves out. The app is signed,
 * binding to the agent service delivers that service's binder, and the headset audio state is there from boot on.
 * A tab activity's tabs start their activities.
 * The phone has contacts and a mail app. An uncaught exception ends up in the runtime's own handler.
 */
public class AppHost {

	public static ServiceController<ScsAgentService> sAgent;

	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("00") };
		// the headset audio (SCO) state Android's audio service broadcasts sticky from boot on
		app.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
		sAgent = Robolectric.buildService(ScsAgentService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScsAgentService.class),
				sAgent.get().onBind(new Intent(app, ScsAgentService.class)));
		// Android's runtime has a default handler for uncaught exceptions (it ends the process) before the app starts;
		// the crash reporter the app sets up hands each crash on to it
		if (ReflectionHelpers.getField(ErrorReporter.getInstance(), "mDfltExceptionHandler") == null) {
			ReflectionHelpers.setField(ErrorReporter.getInstance(), "mDfltExceptionHandler",
					(Thread.UncaughtExceptionHandler) (inThread, inCrash) -> { });
		}
	}

	/**
	 * What a TabActivity's LocalActivityManager does and Robolectric's TabHost leaves out: on each tab change the
	 * tab's activity, started from the tab's content intent the first time, is resumed and made the frame's current
	 * activity before the frame hears of the change; the activity it replaces is paused. Tabs showing a view leave
	 * the current activity as it is. The frame's pause and resume reach the current tab's activity. Call it once the
	 * frame is set up.
	 */
	public static void startTabs(final TabActivity inFrame) {
		final TabHost tabs = inFrame.getTabHost();
		final ShadowTabHost shadowTabs = Shadow.extract(tabs);
		final TabHost.OnTabChangeListener frameListener = ReflectionHelpers.getField(shadowTabs, "listener");
		final HashMap<String, ActivityController<? extends Activity>> started = new HashMap<>();
		TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
			public void onTabChanged(String inTag) {
				Intent content = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowTabs.getSpecByTag(inTag))).getContentAsIntent();
				if (content != null) {
					ActivityController<? extends Activity> controller = started.get(inTag);
					Activity current = inFrame.getCurrentActivity();
					for (ActivityController<? extends Activity> other : started.values()) {
						if (other.get() == current && other != controller) {
							other.pause();
						}
					}
					if (controller == null) {
						controller = Robolectric.buildActivity(ReflectionHelpers.loadClass(inFrame.getClassLoader(),
								content.getComponent().getClassName()).asSubclass(Activity.class), content).setup();
						started.put(inTag, controller);
					} else if (controller.get() != current) {
						controller.resume();
					}
					((ShadowActivityGroup) Shadow.extract(inFrame)).setCurrentActivity(controller.get());
				}
				if (frameListener != null) {
					frameListener.onTabChanged(inTag);
				}
			}
		};
		tabs.setOnTabChangedListener(listener);
		listener.onTabChanged(tabs.getCurrentTabTag());
		// the frame's pause and resume reach its current tab's activity
		inFrame.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			private void moveCurrent(Activity inActivity, boolean inResume) {
				for (ActivityController<? extends Activity> tab : started.values()) {
					if (inActivity == inFrame && tab.get() == inFrame.getCurrentActivity()
							&& (Boolean) ReflectionHelpers.getField(tab.get(), "mResumed") != inResume) {
						if (inResume) {
							tab.resume();
						} else {
							tab.pause();
						}
					}
				}
			}

			public void onActivityResumed(Activity inActivity) {
				moveCurrent(inActivity, true);
			}

			public void onActivityPaused(Activity inActivity) {
				moveCurrent(inActivity, false);
			}

			public void onActivityDestroyed(Activity inActivity) {
				if (inActivity == inFrame) {
					inFrame.getApplication().unregisterActivityLifecycleCallbacks(this);
				}
			}

			public void onActivityCreated(Activity inActivity, Bundle inState) {
			}

			public void onActivityStarted(Activity inActivity) {
			}

			public void onActivityStopped(Activity inActivity) {
			}

			public void onActivitySaveInstanceState(Activity inActivity, Bundle inState) {
			}
		});
	}

	/**
	 * Each test runs the app as a new process does, where no earlier application instance exists: Robolectric keeps
	 * the app's classes, and so their statics, from one test to the next, and the app reports a second instance from
	 * a thread that crashes on the new, not yet attached one. The FileProvider's roots are the new process's
	 * directories. Registered as a Robolectric plugin in META-INF/services.
	 */
	public static class NewProcess implements TestEnvironmentLifecyclePlugin {
		public void onSetupApplicationState() {
			ReflectionHelpers.setStaticField(ScsCommander.class, "sInstance", null);
			((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		}
	}

	/** A mail app (org.example.mail.Compose) is installed: it answers mailto: links. */
	public static void mailApp() {
		mailApp("org.example.mail", "org.example.mail.Compose");
	}

	/** Another mail app (its package and compose activity) is installed beside the first. */
	public static void mailApp(String inPackage, String inActivity) {
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.name = inActivity;
		mail.activityInfo.packageName = inPackage;
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = inPackage;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
	}

	/**
	 * The phone's own contacts as the contacts provider of a device lists them, each with a mobile number (5550400 for
	 * the first, 5550401...) and nothing else. Call it before the app reads them.
	 */
	public static void phoneContacts(final String... inNames) {
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			@Override
			public Cursor query(Uri inUri, String[] inProjection, String inSelection, String[] inSelectionArgs, String inSortOrder) {
				MatrixCursor cursor = new MatrixCursor(inProjection);
				boolean phones = inUri.toString().startsWith(Phone.CONTENT_URI.toString());
				for (int i = 0; i < inNames.length; i++) {
					String key = "lookup-" + inNames[i];
					if (inUri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
						cursor.newRow().add(ContactsContract.Contacts.LOOKUP_KEY, key).add(ContactsContract.Contacts.DISPLAY_NAME, inNames[i]);
					} else if (phones && inSelectionArgs != null && key.equals(inSelectionArgs[0])) {
						// the contact's mobile number: 5550400, 5550401...
						cursor.newRow().add(Phone.TYPE, Phone.TYPE_MOBILE).add(Phone.NUMBER, String.valueOf(5550400 + i));
					}
				}
				return cursor;
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public String getType(Uri inUri) {
				return null;
			}

			@Override
			public Uri insert(Uri inUri, ContentValues inValues) {
				return null;
			}

			@Override
			public int delete(Uri inUri, String inSelection, String[] inSelectionArgs) {
				return 0;
			}

			@Override
			public int update(Uri inUri, ContentValues inValues, String inSelection, String[] inSelectionArgs) {
				return 0;
			}
		});
	}
}
