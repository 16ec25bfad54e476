package org.bralevo.DM;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.globus.ftp.DataChannelAuthentication;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.GridFTPSession;
import org.globus.ftp.RetrieveOptions;
import org.globus.ftp.Session;
import org.globus.ftp.exception.ServerException;

/**
 * Copies one file between two GridFTP servers as a third-party transfer. fileTransfer records the
 * endpoints and creates the destination directories at once, and run does the copy later. Every
 * helper reuses the source field and hostFrom, so one instance should not serve two operations at
 * the same time.
 */
public class FileManagement implements Runnable {

    private static Logger logger = Logger.getLogger("Koala." +
        FileManagement.class.getSimpleName());

    GridFTPClient source;
    GridFTPClient dest;

    private String hostFrom;
    private String hostTo;
    private int portFrom;
    private int portTo;
    /**
     * This is the standard GridFTP control port. The constructor gives it to both ends, and
     * nothing in this class changes them afterwards.
     */
    int DEFAULT_PORT = 2811;

    private String sourceFileName;
    private String destFileName;

    public boolean doCleanup = false;

    /**
     * Constructor
     */
    public FileManagement() {
        portFrom = DEFAULT_PORT;
        portTo = DEFAULT_PORT;
    }

    /**
     * Setup the GridFTPClient
     *
     * @param client
     * @throws org.globus.ftp.exception.ServerException
     * @throws java.io.IOException
     */
    private void setParamsE(GridFTPClient client) throws ServerException,
        IOException {
        // Every connection gets this same setup, including both ends of the transfer in run, so a
        // change here applies to source and destination alike.
        client.authenticate(null);
        client.setDataChannelAuthentication(DataChannelAuthentication.SELF);
        client.setProtectionBufferSize(16384);
        client.setType(Session.TYPE_IMAGE);
        client.setMode(GridFTPSession.MODE_EBLOCK);
    }

    /**
     * fileExists - does a fileExist
     *
     * @param hostName
     * @param fileName
     * @return boolean - does the file exist?
     * @throws org.globus.ftp.exception.ServerException
     * @throws java.io.IOException
     */
    public boolean fileExists(String hostName, String fileName) throws
        ServerException, IOException {
        boolean result = false;
        // This overwrites hostFrom and source, so calling it between fileTransfer and run changes
        // the host that run copies from.
        hostFrom = hostName;
        source = new GridFTPClient(hostFrom, portFrom);
        try {
            setParamsE(source);

            result = source.exists(fileName);
        } finally {
            source.close();
        }
        return result;
    }

    /**
     * fileSize - returns the size of the file
     *
     * @param hostName
     * @param fileName
     * @return the size of the file
     * @throws org.globus.ftp.exception.ServerException
     * @throws java.io.IOException
     */
    public long fileSize(String hostName, String fileName) throws
        ServerException, IOException {
        long result = -1;
        hostFrom = hostName;
        source = new GridFTPClient(hostFrom, portFrom);
        try {
            setParamsE(source);

            result = source.getSize(fileName);
        } finally {
            source.close();
        }
        return result;
    }

    /**
     * makeDir - makes a directory
     *
     * @param hostName
     * @param directoryName
     * @throws org.globus.ftp.exception.ServerException
     * @throws java.io.IOException
     */
    public void makeDir(String hostName, String directoryName) throws
        ServerException, IOException {
        hostFrom = hostName;
        source = new GridFTPClient(hostFrom, portFrom);
        try {
            setParamsE(source);

            source.makeDir(directoryName);
        } finally {
            source.close();
        }
    }

    /**
     * makeDestinationDir - makes the necessary directory structure.
     *
     * @param hostName
     * @param fileName
     * @throws org.globus.ftp.exception.ServerException
     * @throws java.io.IOException
     */
    public void makeDestinationDir(String hostName, String fileName) throws
        ServerException, IOException {
        // A name with no parent, such as "out.txt", opens no connection at all.
        File file = new File(fileName);

        // Make sure it's a not top-level directory
        if (null != file.getParent()) {
            // Each ancestor is checked from the root down and created if missing. For example,
            // "/data/run1/out.txt" has the parent "/data/run1", which splits into "", "data" and
            // "run1". The empty part is skipped, then "/data" and "/data/run1" are checked. A
            // relative name such as "run1/out.txt" is treated as "/run1".
            String[] dirs = file.getParent().split(File.separator);
            String pathName = "";
            hostFrom = hostName;
            source = new GridFTPClient(hostFrom, portFrom);
            try {
                setParamsE(source);

                for (String dir : dirs) {
                    if (!dir.equals("")) {
                        pathName = pathName + File.separator + dir;
                        if (!source.exists(pathName + "/")) {
                            source.makeDir(pathName);
                        }
                    }
                }
            } finally {
                source.close();
            }
        }
    }

