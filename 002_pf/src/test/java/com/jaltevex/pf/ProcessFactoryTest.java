/*
 * Writes a factory.xml and a process.xml for each test, starts a ProcessFactory in the Launcher's
 * order and exchanges messages over Redis. Each Process runs one TestSteps method, in the order
 * listed. A random queue prefix keeps runs apart, and stop shuts the factory down after each test.
 */
package com.jaltevex.pf;

import static org.junit.Assert.*;

import com.silverglobe.nexus.client.NexusClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ProcessFactories set up and started as the Launcher does, on the local Redis and PostgreSQL
 * that the shipped cfg/input.properties names.
 */
public class ProcessFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NexusClient nc = new NexusClient("127.0.0.1", 6379);
	private String q = "test." + UUID.randomUUID();
	private ProcessFactory factory;

	@After
	public void stop() {
		if(factory != null) factory.shutDown();
	}

	private void start(String processes) throws Exception {
		File f = tmp.newFile("factory.xml");
		Files.writeString(f.toPath(), "<Factory><DataQueue><IP>127.0.0.1</IP><Port>6379</Port></DataQueue>"
				+ "<IO><InQueue>" + q + ".in</InQueue><OutQueue>" + q + ".out</OutQueue></IO></Factory>");
		File p = tmp.newFile("process.xml");
		Files.writeString(p.toPath(), "<Processes>" + processes + "</Processes>");
		factory = new ProcessFactory(f.getPath(), p.getPath());
		factory.initiateDQ();
		// A relative path, so the tests must run from the directory that holds cfg.
		factory.initiateDB("cfg/input.properties");
		factory.initiateProcesses();
		factory.start();
	}

	/**
	 * Name and Method are both the method name; the empty JarFilePath leaves TestSteps to the
	 * factory's class loader.
	 */
	private static String process(String method, String args) {
		return "<Process><Name>" + method + "</Name><JarFilePath></JarFilePath>"
				+ "<ClassPath>com.jaltevex.pf.TestSteps</ClassPath><Method>" + method + "</Method>"
				+ "<Arguments>" + args + "</Arguments></Process>";
	}

	private String send(String message) throws Exception {
		nc.enqueue(q + ".in", message.getBytes());
		byte[] b = nc.dequeue(q + ".out", 10);
		return b == null ? null : new String(b);
	}

	@Test
	public void stepsRunInProcessOrder() throws Exception {
		// hello becomes the String HELLO, which wrap prefixes with its argument and turns back
		// into bytes.
		start(process("upper", "") + process("wrap", "\"pre:\""));
		assertEquals("pre:HELLO", send("hello"));
	}

	@Test
	public void stepUsesTheFactoryServices() throws Exception {
		start(process("services", "\"" + q + ".side\""));
		// services stores hello, round-trips ping through the side queue and gets 42 from SELECT 6
		// * 7.
		assertEquals("hello ping 42", send("hello"));
	}

	@Test
	public void failingStepDropsOnlyItsMessage() throws Exception {
		start(process("check", "\"bad\""));
		// Enqueued without reading, so only the assertions below show it was dropped.
		nc.enqueue(q + ".in", "bad".getBytes());
		assertEquals("good", send("good"));
		assertNull(nc.dequeue(q + ".out", 1));
	}

	@Test
	public void mainRunsShippedProcessesOnTestXml() throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("test.xml")));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// The finally block puts the console back even when main throws.
		try { ProcessFactory.main(new String[0]); }
		finally { System.setOut(out); }
		// main is expected to print test.xml as both its input and its output.
		assertTrue(printed.toString().contains("INPUT " + xml));
		assertTrue(printed.toString().contains("OUTPUT " + xml));
	}

}
