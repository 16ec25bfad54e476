package org.bralevo.DM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.bralevo.Fixtures;
import org.bralevo.KGIS.KISShared;
import org.bralevo.common.FileInfo;
import org.bralevo.common.Globals;
import org.bralevo.common.SchedJobComponent;
import org.bralevo.common.UserJob;
import org.junit.BeforeClass;
import org.junit.Test;

public class FilesSharedTest {

	@BeforeClass
	public static void clusters() throws Exception {
		Fixtures.emptyTables();
		Fixtures.cluster("127.0.0.2", 0);
		Fixtures.cluster("127.0.0.3", 0);
		Fixtures.cluster("127.0.0.4", 25);
		KISShared.registerResource(Globals.Resource.BANDWIDTH, 5000);
	}

	/**
	 * Only the first component is used, and every job built here is numbered 1.
	 */
	static SchedJobComponent component(String rsl) {
		return Fixtures.job(1, Globals.Priority.LOW_PRIORITY, rsl).jobComponents.get(0);
	}

	@Test
	public void orderedComponentRunsOnlyOnAGoodContact() {
		// Stage-in entries read host:path:bytes.
		SchedJobComponent bad = component("&(executable=a)(count=1)(resourceManagerContact=\"127.0.0.4\")"
				+ "(stagein=\"127.0.0.2:/d/a:1024\")");
		assertFalse(FilesShared.buildFileList(bad, Globals.Policy.CF_POLICY));
		assertEquals(Globals.Status.COMPONENT_FAIL, bad.getStatus());

		SchedJobComponent good = component("&(executable=a)(count=1)(resourceManagerContact=\"127.0.0.3\")"
				+ "(stagein=\"127.0.0.2:/d/a:1024\")");
		// With a usable contact, execSites holds that contact alone.
		assertTrue(FilesShared.buildFileList(good, Globals.Policy.CF_POLICY));
		assertEquals(Arrays.asList("127.0.0.3"), good.execSites);
		assertEquals(1, good.fileSites.size());
	}

	@Test
	public void unorderedComponentRunsWhereItsFilesAre() throws Exception {
		Fixtures.sql("INSERT INTO files_tb (filename, file_site, size) VALUES (?, ?, 1)", "/d/r", "127.0.0.3");
		Fixtures.sql("INSERT INTO files_tb (filename, file_site, size) VALUES (?, ?, 1)", "/d/r", "127.0.0.4");
		SchedJobComponent comp = component("&(executable=a)(count=1)(stagein=\"127.0.0.2:/d/r:1048576\")");
		assertTrue(FilesShared.buildFileList(comp, Globals.Policy.CF_POLICY));
		assertEquals(Arrays.asList("127.0.0.3", "127.0.0.2"), comp.execSites);
		assertEquals(2, comp.fileSites.size());
	}

	@Test
	public void placesEachComponentWhereItsWorstTransferIsShortest() throws Exception {
		Fixtures.sql("INSERT INTO bandwidth_tb (source, destination, bw) VALUES (?, ?, ?)", "127.0.0.3", "127.0.0.2", 100);
		UserJob job = Fixtures.job(2, Globals.Priority.LOW_PRIORITY,
				"+(&(executable=a)(count=2)(stagein=\"127.0.0.2:/d/big:104857600\" \"127.0.0.3:/d/small:209715200\"))"
				+ "(&(executable=b)(count=1)(stagein=\"127.0.0.3:/d/c:1024\"))");
		for (SchedJobComponent comp : job.jobComponents) {
			assertTrue(FilesShared.buildFileList(comp, Globals.Policy.CF_POLICY));
			assertTrue(FilesShared.selectOptimalExecSite(comp));
		}
		SchedJobComponent first = job.jobComponents.get(0);
		// at 127.0.0.3, /d/big would take 100 s at 1 MB/s; at 127.0.0.2, /d/small takes the 10 s floor
		assertEquals(Arrays.asList("127.0.0.2"), first.execSites);
		assertEquals(10000, first.getComponentFTT());
		for (FileInfo file : first.fileSites)
			assertEquals(file.filename.equals("/d/small"), file.transfer);
		assertEquals(Arrays.asList("127.0.0.3"), job.jobComponents.get(1).execSites);
		// Component b runs where its one file already is, so nothing moves and its FTT is 0.
		assertEquals(0, job.jobComponents.get(1).getComponentFTT());
		assertEquals(10000, FilesShared.calcJobFTT(job));
	}
}
