/*
 * Places one job from the RSL file named on the command line, in a single pass with no retry. It
 * starts the information daemon, builds a high-priority job numbered one past the last logged job,
 * and queues it for placement. For each component it builds the file list, picks an execution
 * site, checks that site's free processors and reserves them there. Any failure prints to stderr
 * and exits with status 1. Once every component is placed, it stamps the placement time and the
 * job's file transfer time, writes the three database log kinds and the two job logs, and prints
 * one line per component.
 */
import java.io.File;

import org.bralevo.DM.FilesShared;
import org.bralevo.KGIS.DBManager;
import org.bralevo.KGIS.KISDaemon;
import org.bralevo.KGIS.KISShared;
import org.bralevo.KGIS.LogtoDB;
import org.bralevo.common.Assist;
import org.bralevo.common.Globals;
import org.bralevo.common.SchedJobComponent;
import org.bralevo.common.UserJob;

/**
 * The calling scheduler's part for one job: places each component of an RSL file on a cluster
 * of the database, reserves its processors and logs the job.
 * Usage: java -cp target/classes:$(cat target/classpath.txt) examples/PlaceJob.java JOB.rsl
 */
public class PlaceJob {

	public static void main(String[] args) {
		// Constructing the daemon fills the cluster cache, as KISDaemonTest checks, before any
		// processor count is asked for below.
		new KISDaemon(9776);

		UserJob job = new UserJob();
		// DBManagerTest shows getcurrentJobNo giving 0 on empty tables and 7 once job 7 is logged,
		// so a fresh database makes this job 1.
		job.jobNo = DBManager.getcurrentJobNo() + 1;
		job.priority = Globals.Priority.HIGH_PRIORITY;
		job.placementPolicy = Globals.Policy.CF_POLICY;
		job.userID = System.getProperty("user.name");
		job.Runner = Globals.Runner.KRunner.toString();
		job.JST = System.currentTimeMillis();
		// initializeComponents returns false when the text does not parse, and the job never
		// reaches the queue in that case.
		if (!job.initializeComponents(Assist.readFile(args[0]))) {
			System.err.println("Not a job description: " + args[0]);
			System.exit(1);
		}
		Assist.addJobtoPlace(job);

		for (SchedJobComponent component : job.jobComponents) {
			if (!FilesShared.buildFileList(component, job.placementPolicy)
					|| !FilesShared.selectOptimalExecSite(component)) {
				System.err.println("Component " + component.getComponentNo() + " cannot be placed");
				System.exit(1);
			}
			// After selectOptimalExecSite the chosen site is the first entry of execSites;
			// FilesSharedTest expects exactly one entry there.
			String site = component.execSites.get(0);
			// KISSharedTest shows -1 for an unknown cluster and 0 for a cluster over its
			// utilisation limit, so either value fails this check for a component that needs at
			// least one host.
			if (KISShared.getKavailProcs(site) < component.getHostCount()) {
				System.err.println("Not enough free processors on " + site + " for " + component.getComponentNo());
				System.exit(1);
			}
			// Reserving lowers the site's available count, so a later component on the same site
			// is checked against what is left; the reserved flag is what clearJobReservations
			// looks for when it gives processors back.
			KISShared.reserveKProcs(site, component.getHostCount());
			component.setReserved(true);
			component.setStatus(Globals.Status.COMPONENT_PLACED);
		}
		// JPT minus JST is the placement time that jobs.log reports in seconds, for example 1000
		// and 3500 give 2.50 in AssistTest.
		job.JPT = System.currentTimeMillis();
		// FilesSharedTest shows the job FTT is the largest component FTT: components at 10000 and
		// 0 ms give 10000.
		job.jobFTT = FilesShared.calcJobFTT(job);

		new LogtoDB(job, Globals.Log.SUBMDATA).run();
		new LogtoDB(job, Globals.Log.COMPNDATA).run();
		new LogtoDB(job, Globals.Log.PLACEDATA).run();
		// A null job writes the header rows, so the header comes first only when jobs.log does not
		// exist yet.
		if (!new File(Globals.KOALA_DIR + "/log/jobs.log").exists())
			Assist.logOutput(null, Globals.LogState.DONE);
		Assist.logOutput(job, Globals.LogState.DONE);
		// logOutput2 writes job<jobNo>.out into the working directory.
		Assist.logOutput2(job);

		for (SchedJobComponent component : job.jobComponents)
			System.out.println("Job " + job.jobNo + " component " + component.getComponentNo() + " ("
					+ component.getHostCount() + " hosts) -> " + component.execSites.get(0)
					+ ", FTT " + component.getComponentFTT() + " ms");
	}
}
