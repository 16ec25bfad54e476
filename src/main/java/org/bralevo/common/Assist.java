package org.bralevo.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.globus.gram.GramException;

public class Assist {
	
	/**
	 * Returns the value of the last line whose trimmed key equals confElement exactly
	 * (case-sensitive), or null if no line matches. Only text between the first and second '=' is
	 * kept, so "a=b=c" yields "b".
	 */
	public static String readConfigFile(String confElement) throws IOException{
		
		String rVal = null;
		String line  = null;
		BufferedReader config 	= null;
		// The file is reopened and rescanned on every call, so edits to koala.conf apply to later
		// lookups without a restart.
		FileReader confFile 	= new FileReader(Globals.KOALA_DIR + "/etc/koala.conf");
		
		/* open config file */
		config = new BufferedReader(confFile);
		
		try {
			while ((line = config.readLine()) != null) {
				
				// Only a '#' in the first column marks a comment; an indented '#' line is parsed as
				// a key.
				if (line.startsWith("#")) {
					continue;
				} 

				// The limit keeps an empty value, so "KEY =" yields "".
				String splitedStr[] = line.split("=", -1);
				
				if (splitedStr[0].trim().compareTo(confElement) == 0) {
					rVal = splitedStr[1].trim(); 
				}
			}
		} finally {
			/* close config file */
			confFile.close();
			config.close();
		}
		confFile = null;
		config = null;
	
		return rVal;
	}
	
	/**
	 * Returns the canonical host name, or null when the name cannot be resolved. A host that fails
	 * the reachability probe only gets a warning and is still returned.
	 */
	public static String verifyAddress(String host) {
		
		try {
			InetAddress addr = InetAddress.getByName(host);
			
			// Blocks for up to 8000 ms per call.
			if (!addr.isReachable(8000))
				System.out.println("WARN: The host " + host + " possibly not reachable ");
			
			host = addr.getCanonicalHostName();
			
			return host;
		} catch (UnknownHostException e) {
			
			System.out.println("The host " + host + " address is incorrect ");
			return null;
		} catch (IOException e) {
			
			System.out.println("The host " + host + " address is incorrect ");
			return null;
		}
		
	}
	
	
	/**
	 * Jobs are identified by jobNo; a second job with the same number is rejected with false. A
	 * null list ends the whole process.
	 */
	public static boolean addJob(UserJob job, List<UserJob> list) {
		
		if (list == null)
			System.exit(-1);
		
		if (job == null)
			return false;
		/*
		 * check for duplicates
		 */
		for (UserJob jobL : list) {
			if (jobL.jobNo == job.jobNo)
					return false;
		}
		/* add to list */
		list.add(job);
		return true;
	}
	
	/**
	 * Components must all be COMPONENT_NEW. The job is queued under placeQLock first, and the
	 * placer is woken afterwards, so any woken placer can already see the job.
	 */
	public static boolean addJobtoPlace(UserJob job) {
		/* check state of the components - must be NEW for placing */
		if (!allComponentsInStateS(job.jobComponents, Globals.Status.COMPONENT_NEW)) {
			return false;
		}
		
		/* put job to different place queues based on different priority */
		boolean queued = true;
		synchronized (Globals.placeQLock) {
			
			// A priority without a case here is not queued, but the placer is still notified and
			// true is returned. A job whose number is already queued gives false.
			switch(job.priority) {
			case SUPERHIGH_PRIORITY:
				queued = addJob(job, Globals.highhighPlacementQue);
				break;
			case HIGH_PRIORITY:
				queued = addJob(job, Globals.highPlacementQue);
				break;
			case LOW_PRIORITY:
				queued = addJob(job, Globals.lowPlacementQue);
				break;
			case SUPERLOW_PRIORITY:
				queued = addJob(job, Globals.lowlowPlacementQue);
				break;
			}
		}
		
		/* notify the place function */
		synchronized (Globals.placelock) {
			// notifyAll requires holding placelock's monitor, hence the separate synchronized
			// block.
			Globals.placelock.notifyAll();
		}
		
		return queued;
	}
	
