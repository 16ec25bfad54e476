package org.bralevo.DM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bralevo.KGIS.DBManager;
import org.bralevo.common.Assist;
import org.bralevo.common.FileInfo;
import org.bralevo.common.Globals;
import org.bralevo.common.RslCommon;
import org.bralevo.common.SchedJobComponent;
import org.bralevo.common.UserJob;

/**
 * FilesShared - helper functions for processing the stagein attributes
 *
 */
public class FilesShared {

    /**
     * Set up the logger
     */
    private static Logger logger = Logger.getLogger("Koala." +
        FilesShared.class.getSimpleName());

    /**
     * Constructor
     */
    public FilesShared() {
        // This reconfigures log4j from the Koala install directory. The static methods below need
        // no instance, so this only runs when one is created.
        PropertyConfigurator.configure(Globals.KOALA_DIR + "/etc/koala.log4j.properties");
    }

    /**
     * Builds the file list for a component.
     * The file list contains the files which must be transferred to complete the component.
     * The stagein entries are strings of the form 'site:filename:size'
     *
     * @param component job component
     * @param policy placement policy
     * @return boolean success
     */
    public static boolean buildFileList(SchedJobComponent component, Globals.Policy policy) {
        int fileSize = 0;
        List<String> userFileList = null;
        Iterator<String> fIter = null;
        String filename = null;
        FileInfo fileDetails = null;

        // Both lists are rebuilt from the RSL, so processing a component again leaves no stale
        // sites.
        component.fileSites.clear();
        component.execSites.clear();

        // Ordered components take their execution sites from resourceManagerContact. A missing,
        // empty or unverified list marks the component failed.
        if (component.isOrdered()) {
            List<String> templist = RslCommon.getRslValue("resourceManagerContact", component.getComponentRSL());
            if (templist == null) {
                component.setStatus(Globals.Status.COMPONENT_FAIL);
                return false;
            }
            if (templist.size() < 1) {
                component.setStatus(Globals.Status.COMPONENT_FAIL);
                return false;
            }
            if (!DBManager.verifySites(templist)) {
                component.setStatus(Globals.Status.COMPONENT_FAIL);
                return false;
            }
            Assist.mergeExecSites(component.execSites, templist);
        }
        // Use explicitly defined file sites
        userFileList = RslCommon.getRslValue("stagein", component.getComponentRSL());
        // A component without stagein returns false without being marked failed, unlike the checks
        // above.
        if (userFileList == null) {
            return false;
        }
        fIter = userFileList.iterator();

        logger.debug("buildFileList total files: " + userFileList.size());
        while (fIter.hasNext()) {
            filename = fIter.next();
            logger.debug("Component " + component.getComponentNo() + " File: " + filename);
            List<String> fileSites = null;
            // Entries are "site:path:size"; for example, "siteA:/data/in.dat:2048" gives site
            // siteA, path /data/in.dat and size 2048. A colon inside the site or path shifts the
            // fields. Fewer than three parts returns false without marking the component failed.
            String[] strArray = filename.split(":");
            if (strArray.length <= 2) {
                return false;
            }

            // The candidates are the database replicas plus the site named in the entry.
            fileSites = DBManager.getReplicas(strArray[1]);
            // Add in orignal specified site
            fileSites.add(strArray[0]);

            DBManager.verifySites(fileSites);

            filename = strArray[1];
            // The size must parse as an int, otherwise a NumberFormatException leaves this method.
            fileSize = Integer.parseInt(strArray[2]);
            if (fileSites.size() < 1) {
                // No sites exist that have the file
                component.setStatus(Globals.Status.COMPONENT_FAIL);

                return false;
            }
            StringBuffer tempstr = new StringBuffer();
            // One FileInfo is added per file and site, so fileSites holds every candidate replica
            // of every file in one flat list.
            for (String filesite : fileSites) {
                fileDetails = new FileInfo(filename, filesite, fileSize);
                component.fileSites.add(fileDetails);

                tempstr.append(fileDetails.fileSite + ", ");
            }

            logger.debug("FileSites " + tempstr.toString());
            tempstr = null;

            // Under CF_POLICY an unordered component may run at any site that holds a replica of
            // any of its files.
            if (policy == Globals.Policy.CF_POLICY && (!component.isOrdered())) {
                // Add execute sites from file sites for cf policy
                Assist.mergeExecSites(component.execSites, fileSites);
            }
        }

        return true;
    }

