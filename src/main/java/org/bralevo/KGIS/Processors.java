/*
 * Gets a cluster's total or available processor count by running external query scripts for the
 * configured resource manager, SGE or else PBS, and parses their text output into an int.
 * KISShared calls updateCount, which dispatches to kqstat_sge or kqstat_pbs and turns any
 * exception into -1. kqstat_sge retries when the script reports -2, restarting the sensor locally
 * or over ssh between attempts. qstat_sge is a separate path that runs qstat in its own thread,
 * parses the XML output with a SAX handler and gives up after TIMEOUT milliseconds.
 */
package org.bralevo.KGIS;

import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.bralevo.common.Assist;
import org.bralevo.common.Globals;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles the remote connection for Processors/Node information
 */
public class Processors
{
    /*
        result = -1 : means cached result stale and cannot connect to host.
        result = -2 : means possible error with reporting on qstat ssh_connect
    */
    private final int TIMEOUT = 6000;
    /**
     * If reading the config fails, RMS stays null, and updateCount then returns -1 through its
     * exception handler.
     */
    private String RMS = null;
    private String SCHED_SITE = null;

    public Processors()
    {
        // Both fields start null in every instance, so each new Processors reads the config file
        // again.
        if (RMS == null)
        {
            try {
                RMS = Assist.readConfigFile("LOCAL_RESOURCE_MANAGER");
                SCHED_SITE = Assist.readConfigFile("SCHEDULER_SITE");
            } catch (IOException e) {
                e.printStackTrace();
            }
       }
    }

    /***
     * Helper method, queries the RMS for the number of processors available or total
     * @param key the name of the grid site
     * @param res the type of update {Globals.Resource.AVAIL_PROCESSORS or Globals.Resource.TOT_PROCESSORS}
     * @return  number of available processors or total processors
     */

    public int updateCount(String key, Globals.Resource res)
    {
        int result = -1;
        try
        {
            switch (res)
            {
                case AVAIL_PROCESSORS:
                    // Any value other than "SGE", including a different case, selects the PBS
                    // script.
                    if (RMS.equals("SGE"))
                    {
                        result = kqstat_sge(key, "available");
                    }
                    else
                    {
                        result = kqstat_pbs(key, "available");
                    }
                    break;
                case TOT_PROCESSORS:
                    if (RMS.equals("SGE")) result = kqstat_sge(key, "total");
                    else result = kqstat_pbs(key, "total");
                    break;
            }
        }
        catch (Exception e){return -1;}
        return result;
    }

    public int kqstat_pbs(String hostname, String searchForTag)
    {
        int procCount = 0;

        String[] cmd = {Globals.KOALA_DIR + "/bin/kqstat.pbs", hostname, searchForTag};
        // The output must be a single integer. Null output gives 0, and non-numeric text throws
        // NumberFormatException, which updateCount turns into -1.
        String s = Assist.execCMD(cmd);
        if (s == null) return 0;
        procCount = Integer.valueOf(s.trim());
        return procCount;

    }

