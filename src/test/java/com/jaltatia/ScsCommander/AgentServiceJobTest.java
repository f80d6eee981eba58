package com.jaltatia.ScsCommander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import com.jaltatia.ScsCommander.services.ScsAgent.SharedPresenceManager.SharedPresenceIQ;
import com.jaltatia.ScsCommander.services.ScsAgent.SharedPresenceManager.SharedPresenceIQProvider;
import com.jaltatia.ScsCommander.tools.ScsJidStringUtils;

public class AgentServiceJobTest {

	@Test
	public void sharedPresenceQueryIsReadBackFromItsOwnXml() throws Exception {
		// as XmppConnection.connect registers it, and Smack's packet reader parses with it
		ProviderManager.getInstance().addIQProvider("query", SharedPresenceIQ.SHARED_PRESENCE_IQ_NAMESPACE,
				SharedPresenceIQProvider.getInstance());
		SharedPresenceIQ set = new SharedPresenceIQ();
		set.setType(IQ.Type.SET);
		set.setStatus("In a call <until 3> & busy");
		set.setMode(Presence.Mode.dnd);

		SharedPresenceIQ echo = (SharedPresenceIQ) parse(set.toXML());
		assertEquals(IQ.Type.SET, echo.getType());
		assertEquals("In a call <until 3> & busy", echo.getStatus());
		assertEquals(Presence.Mode.dnd, echo.getMode());

		SharedPresenceIQ get = new SharedPresenceIQ();
		get.setType(IQ.Type.GET);
		assertFalse(((SharedPresenceIQ) parse(get.toXML())).hasPresenceInformation());
	}

	@Test
	public void paucResourceOfAReconnectedDeviceMatchesItsDevice() {
		String first = "alice@localhost/" + ScsJidStringUtils.genPaucResource("3f9a0c7d11e2b4a5", 4);
		String again = "alice@localhost/" + ScsJidStringUtils.genPaucResource("3f9a0c7d11e2b4a5", 5);
		String otherDevice = "alice@localhost/" + ScsJidStringUtils.genPaucResource("77aa0c7d11e2b4a5", 4);
		assertTrue(ScsJidStringUtils.isPaucJid(first));
		assertFalse(ScsJidStringUtils.isPaucJid("alice@localhost/Smack"));
		assertFalse(ScsJidStringUtils.isPaucJid("alice@localhost"));

		assertEquals(ScsJidStringUtils.getConstantFullJid(first), ScsJidStringUtils.getConstantFullJid(again));
		assertNotEquals(ScsJidStringUtils.getConstantFullJid(first), ScsJidStringUtils.getConstantFullJid(otherDevice));
		// RosterManager matches the resources alone
		assertEquals(ScsJidStringUtils.getConstantFullJid(StringUtils.parseResource(first)),
				ScsJidStringUtils.getConstantFullJid(StringUtils.parseResource(again)));
		assertEquals("alice@localhost/Smack", ScsJidStringUtils.getConstantFullJid("alice@localhost/Smack"));
	}

	private static IQ parse(String xml) throws Exception {
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		parser.next();
		return PacketParserUtils.parseIQ(parser, null);
	}
}
