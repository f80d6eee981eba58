package com.jaltatia.ScsCommander;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;

/**
 * The host's part for tests: what Android gives a real installation that Robolectric leaves out. The app is signed,
 * and binding to the agent service delivers that service's binder.
 */
public class AppHost {

	public static ServiceController<ScsAgentService> sAgent;

	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("00") };
		sAgent = Robolectric.buildService(ScsAgentService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScsAgentService.class),
				sAgent.get().onBind(new Intent(app, ScsAgentService.class)));
	}
}
