/*
 * Keeps a static cache of clusters with their total, available and reserved processor counts, and
 * a time-stamped cache for bandwidth lookups. Counts come from Processors.updateCount and are
 * refreshed in two ways: lazily, when getCount or getClaimCount find the host's mru stamp older
 * than the validity registered for AVAIL_PROCESSORS, and by updateClusterCount threads that wait
 * on each ClusterInfo and are woken with notifyAll. Most static methods hold the class lock, and
 * nested cluster and mru locks guard single entries. clustersCache is re-sorted after every change
 * to available or reserved counts, so the cluster with the most unreserved processors comes first.
 * registerResource must run for a resource before it is read, since the readers unbox the stored
 * validity.
 */
package org.bralevo.KGIS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bralevo.common.Assist;
import org.bralevo.common.Globals;
import org.bralevo.common.SchedJobComponent;
import org.bralevo.common.UserJob;

/*
The class holds GLOBAL VARIABLES AND METHODS used when updating and gathering processor count
*/
public class KISShared
{

    /**
     * MAX_SIZE is only an initial capacity, and the collections grow past it.
     */
    private static final int MAX_SIZE = 5;
    /**
     * Clusters are found by clusterID, which is host.hashCode(), and the list order comes from
     * ClusterInfo.compare.
     */
    public static ArrayList<ClusterInfo> clustersCache = new ArrayList<>(MAX_SIZE);
    /**
     * Maps the hash of "from + to + resource name" to the last fetched value, and only updateCache
     * writes it.
     */
    public static HashMap<Integer, Integer> bwCache = new HashMap<>(MAX_SIZE);
    /**
     * Maps a cache key to the epoch millis of its last refresh. It shares keys with bwCache, so
     * updateCache evicts both together, and it also holds the processor-count timestamps written
     * by setProcCount. Writers and updateCache hold its monitor.
     */
    public static HashMap<Integer, Long> mru = new HashMap<>(MAX_SIZE);
    /**
     * Maps a resource name's hashCode to its validity period in milliseconds, as given to
     * registerResource.
     */
    public static HashMap<Integer, Long> resource = new HashMap<>(MAX_SIZE);
    public static HashMap<Integer, String> errorCodes = new HashMap<>(20);

    /**
     * UTIL is the highest busy percentage at which getCount still reports free processors.
     */
    static int UTIL = 0, temp = 0;
    protected static Logger logger = Logger.getLogger("Koala.KIS");
    long VALID_TIME = 0; //validity period of cached entries, taken from the registered resource
    Thread th = null;

