/*
 * Runs the Version entry point with standard output captured and checks both forms: without a
 * recognised flag only the version is printed, and with -v a header block, the version line and
 * per-class revision details follow.
 */
package com.gardatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {
	private static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so nothing printed is left in a buffer when the captured text is read.
		System.setOut(new PrintStream(out, true));
		try {
			Version.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void plainOutputIsTheVersionAlone() {
		assertEquals("4.2.0.3", run().trim());
		assertEquals("4.2.0.3", run("-x").trim());
	}

	@Test
	public void verboseOutputHasTheBuildBlockAndRevisions() {
		String out = run("-v");
		assertTrue(out.startsWith("SK Java Client - Version Info:\n------------------------------\n\n"));
		assertTrue(out.contains("Version: 4.2.0.3\n"));
		assertTrue(out.contains("\nAbstractContentServer\n\tversion= 1.33.2.16\n"));
		assertTrue(out.contains("\ttag= rel-4-2-0-18-20091117"));
	}
}