	/**
	 * Appending to the tail keeps the claiming queue in arrival order.
	 */
	public static boolean addJobtoClaim(UserJob job) {
		
		
		/* check state of the componentes - must be PLACED for claiming */
		if (!allComponentsInStateS(job.jobComponents, Globals.Status.COMPONENT_PLACED)) {
			
			return false;
		} else {
			
			synchronized (Globals.claimQLock) {
				/* append the job at the end of the claiming queue */
				Globals.wClaimingQue.add(Globals.wClaimingQue.size(), job);
			}
			
			return true;
		}
	}
	
	public static boolean changeStatus(UserJob job, Globals.Status toStatus) {
		
		if (job == null)
			return false;
		
		// Frozen components keep their status; all others are overwritten.
		for (SchedJobComponent component: job.jobComponents) {
			
			if (component.getStatus()!=Globals.Status.COMPONENT_FROZEN)
				component.setStatus(toStatus);
		}
		
		return true;
	}
	
	/* the caller should have synchronized against the list */
	public static int searchJob(int jobNo, List<UserJob> list) {
		
		if (list == null)
			return -1;
		
		for (UserJob job : list ) {
			if (job.jobNo == jobNo) {
				// indexOf scans the list a second time and returns the first element equal to job.
				return list.indexOf(job);
			}
		}
		
		return -1;
	}
	
	/* search job in all the job ques, not synchronized !!
	 * */
	public static UserJob getJob(int jobNo) {
		
		int index = 0;
		UserJob  job = null;
		
		job = (index = searchJob(jobNo, Globals.lowlowPlacementQue)) > -1 ? 
				Globals.lowlowPlacementQue.get(index) : null;
		if (job == null) {
			job = (index = searchJob(jobNo, Globals.lowPlacementQue)) > -1 ?
					Globals.lowPlacementQue.get(index) : null;
			if (job == null) {
				job = (index = searchJob(jobNo, Globals.highPlacementQue)) > -1 ?
						Globals.highPlacementQue.get(index) : null;
				if (job == null) {
					job = (index = searchJob(jobNo, Globals.highhighPlacementQue)) > -1 ?
							Globals.highhighPlacementQue.get(index) : null;
					if (job == null) {
						job = (index = searchJob(jobNo, Globals.wClaimingQue)) > -1 ?
								Globals.wClaimingQue.get(index) : null;
						if (job == null) {
							job = (index = searchJob(jobNo, Globals.runningJobsQue)) > -1 ?
									Globals.runningJobsQue.get(index) : null;
							return job;
						} else {
							return job;
						}
					} else {
						return job;
					}
				} else {
					return job;
				}
			} else {
				return job;
			}
		} else {
			return job;
		}
	}
	
	/* remove the job from list, the caller should ensure that the list is 
	 * synchronized first.
	 */
	public static UserJob removeJob(int jobNo, List<UserJob> list) {
		
		if (list == null)
			return null;

		int index = searchJob(jobNo, list);
		
		if (index >=0) {
			return list.remove(index);
		}
		return null;
	}
	
	/* merging to the final list */
	public static <E> boolean mergeExecSites (List<E> finList, 
			List<E> fromList) {
		
		if (finList == null || fromList == null)
			return false;
		
		for(int i=0; i<fromList.size(); i++) {
			if (!finList.contains(fromList.get(i))) {
				finList.add(fromList.get(i));
			}
		}
		
		return true;
	}
	
	/* sends the message to the given address
	 * */
	public static void send(InetSocketAddress address, String buffer) throws IOException {
		
		boolean done = false;
		
		while(!done) {
			
			SocketChannel toClient = SocketChannel.open();
			
			try {
				toClient.connect(address);

				// The channel is in blocking mode, so connect has already completed here and the
				// write sends the whole buffer. Bytes use the platform default charset.
				if (toClient.finishConnect()){
					/* don't bother about the feed back from the client */
					toClient.write(ByteBuffer.wrap(buffer.getBytes()));
			    }
					
				done = true;
			} finally {
				toClient.close();toClient = null;
			}
		}
	}
	
