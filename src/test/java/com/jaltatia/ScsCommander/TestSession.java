package com.jaltatia.ScsCommander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.voip.VoipManager;

/**
 * The session part the job tests share against the server stand-in (stubs/server.sh): the server started when it
 * isn't running, a user logged in through the app's own settings and logged out, the main looper idled until a
 * condition holds, other users' XMPP clients, and what the host shows of the app (broadcasts sent, the popup list).
 * AppHost does the host's part.
 */
public class TestSession {

	/** The port given to a log-in where none is entered in the settings: the app then tries its default ports. */
	static final int NO_PORT_ENTERED = -1;

	static void startServer() throws Exception {
		try (Socket rest = new Socket("localhost", 9443)) {
			return;
		} catch (IOException notRunning) {
			StartRunner.step("starting the server stand-in (stubs/server.sh start)");
			assertEquals(0, new ProcessBuilder("stubs/server.sh", "start").inheritIO().start().waitFor());
		}
	}

	/** The account as the provisioning wizard and the settings leave it (certificate checks off for the stand-in). */
	static ScsCommander setUpAccount(String inUser, String inPassword, int inPort) {
		ScsCommander app = ScsCommander.getInstance();
		app.setUserEnteredServerNameInSharedPreferences("localhost");
		if (inPort != NO_PORT_ENTERED) {
			app.setUserEnteredPortInSharedPreferences(inPort);
		}
		app.setUserNameInSharedPreferences(inUser);
		app.setPasswordInSharedPreferences(inPassword);
		app.onApplicationSettingsChange();
		app.setValidateCertsInSharedPreferences(false);
		return app;
	}

	/**
	 * The log-in started: the app with its permissions granted (SplashScreen's broadcast), its account set up, VoIP mode
	 * "always" if asked, then started as its activities start it. Returns the agent once the app has bound it.
	 */
	static ScsAgentService.LocalBinder startLogIn(String inUser, String inPassword, int inPort, boolean inVoipAlways) throws Exception {
		AppHost.install();
		ScsCommander app = ScsCommander.getInstance();
		app.sendBroadcast(new Intent(ScsCommander.PERMISSONS_ACCEPTED_ACTION));
		setUpAccount(inUser, inPassword, inPort);
		if (inVoipAlways) {
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString(VoipManager.VOIP_MODE_KEY, VoipManager.VoipOperationMode.ALWAYS.getString()).commit();
		}
		assertTrue(app.initApplicationIfRequired());
		waitFor(() -> app.getScsAgent() != null);
		return app.getScsAgent();
	}

	static ScsAgentService.LocalBinder startLogIn(String inUser, String inPassword) throws Exception {
		return startLogIn(inUser, inPassword, 9443, false);
	}

	/** A user logged in with the port entered in the settings; returns the agent once it is operational. */
	static ScsAgentService.LocalBinder logIn(String inUser, String inPassword) throws Exception {
		return logIn(inUser, inPassword, 9443, false);
	}

	static ScsAgentService.LocalBinder logIn(String inUser, String inPassword, int inPort, boolean inVoipAlways) throws Exception {
		ScsAgentService.LocalBinder agent = startLogIn(inUser, inPassword, inPort, inVoipAlways);
		waitFor(agent::isOperational);
		return agent;
	}

	static void logOut() {
		if (ScsCommander.getInstance().getScsAgent() != null) {
			ScsCommander.getInstance().getScsAgent().disconnect();
		}
	}

	/** Idles the main looper, its clock standing, in short steps of real time until the condition holds. */
	static void waitFor(Callable<Boolean> inCondition) throws Exception {
		for (int i = 0; i < 200 && !inCondition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(inCondition.call());
	}

	/**
	 * Waits as the agent's network threads answer in real time while the main looper's clock moves on with each step
	 * (the app's timers fire meanwhile); the condition is asked once a step.
	 */
	static void waitForAsTimePasses(Callable<Boolean> inCondition) throws Exception {
		boolean met = inCondition.call();
		for (int i = 0; i < 300 && !met; i++) {
			idle(50);
			Thread.sleep(50);
			met = inCondition.call();
		}
		assertTrue(met);
	}

	/** Runs the main looper for the given time of its clock. */
	static void idle(long inMs) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(inMs));
	}

	/**
	 * Another user's device: a plain XMPP client of the server stand-in (its certificate not checked), logged in and
	 * available with the given priority.
	 */
	static XMPPConnection xmppClient(String inUser, String inImPassword, String inResource, int inPriority) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
		config.setSASLAuthenticationEnabled(false);
		config.setSelfSignedCertificateEnabled(true);
		config.setVerifyChainEnabled(false);
		config.setVerifyRootCAEnabled(false);
		config.setNotMatchingDomainCheckEnabled(false);
		config.setExpiredCertificatesCheckEnabled(false);
		config.setSendPresence(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(inUser, inImPassword, inResource);
		Presence available = new Presence(Presence.Type.available);
		available.setPriority(inPriority);
		connection.sendPacket(available);
		return connection;
	}

	/** The latest broadcast the app sent with this action. */
	static Intent lastBroadcast(String inAction) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (inAction.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("not sent: " + inAction);
	}

	/** The items of the popup list (quick action) last shown. */
	static ViewGroup popupItems() {
		return (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
	}
}
