/*
 * Tests how RSL job strings are split into scheduler and runner components and how single RSL
 * attributes are read, changed and removed. The scheduler path sorts and numbers components, while
 * the runner path keeps them as given; both report a total size, or -1 on a bad request.
 */
package org.bralevo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.globus.rsl.RslAttributes;
import org.junit.Test;

public class RslCommonTest {

	/**
	 * Component 1 asks for 3 processes on 3 hosts at one contact, and component 2 asks for 8
	 * processes with no hostCount, so the job totals 3 + 8 = 11.
	 */
	static final String TWO = "+(&(executable=/bin/a)(count=3)(hostCount=3)(resourceManagerContact=\"127.0.0.2\"))"
			+ "(&(executable=/bin/b)(count=8))";

	@Test
	public void jobComponentsFromRsl() {
		UserJob job = new UserJob();
		job.jobNo = 5;
		assertTrue(job.initializeComponents(TWO));
		assertEquals(11, job.jobSize);
		SchedJobComponent first = job.jobComponents.get(0), second = job.jobComponents.get(1);
		// sorted by hostCount, largest first; an even count without hostCount gives half of it
		assertEquals("5&2", first.getComponentNo());
		assertEquals(4, first.getHostCount());
		// The derived hostCount of 4 for component 2 is written back into its RSL, not only kept
		// in the field.
		assertEquals("4", RslCommon.getSingleAttribute(first.getComponentRSL(), "hostCount"));
		assertFalse(first.isOrdered());
		assertEquals("5&1", second.getComponentNo());
		assertEquals(3, second.getHostCount());
		assertTrue(second.isOrdered());
		assertEquals(Globals.Status.COMPONENT_NEW, second.getStatus());

		// A zero count, an unbalanced parenthesis or a missing count each make initialization fail
		// and reset jobSize to -1, even after an earlier success.
		assertFalse(job.initializeComponents("&(executable=/bin/a)(count=0)"));
		assertEquals(-1, job.jobSize);
		assertFalse(job.initializeComponents("&(executable=/bin/a"));
		assertEquals(-1, job.jobSize);
		assertFalse(job.initializeComponents("&(executable=/bin/a)"));
		assertEquals(-1, job.jobSize);
	}

	@Test
	public void runnerComponentsKeepTheirRslAndOrder() {
		ArrayList<RunnerJobComponent> comps = new ArrayList<RunnerJobComponent>();
		// Runner components stay in input order, so the second one has no derived hostCount: it
		// reports 0 hosts but still 8 processes.
		assertEquals(11, RslCommon.addRunnerComponent(comps, TWO, 5));
		assertEquals("5&1", comps.get(0).getComponentNo());
		assertEquals(0, comps.get(1).getHostCount());
		assertEquals(8, comps.get(1).getComponentSize());
		assertNull(RslCommon.getSingleAttribute(comps.get(1).getComponentRSL(), "hostCount"));
		assertEquals(Globals.FileTransferMutex.FTM_UNSUBMITTED, comps.get(0).getFtm());
		assertEquals(-1, RslCommon.addRunnerComponent(comps, "&(count=0)", 6));
		assertEquals(-1, RslCommon.addRunnerComponent(comps, "&(executable=/bin/a)", 6));
	}

	@Test
	public void attributeHelpers() throws Exception {
		String rsl = "&(executable=/bin/a)(count=2)(directory=/tmp/run)(stagein=\"s1:/d/a:10\" \"s2:/d/b:20\")";
		// Each of the two quoted stagein values becomes one list entry, with its quotes removed.
		assertEquals(Arrays.asList("s1:/d/a:10", "s2:/d/b:20"), RslCommon.getRslValue("stagein", rsl));
		assertEquals(RslCommon.getRslValue("stagein", rsl), RslCommon.getInputFiles(rsl));
		assertNull(RslCommon.getRslValue("stageout", rsl));
		// Lookup gives null both for an absent attribute and for text that does not parse.
		assertNull(RslCommon.getRslValue("count", "&(count="));
		assertNull(RslCommon.getInputFiles("&(count=1)"));

		String changed = RslCommon.setRslValue("count", "4", rsl);
		assertTrue(RslCommon.hasAttributeWithValue(changed, "count", "4"));
		assertFalse(RslCommon.hasAttributeWithValue(changed, "count", "2"));
		// removeAttrib returns a new string, and changed itself still holds directory, as the next
		// line checks.
		assertFalse(RslCommon.hasAttribute(RslCommon.removeAttrib(changed, "directory"), "directory"));
		assertTrue(RslCommon.hasAttribute(changed, "directory"));
		// The directory comes back with a trailing slash added.
		assertEquals("/tmp/run/", RslCommon.getRslDirectory(new RslAttributes(rsl)));
		// From the entry s2:/d/b:20, only /d/b is returned.
		assertEquals("/d/b", org.bralevo.DM.FilesShared.getPathname("s2:/d/b:20"));
	}
}
