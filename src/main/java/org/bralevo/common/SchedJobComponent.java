/*
 * Scheduler-side job component that holds an ordered flag plus FTT and CCT times, and also serves
 * as the comparator that sorts components by host count.
 */
package org.bralevo.common;

import java.util.Comparator;

public class SchedJobComponent extends JobComponentShared implements Comparator<SchedJobComponent>{
	
	private long componentFTT;
	private boolean isOrdered;
	
	private long CCT;

	public SchedJobComponent(String _componentNo, int _hostCount, int _componentSize, String _componentRSL, boolean isOrd)
	{
		super(_componentNo, _hostCount, _componentSize, _componentRSL);
		setOrdered(isOrd);
		setReserved(false);
		setStatus(Globals.Status.COMPONENT_NEW);
	}
	
	/**
	 * A bare instance of this kind is what addSchedComponent passes to the sort as its comparator.
	 */
	public SchedJobComponent()
	{
	
	}
	
	/**
	 * Sorts by descending hostCount: with 4 and 8 hosts the result is 8 - 4 = 4 > 0, so the 8-host
	 * component comes first.
	 */
	public int compare(SchedJobComponent obj1, SchedJobComponent obj2)
	{
	   	return obj2.getHostCount() - obj1.getHostCount();
    }

	public long getComponentFTT() {
		return componentFTT;
	}

	public void setComponentFTT(long componentFTT) {
		this.componentFTT = componentFTT;
	}

	public boolean isOrdered() {
		return isOrdered;
	}

	public void setOrdered(boolean isOrdered) {
		this.isOrdered = isOrdered;
	}

	public long getCCT() {
		return CCT;
	}

	public void setCCT(long cct) {
		CCT = cct;
	}	
}
