package com.renribex.bobjesb.util;

import static org.junit.Assert.assertEquals;

import com.renribex.bobjesb.EsbTestServer;

import org.junit.Test;

/**
 * Configuration files read at start through EsbLoadUtil, one sample folder per way: folders
 * channels/CH* (mapItrLoad: CHDEMO allowed by loadlimmits.properties, CHOFF switched off), files
 * of channelfiles/ (dirItrLoad: names holding a key set to true) and of patterns/ (patternItrLoad:
 * names holding DEMO). A channel read answers, one left out is no channel.
 */
public class EsbLoadUtilTest {

	private static void loaded(String in, String out) throws Exception {
		Object[] res = EsbTestServer.post("/" + in + "/action.do", "any request");
		assertEquals(200, res[0]);
		assertEquals(true, ((String) res[1]).contains(">hello<"));
		assertEquals(400, EsbTestServer.post("/" + out + "/action.do", "any request")[0]);
	}

	@Test
	public void onlyAllowedChannelFoldersAreLoaded() throws Exception {
		loaded("CHDEMO", "CHOFF");
	}

	@Test
	public void onlyFilesNamedByAllowedKeysAreLoaded() throws Exception {
		loaded("DIRDEMO", "DIROFF");
	}

	@Test
	public void onlyFilesNamedByThePatternAreLoaded() throws Exception {
		loaded("PATDEMO", "PATOFF");
	}
}
