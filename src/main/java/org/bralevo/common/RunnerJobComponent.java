/*
 * Runner-side job component that adds a GRAM job handle, a component ID, a socket channel and a
 * file-transfer state to the shared component data. The setters for the ID, the transfer state and
 * the GRAM job are synchronized, while the getters and the channel setter are not.
 */
package org.bralevo.common;

import java.nio.channels.SocketChannel;

import org.globus.gram.GramJob;

public class RunnerJobComponent extends JobComponentShared{

	private GramJob gramJob;
	
	
	
	private String componentID;
	
	private SocketChannel compChannel;	
	private Globals.FileTransferMutex ftm;
	
	/**
	 * New components start unreserved, with the transfer state FTM_UNSUBMITTED.
	 */
	public RunnerJobComponent(String _componentNo, int _hostCount, int _componentSize, String _componentRSL)
	{
		super(_componentNo, _hostCount, _componentSize, _componentRSL);
		setReserved(false);
		ftm = Globals.FileTransferMutex.FTM_UNSUBMITTED;
	}
	
	/**
	 * Leaves ftm and the other fields declared here null.
	 */
	public RunnerJobComponent()
	{
	
	}
		
	public SocketChannel getCompChannel()
	{
		return compChannel;
	}

	public void setCompChannel(SocketChannel compChannel)
	{
		this.compChannel = compChannel;
	}

	public String getComponentID() {
		return componentID;
	}

	public synchronized void setComponentID(String componentID) {
		this.componentID = componentID;
	}
	
	public Globals.FileTransferMutex getFtm() {
		return ftm;
	}
	public synchronized void setFtm(Globals.FileTransferMutex ftm) {
		this.ftm = ftm;
	}

	public GramJob getGramJob() {
		return gramJob;
	}

	public synchronized void setGramJob(GramJob gramJob) {
		this.gramJob = gramJob;
	}
		
}