    /**
     * fileTransfer - does a fileTransfer
     *
     * @param hostFrom
     * @param hostTo
     * @param fileName
     * @throws org.globus.ftp.exception.ServerException
     * @throws java.io.IOException
     */
    public void fileTransfer(String hostFrom, String hostTo,
        String fileName) throws ServerException, IOException {
        fileTransfer(hostFrom, hostTo, fileName, fileName);
    }

    /**
     * fileTransfer - does a fileTransfer
     *
     * @param hostFrom
     * @param hostTo
     * @param fromFileName
     * @param toFileName
     * @throws org.globus.ftp.exception.ServerException
     * @throws java.io.IOException
     */
    public void fileTransfer(String hostFrom, String hostTo,
        String fromFileName, String toFileName) throws
            ServerException, IOException {
        // This must come before the assignments below. makeDestinationDir sets hostFrom to the
        // destination host, and the next assignment restores it.
        makeDestinationDir(hostTo, toFileName);

        this.hostFrom = hostFrom;
        this.hostTo = hostTo;
        this.sourceFileName = fromFileName;
        this.destFileName = toFileName;
    }

    /**
     * run - run doesn't throw exceptions but logs them
     *
     */
    @Override
    public void run() {
        // Failures are logged and never rethrown, so a caller on another thread cannot tell a
        // failed transfer from a successful one. Both connections are closed after a failure too.
        try {
            long starttime = 0;
            if (logger.isDebugEnabled()) {
                starttime = System.currentTimeMillis();
            }
            source = new GridFTPClient(hostFrom, portFrom);
            dest = new GridFTPClient(hostTo, portTo);
            setParamsE(source);
            setParamsE(dest);
            source.setOptions(new RetrieveOptions(1));
            logger.debug("Begin transfer: '" + sourceFileName + "' " + hostFrom + " --> " + hostTo);
            // do 3rd party transfer
            source.extendedTransfer(sourceFileName, dest, destFileName, null);
            // Reaching here means extendedTransfer did not throw, so the source file is deleted
            // only after a transfer that raised no error.
            logger.debug("Transfer done: '" + sourceFileName + "' " + hostFrom + " --> " + hostTo);
            logger.info("Transferred '" + sourceFileName + "' to " + hostTo);
            if (doCleanup) {
                // A failed delete is logged and does not count as a transfer failure, and both
                // clients are still closed.
                try {
                    source.deleteFile(sourceFileName);
                    logger.debug("Deleted remote file " + sourceFileName);
                } catch (Exception e) {
                    logger.error("Error deleting remote output file " + sourceFileName);
                    logger.debug(e.getStackTrace());

                }
            }
            source.close();
            dest.close();
            if (logger.isDebugEnabled()) {
                // This timing record goes to standard output, not the log: start and end in
                // milliseconds, the file and both hosts. For example, "#FTT: 1000 4500
                // /data/in.dat hostA hostB" is a 3.5 s copy. starttime is only read when debug is
                // on, matching where it is set.
                System.out.printf("#FTT: %d %d %s %s %s\n",
                    starttime, System.currentTimeMillis(),
                    sourceFileName, hostFrom, hostTo);
            }
        } catch (Exception e) {
            logger.error("Error transferring " + sourceFileName + " from " + hostFrom + " to " + hostTo + "\n" + e);
            // QUIT is sent without waiting for a reply, which a server inside a transfer may not give.
            try {
                if (source != null) source.close(true);
            } catch (Exception ce) {
            }
            try {
                if (dest != null) dest.close(true);
            } catch (Exception ce) {
            }
        }
    }
}
