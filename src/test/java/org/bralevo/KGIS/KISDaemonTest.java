/*
 * Starts KISDaemon on port 9778 over three clusters, one of them at MAX_ERROR_COUNT. It checks
 * that the periods are read as 5000 ms and that only the two usable clusters are cached. It also
 * checks that a changed stub count stays hidden until a refresh thread next runs, then reaches the
 * cache.
 */
package org.bralevo.KGIS;

import static org.junit.Assert.assertEquals;

import org.bralevo.Fixtures;
import org.bralevo.common.Globals;
import org.junit.AfterClass;
import org.junit.Test;

public class KISDaemonTest {

	@AfterClass
	public static void restore() throws Exception {
		Fixtures.restoreProcessors();
	}

	/**
	 * Finds a cached cluster by host, or null if the host is not cached.
	 */
	static KISShared.ClusterInfo cached(String host) {
		for (KISShared.ClusterInfo cluster : KISShared.clustersCache)
			if (cluster.host.equals(host))
				return cluster;
		return null;
	}

	@Test
	public void startsTheServiceAndKeepsCountsFresh() throws Exception {
		Fixtures.emptyTables();
		Fixtures.cluster("127.0.0.2", 0);
		Fixtures.cluster("127.0.0.3", 0);
		Fixtures.cluster("127.0.0.4", DBManager.MAX_ERROR_COUNT);
		Fixtures.processors("127.0.0.2 64 16", "127.0.0.3 32 30", "127.0.0.4 8 8");

		new KISDaemon(9778);
		assertEquals(5000, Globals.UPDATE_COUNT_PERIOD);
		assertEquals(5000, Globals.CACHE_VALID_TIME);
		assertEquals(2, KISShared.clustersCache.size());
		assertEquals(64, KISShared.getHostTotalCount("127.0.0.2"));
		assertEquals(30, cached("127.0.0.3").availProcs.get());

		Thread.sleep(1000); // past each thread's first refresh
		Fixtures.processors("127.0.0.2 64 16", "127.0.0.3 32 10");
		// Just after the stub changes the cache still shows 30, since the refresh runs only once
		// every UPDATE_COUNT_PERIOD.
		assertEquals(30, cached("127.0.0.3").availProcs.get());
		// a thread that wakes just short of the period waits one more period
		long deadline = System.currentTimeMillis() + 2 * Globals.UPDATE_COUNT_PERIOD + 1000;
		while (cached("127.0.0.3").availProcs.get() != 10 && System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		assertEquals(10, cached("127.0.0.3").availProcs.get());
	}
}
