package com.jaltatia.ScsCommander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.jaltatia.ScsCommander.ServerCapabilitiesManager.ExactFilenameMatcher;

public class LoginJobTest {

	@Test
	public void serverCapabilityDescriptorIsPickedWhateverItsCase() {
		ExactFilenameMatcher matcher = new ExactFilenameMatcher("scs_8.xml");
		String[] assets = { "default.xml", "SCS_8.XML", "scs_8.xml" };
		assertEquals("SCS_8.XML", matcher.matches(assets));
		assertNull(matcher.matches(new String[] { "scs_9.xml", "default.xml" }));
	}
}
