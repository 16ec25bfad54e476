/*
 * Exercises FileManagement against a GridFTP server on localhost: existence and size queries,
 * directory creation, a third-party transfer that removes its source, and the log line of a failed
 * transfer. JUnit builds a new instance for each test, so every test gets its own temporary
 * directory and its own FileManagement. Because source and destination host are both localhost,
 * each result is checked directly on the local file system.
 */
package org.bralevo.DM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** Against the GridFTP server on localhost:2811 that .ci/globus starts. */
public class FileManagementTest {

	final Path dir;
	/**
	 * A new FileManagement per test, so doCleanup set in one test does not carry into another.
	 */
	final FileManagement fm = new FileManagement();

	public FileManagementTest() throws Exception {
		dir = Files.createTempDirectory("koala-gridftp");
	}

	@Test
	public void queriesAndDirectories() throws Exception {
		Path file = Files.write(dir.resolve("in.dat"), new byte[1234]);
		assertTrue(fm.fileExists("localhost", file.toString()));
		assertFalse(fm.fileExists("localhost", dir + "/missing.dat"));
		assertEquals(1234, fm.fileSize("localhost", file.toString()));

		fm.makeDir("localhost", dir + "/made");
		assertTrue(Files.isDirectory(dir.resolve("made")));
		// Given a file path, makeDestinationDir creates the parent directories a/b/c, not the
		// file.
		fm.makeDestinationDir("localhost", dir + "/a/b/c/out.dat");
		assertTrue(Files.isDirectory(dir.resolve("a/b/c")));
	}

	@Test
	public void thirdPartyTransferWithCleanup() throws Exception {
		byte[] data = new byte[300 * 1024];
		new Random(7).nextBytes(data);
		Path from = Files.write(dir.resolve("src.dat"), data);
		Path to = dir.resolve("new/dir/dst.dat");

		// The copy takes place in run, and doCleanup is set before it so the source is deleted
		// once copied; 300 KB of seeded random bytes shows up any truncated or reordered data.
		fm.fileTransfer("localhost", "localhost", from.toString(), to.toString());
		fm.doCleanup = true;
		fm.run();
		assertArrayEquals(data, Files.readAllBytes(to));
		assertFalse(Files.exists(from));
	}

	@Test
	public void failedTransferIsLogged() throws Exception {
		StringWriter log = new StringWriter();
		// SimpleLayout writes "LEVEL - message", which is why the captured text must begin with
		// "ERROR - ".
		Logger.getLogger("Koala.FileManagement").addAppender(new WriterAppender(new SimpleLayout(), log));
		fm.fileTransfer("localhost", "localhost", dir + "/missing.dat", dir + "/out/missing.dat");
		fm.run();
		assertTrue(log.toString().startsWith("ERROR - Error transferring " + dir + "/missing.dat from localhost to localhost"));
		// A failed transfer must leave no destination file behind.
		assertFalse(Files.exists(dir.resolve("out/missing.dat")));
	}
}
