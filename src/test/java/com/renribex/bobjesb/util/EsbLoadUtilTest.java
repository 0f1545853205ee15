package com.renribex.bobjesb.util;

import static org.junit.Assert.assertEquals;

import com.renribex.bobjesb.EsbTestServer;

import org.junit.Test;

/**
 * Per-channel configuration folders read at start through EsbLoadUtil: CHDEMO is allowed by
 * loadlimmits.properties and answers, CHOFF is switched off and is no channel.
 */
public class EsbLoadUtilTest {

	@Test
	public void onlyAllowedChannelFoldersAreLoaded() throws Exception {
		Object[] res = EsbTestServer.post("/CHDEMO/action.do", "any request");
		assertEquals(200, res[0]);
		assertEquals(true, ((String) res[1]).contains(">hello<"));
		assertEquals(400, EsbTestServer.post("/CHOFF/action.do", "any request")[0]);
	}
}
