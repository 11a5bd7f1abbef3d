package com.easemob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.easemob.core.ConnectionManager;

import org.junit.Test;

public class CoreTest extends SdkTestSupport {

	@Test
	public void loginConnectsAsAppKeyUser() throws Exception {
		String user = newUser();
		login(user);
		assertTrue(EaseMob.getLoggedin());
		assertEquals("demo_" + user + "@localhost", EaseMobService.bareJid);
		assertTrue(ConnectionManager.isConnected());
	}
}
