/*
 * Builds a Container from a generated factory.xml, feeds messages into a Redis input queue and
 * reads results from the output queues each test names. The Steps class supplies the commands. A
 * random queue name per test object keeps runs apart, and stop shuts the container down after each
 * test.
 */
package com.jaltevex.pf;

import static org.junit.Assert.*;

import com.silverglobe.nexus.client.NexusClient;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Containers set up and started as the Launcher does, on the local Redis.
 */
public class ContainerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NexusClient nc = new NexusClient("127.0.0.1", 6379);
	/**
	 * Unique per test object, so messages left by other runs on the same Redis don't mix in.
	 */
	private String q = "test." + UUID.randomUUID();
	private Container container;

	@After
	public void stop() {
		// Null when start failed before the container was built.
		if(container != null) container.shutDown();
	}

	private void start(String outQueue, String initiation, String workflow) throws Exception {
		File input = tmp.newFile("input.properties");
		// The Database element points at this file; with input.database=false the test sets no
		// connection keys.
		Files.writeString(input.toPath(), "input.database=false\n");
		File cfg = tmp.newFile("factory.xml");
		// An empty JarFilePath leaves the class to the parent loader. Commands are named
		// loader.instance.method, here Steps.S.
		Files.writeString(cfg.toPath(), "<Container><DataQueue><Ip>127.0.0.1</Ip><Port>6379</Port>"
				+ "<InQueue>" + q + ".in</InQueue><OutQueue>" + outQueue + "</OutQueue></DataQueue>"
				+ "<Database><ConfigFile>" + input.getPath() + "</ConfigFile></Database>"
				+ "<ClassLoaders><ClassLoader><Name>Steps</Name><JarFilePath></JarFilePath>"
				+ "<Instances><Instance><Name>S</Name><ClassPath>com.jaltevex.pf.Steps</ClassPath></Instance></Instances>"
				+ "</ClassLoader></ClassLoaders>"
				+ "<Initiation>" + initiation + "</Initiation><Workflow>" + workflow + "</Workflow></Container>");
		container = new Container(cfg.getPath());
		container.initiate();
		container.start();
	}

	private static String method(String id, String args) {
		return "<Method><Name>" + id + "</Name><Arguments>" + args + "</Arguments></Method>";
	}

	private String read(String queue) throws Exception {
		// Blocks up to 10 seconds; null means nothing arrived.
		byte[] b = nc.dequeue(queue, 10);
		return b == null ? null : new String(b);
	}

	@Test
	public void initiationRunsOnceThenWorkflowInOrder() throws Exception {
		start(q + ".out", method("Steps.S.init", "\"pre:\""),
				method("Steps.S.upper", "") + method("Steps.S.wrap", ""));
		nc.enqueue(q + ".in", "hello".getBytes());
		nc.enqueue(q + ".in", "again".getBytes());
		// init ran once with "pre:", so inits stays 1 for both messages: hello becomes HELLO, then
		// pre:1:HELLO.
		assertEquals("pre:1:HELLO", read(q + ".out"));
		assertEquals("pre:1:AGAIN", read(q + ".out"));
	}

	@Test
	public void outQueueFromSharedMemory() throws Exception {
		// The out queue {target} is expected to come from shared memory, where route stores one
		// queue name or an array of them.
		start("{target}", "", method("Steps.S.route", ""));
		nc.enqueue(q + ".in", (q + ".a").getBytes());
		assertEquals(q + ".a", read(q + ".a"));
		String both = q + ".b " + q + ".c";
		nc.enqueue(q + ".in", both.getBytes());
		assertEquals(both, read(q + ".b"));
		assertEquals(both, read(q + ".c"));
	}

	@Test
	public void failingCommandDropsOnlyItsMessage() throws Exception {
		start(q + ".out", "", method("Steps.S.check", "\"bad\""));
		nc.enqueue(q + ".in", "bad".getBytes());
		nc.enqueue(q + ".in", "good".getBytes());
		assertEquals("good", read(q + ".out"));
		// The rejected message must not arrive later either.
		assertNull(nc.dequeue(q + ".out", 1));
	}

	@Test
	public void shutDownEndsAnIdleContainer() throws Exception {
		start(q + ".out", "", "");
		Thread.sleep(500);
		container.shutDown();
		container.join(65000);
		assertFalse(container.isAlive());
	}

}
