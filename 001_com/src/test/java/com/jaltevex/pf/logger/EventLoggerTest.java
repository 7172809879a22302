/*
 * Starts a separate JVM whose class path holds a lone copy of EventLogger.class, the log4j library
 * and the test classes. It expects main's info call to end with exit code 0.
 */
package com.jaltevex.pf.logger;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EventLogger in a JVM whose class path holds neither log4j.xml.
 */
public class EventLoggerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logsWithoutAnyConfiguration() throws Exception {
		File dir = tmp.newFolder("com", "jaltevex", "pf", "logger");
		// Only the compiled class is copied, so no resources next to it in the main output come
		// along.
		Files.copy(Paths.get(EventLogger.class.getResource("EventLogger.class").toURI()), dir.toPath().resolve("EventLogger.class"));
		String cp = tmp.getRoot() + File.pathSeparator + where(Logger.class) + File.pathSeparator + where(EventLoggerTest.class);
		java.lang.Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", cp, EventLoggerTest.class.getName()).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	private static String where(Class<?> c) throws Exception {
		// The directory or jar the class was loaded from.
		return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	public static void main(String[] args) {
		EventLogger.info("logged");
	}

}
