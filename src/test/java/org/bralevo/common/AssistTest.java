package org.bralevo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AssistTest {

	@Test
	public void readsTheShippedConfig() throws Exception {
		assertEquals("koala", Assist.readConfigFile("DBNAME"));
		assertEquals("80", Assist.readConfigFile("SYSTEM_UTIL"));
		assertNull(Assist.readConfigFile("NO_SUCH_KEY"));
	}
}
