/*
 * Carries the data of one job component: its identifiers, RSL text, host count, size, reservation
 * flag and status, plus public lists of execution sites and files that other code edits directly.
 * Of the setters, only those for status and reservation lock the instance.
 */
package org.bralevo.common;

import java.util.ArrayList;
import java.util.List;

public class JobComponentShared implements 
	Cloneable {
	
	public	List<String>			execSites = new ArrayList<String>();
	public	List<FileInfo>			fileSites = new ArrayList<FileInfo>();
	
	private String 				componentNo								= null;
	private String 				componentRSL							= null;
	private int					hostCount								= 0;
	private int					componentSize;
	private boolean 			isReserved;
	private Globals.Status 		status									= null;
	
	/**
	 * A component built here starts in COMPONENT_NEW; the no-argument constructor leaves status
	 * null.
	 */
	public JobComponentShared(String componentNo, int hostCount, int componentSize,
			String componentRSL) {
	
		this.componentNo 	= componentNo;
		this.componentRSL 	= componentRSL;
		this.hostCount 		= hostCount;
		this.componentSize 	= componentSize;
		this.status			= Globals.Status.COMPONENT_NEW;
	}
	
	public JobComponentShared() {
		
	}
	
	public String getComponentNo() {
	
		return componentNo;
	}


	public void setComponentNo(String componentNo) {
	
		this.componentNo = componentNo;
	}


	public String getComponentRSL() {
	
		return componentRSL;
	}


	public void setComponentRSL(String componentRSL) {
	
		this.componentRSL = componentRSL;
	}


	public int getHostCount() {
	
		return hostCount;
	}


	public void setHostCount(int hostCount) {
	
		this.hostCount = hostCount;
	}


	public boolean isReserved() {
	
		return isReserved;
	}


	/**
	 * Synchronized, but isReserved() reads without the lock.
	 */
	public synchronized void setReserved(boolean isReserved) {
	
		this.isReserved = isReserved;
	}


	public Globals.Status getStatus() {
		
		return status;
	}


	public synchronized void setStatus(Globals.Status status) {
		
		this.status = status;
	}
	
	/**
	 * super.clone() makes a shallow copy, so the clone shares the original's execSites and
	 * fileSites lists. The catch cannot fire because the class implements Cloneable.
	 */
	@Override
	public final Object clone() {
		
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}


	public int getComponentSize() {
		return componentSize;
	}


	public void setComponentSize(int componentSize) {
		this.componentSize = componentSize;
	}
	

}
