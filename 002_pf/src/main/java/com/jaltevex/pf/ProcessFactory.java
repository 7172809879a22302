/*
 * Runs as a thread that takes byte messages from an input queue, passes each one through an
 * ordered chain of dynamically loaded Process steps, and writes the result to an output queue. It
 * also implements PFInterface and is handed to every step, which gives the steps logging, a shared
 * map, database connections and direct queue access. Setup must run in order: initiateDQ reads the
 * queue host, port and queue names, initiateDB optionally builds the connection manager, and
 * initiateProcesses loads the chain. Only after that should start() be called. The shared map is
 * cleared before each dequeue, so values stored by one step are seen only by later steps for the
 * same message.
 */
package com.jaltevex.pf;

import com.silverglobe.nexus.client.NexusClient;
import com.jaltevex.pf.database.DBConnMgr;
import com.jaltevex.pf.drivers.FileServices;
import com.jaltevex.pf.drivers.XMLServices;
import com.jaltevex.pf.interfaces.PFInterface;
import com.jaltevex.pf.logger.EventLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

public class ProcessFactory extends Thread implements PFInterface{

	public static final String DQ = "DataQueue";
	public static final String DQ_IP = "IP";
	public static final String DQ_PORT = "Port";
    public static final String IO = "IO";
    public static final String IO_IN = "InQueue";
    public static final String IO_OUT = "OutQueue";
    public static final String PROCESS = "Process";
    public static final String P_NAME = "Name";
    public static final String P_JARS = "JarFilePath";
    public static final String P_CLASS = "ClassPath";
    public static final String P_METHOD = "Method";
    public static final String P_ARGS = "Arguments";
	
    /**
     * volatile so that a shutDown() call from another thread is seen by the run loop.
     */
    public volatile boolean running;
    public String factoryPath;
    public String processesPath;
    
	public NexusClient nc;
	public DBConnMgr connMgr;
	public String iQ;
	public String oQ;
	private HashMap<String, Object> sharedMem = new HashMap<String, Object>();
    public Process[] processes;
    
    public int processed = 0;
    /**
     * Counts messages dropped because a step threw an exception.
     */
    public int lost = 0;

	public ProcessFactory(String factoryPath, String processesPath){
		this.factoryPath = factoryPath;
		this.processesPath = processesPath;
	}

	public void initiateiCache() throws Exception {}

	public void initiateDB(String inputPath) throws IOException {
		Properties input = new Properties();
		try (InputStream is = FileServices.readInputStream(inputPath)){
			input.load(is);
			// A missing input.database key throws NullPointerException here. Like any other setup
			// error, it leaves connMgr null and is thrown to the caller.
			if (input.getProperty("input.database").equalsIgnoreCase("true")){
				HashMap<String, String> pathMap = new HashMap<String, String>();
				pathMap.put("db", input.getProperty("input.database.db"));
				pathMap.put("login", input.getProperty("input.database.login"));
				HashMap<String, Integer> maxConnMap = new HashMap<String, Integer>();
				// A missing count key reaches parseInt as null and throws NumberFormatException.
				maxConnMap.put("default", Integer.parseInt(input.getProperty("input.database.connections.default")));
				maxConnMap.put("idb", Integer.parseInt(input.getProperty("input.database.connections.idb")));
				maxConnMap.put("access", Integer.parseInt(input.getProperty("input.database.connections.access")));
				connMgr = DBConnMgr.getInstance(pathMap, maxConnMap);
			}
		} catch (Exception e){
			connMgr = null;
			throw e;
		}
		
	}

	/**
	 * Expects the root to have DataQueue with IP and Port children and IO with InQueue and
	 * OutQueue children; a missing element throws NullPointerException.
	 */
	public void initiateDQ() throws Exception {
		XMLServices xmls = new XMLServices(FileServices.readInputStream(factoryPath));
		Element eRoot = xmls.getRootElement();
		Element eDQ = eRoot.getChild(DQ);
		String dq_ip = eDQ.getChildText(DQ_IP);
		int dq_port = Integer.parseInt(eDQ.getChildText(DQ_PORT));
		nc = new NexusClient(dq_ip, dq_port);
		Element eIO = eRoot.getChild(IO);
		iQ = eIO.getChildText(IO_IN);
		oQ = eIO.getChildText(IO_OUT);
	}

