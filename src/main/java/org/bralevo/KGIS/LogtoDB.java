/*
 * Writes one kind of job record to the database through DBManager, chosen by the Log value given
 * at construction. Every write runs under Globals.globLock, so two LogtoDB tasks never write at
 * the same time.
 */
package org.bralevo.KGIS;

import org.bralevo.common.Globals;
import org.bralevo.common.SchedJobComponent;
import org.bralevo.common.UserJob;

//the DB writer
public class LogtoDB implements Runnable
{
    UserJob job = null;
    Globals.Log log = null;

    public LogtoDB(UserJob job, Globals.Log log)
    {
        this.job = job;
        this.log = log;
    }

    public void run()
    {
        synchronized (Globals.globLock)
        {
            switch (log)
            {
                case SUBMDATA:
                    DBManager.logSubmissionData(job);
                    break;
                case COMPNDATA:
                    // Writes one row for each component, tagged with the job number.
                    for (SchedJobComponent component : this.job.jobComponents)
                    {
                        DBManager.logComponentsData(component, this.job.jobNo);
                    }
                    break;
                case PLACEDATA:
                    DBManager.logPlacingData(job);
                    break;
                case RUNDATA:
                    DBManager.logrunData(job);
                    break;
            }
        }
    }
}
