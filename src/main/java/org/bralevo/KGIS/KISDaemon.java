package org.bralevo.KGIS;

import java.io.IOException;
import java.util.ArrayList;

import org.bralevo.common.Assist;
import org.bralevo.common.Globals;

public class KISDaemon{
	int port = 0;

	/**
	 * Starts the information service: reads the update period and cache validity from koala.conf,
	 * registers the resources, caches every usable cluster of the database and starts one
	 * updateClusterCount thread per cached cluster.
	 */
	public KISDaemon(int port){
		this.port = port;
		KISShared me = new KISShared();
		try {
			Globals.UPDATE_COUNT_PERIOD = Long.parseLong(Assist.readConfigFile("UPDATE_COUNT_PERIOD"));
			Globals.CACHE_VALID_TIME = Long.parseLong(Assist.readConfigFile("CACHE_VALID_TIME"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		KISShared.registerResource(Globals.Resource.AVAIL_PROCESSORS, Globals.CACHE_VALID_TIME);
		KISShared.registerResource(Globals.Resource.BANDWIDTH, Globals.CACHE_VALID_TIME);
		for (String host : DBManager.queryClusters())
			KISShared.initCluster(me, host);
		// a copy, since each thread re-sorts clustersCache
		for (KISShared.ClusterInfo cluster : new ArrayList<>(KISShared.clustersCache)) {
			Thread th = new Thread(me.new updateClusterCount(cluster));
			th.setDaemon(true);
			th.start();
		}
	}
}
