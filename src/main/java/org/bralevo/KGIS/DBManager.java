/*
 * Keeps one shared MySQL connection and offers static methods that log job submissions,
 * components, placements, runs and node counts, record and query file-transfer history, and read
 * or change per-cluster error counts. Each query method takes lockCon, calls initCon to open or
 * refresh the connection, runs one statement and closes it. On an SQLException, most methods print
 * the error and call closeCon, so the next call reconnects. getReplicas instead returns null.
 * Replica, history and cluster-list lookups leave out clusters whose no_of_errors is not below
 * MAX_ERROR_COUNT.
 */
package org.bralevo.KGIS;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bralevo.common.Assist;
import org.bralevo.common.FileInfo;
import org.bralevo.common.Globals;
import org.bralevo.common.RslCommon;
import org.bralevo.common.SchedJobComponent;
import org.bralevo.common.UserJob;

public class DBManager{
	/**
	 * A cluster whose error count is at or above this is excluded from lookups and fails
	 * verifySites. modifyErrorCount refuses to change a count only once it is above this value.
	 */
	public final static int MAX_ERROR_COUNT = 20;
	/**
	 * This is the single shared connection. It is public, so Bandwidth reads it directly. It is
	 * set to null whenever closeCon runs or initCon finds it closed.
	 */
	public static Connection conn = null;
	/**
	 * Given in milliseconds (6 × 3600 × 1000). It is the age after which initCon closes and
	 * reopens the connection.
	 */
	private static final int CONN_TIMED_OUT = 21600000; // six hours

	/**
	 * Guards conn and the statements run on it. Each method holds it from initCon until its
	 * statement is closed. initCon and modifyErrorCount synchronize on the class, which is a
	 * separate monitor.
	 */
	private static Object lockCon = new Object();
	
	/**
	 * These are refilled from the config file on each reconnect. db also names the database in
	 * error messages.
	 */
	private static String dbuser = null;
    private static String dbpasswd = null; 
    private static String dbhost = null;
    private static String db = null; 
    
	/**
	 * The connection age is measured from this time. It is set at class load and reset each time
	 * the age limit triggers.
	 */
	static long ctime = new Date().getTime();

	/**
	 * Credentials are read from the config file only when no connection is held. A closed
	 * connection is cleared and replaced by a new one. Throws when no connection can be opened.
	 */
	public static synchronized void initCon() throws SQLException {
		try {
			// Past the age limit, even a working connection is closed, so the block below opens a
			// fresh one.
			if(new Date().getTime() - ctime>CONN_TIMED_OUT)
			{
				closeCon();
				ctime = new Date().getTime();
			}
			// A connection that was closed other than through closeCon is dropped here and
			// reopened.
			if(conn != null && conn.isClosed())
				conn = null;
			if(conn == null )
			{
				dbuser = Assist.readConfigFile("DBUSER");
				dbpasswd = Assist.readConfigFile("DBPASSWD"); 
    			dbhost = Assist.readConfigFile("DBHOST");
    			db = Assist.readConfigFile("DBNAME"); 
            	
	    		// Loads the MySQL driver class so that DriverManager can resolve the jdbc:mysql
	    		// URL.
	    		Class.forName ("com.mysql.jdbc.Driver").newInstance ();
            	
            	String conString = null;
        		// A password configured as the literal text NULL means no password parameter is
        		// added to the URL.
        		if (dbpasswd.equals("NULL")) {
            	 	conString = "jdbc:mysql://"+dbhost+"/"+ db + "?user="+dbuser;
            	} else {
            	 	conString = "jdbc:mysql://"+dbhost+"/"+ db + "?user="+dbuser+"&password="+dbpasswd;
            	}
	    		conn = DriverManager.getConnection(conString);
			}
	   }catch(Exception ex){
                // Any failure is only printed here: a config read, driver loading or the connect
                // itself. The null check below decides the outcome.
                System.err.println("Error connecting to database: " + db);
                ex.printStackTrace();
        }
		// Because of this check, callers get an SQLException exactly when no connection exists
		// afterwards.
		if (conn == null)
			throw new SQLException("No connection to database " + db);
	}