    public KISShared()
    {

        try
        {
            // UTIL is static and is read only while it is still 0, so the first successful parse
            // serves every later instance; a failed parse leaves 0, and getCount then reports 0
            // for any cluster with a busy processor.
            if (UTIL == 0)
                UTIL = Integer.parseInt(Assist.readConfigFile("SYSTEM_UTIL"));
            // Configures log4j again on every construction, including each instance that
            // getKavailProcs creates.
            PropertyConfigurator.configure(Globals.KOALA_DIR + "/etc/koala.log4j.properties");
        } catch (NumberFormatException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * The key is the hash of the resource name, the same key that getResource, getCount and
     * getClaimCount look up.
     */
    public static void registerResource(Globals.Resource res, long valid)
    {
        logger.info("Registering resource: " + res.toString());
        resource.put(res.toString().hashCode(), valid);
    }

    public synchronized int getResource(Globals.Resource res, String key)
    {
        long now = 0;
        Integer key1 = null;
        String[] fromto = key.split(","); //ex: nikhef<-->vu,rand<-->nikhef delimited by ','
        now = (new Date()).getTime();
        // VALID_TIME is an instance field, and updateCache uses the value set here to evict every
        // other entry as well.
        VALID_TIME = resource.get(res.toString().hashCode());

        switch (res)
        {
            case BANDWIDTH: //key<---rmsSched,andesSched Major cluster,minor cluster
                // The key concatenates the endpoints in order, so "a,b" and "b,a" are cached under
                // different keys.
                key1 = (fromto[0] + fromto[1] + res.toString()).hashCode();
                // With VALID_TIME 60000, an entry stamped 61 s ago is fetched again, while one
                // stamped 59 s ago is served from bwCache.
                if (!mru.containsKey(key1) || (now - mru.get(key1)) > VALID_TIME)
                    //then key for this has expired or never been inserted
                    updateCache(key1, updateResource(fromto[0], fromto[1], res));
                break;
        }

        // Any resource other than BANDWIDTH leaves key1 null and gets -1.
        if (key1 == null) return -1;
        return bwCache.get(key1);

    }

    public synchronized static String getHost(ClusterInfo cluster)
    {
        return cluster.host;
    }

    public synchronized void updateCache(Integer key, int value)
    {
        Date cTime = null;
        Set<Map.Entry<Integer, Long>> mappings = null;
        Iterator<Map.Entry<Integer, Long>> iter = null;
        Map.Entry<Integer, Long> keyVal = null;
        long mrutime = 0;
        // A value of -1 is treated as a failed fetch, so nothing is stored and no eviction runs.
        if (value == -1) return;

        //evict expired entries, then add the new one
        synchronized (mru)
        {
            cTime = new Date();
            mappings = mru.entrySet();
            iter = mappings.iterator();

            while (iter.hasNext())
            {
                keyVal = iter.next();
                mrutime = keyVal.getValue();

                // Entries stamped 0 are never evicted here.
                if (mrutime == 0) continue;
                // Every key in mru is tested against this instance's VALID_TIME, including the
                // processor-count stamps that setProcCount writes; for those keys bwCache.remove
                // finds nothing.
                if (((cTime.getTime() - mrutime) > VALID_TIME))
                {
                    //then evict and update mru
                    bwCache.remove(keyVal.getKey());
                    // Removal goes through the iterator, so iterating the entry set stays valid.
                    iter.remove();
                }
            }

            //update <b_key,b_key MRU>
            bwCache.put(key, value);
            // The new pair is written after the eviction pass, so the key just stored is never
            // evicted in the same call.
            mru.put(key, cTime.getTime());
        }
    }

    int updateResource(String key, Globals.Resource res) //placeholder, always reports 0
    {
        return 0;
    }

    int updateResource(String key, String key2, Globals.Resource res) //placeholder, always reports 0
    {
        return 0;
    }

    public synchronized static void clearCompReservation(SchedJobComponent component)
    {
        if (component == null) return;
        // The flag is reset before the site checks, so a second call does nothing even when no
        // execution site was recorded.
        if (component.isReserved())
        {
            component.setReserved(false);
            System.out.println("Clear Reservation for comp "+component.getComponentNo());
            if (component.execSites == null) return;
            if (component.execSites.size() < 1) return;
            // Releases as many processors as the component's host count on its first execution
            // site, through a negative reservation.
            clearReservation(component.execSites.get(0), component.getHostCount()); //execSites.get(0) - cluster name
        }
    }

    public static void clearJobReservations(UserJob job)
    {
        // Each component is cleared in turn, and a job without a component list is skipped.
        if (job.jobComponents == null) return;
        for (SchedJobComponent component : job.jobComponents)
        {
            KISShared.clearCompReservation(component);
        }
    }

    public synchronized static int getTotalCount(ClusterInfo cluster)
    {
        return cluster.totProcs.get();
    }

    public synchronized static void setTotalCount(ClusterInfo cluster)
    {
        int totProcs = 0;
        Processors proc = new Processors();
        // Whatever updateCount returns is stored as it is, including negative error codes.
        totProcs = proc.updateCount(cluster.host, Globals.Resource.TOT_PROCESSORS);
        synchronized (cluster)
        {
            //protect against concurrent reads and writes of totProcs
            cluster.totProcs.set(totProcs);
        }
    }

    public synchronized static void setTotProcs(String host)
    {
        for (ClusterInfo cluster : clustersCache)
        {
            // Matches the hash of the given host name against the ID that ClusterInfo(host)
            // assigned.
            if (cluster.clusterID == host.hashCode())
            {
                setTotalCount(cluster);
                break;
            }
        }
    }

    public synchronized static ClusterInfo removeCluster(int clusterID)
    {
        ClusterInfo cluster = null;
        int i = 0;
        // Returns the removed entry, or null when no cluster has the ID, and unlike
        // removeCluster(String) it leaves the mru stamp in place.
        for (; i < clustersCache.size(); i++)
        {
            cluster = clustersCache.get(i);

            if (cluster.clusterID == clusterID)
            {
                synchronized (cluster)
                {
                    return clustersCache.remove(i);
                }
            }
        }

        return null;
    }

    public synchronized static void setAvailProcs(ClusterInfo cluster, int availProcs)
    {
        cluster.availProcs.set(availProcs);
        // The cluster is passed only as the Comparator, and compare never reads its receiver, so
        // any ClusterInfo sorts the list the same way.
        Collections.sort(clustersCache, cluster);

    }

    public synchronized static String initCluster(KISShared me, String host)
    {
        //call when a new cluster is discovered
        ClusterInfo cluster = null;
        // The name returned by verifyAddress replaces host and is what gets cached and returned,
        // while null stops the registration.
        if ((host = Assist.verifyAddress(host)) == null) return null;

        //check if host cannot be reached more than specified threshold times
        if (DBManager.returnErrorCount(host) > DBManager.MAX_ERROR_COUNT) return null;

        // ClusterInfo is an inner class, so creating one needs an enclosing KISShared instance.
        cluster = me.new ClusterInfo(host); //create new instance for this host
        // The entry is in the list with zero counts until the two fetches below return, and the
        // class lock keeps other synchronized static readers out meanwhile.
        clustersCache.add(cluster);

        logger.info("Initializing IS for cluster: "+ cluster.host);

        setTotalCount(cluster);
        setProcCount(cluster);

        return host;
    }

    public synchronized static void listClusters()
    {
        System.out.println("\n");
        logger.info("****** RESOURCES SNAPSHOP ****** ");
        logger.info(" SLowQue:  " + Globals.lowlowPlacementQue.size()
                + " LowQue:  = " + Globals.lowPlacementQue.size()
                + " HighQue: " + Globals.highPlacementQue.size()
                + " SHighQue: " + Globals.highhighPlacementQue.size()
                + " ClaimQue: " + Globals.wClaimingQue.size()
                + " RunQue: = " + Globals.runningJobsQue.size());

        for (ClusterInfo cluster : clustersCache)
        {
            System.out.println(cluster.host + "\t: Tot Procs = " + cluster.totProcs + " Avail Procs = " + cluster.availProcs.get() + "\tReserved Procs = " + cluster.reservedProcs);
        }

        System.out.println("\n");
    }

    private synchronized static boolean clearReservation(String host, int reservedProcs)
    {
        // A release is a reservation with the sign flipped, so releasing 8 adds -8 to
        // reservedProcs.
        return reserveKProcs(host, (-1 * reservedProcs));
    }

    public synchronized static boolean reserveKProcs(String host, int reserveProcs)
    {
        boolean reserve = false;
        logger.info("Reserving Processors on: " + host + " Size: " + reserveProcs);

        for (ClusterInfo cluster : clustersCache)
        {
            if (cluster.host.equals(host))
            {
                // The amount is added as given, with no bound checked.
                cluster.reservedProcs += reserveProcs;
                Collections.sort(clustersCache, cluster);
                reserve = true;
                break;
            }
        }

        // A snapshot is printed after every reservation or release, whether or not the host was
        // found.
        listClusters();

        return reserve;
    }

    public synchronized static void sortClusters(KISShared me)
    {
        // A no-argument ClusterInfo serves only as the comparator.
        Collections.sort(clustersCache, me.new ClusterInfo());
    }

    public synchronized static void setErrorCount(int clusterID, int err)
    {
        for (ClusterInfo cluster : clustersCache)
        {
            if (cluster.clusterID == clusterID)
            {
                synchronized (cluster)
                {
                    cluster.errorCount += err;
                    // A negative err lowers the count, floored at 0. The cluster is unusable above
                    // MAX_ERROR_COUNT errors and usable again once back at it or below.
                    if (cluster.errorCount < 0) cluster.errorCount = 0;
                    cluster.isUsable = cluster.errorCount <= DBManager.MAX_ERROR_COUNT;
                }
                break;
            }
        }
    }

    public synchronized static int getClaimCount(String host)
    {
        // Uses the same staleness test as getCount. It wakes the updater threads only when the
        // claiming queue does not hold exactly one job, and it returns the raw available count,
        // with no utilisation or reservation check.
        long validTime = resource.get(Globals.Resource.AVAIL_PROCESSORS.toString().hashCode());
        for (ClusterInfo cluster : clustersCache)
        {
            if (cluster.clusterID == host.hashCode())
            {
                synchronized (cluster)
                {
                    long now = (new Date()).getTime();
                    Long mruTime = mru.get((Globals.Resource.AVAIL_PROCESSORS.toString() + cluster.host).hashCode());
                    long lastUpdated = ((mruTime == null) ? 0 : mruTime);
                    if ((((now - lastUpdated) > validTime) || (mruTime < 1)))
                    {
                        if (Globals.wClaimingQue.size() != 1)
                        {
                            synchronized (Globals.procCheckLock)
                            {
                                // notifyAll needs the cluster monitor, which the enclosing block
                                // holds, and it wakes the updateClusterCount thread waiting on
                                // this cluster.
                                cluster.notifyAll();
                            }
                        }
                        // The count is also fetched synchronously, so the value returned is fresh
                        // even if no updater thread is running.
                        setProcCount(cluster);
                    }
                }
                return cluster.availProcs.get();
            }
        }
        return -1;
    }

    public synchronized static void updateClustersCount()
    {
        // a copy, since getCount re-sorts clustersCache
        for (ClusterInfo cluster : new ArrayList<>(clustersCache))
        {
            getCount(cluster);
        }
    }

    /**
     * Holds the class lock, under which the updater threads re-sort the list.
     */
    public synchronized static int getHostCount(String host)
    {
        // Returns 0 both for an unknown host and for a fully used one, whereas getKavailProcs
        // registers unknown hosts instead.
        for (ClusterInfo cluster : clustersCache)
        {
            if (cluster.clusterID == host.hashCode())
                return getCount(cluster);
        }
        return 0;
    }

    public synchronized static int getHostTotalCount(String host)
    {
        for (ClusterInfo cluster : clustersCache)
        {
            // An unknown host also gives 0, the same as a cluster whose total is 0.
            if (cluster.clusterID == host.hashCode())
                return getTotalCount(cluster);
        }
        return 0;
    }

    public synchronized static int getCount(ClusterInfo cluster)
    {
        //refresh the count if the cache has expired, then return the usable processors

        synchronized (cluster)
        {
            // A total of 0 or a negative error code makes the method fetch the total before the
            // utilisation below is computed.
            if (cluster.totProcs.get() < 1) setTotalCount(cluster);

            long validTime = resource.get(Globals.Resource.AVAIL_PROCESSORS.toString().hashCode());
            long now = (new Date()).getTime();
            Long mruTime = mru.get((Globals.Resource.AVAIL_PROCESSORS.toString() + cluster.host).hashCode());
            long lastUpdated = ((mruTime == null) ? 0 : mruTime);
            // A missing stamp is read as 0, so the first test compares the whole epoch time with
            // the validity period.
            if ((((now - lastUpdated) > validTime) || (mruTime < 1)))
            {
                // Updater threads are woken only while the placement queue wPQ holds work.
                if (Globals.wPQ != null && Globals.wPQ.size() != 0)
                {
                    synchronized (Globals.procCheckLock)
                    {
                        cluster.notifyAll();
                    }
                }
                setProcCount(cluster);
            }
            if (cluster.availProcs.get() < 1)
                return 0;
            else
            {
                // With totProcs 64 and availProcs 16, 48 are busy, which is 75 %. If UTIL is 80,
                // the result is 16 minus reservedProcs; if UTIL is 70, it is 0.
                return ((Math.ceil(((double) (cluster.totProcs.get() - cluster.availProcs.get())
                        / cluster.totProcs.get()) * 100) <= UTIL)
                        ? (cluster.availProcs.get() - cluster.reservedProcs) : 0);
            }
        }
    }

    /**
     * The stamp is written after the count is stored, even when the query returned an error code,
     * so such a count counts as fresh until the validity ends.
     */
    public static void setProcCount(ClusterInfo cluster)
    {
        Processors proc = new Processors();
        //update cache
        int procCount = proc.updateCount(cluster.host, Globals.Resource.AVAIL_PROCESSORS);
        // Negative counts are stored as they are here, while updateClusterCount floors them at 0.
        setAvailProcs(cluster, procCount);
        long now = (new Date()).getTime();
        synchronized (mru)
        {
            mru.put((Globals.Resource.AVAIL_PROCESSORS.toString() + cluster.host).hashCode(), now);
        }
    }

    public synchronized static int getKavailProcs(String host)
    {
        for (ClusterInfo cluster : clustersCache)
        {
            if (cluster.clusterID == host.hashCode())
            {
                return getCount(cluster);
            }
        }

        //the requested cluster is not registered
        if ((host = initCluster(new KISShared(), host)) == null)
            return -1;
        return getKavailProcs(host);

    }

    /**
     * Returns 0 when a cluster is removed and -1 otherwise, and it also drops the AVAIL_PROCESSORS
     * stamp, so a host added again is refreshed at once.
     */
    public synchronized static int removeCluster(String host)
    {
        ClusterInfo cluster = null;
        for (int i = 0; i < clustersCache.size(); i++)
        {
            cluster = clustersCache.get(i);
            if (cluster.clusterID == host.hashCode())
            {
                synchronized (cluster)
                {
                    clustersCache.remove(i);
                    synchronized (mru)
                    {
                        mru.remove((Globals.Resource.AVAIL_PROCESSORS.toString() + cluster.host).hashCode());
                    }
                }
                return 0;
            }
        }
        return -1;
    }

    public synchronized static int calcUtil(int clusterID)
    {
        for (ClusterInfo cluster : clustersCache)
        {
            if (cluster.clusterID == clusterID)
            {
                if (cluster.totProcs.get() == 0)
                    return -1;
                // Gives the available share as a whole percent, so 16 of 64 gives 25, and -1 for
                // an unknown ID or a zero total.
                return ((cluster.availProcs.get() * 100) / cluster.totProcs.get());
            }
        }
        return -1;
    }

    /**
     * Holds one cluster's counters, serves as the comparator for clustersCache, and is the monitor
     * that its updateClusterCount thread waits on.
     */
    public class ClusterInfo implements Comparator<ClusterInfo>
    {
        String host; //fqn hostname
        int clusterID;
        /**
         * Both counters stay null in an instance made with the no-argument constructor.
         */
        AtomicInteger totProcs = null;
        AtomicInteger availProcs = null;
        int reservedProcs;
        /**
         * errorCount is changed only by setErrorCount, which floors it at 0.
         */
        int errorCount;
        long initTime; //creation time of this entry
        boolean isUsable; //false once errorCount exceeds DBManager.MAX_ERROR_COUNT

        /**
         * This constructor is used only for comparator instances, and their fields stay unset.
         */
        public ClusterInfo()
        {

        }

        public ClusterInfo(String hostname)
        {
            host = hostname;
            clusterID = host.hashCode();
            initTime = (new Date()).getTime();
            totProcs = new AtomicInteger(0);
            availProcs = new AtomicInteger(0);
            errorCount = 0;
            reservedProcs = 0;
            isUsable = true;
        }

        //orders clusters by unreserved available processors, most first
        public int compare(ClusterInfo o1, ClusterInfo o2)
        {
            // If o1 has 10 unreserved processors and o2 has 30, the result is 20, which puts o2
            // first.
            return (o2.availProcs.get() - o2.reservedProcs) - (o1.availProcs.get() - o1.reservedProcs);
        }

    }

    /**
     * Refreshes the available count of one cluster in a loop that never ends.
     */
    public class updateClusterCount implements Runnable
    {
        //update for every Globals.UPDATE_COUNT_PERIOD, run for each ClusterInfo object
        Processors proc = null;
        ClusterInfo cluster = null;
        long now = 0, last = 0;

        updateClusterCount(ClusterInfo clust){cluster = clust;}

        public void run()
        {
            proc = new Processors();
            while (true) //never die
            {
                // A fetch happens whenever jobs wait to be claimed or placed, or once the period
                // since the last fetch has passed; last starts at 0, so the first pass always
                // fetches.
                if ((Globals.wClaimingQue.size() > 0) ||
                        (Globals.wPQ != null && Globals.wPQ.size() > 0) ||
                        ((new Date()).getTime() - last) > Globals.UPDATE_COUNT_PERIOD) {
                    int procCount = proc.updateCount(cluster.host, Globals.Resource.AVAIL_PROCESSORS);
                    // Error codes are floored at 0, so a failed query shows the cluster as full
                    // rather than negative.
                    procCount = (procCount < 0) ? 0 : procCount;
                    setAvailProcs(cluster, procCount);
                    now = (new Date()).getTime();
                    last = now;
                    synchronized (mru)
                    {
                        mru.put((Globals.Resource.AVAIL_PROCESSORS.toString() + cluster.host).hashCode(), now);
                    }
                }
                synchronized (cluster) {
                    try {
                        // Sleeps for up to one period, but returns early when getCount or
                        // getClaimCount call notifyAll on this cluster; an interrupt is only
                        // printed and the loop goes on.
                        cluster.wait(Globals.UPDATE_COUNT_PERIOD);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
