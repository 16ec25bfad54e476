/*
 * Turns RSL job descriptions into job components and reads or edits single attributes of component
 * RSL. parseJDF splits a description into its sub-requests, and both add*Component methods walk
 * those sub-requests, reparse each as flat attributes, require a nonzero count and build
 * components with IDs of the form jobNo&index. The string helpers reparse their argument on every
 * call and report a parse failure as null, or as false for the has* checks. getRslDirectory
 * instead stops the process when the directory attribute is missing.
 */
package org.bralevo.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.globus.rsl.ParseException;
import org.globus.rsl.RSLParser;
import org.globus.rsl.RslAttributes;
import org.globus.rsl.RslNode;

@SuppressWarnings("unchecked")
public class RslCommon {
	
	private static Logger logger = Logger.getLogger("Koala.RslCommon");
	
	/**
	 * Parses a job description into one scheduler component per RSL sub-request and returns the
	 * summed count, or -1 if the whole text or any component fails to parse, or any count is 0 or
	 * missing.
	 * Components added before a failure stay in compList.
	 */
	public static int addSchedComponent(ArrayList<SchedJobComponent> compList, String jdf, int jobNo)
	{
		RslNode node = null;
		int count = 0, hostCount = 0;
		boolean isOrdered = true;
		int jobsize = 0;
		
		Iterator iter = parseJDF(jdf);
		int compCount = 0;
		RslAttributes compAttribs = null;
		if (iter == null) return -1;
		while (iter.hasNext()) {
			// Reset for each sub-request, so a component without a contact does not make every
			// later component unordered too.
			isOrdered = true;
			node = (RslNode) iter.next();
			// Each sub-request is rendered back to text so it can be reparsed as a flat attribute
			// set.
			String rsl = node.toRSL(true);
			
			try {
				compAttribs = new RslAttributes(rsl);
			} catch (ParseException e) {
				e.printStackTrace();
				return -1;
			}
			// A missing count becomes 0 and ends the parse with -1; a non-numeric count throws
			// NumberFormatException out of this method instead.
			count = compAttribs.getSingle("count") == null ? 0 : Integer.parseInt(compAttribs.getSingle("count"));
			if (count == 0) return -1;
			// Without resourceManagerContact the component has no fixed resource, so it is marked
			// unordered.
			if (compAttribs.getSingle("resourceManagerContact") == null)
				isOrdered = false;
			
			String str = compAttribs.getSingle("hostCount");
			hostCount =  str==null?0:Integer.parseInt(str);
			
			// A missing or non-positive hostCount is derived from count, halved only when even:
			// count 8 gives 4 hosts, count 7 gives 7.
			if (hostCount < 1) {
				hostCount = count;
				if (hostCount % 2 == 0) hostCount /= 2;
			}
			
			// Writes the chosen value back, so the component's stored RSL always carries the
			// hostCount used.
			compAttribs.set("hostCount", String.valueOf(hostCount));
			
			compCount++;
			// Indices start at 1: the second sub-request of job 12 gets the ID "12&2".
			SchedJobComponent sjc = new SchedJobComponent(jobNo+"&"+compCount, hostCount, count, compAttribs.toRSL(), isOrdered);
			compList.add(sjc);
			jobsize += count;
		}
		
		//Order the components by hostCount
		Collections.sort(compList, new SchedJobComponent());
		
		// Reached only when every sub-request parsed; the sort before it reorders the whole list,
		// including entries the caller put there before this call.
		return jobsize;
	}

	/**
	 * Works like addSchedComponent, but keeps each sub-request's RSL text unchanged, uses
	 * hostCount 0, adds no ordered flag and does not sort; returns the summed count or -1.
	 */
	public static int addRunnerComponent(ArrayList<RunnerJobComponent> compList, String jdf, int jobNo)
	{
		RslNode node = null;
		int count = 0;
		int jobsize = 0;
		RunnerJobComponent comp;
		
		Iterator iter = parseJDF(jdf);
		int compCount = 0;
		RslAttributes compAttribs = null;
		if (iter == null) return -1;
		while (iter.hasNext()) {
			node = (RslNode) iter.next();
			String rsl = node.toRSL(true);
			
			try {
				compAttribs = new RslAttributes(rsl);
			} catch (ParseException e) {
				e.printStackTrace();
				return -1;
			}
			count = compAttribs.getSingle("count") == null ? 0 : Integer.parseInt(compAttribs.getSingle("count"));
			if (count == 0) return -1;
			
			compCount++;
			comp = new RunnerJobComponent(jobNo+"&"+compCount, 0, count, rsl);
			compList.add(comp);
			jobsize += count;
		}
		
		return jobsize;
	}

	
	
