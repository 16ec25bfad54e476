package org.bralevo.KGIS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bralevo.Fixtures;
import org.bralevo.common.FileInfo;
import org.bralevo.common.Globals;
import org.bralevo.common.RslCommon;
import org.bralevo.common.SchedJobComponent;
import org.bralevo.common.UserJob;
import org.junit.Before;
import org.junit.Test;

public class DBManagerTest {

	@Before
	public void clusters() throws Exception {
		Fixtures.emptyTables();
		Fixtures.cluster("127.0.0.2", 0);
		Fixtures.cluster("127.0.0.3", 0);
		Fixtures.cluster("127.0.0.4", 25);
		Fixtures.sql("UPDATE clusters_tb SET activity_rate = 0.5 WHERE cluster = ?", "127.0.0.2");
	}

	@Test
	public void logsEachKindOfRecord() throws Exception {
		// Tables are empty, so the current job number is 0; after job 7 is logged below it reads
		// 7.
		assertEquals(0, DBManager.getcurrentJobNo());
		UserJob job = Fixtures.job(7, Globals.Priority.HIGH_PRIORITY,
				"+(&(executable=/bin/hostname)(arguments=-f)(count=4)(maxWallTime=10)(project=grid))"
				+ "(&(executable=sleep)(arguments=1)(count=1))");
		job.userID = "alice";
		job.Runner = "KRunner";
		job.PT = 3;
		job.L = 0.5;
		job.JT = 1;
		job.jobComponents.get(0).execSites.add("127.0.0.2");
		job.jobComponents.get(0).fileSites.add(new FileInfo("/d/in", "127.0.0.3", 3000));
		job.jobComponents.get(1).execSites.add("127.0.0.3");
		job.jobComponents.get(1).fileSites.add(new FileInfo("/d/in", "localhost", 2048));
		// Running every Log kind fills the four tables checked below.
		for (Globals.Log kind : Globals.Log.values())
			new LogtoDB(job, kind).run();

		// compcount is 2 for the two components, and jobsize is 5, from counts 4 and 1.
		assertEquals(Arrays.asList("7|alice|KRunner|2|5"),
				Fixtures.rows("SELECT jobno, userid, runner, compcount, jobsize FROM submission_tb"));
		assertEquals(Arrays.asList("7|7&1|2|grid|hostname|-f|10|127.0.0.2|127:2KB:", "7|7&2|1|default|sleep|1|null|127.0.0.3|localhost:2KB:"),
				Fixtures.rows("SELECT jobno, compid, compsize, project, executable, arguments, wclocktime,"
						+ " exec_site, file_site FROM components_tb ORDER BY compid"));
		// The project logged as grid does not come back from getSingleAttribute on the component's
		// own RSL, which gives null.
		assertEquals(null, RslCommon.getSingleAttribute(job.jobComponents.get(0).getComponentRSL(), "project"));
		assertEquals(Arrays.asList("7|3|100|HIGH_PRIORITY"), Fixtures.rows("SELECT jobno, PT, coal, priority FROM place_tb"));
		assertEquals(Arrays.asList("7|0.5|1"), Fixtures.rows("SELECT jobno, L, JT FROM rundetails_tb"));
		assertEquals(7, DBManager.getcurrentJobNo());

		// The total, used and reserved values land unchanged in one nodestats_tb row.
		DBManager.logClusterData("127.0.0.2", 64, 48, 4);
		assertEquals(Arrays.asList("127.0.0.2|64|48|4"), Fixtures.rows("SELECT cluster, total, used, reserved FROM nodestats_tb"));
	}

	@Test
	public void aClosedConnectionIsReplaced() throws Exception {
		DBManager.conn.close();
		assertEquals(Arrays.asList("127.0.0.2", "127.0.0.3"), DBManager.queryClusters());
	}

	@Test
	public void replicasAndHistoryLeaveOutClustersWithTooManyErrors() throws Exception {
		for (String site : new String[] {"127.0.0.2", "127.0.0.3", "127.0.0.4"})
			Fixtures.sql("INSERT INTO files_tb (filename, file_site, size) VALUES (?, ?, 1)", "/d/f", site);
		assertEquals(Arrays.asList("127.0.0.3", "127.0.0.2"), DBManager.getReplicas("/d/f"));

		DBManager.addtoHistory("1&1", "/d/f", "127.0.0.2", "127.0.0.3", 100, 200);
		DBManager.addtoHistory("1&2", "/d/f", "127.0.0.2", "127.0.0.4", 100, 200);
		DBManager.addtoHistory("1&2", "/d/g", "127.0.0.3", "127.0.0.2", 100, 200);
		assertEquals(Arrays.asList("127.0.0.3"), DBManager.queryHistory("127.0.0.2"));

		DBManager.markUsedFiles("/d/f", "127.0.0.2", "127.0.0.3");
		assertEquals(Arrays.asList("1&1|0", "1&2|1", "1&2|1"),
				Fixtures.rows("SELECT component_id, used FROM history_tb ORDER BY component_id"));
		DBManager.markUsedFiles("1&2");
		assertEquals(Arrays.asList("0"), Fixtures.rows("SELECT DISTINCT used FROM history_tb"));
	}

	@Test
	public void errorCountsAreStoredAndSentToTheScheduler() throws Exception {
		try (ServerSocket scheduler = new ServerSocket(Integer.parseInt(
				org.bralevo.common.Assist.readConfigFile("SCHED_PORT_LISTEN")))) {
			// Each change is stored and also sent to the scheduler port on a connection of its
			// own, which read accepts and consumes.
			assertTrue(DBManager.modifyErrorCount("127.0.0.2", 1));
			assertEquals("UPDATE_CLUSTERS#127.0.0.2#1", read(scheduler));
			assertEquals(1, DBManager.returnErrorCount("127.0.0.2"));
			assertTrue(DBManager.modifyErrorCount("127.0.0.2", 0));
			assertEquals("UPDATE_CLUSTERS#127.0.0.2#0", read(scheduler));
			assertEquals(0, DBManager.returnErrorCount("127.0.0.2"));
			// over MAX_ERROR_COUNT: left as it is
			assertFalse(DBManager.modifyErrorCount("127.0.0.4", 1));
			assertEquals(25, DBManager.returnErrorCount("127.0.0.4"));
		}
	}

	static String read(ServerSocket server) throws Exception {
		// Reads to end of stream, so a message is complete only once the sender has closed its
		// connection.
		try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void verifySitesKeepsOnlyGoodSites() {
		List<String> sites = new ArrayList<String>(Arrays.asList("127.0.0.2", "127.0.0.4", "no.such.host.invalid"));
		assertTrue(DBManager.verifySites(sites));
		assertEquals(Arrays.asList("127.0.0.2"), sites);

		sites = new ArrayList<String>(Arrays.asList("127.0.0.4", "no.such.host.invalid"));
		assertFalse(DBManager.verifySites(sites));
		assertTrue(sites.isEmpty());
	}
}