	/* this method checks if the passed componenents UserJob's list
	 * have at least one component in the given state.
	 */
	public static boolean checkStatus(ArrayList<RunnerJobComponent> compList, Globals.Status status) {
		
		for (RunnerJobComponent component : compList) {
			if (component.getStatus()==status) {
				return true;
			}
		}
		return false;
	}
	/* this method checks if the passed componenents UserJob's list
	 * have at least one component in the given state.
	 */
	public static boolean checkStatusS(ArrayList<SchedJobComponent> compList, Globals.Status status) {
		
		for (SchedJobComponent component : compList) {
			if (component.getStatus()==status) {
				return true;
			}
		}
		return false;
	}
	
	/* this method checks if all the components of a userjob are in allComponentsInState */
	public static synchronized boolean allComponentsInState(ArrayList<RunnerJobComponent> compList, 
			Globals.Status jobStatus) {
		
		for (RunnerJobComponent component: compList) {
			
			if (component.getStatus() != jobStatus) {
				return false;
			}
		}
		
		return true;
	}
	
	/* this method checks if all the components of a userjob are in allComponentsInState */
	public static synchronized boolean allComponentsInStateS(ArrayList<SchedJobComponent> compList, 
			Globals.Status jobStatus) {
		
		for (SchedJobComponent component: compList) {
			
			if (component.getStatus() != jobStatus) {
				return false;
			}
		}
		
		return true;
	}

	/* excecutes the given command by means of runtime.exec() method
	 * and returns the first line of its output
	 */
	public static synchronized String execCMD(String[] cmd) {

		Process p = null;
		InputStreamReader reader = null;
		BufferedReader in = null;
		String site = null;
		
		try {
			p = Runtime.getRuntime().exec(cmd);
			reader = new InputStreamReader(p.getInputStream());
			in = new BufferedReader(reader);
			site = in.readLine();
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				
				if (reader != null) {
					reader.close();
					in.close();
				}
				reader = null;
				in = null;
				
			} catch (IOException e) {
				
				e.printStackTrace();
				return null;
			}
		}
		
