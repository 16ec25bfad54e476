/*
 * Exercises the per-cluster count cache in KISShared, with both resources registered at a 100 ms
 * validity. It checks the first lookup of a cluster, rereading once a count is older than the
 * validity, bulk refresh through updateClustersCount, and the utilisation rule that offers nothing
 * from a cluster over SYSTEM_UTIL or with no free processors. It also covers reservations and
 * their release, and DBManager.computeFTT from history and from bandwidth. The stub file is shared
 * by every test and restored after the class, so each rewrite keeps every cluster the other tests
 * read.
 */
package org.bralevo.KGIS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bralevo.Fixtures;
import org.bralevo.common.Globals;
import org.bralevo.common.SchedJobComponent;
import org.bralevo.common.UserJob;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The service as the scheduler uses it, with a 100 ms validity and SYSTEM_UTIL = 80. */
public class KISSharedTest {

	@BeforeClass
	public static void clusters() throws Exception {
		Fixtures.emptyTables();
		Fixtures.processors("127.0.0.2 64 16", "127.0.0.3 32 30", "127.0.0.5 64 8", "127.0.0.6 16 0", "127.0.0.7 64 16");
		KISShared.registerResource(Globals.Resource.AVAIL_PROCESSORS, 100);
		KISShared.registerResource(Globals.Resource.BANDWIDTH, 100);
	}

	@AfterClass
	public static void restore() throws Exception {
		Fixtures.restoreProcessors();
	}

	@Test
	public void firstAskForAClusterGivesItsCount() {
		assertEquals(16, KISShared.getKavailProcs("127.0.0.7"));
		// -1 marks a host the stub does not list.
		assertEquals(-1, KISShared.getKavailProcs("no.such.host.invalid"));
	}

	@Test
	public void staleCountIsRefreshedWithoutAPlacementQueue() throws Exception {
		assertEquals(30, KISShared.getKavailProcs("127.0.0.3"));
		Fixtures.processors("127.0.0.2 64 16", "127.0.0.3 32 20", "127.0.0.5 64 8", "127.0.0.6 16 0", "127.0.0.7 64 16");
		// 150 ms is past the 100 ms validity, so the next lookup reads the stub again.
		Thread.sleep(150);
		assertEquals(20, KISShared.getKavailProcs("127.0.0.3"));
	}

	@Test
	public void expiredCountsOfAllClustersAreRefreshed() throws Exception {
		String[] rows = {"127.0.0.2 64 16", "127.0.0.3 32 30", "127.0.0.5 64 8", "127.0.0.6 16 0", "127.0.0.7 64 16",
				"127.0.0.8 8 4", "127.0.0.9 8 2"};
		Fixtures.processors(rows);
		assertEquals(4, KISShared.getKavailProcs("127.0.0.8"));
		assertEquals(2, KISShared.getKavailProcs("127.0.0.9"));
		rows[5] = "127.0.0.8 8 6";
		rows[6] = "127.0.0.9 8 7";
		Fixtures.processors(rows);
		Thread.sleep(150);
		// Both counts are past their validity, so one updateClustersCount call refreshes both
		// without a lookup of either.
		KISShared.updateClustersCount();
		for (KISShared.ClusterInfo cluster : KISShared.clustersCache)
			if (cluster.host.equals("127.0.0.8") || cluster.host.equals("127.0.0.9"))
				assertEquals(cluster.host.equals("127.0.0.8") ? 6 : 7, cluster.availProcs.get());
	}

	@Test
	public void utilisationRules() {
		KISShared.getKavailProcs("127.0.0.2");
		// calcUtil takes the host's hash code, and the cluster must already be cached, hence the
		// lookup above: 16 free of 64 gives 25; a hash with no cached cluster gives -1.
		assertEquals(25, KISShared.calcUtil("127.0.0.2".hashCode()));
		assertEquals(-1, KISShared.calcUtil("unknown".hashCode()));
		// 56 of 64 busy is over SYSTEM_UTIL: nothing offered; no free processor: nothing offered
		assertEquals(0, KISShared.getKavailProcs("127.0.0.5"));
		assertEquals(0, KISShared.getKavailProcs("127.0.0.6"));
	}

	@Test
	public void reservationsLowerTheCountUntilCleared() {
		assertEquals(16, KISShared.getKavailProcs("127.0.0.2"));
		// Reserving 4 of 16 leaves 12; an unknown host is refused.
		assertTrue(KISShared.reserveKProcs("127.0.0.2", 4));
		assertFalse(KISShared.reserveKProcs("unknown", 4));
		assertEquals(12, KISShared.getKavailProcs("127.0.0.2"));

		UserJob job = Fixtures.job(1, Globals.Priority.LOW_PRIORITY, "&(executable=/bin/a)(count=4)(hostCount=4)");
		SchedJobComponent component = job.jobComponents.get(0);
		component.execSites.add("127.0.0.2");
		component.setReserved(true);
		KISShared.clearJobReservations(job);
		assertEquals(16, KISShared.getKavailProcs("127.0.0.2"));
		KISShared.clearJobReservations(job);
		assertEquals(16, KISShared.getKavailProcs("127.0.0.2"));
	}

	@Test
	public void transferTimeFromHistoryThenFromBandwidth() throws Exception {
		long now = System.currentTimeMillis();
		DBManager.addtoHistory("1&1", "/d/h", "127.0.0.3", "127.0.0.2", 5000, now);
		// A recorded 5000 ms transfer of this file between the same sites gives an estimate of at
		// most 5000 with flag 0.
		long[] ftt = DBManager.computeFTT("/d/h", "127.0.0.3", "127.0.0.2", 1048576);
		assertTrue(ftt[0] > 4000 && ftt[0] <= 5000);
		assertEquals(0, ftt[1]);

		Fixtures.sql("INSERT INTO bandwidth_tb (source, destination, bw) VALUES (?, ?, ?)", "127.0.0.3", "127.0.0.4", 10);
		// From bandwidth: 524288000 bytes are 500 MB, which at 10 MB/s take 50 s, 50000 ms, with
		// flag 1.
		assertArrayEquals(new long[] {50000, 1}, DBManager.computeFTT("/d/b", "127.0.0.3", "127.0.0.4", 524288000));
		// no bandwidth row counts as 1 MB/s
		assertArrayEquals(new long[] {3000, 1}, DBManager.computeFTT("/d/b", "127.0.0.4", "127.0.0.3", 3 * 1048576));
	}
}
