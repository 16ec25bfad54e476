package org.bralevo.FT;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.globus.gram.Gram;
import org.globus.gram.GramException;
import org.ietf.jgss.GSSException;
import org.bralevo.KGIS.DBManager;
import org.bralevo.KGIS.KISShared;
import org.bralevo.common.Assist;
import org.bralevo.common.Globals;
import org.bralevo.common.RslCommon;
import org.bralevo.common.RunnerJobComponent;
import org.bralevo.common.UserJob;

/**
 * FailOver - handles failed jobs and cleans up the job queues.
 *
 */
public class FailOver {

    /**
     * Set up the logger
     */
    private static Logger logger = Logger.getLogger("Koala." +
            FailOver.class.getSimpleName());

    /**
     * queCleanup - removes a job from all job queues.
     *
     * @param job
     * @return boolean - whether the job was removed from any queue
     */
    static public boolean queCleanup(UserJob job) {
        // Each remove runs whether or not an earlier one succeeded, so the job leaves every queue
        // it was in. The result is true if any remove found it.
        boolean retval = false;

        // The placement and claiming queues are guarded by their own locks, while the running
        // queue is modified here without either.
        synchronized (Globals.placeQLock) {
            retval = Globals.lowlowPlacementQue.remove(job) ? true : retval;
            retval = Globals.lowPlacementQue.remove(job) ? true : retval;
            retval = Globals.highPlacementQue.remove(job) ? true : retval;
            retval = Globals.highhighPlacementQue.remove(job) ? true : retval;
        }

        synchronized (Globals.claimQLock) {
            retval = Globals.wClaimingQue.remove(job) ? true : retval;
        }
        retval = Globals.runningJobsQue.remove(job) ? true : retval;

        return retval;
    }

    /**
     * queCleanup0 - cleans up the job queues given a job ID
     */
    static public UserJob queCleanup0(int jobNo) {
        UserJob job = null;
        UserJob jb = null;
        // The job object itself is the lock. An unknown job number returns null and touches no
        // queue.
        UserJob lock = Assist.getJob(jobNo);

        if (lock == null) {
            return null;
        }
        synchronized (lock) {
            // If several queues hold the job, the last match is returned. Reservations are cleared
            // only when some queue held it.
            job = (jb = Assist.removeJob(jobNo, Globals.lowlowPlacementQue)) == null ? job : jb;
            job = (jb = Assist.removeJob(jobNo, Globals.lowPlacementQue)) == null ? job : jb;
            job = (jb = Assist.removeJob(jobNo, Globals.highPlacementQue)) == null ? job : jb;
            job = (jb = Assist.removeJob(jobNo, Globals.highhighPlacementQue)) == null ? job : jb;
            job = (jb = Assist.removeJob(jobNo, Globals.wClaimingQue)) == null ? job : jb;
            job = (jb = Assist.removeJob(jobNo, Globals.runningJobsQue)) == null ? job : jb;
        }
        if (job != null) {
            KISShared.clearJobReservations(job);
        }
        return job;
    }

    /**
     * cancelJob - cancels the components of a job given the components of the
     * job.
     *
     * @param compList
     * @return boolean - success
     */
    static public boolean cancelJob(ArrayList<RunnerJobComponent> compList) {
        boolean rVal = true;
        logger.info("Cancelling job components");
        for (RunnerJobComponent component : compList) {
            try {
                if ((null != component.getGramJob()) &&
                        (null != component.getGramJob().getIDAsString())) {
                    Gram.cancel(component.getGramJob());
                }
            } catch (GramException ge) { // Try to cancel them as best we can.
                logger.error(ge.getMessage());
            } catch (GSSException e) {
                rVal = false;
            }
            // Explicitly cleanup
            component.setComponentID(null);
            component.setGramJob(null);
            component.setStatus(Globals.Status.COMPONENT_FAIL);
            System.gc();
        }
        return rVal;
    }

    /**
     * jobFailed - updates the error count of the sites of failed components
     *
     * @param compList
     */
    static public void jobFailed(ArrayList<RunnerJobComponent> compList) {
        logger.debug("Updating error count");
        for (RunnerJobComponent component : compList) {
            if (component.getStatus() == Globals.Status.COMPONENT_FAIL) {
                // This adds one error to the first execution site of each failed component, so
                // execSites must not be empty.
                logger.debug("Updating error count for " + component.execSites.get(0));
                DBManager.modifyErrorCount(component.execSites.get(0), 1);
            }
        }
    }

    /**
     * restartJob - Restarts the job in the job queues.
     *
     * @param job
     * @return boolean - success
     */
    static public boolean restartJob(UserJob job) {

        // Clear the IC list
        job.IC.delete(0, job.IC.length());

        // Reduce L
        job.L = job.L > 0.25 ? job.L - 0.125 : 0.25;

        // The timing fields are reset so the job is placed again from scratch.
        Assist.changeStatus(job, Globals.Status.COMPONENT_NEW);
        job.JPT = 0;
        job.JCT = 0;
        job.jobFTT = 0;
        job.EST = 0;
        job.JT++;

        job.IC.delete(0, job.IC.length());
        // Components are rebuilt from the job RSL. If that fails, the method returns false before
        // requeuing; the job is then in no queue, and errorHandler returns false.
        job.jobComponents.clear();
        if (RslCommon.addSchedComponent(job.jobComponents, job.jobRSL, job.jobNo) < 0) {
            return false;
        }
        Assist.addJobtoPlace(job);
        return true;
    }

    /**
     * errorHandler - handles job errors
     *
     * @param job
     * @param resp
     * @return boolean - success
     * @throws java.io.IOException
     * @throws org.ietf.jgss.GSSException
     */
    static public boolean errorHandler(UserJob job, Globals.Response resp) throws IOException, GSSException {

        // The job is removed from every queue first, so restartJob can add it back without a
        // duplicate entry.
        queCleanup(job);

        if (job == null) {
            return false;
        }

        logger.debug("Handling error for job " + job.jobNo);
        // Reservations are released before any restart, so the new placement starts without them.
        KISShared.clearJobReservations(job);
        switch (resp) {
            case JST_RESTART:

                Assist.logOutput(job, Globals.LogState.EST_REACHED);
                if (!restartJob(job)) return false;
                break;
            case FAIL_RESTART:

                Assist.logOutput(job, Globals.LogState.FAILED);
                if (!restartJob(job)) return false;
                break;
            case ABORT:

                Assist.logOutput(job, Globals.LogState.ABORTED);
                Assist.jobCleanup(job);
                break;
            case FREEZE:

                // The frozen job stays out of the queues until restartJob places it again.
                Assist.changeStatus(job, Globals.Status.COMPONENT_FROZEN);
                break;
            default:
                break;
        }
        return true;
    }
}