		return site;
	}
	
	public static String getGramErrorString(int gramError) {
		
		try {
			
			return GramException.getMessage(gramError);
		} catch (Exception e) {
			
			return "Unknown GRAM error: " + gramError;
		}
	}
	
	/* appends a line for the job to the jobs log; a null job writes a fresh header */
	public synchronized static void logOutput(UserJob job, Globals.LogState state) {
		
		SchedJobComponent component = null;
		int coAlloc = 0;
		PrintWriter writer = null;
		
		String execSitesOut = null;
		
			/* make the out strings , which can be largely useful for string formating */
		if (job != null) {
			if (job.jobComponents == null) {
				return;
			}
			if (job.jobComponents.size() < 1) {
				return;
			}
			Iterator<SchedJobComponent> iter = job.jobComponents.iterator();
			// coAlloc becomes 1 when a later component's first site is a substring of the first
			// component's site. Collection of execSitesOut stops at that component.
			component = iter.next();
			String execSite = component.execSites.size() > 0 ? 
					component.execSites.get(0) : " ";
			
			execSitesOut = component.execSites.size() > 0 ? 
					component.execSites.get(0).substring(0,3) : " ";
			while (iter.hasNext()) {
				component = iter.next();
				if (component.execSites.size() < 1) {
					continue;
				}
				execSitesOut += ("," + component.execSites.get(0).substring(0,3));
				
				if (-1 != execSite.indexOf(component.execSites.get(0))) {
					coAlloc = 1;
					break;
				}
			} 
		}
		
		try {
			
			if (null == writer) {
				if (job == null) {
					writer = new PrintWriter(new BufferedWriter(
							new FileWriter(Globals.KOALA_DIR+"/log/jobs.log", false)), true);
					writer.println("Time\tJobNo\tSize\tComps\tPolicy\tPrio\tICP\tJST\tJPT\tJCT\tEST\tPLT\tPGT\tPWT\tPT\tCT\tL\tCoall\tFailures\tExec\tLogginState");
					return;
				} else {		
					writer = new PrintWriter(new BufferedWriter(
							new FileWriter(Globals.KOALA_DIR+"/log/jobs.log", true)), true);
				}
			}
			
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
					DateFormat.SHORT);
			writer.printf("\n%s",  df.format(new Date()));
			writer.printf("\t %d", job.jobNo);
			writer.printf("\t %d", job.jobSize);
			writer.printf("\t %d", job.jobComponents.size());
			writer.printf("\t %s", job.placementPolicy.toString());
			writer.printf("\t %s", job.priority.toString());
			writer.printf("\t %s", job.IC.toString());
			writer.printf("\t %d", job.JST);
			writer.printf("\t %d", job.JPT);
			writer.printf("\t %d", job.JCT);
			writer.printf("\t %d", job.EST);
			// Stamp differences are divided by 1000 and printed with two decimals, e.g. JPT - JST
			// = 2500 prints 2.50.
			writer.printf("\t %.2f", 1.0 * (1.0 * job.JPT - job.JST)/1000);
			writer.printf("\t %.2f", 1.0 * (job.JCT - job.JPT)/1000);
			writer.printf("\t %.2f", 1.0 * (job.EST - job.JCT)/1000);
			writer.printf("\t %d", job.PT);
			writer.printf("\t %d", job.CT);
			writer.printf("\t %.2f", job.L);
			writer.printf("\t %d", coAlloc);
			writer.printf("\t %d", job.JT);
			writer.printf("\t %s", execSitesOut); // only the first three bytes of execsites to be printed
			writer.printf("\t %s", state.toString());
			
		}  catch (IOException io) {
			io.printStackTrace();
		} finally {
			
			if (null != writer) {
				writer.close();
			}
		}
	}
	
	/**
	 * Overwrites job<jobNo>.out in the working directory. Every component must have at least one
	 * exec site.
	 */
	public static void logOutput2(UserJob job) {
		
		SchedJobComponent component = null;
		int coAlloc = 0;
		
		String execSitesOut = null;
		
			/* make the out strings , which can be largely useful for string formating */
		Iterator<SchedJobComponent> iter = job.jobComponents.iterator();
		component = iter.next();
		String execSite = component.execSites.get(0);
		execSitesOut = "Execution sites\t:";
		execSitesOut += ("\n" + component.execSites.get(0));
		
		while (iter.hasNext()) {
			
			component = iter.next();
			execSitesOut += ("\n" + component.execSites.get(0));
			
			if (-1 != execSite.indexOf(component.execSites.get(0))) {
				
				coAlloc = 1;
				break;
			}
		} 
			
		PrintWriter writer = null;
		
		try {
			
			if (null == writer) {
			
				writer = new PrintWriter(new BufferedWriter(
						new FileWriter("job" + job.jobNo +".out", false)), true);
			}
			
			writer.printf("JobNo\t\t: %d\n", job.jobNo);
			writer.printf("JobSize\t\t: %d\n", job.jobSize);
			writer.printf("NrOfComponents\t: %d\n", job.jobComponents.size());
			writer.printf("IC\t\t: %s\n", job.IC.toString());
			writer.printf("JST\t\t: %d\n", job.JST);
			writer.printf("JPT\t\t: %d\n", job.JPT);
			writer.printf("JCT\t\t: %d\n", job.JCT);
			writer.printf("Est\t\t: %d\n", job.EST);
			// JFT is the current time at the moment of writing, not a stored job field.
			writer.printf("JFT\t\t: %d\n", new Date().getTime());
			writer.printf("L\t\t: %f\n", job.L);
			writer.printf("PT\t\t: %d\n", job.PT);
			writer.printf("CT\t\t: %d\n", job.CT);
			writer.printf("JobType\t\t: %s\n", job.priority.toString());
			writer.printf("JT\t\t: %d\n", job.JT);
			writer.printf("jobFTT\t\t: %d\n", job.jobFTT);
			writer.printf("Coalloc\t\t: %d\n", coAlloc);
			writer.printf(execSitesOut+"\n");
			
		}  catch (IOException io) {
			return;
		} finally {
			/* PrintWriter aware of IOException */
			if (null != writer) {
				writer.close();
			}
		}
	}
	
	/**
	 * Lines are concatenated without separators. A read failure ends the process with status 1.
	 */
	public static String readFile(String file) {

		BufferedReader reader = null;
		String line = null;
		StringBuffer resultString = null;

		try {
			reader = new BufferedReader(new FileReader(file));
			resultString = new StringBuffer();


			while ((line = reader.readLine()) != null) {
				resultString.append(line);
			}
			
			return resultString.toString();

		} catch (IOException e) {
			System.err.println("Failed to read file : " + e.getMessage());
			System.exit(1);
		} finally {
			// close
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ee) {}
			}
		}
		
		return null;
	}
	
	/**
	 * Keeps que in descending order: the new element is placed right before the first element that
	 * compares <= 0 against it, or at the tail if none does.
	 */
	public static <E> void insertSort(E newElement, 
			List<E> que, Comparator<E> comparator) {
		
		E current = null;
		boolean isAdded = false;
		
		/* the list is empty - no worry */
		if (que.size() < 1) {
			que.add(newElement);
			return;
		}
			
		ListIterator<E> iter = que.listIterator();
		
		/* insert the element according to the sort type - descending */
		while(iter.hasNext()) {
			
			current = iter.next();
			if (comparator.compare(current, newElement) <= 0) {
				iter.previous();
				iter.add(newElement);
				isAdded = true;
				break;
			}
		}
		
		if (!isAdded) {
			que.add(newElement);
		}
	}
	/**
	 * Drops references held by the job so they can be collected. Afterwards jobComponents is null,
	 * and logOutput skips the job.
	 */
	public static void jobCleanup(UserJob job) throws IOException {
		
		if (job.jobComponents==null) {
			job.IC = null;
			return;
		}
		
		Iterator<SchedJobComponent> iterComps = job.jobComponents.iterator();
		Iterator<FileInfo> iterFiles = null;
		
		SchedJobComponent component = null;
		FileInfo fileDetail = null;
		
		while(iterComps.hasNext()) {
			component = iterComps.next();
			
			if (component.execSites.size() > 0) {
				component.execSites.remove(0);
				component.execSites = null;
			}
			
			/* iterate through the files and remove them */
			iterFiles = component.fileSites.iterator();
			while (iterFiles.hasNext()) {	
				
				fileDetail = iterFiles.next();
				fileDetail.filename = null;
				fileDetail.fileSite = null;
				// Removal goes through the iterator to avoid ConcurrentModificationException
				// during traversal.
				iterFiles.remove();
			}
			
			component.fileSites = null;
			component.setComponentRSL(null);
			component.setComponentNo(null);
			component = null;
			iterComps.remove();
		}
		
		job.IC = null;
		job.jobComponents = null;
		return;
	}
	
	/* reports the error count of the given host's cluster to the scheduler
	 * */
	public static void updateServerError (String host, int errorCount) {
		
		InetAddress addr 				= null;
		int PORT_LISTEN 				= 0;
		String newErrorCount			= String.valueOf(errorCount);
		String cluster 					= null;
		
		try {
			PORT_LISTEN 				= Integer.parseInt(
					Assist.readConfigFile("SCHED_PORT_LISTEN"));
			String submissionSite 		= Assist.readConfigFile("SCHEDULER_SITE");
			
			InetSocketAddress serverAddr = new InetSocketAddress(submissionSite, PORT_LISTEN);
			addr = InetAddress.getByName(host);
			cluster = addr.getCanonicalHostName();
			send(serverAddr,"UPDATE_CLUSTERS#"+cluster+"#"+
					newErrorCount);
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
