/*
 * Checks how Processors gets counts through the stubs under two resource managers: PBS by default,
 * and SGE when koala.conf names it, with the stub listing localhost and headnode. The SGE setting
 * is written only while the Processors object is built and the shipped config is restored at once,
 * so the test depends on the setting being read at construction. A missing host or an unknown
 * summary key gives -1.
 */
package org.bralevo.KGIS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.bralevo.Fixtures;
import org.bralevo.common.Globals;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProcessorsTest {

	static final Path CONF = Paths.get(Globals.KOALA_DIR, "etc", "koala.conf");
	static final Path SENSOR = Paths.get(Globals.KOALA_DIR, "stubs", "kl_sensor.started");

	@BeforeClass
	public static void counts() throws Exception {
		Fixtures.processors("localhost 64 16", "headnode 32 30");
	}

	@AfterClass
	public static void restore() throws Exception {
		Fixtures.restoreProcessors();
	}

	@Test
	public void pbsCountsComeFromKqstatPbs() {
		Processors proc = new Processors();
		assertEquals(16, proc.updateCount("localhost", Globals.Resource.AVAIL_PROCESSORS));
		assertEquals(64, proc.updateCount("localhost", Globals.Resource.TOT_PROCESSORS));
		// -1 for a host the stub does not list.
		assertEquals(-1, proc.updateCount("unknown.host", Globals.Resource.TOT_PROCESSORS));
	}

	@Test
	public void sgeStartsTheSensorWhenItIsDown() throws Exception {
		String conf = new String(Files.readAllBytes(CONF));
		Processors proc;
		try {
			Files.write(CONF, conf.replaceAll("(?m)^LOCAL_RESOURCE_MANAGER.*$",
					"LOCAL_RESOURCE_MANAGER = SGE").getBytes());
			proc = new Processors();
		} finally {
			Files.write(CONF, conf.getBytes());
		}
		// Without the marker file the sensor counts as not running, and the first SGE query is
		// expected to start it and create the file.
		Files.deleteIfExists(SENSOR);
		assertEquals(16, proc.updateCount("localhost", Globals.Resource.AVAIL_PROCESSORS));
		assertTrue(Files.exists(SENSOR));
		assertEquals(64, proc.updateCount("localhost", Globals.Resource.TOT_PROCESSORS));
	}

	@Test
	public void qstatSummaryOfTheHeadNode() {
		Processors proc = new Processors();
		assertEquals(30, proc.qstat_sge("headnode", "available"));
		assertEquals(32, proc.qstat_sge("headnode", "total"));
		// Only available and total are recognised keys.
		assertEquals(-1, proc.qstat_sge("headnode", "resv"));
	}
}
