package org.bralevo.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class Globals {
	
	/* just an enumeration of KOALA Commands/communication protocol
	 */
	public enum KCmds {
		
		JOB_NEW,
		JOB_ABORT,
		JOB_ERROR,
		JOB_DONE,
		JOB_ID,
		COMP_SUBMIT,
		TRANSFER_FILES,
		REPORTER,
		JOB_ERROR_FATAL,
		COMP_CLEAR_RESERVATION,
		UPDATE_CLUSTERS,
		JOB_RESTART,
		CLONE_COMPONENT,
		RESET_COMPONENTS
		}
	
	public enum Policy {
		
		CF_POLICY,
		WF_POLICY,
		FWF_POLICY,
		BWF_POLICY
	}
	
	public enum Log {
		
		SUBMDATA,
		PLACEDATA,
		COMPNDATA,
		RUNDATA
	}
	
	public enum Response {
		
		JST_RESTART,
		ABORT,
		FREEZE,
		FAIL_RESTART
	}

	/*
	 * Priorities in ascending order:
	 *  SUPERLOW_PRIORITY	0
	 *  LOW_PRIORITY		1
	 *  HIGH_PRIORITY		2
	 *  SUPERHIGH_PRIORITY	3
	 */
	public enum Priority {
	
		/**
		 * Declaration order gives the ordinals 0 to 3 listed above, so reordering changes any
		 * comparison by ordinal.
		 */
		SUPERLOW_PRIORITY, LOW_PRIORITY, HIGH_PRIORITY,
		SUPERHIGH_PRIORITY 
	}

	/* Component status states in schedulers and resources */
	public enum Status {
		
		/**
		 * New components start as COMPONENT_NEW and must be COMPONENT_PLACED before claiming.
		 * Assist.changeStatus never overwrites COMPONENT_FROZEN.
		 */
		COMPONENT_NEW, COMPONENT_PLACED, COMPONENT_CLAIMED,
		COMPONENT_PENDING, COMPONENT_FAIL, COMPONENT_SYN,
		COMPONENT_ACTIVE, COMPONENT_DONE, COMPONENT_FROZEN 
	}
	
	public enum Runner {
		
		DRunner,
		GRunner,
		Default,
		KRunner,
		IRunner
	}
	
	public enum Claim {
		
		ATOMIC,
		INCREMENTAL
	}
	
	public enum ClientCommands {	
		
		COMPONENT_ERROR,
		TRANSFER_FILES,
		SUBMIT_COMPONENT
	}
	/*
	 * This enum is used for remote logging purpose. It is used for
	 * switching the perspective of remote logging. The module from 
	 * which the logging has to be taking place is obtained by this 
	 * enum
	 */
	public enum Module {
		
		SCHED,
		RUNNER,
		DATAMOVER,
		KIS
	}

	/*
	 * AVAIL_PROCESSORS - "(free) processors", BANDWIDTH - "bandwidth"
	 */
	public enum Resource {
	
		AVAIL_PROCESSORS, BANDWIDTH, TOT_PROCESSORS
	}

	/* this enum defines the enable status of gram rsl expansion
	 */
	public enum GassEnabledRsl {
		
		/* these files are enabled for gass */
    	GASSENABLE_EXE, GASSENABLE_STDOUT, GASSENABLE_STDERR
	}
	
	/* Used to transfer the file mutex from scheduler to runner/client */
	public enum FileTransferMutex {
		
		FTM_UNSUBMITTED,
		FTM_IN_TRANSFER,
		FTM_TRANSFERRED,
		FTM_SUBMITTED,
		FTM_ERROR
	}
	
	/* A jobs logging status w.r.t Scheduler or Job */
	public enum LogState {
		
		EST_REACHED,
		ABORTED,
		FAILED,
		DONE		
	}
	
	/* Constants */
	public static final int GRAMJOB_SUCCESS 	 								= 0;
	
	/* Data Structures */
	public static List<UserJob>    lowlowPlacementQue    						= new LinkedList<UserJob>();
	/**
	 * These LinkedLists are not thread-safe. The four placement queues are guarded by placeQLock,
	 * and wClaimingQue by claimQLock.
	 */
	public static List<UserJob>    lowPlacementQue    							= new LinkedList<UserJob>();
	public static List<UserJob>    highPlacementQue    							= new LinkedList<UserJob>();
	public static List<UserJob>    highhighPlacementQue    						= new LinkedList<UserJob>();
	public static List<UserJob>	   wClaimingQue									= new LinkedList<UserJob>();
	public static List<UserJob>	   runningJobsQue								= new LinkedList<UserJob>();
	public static ArrayList<Integer>   ready2RunQue				 				= new ArrayList<Integer>();
	
    /* global lock */
	public static Object	globLock											=new Object();
    /**
     * Monitor the placer waits on; Assist.addJobtoPlace calls notifyAll on it after queueing.
     */
    public static Object 	placelock	    									=new Object();
    public static Object 	lockDisp 	    									=new Object();
    public static Object 	placeQLock	    									=new Object();
    public static Object 	claimQLock	    									=new Object();
    public static Object 	procCheckLock	    								=new Object();

    public static long		UPDATE_COUNT_PERIOD									=0;
    public static long		CACHE_VALID_TIME									=0;

    public static HashMap<String, Integer> reservationTable						=
    															new HashMap<String, Integer>(10);
    public static List<Integer>			 reservedComps						=
    															new ArrayList<Integer> ();
    /* Runner related Globals */
    public static double   public_L											= 0;
    public static int	   SECONDSLEFT				                    		= 20;
    
	public static List wPQ = null;
	
	/**
	 * Read once at class load, so later changes to KOALA_HOME are not seen. All config and log
	 * paths are built from it.
	 */
	public static String KOALA_DIR												=
										System.getenv("KOALA_HOME");
	
}