	public void initiateProcesses() throws Exception{
		XMLServices xmls = new XMLServices(FileServices.readInputStream(processesPath));
		Element eRoot = xmls.getRootElement();
		List<Element> eProcs = eRoot.getChildren(PROCESS);
		processes = new Process[eProcs.size()];
		long start = System.currentTimeMillis();
		for (int i = 0; i < eProcs.size(); i ++){
			Element eProc = eProcs.get(i);
			String name = eProc.getChildText(P_NAME);
			String jars = eProc.getChildText(P_JARS);
			String cp = eProc.getChildText(P_CLASS);
			String methodName = eProc.getChildText(P_METHOD);
			String args = eProc.getChildText(P_ARGS);
			processes[i] = new Process(name, jars, cp, methodName, args, this);
		}
		// Every entry is parsed before any class is loaded. If one initiate() fails, the steps
		// after it stay uninitialized and the exception reaches the caller.
		for (Process p : processes){
			p.initiate();
		}
		debug("Initiated all processes within " + (System.currentTimeMillis()-start) + " ms.");
	}

	/**
	 * Each step's output becomes the next step's input, so steps A, B, C turn input b into
	 * C(B(A(b))). The first failure is logged, lost is incremented, and null is returned so that
	 * run() skips the enqueue.
	 */
	public Object process(Object o) {
		long pStart = System.currentTimeMillis();
		for (int i = 0; i < processes.length; i ++){
			try{
				long start = System.currentTimeMillis();
				debug("Running process " + processes[i].name + ".");
				o = processes[i].process(o);
				debug("Process " + processes[i].name + " took " + (System.currentTimeMillis()-start) + " ms to process.");
			} catch(Exception ex){
				error("Process " + processes[i].name + " failed.", ex);
				lost++;
				return null;
			}
		}
		debug("Processed in " + (System.currentTimeMillis()-pStart) + " ms.");
		return o;
	}
	
	public void run(){
		running = true;
		while (running){
			try{
				clearMem();
				byte[] b = nc.dequeue(iQ, 60);
				// A null or empty result means nothing arrived within the wait, and the loop polls
				// again.
				if (b != null && b.length > 0){
					Object o = process(b);
					if (o != null){
						// The last step must return byte[]; any other type throws
						// ClassCastException, which the general catch below logs.
						nc.enqueue(oQ, (byte[])o);
					}
				}
			} catch (SocketException ex){
				try {
					sleep(5000);
				} catch (InterruptedException e) {
				}
			} catch (Exception ex){
				error(ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * The loop stops only after the current dequeue and processing have finished.
	 */
	public synchronized void shutDown(){
		running = false;
	}
	
	/**
	 * Runs the chain once on a local file without any queue, which is why factoryPath can be null
	 * here.
	 */
	public static void main(String[] args) throws Exception{
		ProcessFactory pf = new ProcessFactory(null, "cfg/processes.xml");
		pf.initiateProcesses();
		byte[] input = FileServices.readFromFile("test.xml");
		System.out.println("INPUT " + new String(input));
		byte[] output = (byte[]) pf.process(input);
		System.out.println("OUTPUT " + new String(output));
	}
	

	@Override
	public void debug(String s) {
		EventLogger.debug(s);
	}
	
	@Override
	public void info(String s) {
		EventLogger.info(s);
	}

	@Override
	public void error(String s, Exception ex) {
		EventLogger.error(s, ex);
	}

	@Override
	public Object getFromMem(String s) {
		return sharedMem.get(s);
	}
	
	@Override
	public void putIntoMem(String s, Object o) {
		sharedMem.put(s, o);
	}

	/**
	 * The iCache methods do nothing; get always returns null.
	 */
	@Override
	public Object iCacheGet(String tableName, String... pkValues) {
		return null;
	}

	@Override
	public void iCachePut(Object entity, String tableName, String... pkValues) {}
	
	@Override
	public void iCacheRemove(Object entity, String tableName, String... pkValues) {}

	public void clearMem(){
		sharedMem.clear();
	}

	/**
	 * Both connection methods need initiateDB to have built connMgr; if input.database was not
	 * true they throw NullPointerException.
	 */
	@Override
	public void freeConnection(Connection con) {
		connMgr.freeConnection(con);
	}

	@Override
	public Connection getConnection() {
		return connMgr.getConnection();
	}

	/**
	 * Lets a step read from or write to any queue through the factory's own client, not only iQ
	 * and oQ.
	 */
	@Override
	public byte[] DQread(String queue, int wait) throws Exception {
		return nc.dequeue(queue, wait);
	}

	@Override
	public void DQwrite(byte[] b, String queue) throws Exception {
		nc.enqueue(queue, b);
	}

}
