/*
 * Sets the pool limit to two through input.properties and takes two distinct connections. It then
 * shows that a third caller blocks until one is freed and receives that same connection.
 */
package com.jaltevex.pf.database;

import static org.junit.Assert.*;

import com.jaltevex.pf.Container;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DBConnMgr as the Container reaches it, on the local PostgreSQL database test.
 */
public class DBConnMgrTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void poolHandsOutAtMostDefaultAndReusesFreed() throws Exception {
		File login = tmp.newFile("login.properties");
		Files.writeString(login.toPath(), "user=postgres\n");
		File input = tmp.newFile("input.properties");
		Files.writeString(input.toPath(), "input.database=true\n"
				+ "input.database.db=jdbc:postgresql://127.0.0.1:5432/test\n"
				+ "input.database.login=" + login.getPath() + "\n"
				+ "input.database.connections.default=2\n"
				+ "input.database.connections.idb=1\n"
				+ "input.database.connections.access=1\n");
		Container c = new Container(null);
		// DBConnMgr keeps its first instance for the JVM, so these settings hold only if no
		// earlier test built the pool.
		c.initiateDB(input.getPath());

		Connection first = c.getConnection();
		ResultSet rs = first.createStatement().executeQuery("SELECT 6 * 7");
		assertTrue(rs.next());
		assertEquals(42, rs.getInt(1));
		Connection second = c.getConnection();
		assertNotNull(second);
		assertNotSame(first, second);

		// Runs on another thread, because getConnection waits while no connection is free and two
		// are open.
		Future<Connection> third = Executors.newSingleThreadExecutor().submit(c::getConnection);
		Thread.sleep(500);
		assertFalse("a third connection is held back while two are out", third.isDone());
		// freeConnection queues first and wakes waiters; the blocked call then removes it from the
		// free list.
		c.freeConnection(first);
		assertSame(first, third.get(5, TimeUnit.SECONDS));
	}

}
