package org.bralevo.FT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bralevo.Fixtures;
import org.bralevo.KGIS.DBManager;
import org.bralevo.KGIS.KISShared;
import org.bralevo.common.Assist;
import org.bralevo.common.Globals;
import org.bralevo.common.RslCommon;
import org.bralevo.common.RunnerJobComponent;
import org.bralevo.common.SchedJobComponent;
import org.bralevo.common.UserJob;
import org.globus.gram.GramJob;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FailOverTest {

	static final String RSL = "+(&(executable=/bin/a)(count=8))(&(executable=/bin/b)(count=2))";

	@BeforeClass
	public static void cluster() throws Exception {
		Fixtures.emptyTables();
		Fixtures.cluster("127.0.0.2", 0);
		Fixtures.cluster("127.0.0.3", 0);
		Fixtures.processors("127.0.0.2 64 16");
		// A 5000 ms validity lets KISShared serve the cached count for that long before reading
		// the stub again; KISSharedTest shows the same rereading with 100 ms.
		KISShared.registerResource(Globals.Resource.AVAIL_PROCESSORS, 5000);
		assertEquals(16, KISShared.getKavailProcs("127.0.0.2"));
	}

	@AfterClass
	public static void restore() throws Exception {
		Fixtures.restoreProcessors();
	}

	/** A job whose components hold reservations on 127.0.0.2. */
	static UserJob reservedJob(int jobNo) {
		UserJob job = Fixtures.job(jobNo, Globals.Priority.LOW_PRIORITY, RSL);
		for (SchedJobComponent comp : job.jobComponents) {
			// The site is added by hand instead of through placement, so the reservation sits on
			// the site that the release code reads from execSites.
			comp.execSites.add("127.0.0.2");
			KISShared.reserveKProcs("127.0.0.2", comp.getHostCount());
			comp.setReserved(true);
		}
		// Checking for 11 here makes sure every test starts from 16 free processors, so any
		// reservation left over from an earlier test fails at this point.
		assertEquals(11, KISShared.getKavailProcs("127.0.0.2"));
		return job;
	}

	static String lastLogLine() throws Exception {
		List<String> log = Files.readAllLines(Paths.get(Globals.KOALA_DIR, "log", "jobs.log"));
		return log.get(log.size() - 1);
	}

	@Test
	public void failRestartPlacesTheJobAgain() throws Exception {
		UserJob job = reservedJob(1);
		// L starts at 1.0 so its change can be checked: after one restart JT is 1 and L is 0.875.
		job.L = 1.0;
		assertTrue(Assist.addJobtoPlace(job));
		SchedJobComponent old = job.jobComponents.get(0);
		// FAIL_RESTART logs the job as FAILED, releases its processors, counts one restart and
		// rebuilds new NEW components with empty execSites from jobRSL; the job ends up alone in
		// the low placement queue.
		assertTrue(FailOver.errorHandler(job, Globals.Response.FAIL_RESTART));

		assertTrue(lastLogLine().endsWith("FAILED"));
		assertEquals(16, KISShared.getKavailProcs("127.0.0.2"));
		assertEquals(1, job.JT);
		assertEquals(0.875, job.L, 0);
		assertEquals(2, job.jobComponents.size());
		assertNotSame(old, job.jobComponents.get(0));
		assertTrue(Assist.allComponentsInStateS(job.jobComponents, Globals.Status.COMPONENT_NEW));
		assertTrue(job.jobComponents.get(0).execSites.isEmpty());
		assertEquals(Arrays.asList(job), Globals.lowPlacementQue);

		// a job whose description no longer parses cannot be placed again
		job.jobRSL = "&(executable=/bin/a";
		assertFalse(FailOver.errorHandler(job, Globals.Response.FAIL_RESTART));
	}

	@Test
	public void freezeKeepsTheJobOutOfTheQueues() throws Exception {
		UserJob job = reservedJob(6);
		assertTrue(Assist.addJobtoPlace(job));
		// FREEZE marks every component FROZEN, takes the job out of every queue getJob searches,
		// and releases its processors.
		assertTrue(FailOver.errorHandler(job, Globals.Response.FREEZE));
		assertTrue(Assist.allComponentsInStateS(job.jobComponents, Globals.Status.COMPONENT_FROZEN));
		assertNull(Assist.getJob(6));
		assertEquals(16, KISShared.getKavailProcs("127.0.0.2"));
	}

	@Test
	public void abortLogsAndCleansUp() throws Exception {
		UserJob job = reservedJob(2);
		// Components must be PLACED before addJobtoClaim accepts the job, as AssistTest shows.
		Assist.changeStatus(job, Globals.Status.COMPONENT_PLACED);
		assertTrue(Assist.addJobtoClaim(job));
		// ABORT logs ABORTED, releases the processors and sets jobComponents to null.
		assertTrue(FailOver.errorHandler(job, Globals.Response.ABORT));

		assertTrue(lastLogLine().endsWith("ABORTED"));
		assertNull(job.jobComponents);
		assertNull(Assist.getJob(2));
		assertEquals(16, KISShared.getKavailProcs("127.0.0.2"));
	}

	@Test
	public void queCleanup0TakesTheJobOutAndReleasesIt() {
		UserJob job = reservedJob(3);
		// The job goes straight onto the running queue; queCleanup0 returns null for an unknown
		// number and the removed job for a known one.
		Globals.runningJobsQue.add(job);
		assertNull(FailOver.queCleanup0(99));
		assertSame(job, FailOver.queCleanup0(3));
		assertNull(Assist.getJob(3));
		assertEquals(16, KISShared.getKavailProcs("127.0.0.2"));
	}

	@Test
	public void failedComponentsCountAgainstTheirSite() throws Exception {
		ArrayList<RunnerJobComponent> comps = new ArrayList<RunnerJobComponent>();
		assertEquals(10, RslCommon.addRunnerComponent(comps, RSL, 4));
		comps.get(0).setStatus(Globals.Status.COMPONENT_FAIL);
		comps.get(0).execSites.add("127.0.0.2");
		comps.get(1).setStatus(Globals.Status.COMPONENT_ACTIVE);
		comps.get(1).execSites.add("127.0.0.3");
		// jobFailed reports error counts to the scheduler port, where DBManagerTest reads
		// UPDATE_CLUSTERS messages, so a listener is bound on SCHED_PORT_LISTEN for the call;
		// nothing here reads from it.
		try (ServerSocket scheduler = new ServerSocket(Integer.parseInt(Assist.readConfigFile("SCHED_PORT_LISTEN")))) {
			FailOver.jobFailed(comps);
		}
		// Only the FAIL component's site gains an error; the ACTIVE component's site stays at 0.
		assertEquals(1, DBManager.returnErrorCount("127.0.0.2"));
		assertEquals(0, DBManager.returnErrorCount("127.0.0.3"));

		// With a component ID set, cancelJob clears the ID and marks the component COMPONENT_FAIL.
		comps.get(1).setComponentID("4&2");
		assertTrue(FailOver.cancelJob(comps));
		assertNull(comps.get(1).getComponentID());
		assertEquals(Globals.Status.COMPONENT_FAIL, comps.get(1).getStatus());
	}

	@Test
	public void cancelJobEndsARunningGramJob() throws Exception {
		GramJob gramJob = new GramJob("&(executable=/bin/sleep)(arguments=300)");
		gramJob.request("localhost:2119/jobmanager-fork", true);
		// The sleep must be seen running before it is cancelled, or the later check for its
		// absence would prove nothing.
		assertTrue(waitForSleep(true));

		RunnerJobComponent comp = new RunnerJobComponent("5&1", 1, 1, gramJob.getRSL());
		comp.setGramJob(gramJob);
		comp.setComponentID("5&1");
		ArrayList<RunnerJobComponent> comps = new ArrayList<RunnerJobComponent>(Arrays.asList(comp));
		// cancelJob must end the remote process, drop the GramJob handle and clear the ID.
		assertTrue(FailOver.cancelJob(comps));
		assertTrue(waitForSleep(false));
		assertNull(comp.getGramJob());
		assertNull(comp.getComponentID());
		assertEquals(Globals.Status.COMPONENT_FAIL, comp.getStatus());
	}

	/** Waits up to 10 s for the GRAM user's sleep 300 to be running, or to be gone. */
	static boolean waitForSleep(boolean running) throws Exception {
		// 100 polls 100 ms apart give the 10 s limit; pgrep exits 0 when a process matches, and
		// that is compared with the wanted state.
		for (int i = 0; i < 100; i++) {
			Process p = new ProcessBuilder("pgrep", "-u", "griduser", "-f", "sleep 300").start();
			if ((p.waitFor() == 0) == running)
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void gramErrorCodes() {
		// Code 31 counts against the site but forbids a restart, 155 is the reverse, 12 does both
		// and 0 does neither.
		assertTrue(GramErrorHandler.needUpdateErrorCount(31));
		assertFalse(GramErrorHandler.canRestartJob(31));
		assertTrue(GramErrorHandler.canRestartJob(155));
		assertFalse(GramErrorHandler.needUpdateErrorCount(155));
		assertTrue(GramErrorHandler.needUpdateErrorCount(12) && GramErrorHandler.canRestartJob(12));
		assertFalse(GramErrorHandler.needUpdateErrorCount(0) || GramErrorHandler.canRestartJob(0));
		assertEquals("The connection to the server failed (check host and port)", Assist.getGramErrorString(12));
	}
}
