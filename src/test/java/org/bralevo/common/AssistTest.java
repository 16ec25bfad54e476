/*
 * Checks Assist's config reading, the placement and claiming queues, sorted insertion and the two
 * job logs. The queues are static and keep their jobs from one test to the next, so each test uses
 * its own job numbers. jobLogs writes into the log directory and the working directory, where it
 * leaves job8.out and a directory named job9.out.
 */
package org.bralevo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.bralevo.Fixtures;
import org.junit.Test;

public class AssistTest {

	static final String RSL = "+(&(executable=/bin/a)(count=2))(&(executable=/bin/b)(count=1))";

	@Test
	public void readsTheShippedConfig() throws Exception {
		assertEquals("koala", Assist.readConfigFile("DBNAME"));
		assertEquals("80", Assist.readConfigFile("SYSTEM_UTIL"));
		// A missing key gives null, while a key with nothing after "=" gives the empty string.
		assertNull(Assist.readConfigFile("NO_SUCH_KEY"));

		Path conf = Paths.get(Globals.KOALA_DIR, "etc", "koala.conf");
		String shipped = new String(Files.readAllBytes(conf));
		try {
			Files.write(conf, (shipped + "EMPTY_KEY =\n").getBytes());
			assertEquals("", Assist.readConfigFile("EMPTY_KEY"));
		} finally {
			Files.write(conf, shipped.getBytes());
		}
	}

	@Test
	public void placementQueuesByPriority() {
		UserJob high = Fixtures.job(1, Globals.Priority.SUPERHIGH_PRIORITY, RSL);
		UserJob low = Fixtures.job(2, Globals.Priority.LOW_PRIORITY, RSL);
		UserJob sameNumber = Fixtures.job(2, Globals.Priority.LOW_PRIORITY, RSL);
		assertTrue(Assist.addJobtoPlace(high));
		assertTrue(Assist.addJobtoPlace(low));
		// A second job numbered 2 is refused, even though it is a different object.
		assertFalse(Assist.addJobtoPlace(sameNumber));
		// SUPERHIGH jobs go to highhighPlacementQue and LOW jobs to lowPlacementQue.
		assertEquals(Arrays.asList(high), Globals.highhighPlacementQue);
		assertEquals(Arrays.asList(low), Globals.lowPlacementQue);
		assertSame(low, Assist.getJob(2));

		UserJob placed = Fixtures.job(3, Globals.Priority.LOW_PRIORITY, RSL);
		placed.jobComponents.get(1).setStatus(Globals.Status.COMPONENT_PLACED);
		// A job with a component already PLACED is refused for placement and is not queued.
		assertFalse(Assist.addJobtoPlace(placed));
		assertNull(Assist.getJob(3));

		// removeJob returns the job it took out, and null when the number is no longer in that
		// queue.
		assertSame(low, Assist.removeJob(2, Globals.lowPlacementQue));
		assertNull(Assist.getJob(2));
		assertNull(Assist.removeJob(2, Globals.lowPlacementQue));
	}

	@Test
	public void claimingQueueTakesOnlyPlacedJobs() {
		UserJob job = Fixtures.job(4, Globals.Priority.HIGH_PRIORITY, RSL);
		// A job whose components are still NEW is refused for claiming.
		assertFalse(Assist.addJobtoClaim(job));
		job.jobComponents.get(0).setStatus(Globals.Status.COMPONENT_FROZEN);
		// changeStatus returns true yet leaves the FROZEN component FROZEN, so the job is still
		// refused.
		assertTrue(Assist.changeStatus(job, Globals.Status.COMPONENT_PLACED));
		assertEquals(Globals.Status.COMPONENT_FROZEN, job.jobComponents.get(0).getStatus());
		assertFalse(Assist.addJobtoClaim(job));

		job.jobComponents.get(0).setStatus(Globals.Status.COMPONENT_PLACED);
		assertTrue(Assist.addJobtoClaim(job));
		assertSame(job, Assist.getJob(4));
		assertFalse(Assist.changeStatus(null, Globals.Status.COMPONENT_PLACED));
	}

	@Test
	public void insertSortKeepsDescendingOrder() {
		List<Integer> que = new ArrayList<Integer>();
		// insertSort keeps the list highest first under the comparator, with the two 3s placed
		// side by side.
		for (int i : new int[] {3, 5, 1, 4, 0, 9, 3})
			Assist.insertSort(i, que, Comparator.<Integer>naturalOrder());
		assertEquals(Arrays.asList(9, 5, 4, 3, 3, 1, 0), que);
	}

	@Test
	public void jobLogs() throws Exception {
		UserJob job = Fixtures.job(8, Globals.Priority.LOW_PRIORITY, RSL);
		job.jobComponents.get(0).execSites.add("127.0.0.2");
		job.jobComponents.get(1).execSites.add("127.0.0.3");
		job.JST = 1000;
		job.JPT = 3500;
		// The header call and the job call leave three lines together, the job's line being the
		// third.
		Assist.logOutput(null, Globals.LogState.DONE);
		Assist.logOutput(job, Globals.LogState.DONE);
		List<String> log = Files.readAllLines(Paths.get(Globals.KOALA_DIR, "log", "jobs.log"));
		assertEquals(3, log.size());
		assertTrue(log.get(0).startsWith("Time\tJobNo\tSize\tComps"));
		// Fields split on tab-space: field 11 is JPT minus JST in seconds, (3500 − 1000) / 1000 =
		// 2.50, and field 19 gives each component's site up to its first dot.
		String[] fields = log.get(2).split("\t ");
		assertEquals("8", fields[1]);
		assertEquals("2.50", fields[11]);
		assertEquals("127,127", fields[19]);
		assertEquals("DONE", fields[20]);

		// JobSize 3 comes from counts 2 and 1; execution sites are listed one per line in
		// component order.
		Assist.logOutput2(job);
		String out = new String(Files.readAllBytes(Paths.get("job8.out")));
		assertTrue(out.startsWith("JobNo\t\t: 8\nJobSize\t\t: 3\n"));
		assertTrue(out.endsWith("Execution sites\t:\n127.0.0.2\n127.0.0.3\n"));
		// an output file that cannot be written is passed over
		Files.createDirectories(Paths.get("job9.out"));
		job.jobNo = 9;
		Assist.logOutput2(job);
	}
}