	/**
	 * Closes the shared connection, with its statements, and clears it; the next initCon opens a
	 * new one.
	 */
	private static void closeCon(){
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException ex) {
		}
		// Cleared even if close failed, so initCon always opens a new connection next time.
		conn = null;
	}

   /**
    * Returns the sites that hold filename, least active cluster first. An empty list means no
    * usable site holds the file, and null means an SQL error. Unlike the other query methods, it
    * does not call closeCon on failure.
    */
   public static List<String> getReplicas( String filename ){
		String selQuery = null;
		List<String> fileSites = new ArrayList<String>();
		
		selQuery = 				
				"SELECT file_site, size FROM files_tb, clusters_tb WHERE(files_tb.file_site = clusters_tb.cluster) AND" +
				" (files_tb.filename = ?)"	+ " AND "  +
					" (clusters_tb.no_of_errors < '" + MAX_ERROR_COUNT + "' )" + 
					"ORDER BY   clusters_tb.activity_rate ASC"
					 ;
		
		synchronized(lockCon){
			try{
				initCon();
				PreparedStatement stmt = conn.prepareStatement(selQuery);
				stmt.setString(1, filename);
	        	ResultSet results = stmt.executeQuery();
	            		
		    	while(results.next()){
					 fileSites.add(results.getString("file_site"));
		    	}

	  			stmt.close();	

	   		}catch( SQLException e)	{
				fileSites = null;
	   			System.err.println("MSQL Connection ERROR: "+ e.toString());
				return null;
	   		}
		}
    	return fileSites;
	}

   /**
    * Inserts one submission_tb row. Time, job number, component count and size are concatenated
    * into the SQL, while user ID and runner are bound with a leading space.
    */
   public static void logSubmissionData(UserJob job) {
        String sql =
		"INSERT INTO submission_tb(subtime, jobno, userid, runner, compcount, jobsize) VALUES (  " +  
		job.JST + ", "   + "  "  + job.jobNo + ", " + " ?," +
		" ?,"   + "  " + job.jobComponents.size() +  "," + "  " + job.jobSize + " " + ")" ;
	execInsert(sql, " " + job.userID, " " + job.Runner);
	}

   /**
    * Writes one components_tb row from the component's RSL attributes and file list. When a
    * project attribute is present it is logged and then removed from the component's own RSL, so
    * this call changes the component.
    */
   public static void logComponentsData(SchedJobComponent component, int jobNo)  {
    	String executable = RslCommon.getSingleAttribute(component.getComponentRSL(), "executable");
    	String arguments = RslCommon.getSingleAttribute(component.getComponentRSL(), "arguments");
    	String wclockt = RslCommon.getSingleAttribute(component.getComponentRSL(), "maxWallTime");
	String project = RslCommon.getSingleAttribute(component.getComponentRSL(), "project");

	if(project==null){
		project = "default";
	}
	else{
                component.setComponentRSL(RslCommon.removeAttrib(component.getComponentRSL(), "project")); 
	}

  // Each file site is written as its text before the first '.' (the whole name without one), then
  // its size in whole KB. For example, "a.b" with 3000 bytes gives "a:2KB:".
  StringBuffer files = new StringBuffer(" ");
  for(FileInfo file:component.fileSites){
	 files.append(file.fileSite.split("\\.")[0] );
	 files.append(":");
	 files.append(file.size/1024 + "KB");
	 files.append(":");
  }

  // Keeps only the text after the last '/', so "/bin/app" becomes "app". A name without '/' is
  // kept whole, since lastIndexOf gives -1.
  executable = executable.substring(executable.lastIndexOf('/')+1);
	String sql =
		"INSERT INTO components_tb (jobno, compid, compsize, project, executable, arguments, wclocktime, exec_site, file_site) VALUES (  " +  
		jobNo + "," + " ?," + " ?," +
		" ?, " + 
		" ?, " + 
		" ?, " + 
		" ?, " + 
		" ?, " + 
		" ? " + ")" ;

	// Binds eight values in placeholder order. exec_site is the first entry of execSites.
	execInsert(sql, String.valueOf(component.getComponentNo()), String.valueOf(component.getHostCount()),
		" " + project, " " + executable, " " + arguments, " " + wclockt,
		" " + component.execSites.get(0), " " + files.toString());
	}	

    /**
     * Logs placement time, job number, PT, priority and a co-allocation percentage to place_tb.
     * Only priority is bound; the other values are concatenated.
     */
    public static void logPlacingData(UserJob job){
		ArrayList<String> tempList = new ArrayList<String>();			
		Iterator<SchedJobComponent> iter = job.jobComponents.iterator();
		int coAlloc = 0;
		SchedJobComponent component = null;
		String execSite = null;
		
		// Jobs with a single component are logged with coal 0. Components without an execution
		// site are skipped below but still count in the divisor.
		if(job.jobComponents.size() > 1){
		
			while(iter.hasNext())	{

				component = iter.next();

				if(component.execSites.size() < 1) {
					continue;
				} 
				tempList.add(component.execSites.get(0)); 

			}

			// Sorting puts equal sites side by side, so the loop counts one step each time the
			// site changes.
			Collections.sort(tempList);
			execSite = tempList.get(0);

			for(String str:tempList)	{
				// This is a substring test, not equality: a site contained in the current one is
				// not counted as new.
				if(-1  == execSite.indexOf(str)){
					coAlloc++;
					execSite = str;
				}
			}	

			// Adds one when the first and last sorted sites differ. For example, [a, a, b] gives
			// one change plus this one, so 2, and 100*2/3 = 66 by integer division. [a, a] stays
			// 0.
			if(-1 == tempList.get(0).indexOf(tempList.get(tempList.size() - 1))){
				coAlloc++;
			}

			// percentage of components placed on distinct sites
			coAlloc =  (100*coAlloc)/job.jobComponents.size();
	}

	String sql ="INSERT INTO place_tb (placetime, jobno, PT, coal, priority)" + " VALUES" +" ( " + 
		job.JPT + ", " + " " + job.jobNo + ", " + " " + job.PT  + ", " + 
		" "  + coAlloc + " , " + " ? " +   ")" ;

	execInsert(sql, String.valueOf(job.priority));
	}

    /**
     * Every value is concatenated into the SQL, and finish_time is the current time in
     * milliseconds.
     */
    public static void logrunData(UserJob job){
	String sql = " INSERT INTO rundetails_tb (EST, JLT, jobno, CT, L, active_time, JT, finish_time) VALUES ( " 
		+ job.EST  + "," + " " + job.JLT +"," + " " + job.jobNo + "," + " " + job.CT + "," + 
		" " + job.L + "," + " " + job.activeTime + "," + " " + job.JT + "," + " "  + 
		System.currentTimeMillis() +  " " + ")" ;
	execInsert(sql);
	}

    /**
     * Records one node-count sample for cluster at the current time. Only the cluster name is
     * bound.
     */
    public static void logClusterData(String cluster, int total, int used, int reserved){
	String sql = " INSERT INTO nodestats_tb (ctime, cluster,total, used, reserved) VALUES ( " 
		+ System.currentTimeMillis() +  "," + " ? ," + " " + total + "," 
		+ " " + used + "," + " " + reserved + ")" ;
		
	execInsert(sql, cluster);
	}


	/**
	 * params bind to the ? placeholders in order, starting at index 1. An SQL error closes conn so
	 * the next initCon reconnects. Zero affected rows is only reported.
	 */
	private  static void execInsert(String sql, Object... params){
	int results = 0;
	synchronized(lockCon){
		        try{
					initCon();
            				PreparedStatement stmt = conn.prepareStatement(sql);
            				for (int i = 0; i < params.length; i++) {
            					// Every caller passes strings, so each value is sent as text.
            					stmt.setObject(i + 1, params[i]);
            				}
            				results = stmt.executeUpdate();
                            if ( results < 1) {
	        		         System.err.println(" FileInfo: INSERT Query Failed");
		                }
				stmt.close();
	            }catch(SQLException ex){ 
        		        System.err.println("MSQL Connection ERROR: "+ ex.toString());
				closeCon();
		        }
	} // synchronized lock
	}


   /**
    * Records that filename moved from file_site to exec_site for component compNO. ftt and jpt are
    * concatenated, and used is set to 1, which makes the row count in computeFTT until
    * markUsedFiles resets it.
    */
   public static void addtoHistory(String compNO, String filename, String file_site, String exec_site, long ftt, long jpt)
	{

	String insertQuery  = null;

	// The SQL has four placeholders, bound below in order.
	insertQuery = ("INSERT INTO history_tb  (component_id, filename, file_site, exec_site, ftt, jpt, used)  VALUES (?") + 
	(", ?")+ (",?")+ (" ")+ (",?")+ " , "+ ftt + " , " + jpt + " , 1 )"; 

	int results = 0;

    	synchronized(lockCon){ 
		        try{
					initCon();
            				PreparedStatement stmt = conn.prepareStatement(insertQuery);
            				stmt.setString(1, compNO);
            				stmt.setString(2, filename);
            				stmt.setString(3, file_site);
            				stmt.setString(4, exec_site);
            				results = stmt.executeUpdate();
                        // Only success is printed; zero affected rows gives no message.
                        if ( results > 0) {
        					System.out.println(" FileInfo: INSERT Query successful");
	                }
				stmt.close();
	            }catch(SQLException ex){ 
        		        System.err.println("MSQL Connection ERROR: "+ ex.toString());
						closeCon();
		        }
			} // synchronized lock
	}

  /**
   * Lists exec sites that have history rows for file_site, least active cluster first, skipping
   * clusters at or above MAX_ERROR_COUNT. Rows are not filtered on used, and duplicates are kept.
   * On an SQL error it returns whatever was collected, possibly an empty list.
   */
  public static List<String> queryHistory(String file_site)
  {
  	String selQuery = null;
	List<String> execList = new ArrayList<String>();
 
   	selQuery =
		"SELECT exec_site FROM history_tb, clusters_tb WHERE " +
		" (history_tb.exec_site = clusters_tb.cluster) AND " +
		" (file_site = ?) " + " AND " + 
		" (clusters_tb.no_of_errors < '" + MAX_ERROR_COUNT + "' )" +
		" ORDER BY clusters_tb.activity_rate ASC"
		;

    synchronized(lockCon){ 
   		 try{

				initCon();
            	PreparedStatement stmt = conn.prepareStatement(selQuery);
            	stmt.setString(1, file_site);
            	ResultSet results = stmt.executeQuery();
            		
			    while(results.next()){
				     execList.add(results.getString("exec_site"));
			    }

				stmt.close();

	        }catch( SQLException e){
        		        System.err.println("MSQL Connection ERROR: "+ e.toString());
			       		closeCon();
       	    }
   	} // synch lock

	return execList;
  } // query History

  /**
   * Sets used to 0 on the matching history rows, so computeFTT no longer uses them. No match is
   * not reported.
   */
  public static void markUsedFiles(String filename, String file_site, String exec_site){

    String sql0 = "UPDATE history_tb  SET used = 0  WHERE" ;
    String sql1 = " (filename = ?) AND (file_site = ?)";
    String sql2 = " AND (exec_site = ?)";

    synchronized(lockCon){
   		try
   		{
				initCon();
            	PreparedStatement stmt = conn.prepareStatement( sql0 + sql1 + sql2 );
            	stmt.setString(1, filename);
            	stmt.setString(2, file_site);
            	stmt.setString(3, exec_site);
            	stmt.executeUpdate();
				stmt.close();

	        }catch( SQLException e)
   			{
		       		System.err.println("MSQL Connection ERROR: "+ e.toString());
		       		closeCon();
   			}
   	} // synch lock

  }

  /**
   * Sets used to 0 on every history row of one component.
   */
  public static void markUsedFiles(String componentNO){

    String sql0 = "UPDATE history_tb  SET used = 0  WHERE" ;
    String sql1 = " component_id=?";

    synchronized(lockCon){
   		 try
   		 {
				initCon();
            	PreparedStatement stmt = conn.prepareStatement( sql0 + sql1 );
            	stmt.setString(1, componentNO);
            	stmt.executeUpdate();
				stmt.close();

	        }catch( SQLException e)  {
        		        System.err.println("MSQL Connection ERROR: "+ e.toString());
			       		closeCon();
       	    }
   	} // synch lock

  }


  /**
   * Returns the names of clusters whose error count is below MAX_ERROR_COUNT, or an empty list on
   * error.
   */
  public static  List<String> queryClusters()	{
  	String selQuery = null;
	List<String> clusters = new ArrayList<String>();
 
   	selQuery = "SELECT cluster FROM clusters_tb WHERE  no_of_errors < ' " + MAX_ERROR_COUNT + "'";


    synchronized(lockCon){ 
   		 try
   		 {

				initCon();
            	java.sql.Statement stmt = conn.createStatement();
            	ResultSet results = stmt.executeQuery(selQuery);
            		
			    while(results.next()){
				     clusters.add(results.getString("cluster"));
			    }

				stmt.close();

	        }catch( SQLException ex){

        		        System.err.println("MSQL Connection ERROR: "+ ex.toString());
			       		closeCon();
       	    }
   	} // synch lock

	return clusters;

  }

  /**
   * Prints each cluster name padded to 23 characters with its error count, including clusters over
   * the limit.
   */
  public static  void queryAllClusters()	{
  	String selQuery = null;

   	selQuery = "SELECT * FROM clusters_tb ORDER by cluster";

   	synchronized(lockCon){ 
   		 try
   		 {
				initCon();
            	java.sql.Statement stmt = conn.createStatement();
            	ResultSet results = stmt.executeQuery(selQuery);
            		
			    while(results.next()){
				     System.out.printf( "%-23s: %s\n", results.getString("cluster"), results.getString("no_of_errors"));
			    }

				stmt.close();


	        }catch( SQLException ex){
				ex.printStackTrace();
        		System.err.println("MSQL Connection ERROR: "+ ex.toString());
			    closeCon();
   		 }
   	} // synch lock
  }

   /**
    * Returns {estimate, source}. Source 0 means the estimate comes from a history row with used =
    * 1, and 1 means it comes from the bandwidth lookup. An SQL error returns {0, 0}.
    */
   public static long[] computeFTT(String filename, String fileSite, String execSite, int size){
   
   ResultSet results = null;

   long[] ftt = {0, 0};
   
   String sql = 
   "SELECT ftt, jpt from history_tb WHERE " + "(filename = ?) AND (file_site = ?) " + 
   " AND (exec_site = ?) " + " AND (used = 1)";

   synchronized(lockCon){ 

   		try{
			initCon();
        	PreparedStatement stmt = conn.prepareStatement(sql);
        	stmt.setString(1, filename);
        	stmt.setString(2, fileSite);
        	stmt.setString(3, execSite);
        	results = stmt.executeQuery();

        	if(results.first()){
		
				// A recorded transfer started at jpt and lasting ftt ends at jpt + ftt, so what
				// remains is the estimate. For example, jpt = 10000, ftt = 5000 and now = 12000
				// give 3000, and a finished transfer gives 0.
				ftt[0] = results.getInt("ftt") + results.getLong("jpt") - ((new Date()).getTime());
				ftt[0] = (ftt[0] < 1)? 0 : ftt[0];
				ftt[1] = 0;
                	System.out.println("Computed from history FTT = " + ftt[0]);
        	}
        	else{
       		Bandwidth bw = new Bandwidth();
        	// The bandwidth is looked up under the key "fileSite,execSite".
        	int bwM =  bw.getResource(Globals.Resource.BANDWIDTH, fileSite + "," + execSite);

       		// Integer division by 1048576 turns bytes into whole MiB, so files under 1 MiB give 0.
       		// For example, 5242880 bytes is 5, and bw 2 gives 1000 * (5/2) = 2000.
       		size = size/1048576;

        	ftt[0] = 1000 * (size/bwM);
		ftt[1] = 1;
		System.out.println("Computed from bandwidth table bw = " + bwM + " size = " + size + " ftt " + ftt[0]);

        	}
    		stmt.close();

        }catch( SQLException ex){
        	System.err.println("MSQL Connection ERROR: "+ ex.toString());
        	closeCon();
		}
   	} // synch lock


	return ftt;
   	} 



   /**
    * Returns the np value stored for site, or 0 when the site has no row or on error.
    */
   public static int getNP( String site)  {
	int np=0;

	String sql = "SELECT np FROM clusters_tb WHERE cluster = ?";

    synchronized(lockCon){ 
   		 try
   		 {
				initCon();
            	PreparedStatement stmt = conn.prepareStatement(sql); 
            	stmt.setString(1, site);
            	ResultSet results = stmt.executeQuery();
            	while(results.next()){
				np=results.getInt("np");
            	}
				stmt.close();


	        }catch( SQLException ex){
        	        System.err.println("MSQL Connection ERROR: "+ ex.toString());
			    	closeCon();
       	    }
   	} // synch lock

		return np;

   	}

	/**
	 * Returns 0 when the host has no row or on error, so verifySites and modifyErrorCount then
	 * treat the host as error-free.
	 */
	public static int returnErrorCount( String host)
	{
	
	
		int errorCount = 0;
	
		String sql = 							
		"SELECT no_of_errors FROM clusters_tb WHERE  cluster = ?"; 

    	synchronized(lockCon){ 
   		 try
   		 {
				initCon();
            	PreparedStatement stmt = conn.prepareStatement(sql); 
            	stmt.setString(1, host);
            	ResultSet results = stmt.executeQuery();
            	while(results.next()){
				errorCount=results.getInt("no_of_errors");
            	}
				stmt.close();


	        }catch( SQLException ex){
        	        System.err.println("MSQL Connection ERROR: "+ ex.toString());
			    	closeCon();
       	    }
   	} // synch lock

		return errorCount;		
	}

	/**
	 * Stores errorCount as given, bound as a string. It returns true whether or not the update
	 * succeeded.
	 */
	public static boolean setErrorCount(String host, String errorCount)
	{


    	String updateSql = 
    		"UPDATE clusters_tb " + " SET no_of_errors=   ?  " +  " WHERE cluster = ? "; 

    	synchronized(lockCon){ 
   		 try
   		 {
				initCon();
            	PreparedStatement stmt = conn.prepareStatement(updateSql);
            	stmt.setString(1, errorCount);
            	stmt.setString(2, host);
		stmt.executeUpdate();
		stmt.close(); 


	        }catch( SQLException ex){
        	        System.err.println("MSQL Connection ERROR: "+ ex.toString());
			    	closeCon();
       	    }
   	} // synch lock

		return true;
	}


	/**
	 * Moves the host's error count up by one when error > 0 and otherwise down by one, then writes
	 * it through Assist.updateServerError and to clusters_tb. A count above MAX_ERROR_COUNT
	 * returns false unchanged; for example, 20 with error 1 becomes 21, and the next call stops.
	 * Class-level synchronization keeps the read and the write of concurrent calls from
	 * interleaving.
	 */
	public static synchronized boolean modifyErrorCount(String host, int error)
	{
		int errorCount = returnErrorCount(host);

		if(errorCount > MAX_ERROR_COUNT){
			return false;
		}
		else if ((errorCount == 0) && error == 0){
			return true;
		}

		// error 0 with a nonzero count also decrements, so 5 becomes 4.
		errorCount = (error>0)?(++errorCount):(--errorCount);

		Assist.updateServerError(host, errorCount);

		String updateSql = 
		"UPDATE clusters_tb " + " SET no_of_errors=   " + errorCount + "  " +  " WHERE cluster = ? ";

		synchronized(lockCon){
   		 try
   		 {
				initCon();
            	PreparedStatement stmt = conn.prepareStatement(updateSql);
            	stmt.setString(1, host);
		stmt.executeUpdate();
		stmt.close(); 


	        }catch( SQLException ex){
        	        System.err.println("MSQL Connection ERROR: "+ ex.toString());
			    	closeCon();
       	    }
   		} // synch lock

		return true;
	}

	/**
	 * Returns the highest jobno in submission_tb, or 0 when the table is empty or on error.
	 */
	public static int  getcurrentJobNo()
	{

		int rval = 0;
		String sql = "select jobno from submission_tb order by jobno DESC limit 1";
		synchronized(lockCon){ 
   		 try
   		 {
				initCon();
            	java.sql.Statement stmt = conn.createStatement(); 
            	ResultSet results = stmt.executeQuery(sql);
            	while(results.next()){
				rval = results.getInt("jobno");
            	}
				stmt.close();
	        }catch( SQLException ex){
        	        System.err.println("MSQL Connection ERROR: "+ ex.toString());
			    	closeCon();
       	    }
   		} 

		return rval; 
		
	}

	/**
	 * Replaces each entry of sites, in place, with the address Assist.verifyAddress returns for
	 * it. Entries it rejects are dropped, as are entries whose error count is at or above
	 * MAX_ERROR_COUNT, and the order of the rest is kept. Returns whether any site remains, and
	 * true for an empty list. The list must be modifiable.
	 */
	public static boolean verifySites(List<String> sites){
		String host = null;
		boolean rval = true;

		if(sites.size() < 1){	
			return true;
		}

		// each given entry is taken from the head once; its verified form goes to the tail
		for(int n = sites.size(); n > 0; n--){
			String site = sites.remove(0);
			if( (host = Assist.verifyAddress( site ) ) == null ){
				rval = false;	
			}	
			// The error count is looked up by the name as given, not by the verified address.
			if (returnErrorCount(site) >= DBManager.MAX_ERROR_COUNT){
				rval = false;	
			}	
			if(rval){
				sites.add(host);	
			}	
			// Reset for each site, so one rejected site does not drop the next.
			rval = true;
		}

		return (sites.size() > 0);
	}
}
