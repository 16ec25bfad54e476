/*
 * Describes one user job through public scheduling fields. initializeComponents fills
 * jobComponents and jobSize from the job's RSL through RslCommon and resets the per-run values.
 * The class also acts as a comparator that orders jobs by WCT.
 */
package org.bralevo.common;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;

public class UserJob implements Comparator<UserJob>{

	public int jobNo, jobSize;
	public Globals.Policy placementPolicy;
	public long JST, JPT, JCT, EST, JLT, jobFTT, WCT;
	
	public double L;
	
	public  int CT;
	public  int PT;
	public Globals.Priority priority;
	public Globals.Claim claimType;
	public int JT;
	public boolean useDuroc;
	public boolean isVerbose;
	public StringBuffer IC;
	public String userID;
	public String Runner;
	public String jobRSL;
	public long activeTime;
	public StringBuffer includeClusters;
	public StringBuffer excludeClusters;
	
	public int minFlexible;
	
	public ArrayList<SchedJobComponent> jobComponents;
	public InetSocketAddress client = null;
	
	/**
	 * Clears IC and replaces jobComponents before parsing, and returns false when parsing fails.
	 * In that case jobSize is -1, jobRSL and the timing fields are not updated, and jobComponents
	 * may hold the components built before the failure.
	 */
	public boolean initializeComponents(String rsl)
	{
		IC = new StringBuffer("");
		jobComponents = new ArrayList<SchedJobComponent>();
		if ( (jobSize = RslCommon.addSchedComponent(jobComponents, rsl, jobNo)) < 0)
			return false;
		
		jobRSL = rsl;
		JT = 0;
		activeTime = 0;
		JLT = 0;
		// Each job starts with the shared default L from Globals.public_L.
		L = Globals.public_L;
			
		return true;
	}
	
	/**
	 * Orders jobs by WCT, smallest first: WCT 10 against 25 gives a negative result, so the first
	 * job sorts ahead.
	 */
	public int compare(UserJob obj1, UserJob obj2)
	{
	   	return Long.compare(obj1.WCT, obj2.WCT);
    }
}
