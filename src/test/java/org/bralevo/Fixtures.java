/*
 * Test setup shared by several classes, for the database and the processor stub. sql and rows run
 * parameterised statements on DBManager.conn, calling initCon before they use it. cluster adds a
 * clusters_tb row with an error count. processors overwrites stubs/processors with "host total
 * available" lines, saving the shipped text on the first call so that restoreProcessors can put it
 * back. job builds a CF_POLICY UserJob from RSL or throws.
 */
package org.bralevo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bralevo.KGIS.DBManager;
import org.bralevo.common.Globals;
import org.bralevo.common.UserJob;

/** Test data: rows in the database of etc/koala.sql, and the counts that stubs/bin reports. */
public class Fixtures {

	public static final Path PROCESSORS = Paths.get(Globals.KOALA_DIR, "stubs", "processors");
	/**
	 * The stub file as shipped, captured before its first overwrite; null means processors was
	 * never called, and restoreProcessors then does nothing.
	 */
	private static String shipped;

	public static void emptyTables() throws SQLException {
		// Only rows are deleted; the tables themselves stay.
		for (String table : new String[] {"clusters_tb", "files_tb", "bandwidth_tb", "history_tb",
				"submission_tb", "components_tb", "place_tb", "rundetails_tb", "nodestats_tb"})
			sql("DELETE FROM " + table);
	}

	public static void sql(String statement, Object... params) throws SQLException {
		DBManager.initCon();
		try (PreparedStatement stmt = DBManager.conn.prepareStatement(statement)) {
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.execute();
		}
	}

	/** Each row's columns joined by '|'. */
	public static List<String> rows(String query, Object... params) throws SQLException {
		DBManager.initCon();
		List<String> rows = new ArrayList<String>();
		try (PreparedStatement stmt = DBManager.conn.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// Every column is trimmed before joining, so padded values compare equal to plain
				// strings; a column read here must not be SQL NULL.
				StringBuilder row = new StringBuilder(rs.getString(1).trim());
				for (int c = 2; c <= rs.getMetaData().getColumnCount(); c++)
					row.append('|').append(rs.getString(c).trim());
				rows.add(row.toString());
			}
		}
		return rows;
	}

	public static void cluster(String host, int errors) throws SQLException {
		sql("INSERT INTO clusters_tb (cluster, no_of_errors) VALUES (?, ?)", host, errors);
	}

	/** Rows "host total available" for stubs/processors; restoreProcessors puts the shipped file back. */
	public static void processors(String... rows) throws IOException {
		// Only the first call saves the file, so after several rewrites restoreProcessors still
		// brings back the shipped text and not an intermediate one.
		if (shipped == null)
			shipped = new String(Files.readAllBytes(PROCESSORS));
		// Every row, the last included, ends with a newline.
		Files.write(PROCESSORS, (String.join("\n", rows) + "\n").getBytes());
	}

	public static void restoreProcessors() throws IOException {
		if (shipped != null)
			Files.write(PROCESSORS, shipped.getBytes());
	}

	public static UserJob job(int jobNo, Globals.Priority priority, String rsl) {
		UserJob job = new UserJob();
		job.jobNo = jobNo;
		job.priority = priority;
		job.placementPolicy = Globals.Policy.CF_POLICY;
		// An RSL that does not parse throws, with the RSL as the message.
		if (!job.initializeComponents(rsl))
			throw new IllegalArgumentException(rsl);
		return job;
	}
}