    public int kqstat_sge(String hostname, String searchForTag)
    {
        int results = -4; //initialized below -1 so the loop runs at least once
        String res = null;
        int count = 0;

        String SGE_ROOT = System.getProperty("SGE_ROOT");
        // Used only when the SGE_ROOT system property is unset, as in QstatThread.
        if (SGE_ROOT == null) SGE_ROOT = "/usr/local/package/sge";
        // Only -2 results increase count, so at most five -2 results are retried.
        while (((results < -1)) && (count < 5))
        {
            //if service is not available, then restart. service must be up
            // anyways
            if (searchForTag.equals("available"))
            { //need to manage errors, to auto-restart kl_sensor
                String[] cmd = {Globals.KOALA_DIR + "/bin/kqstat.sge", "-avail", "-short", "-host", hostname};
                res = Assist.execCMD(cmd);
            }
            else
            {
                String[] cmd = {Globals.KOALA_DIR + "/bin/kqstat.sge", "-total", "-short", "-host", hostname};
                res = Assist.execCMD(cmd);
            }
            // Newlines become spaces before trimming, so "12\n" parses as 12, and null output
            // becomes -1, which ends the loop.
            results = ((res == null) ? -1 : Integer.parseInt(res.replace('\n', ' ').trim()));
            if (results==-2)
            {
                count++;
                try
                {
                    // wait needs this object's monitor, and here it gives a 3 s pause before the
                    // sensor restart.
                    synchronized (this)
                    {
                        wait(3000);
                    }
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                try {


                    // When the host name appears in the SCHEDULER_SITE value, the sensor starts
                    // locally; otherwise it starts over ssh with SGE_ROOT exported, and the
                    // started process is not waited on.
                    if (SCHED_SITE.indexOf(hostname) != -1) { //I am running on sched site
                        String[] cmd = {Globals.KOALA_DIR + "/bin/kl_sensor", "start"};
                        Runtime.getRuntime().exec(cmd);
                    } else {
                        String[] cmd = {"ssh", hostname, "export SGE_ROOT=" + SGE_ROOT + "; " +
                                Globals.KOALA_DIR + "/bin/kl_sensor", "start"};
                        Runtime.getRuntime().exec(cmd);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                System.out.printf("Started kl_sensor on %s : status %s \n", hostname, res);

            }
        }

        // After five -2 results the loop stops, and -2 is returned.
        return results;
    }

    public int qstat_sge(String hostname, String searchForTag)
    {
        // The query runs in its own thread so that a hung ssh or qstat can be cut off: after 6 s
        // the process is destroyed, the thread is interrupted and -1 is returned.
        QstatThread qstatThread = new QstatThread(hostname, searchForTag);
        try
        {
            Thread runThread = new Thread(qstatThread);
            runThread.start();

            //Is the runtime still working?
            runThread.join(TIMEOUT);
            if (runThread.isAlive())
            {
                System.err.println("A timeout occurred while contacting " + hostname);
                // p is set inside the thread, so it may still be null if the process has not
                // started.
                if (null != qstatThread.p)
                {
                    qstatThread.p.destroy();
                }
                runThread.interrupt();
                return -1;
            }
        }
        catch (Exception e)
        {
            System.err.println("Error querying " + hostname + " for " + searchForTag + " processors");
            e.printStackTrace();
            return -1;
        }

        // Stays -1 unless the thread parsed a value.
        return qstatThread.result;
    }

    /**
     * Acts as both the task and its own SAX handler: run starts qstat and feeds its stdout to the
     * parser, and the callbacks collect the text of the element named searchForTag.
     */
    class QstatThread extends DefaultHandler implements Runnable
    {
        public int result;
        public Process p;
        private String searchForTag;
        private String hostname;
        private boolean foundTag = false;
        private String foundValue = "";


        public QstatThread(String hostname, String searchForTag)
        {
            result = -1;
            this.hostname = hostname;
            this.searchForTag = searchForTag;
        }


        public void run()
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();

            try
            {
                // External entities and DTD loading are turned off, so the parser reads only the
                // stream from qstat.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

                String SGE_ROOT = System.getProperty("SGE_ROOT");
                if (SGE_ROOT == null) SGE_ROOT = "/usr/local/package/sge";

                // These two host names run qstat locally, and any other host is reached over ssh
                // with a path under SGE_ROOT.
                if (hostname.equals("headnode") || hostname.equals("headnode.cluster.example")) {
                    String[] cmd = {"qstat","-g", "c", "-xml", "-q", "all.q"};
                    p = Runtime.getRuntime().exec(cmd);
                } else {
                    String[] cmd = {"ssh", hostname, "export SGE_ROOT=" + SGE_ROOT + "; $SGE_ROOT/bin/lx24-x86/qstat -g c -xml -q all.q"};
                    p = Runtime.getRuntime().exec(cmd);
                }


                SAXParser saxParser = factory.newSAXParser();
                saxParser.parse(p.getInputStream(), this);

                // If no element matched, foundValue is empty and the result is -1; if the tag
                // appears more than once, only the last one's text counts.
                if ("".equals(foundValue))
                {
                    result = -1;
                }
                else
                {
                    result = Integer.parseInt(foundValue);
                }
            }

            catch (Throwable t)
            {
                // Any failure, including non-numeric text, leaves the result at -1.
                result = -1;
            }
        }


        @Override
        public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException
        {
            if (qName.equals(searchForTag))
            {
                foundTag = true;
                foundValue = "";
            }
        }

        @Override
        public void endElement(String namespaceURI, String sName, String qName) throws SAXException
        {
            // Every end tag stops collection, so text after a nested child closes is not added.
            foundTag = false;
        }

        @Override
        public void characters(char buf[], int offset, int len) throws SAXException
        {
            if (foundTag)
            {
                // Text inside the tag may arrive in several calls; they are joined. A later
                // occurrence of the tag starts over.
                foundValue += new String(buf, offset, len);
            }
        }
    }
}