	/**
	 * Returns an iterator over the sub-requests, or null if the text does not parse; a request
	 * with no specification list is itself the single sub-request.
	 */
	public static Iterator parseJDF(String rslJob)
	{
		RslNode rslNodes = null;
		Iterator iter = null;

		try {
			rslNodes = RSLParser.parse(rslJob);
			List<RslNode> subjobs = new ArrayList<RslNode>();
			List ls = rslNodes.getSpecifications();
			if (null == ls) {
				/* single request */
				logger.debug("Parsing RSL single request");
				subjobs.add(rslNodes);
			} else {
				/* multi request */
				logger.debug("Parsing RSL multi request");
				for (int i = 0; i < ls.size(); i++)
					subjobs.add((RslNode) ls.get(i));
			}
			iter = subjobs.iterator();
		} catch (ParseException ex) {
			logger.error("Cant parse rsl");
			iter = null;
		}
		return iter;
	}
	
	/**
	 * Copies the attribute's values into a new list of strings; null means either a parse failure
	 * or an absent attribute.
	 */
	public static List<String> getRslValue(String attrib, String rsl) {
		RslAttributes compAttribs = null;
		List<String> lstemp = new ArrayList<String>();
		try {
			compAttribs = new RslAttributes(rsl);
		} catch (Exception e) {
			logger.error("Failed to parse rsl ");
			return null;
		}
		
		List ls = compAttribs.getMulti(attrib);
		if (ls == null) return null;
		for(int i=0;i< ls.size();i++)
		{
			lstemp.add((String)ls.get(i));
		}
		return lstemp;
	}
	
	/**
	 * Returns the reparsed RSL with the attribute set to value, or null on a parse failure; the
	 * input string is left as it is.
	 */
	public static String setRslValue(String attrib, String value, String rsl)
	{
		RslAttributes compAttribs = null;
		try {
			compAttribs = new RslAttributes(rsl);
		} catch (Exception e) {
			logger.error("Failed to parse rsl ");
			return null;
		}
		compAttribs.set(attrib, value);
		return compAttribs.toRSL();
	}
	
	/**
	 * Returns the library's stagein value list as is, or null on failure.
	 */
	public static List getInputFiles(String componentRsl)
	{
		RslAttributes compAttribs = null;
		try {
			compAttribs = new RslAttributes(componentRsl);
			return compAttribs.getMulti("stagein");
		} catch (Exception e) {
			logger.error("Error retrieving input files from rsl.");
			if (logger.isDebugEnabled())
				logger.error(e.getMessage(), e);
			return null;				
		}
	}

	/**
	 * Appends the platform separator when missing, so "/tmp/job" becomes "/tmp/job/" on Unix; a
	 * missing directory attribute ends the JVM.
	 */
	public static String getRslDirectory(RslAttributes compAttribs)
	{
		String dir = compAttribs.getSingle("directory");
		if (null == dir) {
			/* We must have the directory */
			logger.error("Could not find directory attribute in rsl");
			System.exit(-1);
		}
		if (!dir.endsWith(File.separator))
			dir += File.separator;
		return dir;
	}

	/**
	 * Null covers both an absent attribute and unparsable RSL.
	 */
	public static String getSingleAttribute(String rsl, String attr)
	{
		try {
			RslAttributes attribs = new RslAttributes(rsl);
			return attribs.getSingle(attr);
		} catch (ParseException pe) {
			logger.debug("Error parsing rsl:\n" + pe);
			return null;
		}
	}

	public static String removeAttrib(String rsl, String attr) {
		try {
			RslAttributes attribs = new RslAttributes(rsl);
			attribs.remove(attr);
			return attribs.toRSL();
		} catch (ParseException pe) {
			logger.debug("Error parsing rsl:\n" + pe);
			return null;
		}
	}
	
	/**
	 * Unparsable RSL counts as lacking the attribute.
	 */
	public static boolean hasAttribute(String rsl, String attrib)
	{
		String attribute = RslCommon.getSingleAttribute(rsl, attrib);
		if (null != attribute)
			return true;
		else
			return false;
	}
	
	public static boolean hasAttributeWithValue(String rsl,
			String attrib, String value)
	{
		String attribute = RslCommon.getSingleAttribute(rsl, attrib);
		// Exact, case-sensitive match against the single value.
		if (null != attribute && attribute.equals(value))
			return true;
		else
			return false;
	}
}