    /**
     * selectBestReplicas - selects the optimal replicas from fileList based on execution site
     *
     * @param fileList
     * @param pexecSite execution site
     * @return the selected replicas, one per file
     */
    public static List<FileInfo> selectBestReplicas(List<FileInfo> fileList, String pexecSite) {
        // This changes the FTT and transfer flag of every entry and sorts fileList in place, so
        // the caller's list is reordered. It returns one replica per file name, in ascending FTT
        // order.
        List<FileInfo> selectedReplicas = new ArrayList<FileInfo>();

        long[] ftt;
        StringBuffer strTemp;
        boolean present;
        // This forces this class's logger to DEBUG on every call, overriding the log4j file.
        logger.setLevel(Level.DEBUG);
        strTemp = new StringBuffer(pexecSite + ": Files ");
        for (FileInfo fileDetails : fileList) {
            if (fileDetails.fileSite.compareTo(pexecSite) == 0) {
                // A replica already at the execution site costs nothing and needs no transfer.
                fileDetails.addFTT(0);
                fileDetails.transfer = false;
            } else {
                // A nonzero ftt[1] marks the replica as needing a transfer.
                ftt = DBManager.computeFTT(fileDetails.filename, fileDetails.fileSite, pexecSite, fileDetails.size);

                // minimum FTT for a file on a different site
                if (ftt[0] < 10000L) {
                    // The floor keeps every remote replica ranked behind a local one, whatever
                    // computeFTT returns.
                    ftt[0] = 10000L;
                }
                fileDetails.addFTT(ftt[0]);
                fileDetails.transfer = (ftt[1] != 0);
            }

            strTemp.append(fileDetails.fileSite + " FTT: " + fileDetails.FTT + "\n");
        }

        // Now each file has a minimum FTT for a particular site
        // Sort the fileInfo objects by FTT
        Collections.sort(fileList, new FileInfo());

        // Add the replica with smallest FTT to selectedReplicas
        logger.debug(strTemp);
        strTemp.delete(0, strTemp.length());


        // After the sort, the first entry for each filename is its cheapest replica, so keeping
        // only first occurrences picks the best site per file.
        for (FileInfo fileDetails : fileList) {
            present = false;
            for (FileInfo selectedFile : selectedReplicas) {
                if (selectedFile.filename.equals(fileDetails.filename)) {
                    present = true;
                    break;
                }
            }
            if (present == false) {
                selectedReplicas.add(fileDetails);

                strTemp.append("Selected fileSite: ");
                strTemp.append(fileDetails.fileSite);
            }
        }
        logger.debug(strTemp);

        return selectedReplicas;
    }

    /**
     * selectOptimalExecSite - Take a component and it's posssible execution sites
     * and select the optimal place to run it based on FTT
     *
     * Updates the component to have the designated fileSites needed for the designated exec site
     *
     * @param component
     * @return boolean success
     */
    public static boolean selectOptimalExecSite(SchedJobComponent component) {
        String execSite = null;
        List<FileInfo> currFileList = null;
        List<FileInfo> selectedFileList = null;
        // This requires a non-empty component.fileSites and at least one exec site whose worst FTT
        // is below 99999999. Otherwise no site is chosen and selectedFileList stays null.
        long selectedFTT = 99999999;
        FileInfo rFileDetails;

        logger.setLevel(Level.DEBUG);
        for (String pexecSite : component.execSites) {
            // NB: We select on basis of largest file FTT (last) to get a minimum selection...
            // We want to minimize the largest FTT...
            currFileList = selectBestReplicas(component.fileSites, pexecSite);
            rFileDetails = currFileList.get(currFileList.size() - 1);

            // The strict comparison keeps the earlier site on a tie. For example, worst FTTs of
            // 12000 at siteA and 0 at siteB select siteB.
            if (rFileDetails.FTT < selectedFTT) {
                selectedFTT = rFileDetails.FTT;
                selectedFileList = currFileList;
                execSite = pexecSite;
            }
        }

        List<String> ls = new ArrayList<String>(1);
        ls.add(execSite);

        // This leaves only the replicas chosen for the selected site, and only that site as the
        // execution site.
        component.fileSites.retainAll(selectedFileList);
        component.execSites.retainAll(ls);
        // Each site's pass overwrote the replicas' FTT and transfer flag: set them for the chosen site.
        selectBestReplicas(component.fileSites, execSite);

        logger.debug("Optimal Exec Site for " + component.getComponentNo() + " is " + execSite + "FTT = " + selectedFTT);
        component.setComponentFTT(selectedFTT);

        return true;
    }

    /**
     * calcJobFTT - calculate the job FTT
     *
     * @param job
     * @return job FTT
     */
    public static long calcJobFTT(UserJob job) {
        // The job FTT is the largest component FTT; for example, components of 30000 and 12000
        // give 30000. A job with no components gives 0.
        long jobFTT = 0;

        logger.setLevel(Level.DEBUG);
        logger.info("check number of component = " + job.jobComponents.size());
        for (SchedJobComponent component : job.jobComponents) {
            if (jobFTT < component.getComponentFTT()) {
                jobFTT = component.getComponentFTT();
            }
        }

        logger.debug("Job " + job.jobNo + " FTT = " + jobFTT);
        return jobFTT;
    }

    /**
     * getPathname - extracts the path of the input or output staging
     * requests from an RSL request.
     * <p>
     * Takes a string of the form 'host:pathname:size' and returns pathname.
     *
     * @param fullFileInfo
     *            the entry from a stagein or stageout attribute
     * @return the full path name of the file
     */
    public static String getPathname(String fullFileInfo) {
        // For example, "siteA:/data/in.dat:2048" returns "/data/in.dat". An entry with no colon
        // throws ArrayIndexOutOfBoundsException.
        String[] parts = fullFileInfo.split(":");
        return parts[1];
    }
}
