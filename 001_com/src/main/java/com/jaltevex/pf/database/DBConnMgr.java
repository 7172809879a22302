package com.jaltevex.pf.database;

import com.jaltevex.pf.drivers.FileServices;
import com.jaltevex.pf.interfaces.DBConnMgrInterface;
import com.jaltevex.pf.logger.EventLogger;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Connection pool of one database, shared by every factory of the JVM.
 */
public class DBConnMgr implements DBConnMgrInterface {

	private static DBConnMgr instance;

	private String url;
	private Properties login;
	private int maxConn;
	private int open = 0;
	private LinkedList<Connection> free = new LinkedList<Connection>();

	/**
	 * pathMap "db" is the JDBC URL, "login" the properties file handed to the driver;
	 * maxConnMap "default" is the most connections open at once.
	 */
	private DBConnMgr(HashMap<String, String> pathMap, HashMap<String, Integer> maxConnMap) throws IOException {
		url = pathMap.get("db");
		login = new Properties();
		try (InputStream is = FileServices.readInputStream(pathMap.get("login"))) { login.load(is); }
		maxConn = maxConnMap.get("default");
	}

	/**
	 * The first call makes the one instance; later calls return it.
	 */
	public static synchronized DBConnMgr getInstance(HashMap<String, String> pathMap, HashMap<String, Integer> maxConnMap) throws IOException {
		if(instance == null) instance = new DBConnMgr(pathMap, maxConnMap);
		return instance;
	}

	/**
	 * Hands out a free connection, opens a new one while below the most, else waits until one is
	 * freed. Null when a connection cannot be opened.
	 */
	public synchronized Connection getConnection() {
		while(free.isEmpty() && open >= maxConn) {
			try { wait(); }
			catch (InterruptedException ex) { Thread.currentThread().interrupt(); return null; }
		}
		if(!free.isEmpty()) return free.removeFirst();
		try {
			Connection con = DriverManager.getConnection(url, login);
			open++;
			return con;
		} catch (Exception ex) {
			EventLogger.error("Cannot open a connection to " + url + ".", ex);
			return null;
		}
	}

	/**
	 * Takes the connection back for reuse.
	 */
	public synchronized void freeConnection(Connection con) {
		free.addLast(con);
		notifyAll();
	}

}
