package com.jaltatia.shadows;

import android.os.Handler;
import android.os.Looper;

import com.calmelio.beehd.defs.RvV2oipClientNotifierData;
import com.calmelio.beehd.defs.RvV2oipClientNotifierSeverityType;
import com.calmelio.beehd.defs.RvV2oipClientNotifierUserType;
import com.calmelio.beehd.utils.RvHV2OIP;
import com.calmelio.beehd.utils.RvHV2OIPAPP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for libbeehd's client (RvV2oipClient natives). The engine validates its licence when it
 * starts; no licence key exists, so it refuses every start with notification 2522 (licence
 * validation failed), returns an error, and never reports "started" (2001). Other natives keep
 * Robolectric's default (they do nothing and return 0).
 */
@Implements(className = "com.calmelio.beehd.api.RvV2oipClient", isInAndroidSdk = false)
public class ShadowRvV2oipClient {

	private static final long LICENSE_VALIDATION_FAILED = 2522;
	private static final AtomicLong sHandles = new AtomicLong(0x1000);

	private RvHV2OIPAPP mApp;

	@Implementation
	protected int nconstruct(RvHV2OIPAPP hV2oipApp, RvHV2OIP hV2oip) {
		mApp = hV2oipApp;
		hV2oip.Set(sHandles.incrementAndGet());
		return 0;
	}

	@Implementation
	protected int nstart(RvHV2OIP hV2oip) {
		return refuseLicense(hV2oip);
	}

	@Implementation
	protected int nrestart(RvHV2OIP hV2oip, int restartType) {
		return refuseLicense(hV2oip);
	}

	private int refuseLicense(final RvHV2OIP hV2oip) {
		final RvV2oipClientNotifierData data = new RvV2oipClientNotifierData();
		data.notificationCode = LICENSE_VALIDATION_FAILED;
		data.notificationSeverity = RvV2oipClientNotifierSeverityType.RvV2oipClientNotifierSeverityTypeCritical;
		data.notificationUserAddressed = RvV2oipClientNotifierUserType.RvV2oipClientNotifierUserTypeAll;
		data.notificationDescription = "License validation failed";
		data.suggestedAction = "Install a valid license";
		// Reported after the start call has returned, as the engine's own thread would.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					ReflectionHelpers.callStaticMethod(Class.forName("com.calmelio.beehd.api.RvV2oipClient"), "troubleNotifierEv",
							ClassParameter.from(RvHV2OIP.class, hV2oip), ClassParameter.from(RvHV2OIPAPP.class, mApp),
							ClassParameter.from(RvV2oipClientNotifierData.class, data));
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		return -1;
	}
}
