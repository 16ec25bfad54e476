/*
 * Looks up the bandwidth between two sites as the largest bw value stored for that source and
 * destination pair in bandwidth_tb. A missing row or an SQL error gives 1.
 */
package org.bralevo.KGIS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bralevo.common.Globals;

public class Bandwidth extends KISShared {

	int updateResource(String mySite, String yourSite, Globals.Resource which_resource) 
	{
	int bwM = 0;
	ResultSet results = null;
	
	String sql = 
	"SELECT bw FROM bandwidth_tb WHERE " + " (source = ?) AND (destination = ?) ORDER BY bw DESC"  ; 

	PreparedStatement stmt = null;

        try {
                // DBManager.conn is used here without initCon or lockCon, so the shared connection
                // must already be open. A null conn throws NullPointerException, not SQLException.
                stmt = DBManager.conn.prepareStatement(sql);
                stmt.setString(1, mySite);
                stmt.setString(2, yourSite);
                results = stmt.executeQuery();
                // no bandwidth entry defaults to 1
                bwM =  (results.first())?results.getInt("bw"):1;
		stmt.close();
		stmt = null;
		results = null;

                } catch( SQLException e) {
			bwM = 1;
			e.printStackTrace();
			try {
				if (stmt != null) stmt.close();
			} catch (SQLException ce) {
			}
                }

	return bwM;

	}

}
