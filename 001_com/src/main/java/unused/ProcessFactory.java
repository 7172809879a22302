/*
 * Runs a chain of plugin steps, as a thread, over messages taken from a queue, and sends each
 * result to an output queue. initiateDQ reads the queue host, port and queue names from the
 * factory XML file. initiateProcesses reads the steps from the processes XML file, and both must
 * run before start. Each message passes through the steps in file order, and each step's output
 * becomes the next step's input. The factory is itself the PFInterface handed to every step.
 */
package unused;

import com.silverglobe.nexus.client.NexusClient;
import com.jaltevex.pf.database.DBConnMgr;
import com.jaltevex.pf.drivers.FileServices;
import com.jaltevex.pf.drivers.XMLServices;
import com.jaltevex.pf.interfaces.PFInterface;
import com.jaltevex.pf.logger.EventLogger;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

public class ProcessFactory extends Thread implements PFInterface {

	public static final String DQ = "DataQueue";
	public static final String DQ_IP = "Ip";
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
	
	public volatile boolean running;
	public String factoryPath;
	public String processesPath;
	public NexusClient nc;
	public DBConnMgr connMgr;
	public String iQ;
	public String oQ;
	/**
	 * Steps write here through putIntoMem; run clears it before each message and can take the
	 * output queue name from it.
	 */
	private HashMap<String,Object> sharedMem;
	public Process [] processes;
	
	public int processed = 0;
	/**
	 * Counts messages dropped because a step threw.
	 */
	public int lost = 0;
	
	public ProcessFactory(String factoryPath, String processesPath) {
		sharedMem = new HashMap<String, Object>();
		this.factoryPath = factoryPath;
		this.processesPath = processesPath;
	}
	
	public void initiateiCache() throws Exception{
		
	}
	
	/**
	 * Expects input.database=true (any case) plus the counts input.database.connections.default,
	 * idb and access. Any failure, including a missing file or property, leaves connMgr null and
	 * is thrown.
	 */
	public void initiateDB(String inputPath) throws IOException {
		Properties input = new Properties();
		try (InputStream is = FileServices.readInputStream(inputPath)) {
			input.load(is);
			if(input.getProperty("input.database").equalsIgnoreCase("true")){
				HashMap<String,String> pathMap = new HashMap<String, String>();
				pathMap.put("db",input.getProperty("input.database.db"));
				pathMap.put("login", input.getProperty("input.database.login"));				
				HashMap<String,Integer> maxConnMap = new HashMap<String, Integer>();
				maxConnMap.put("default", Integer.parseInt(input.getProperty("input.database.connections.default")));
				maxConnMap.put("idb", Integer.parseInt(input.getProperty("input.database.connections.idb")));
				maxConnMap.put("access", Integer.parseInt(input.getProperty("input.database.connections.access")));
				connMgr = DBConnMgr.getInstance(pathMap,maxConnMap);
			}
		} catch(Exception e){
			connMgr=null;
			throw e;
		}
	}
	
	public void initiateDQ() throws Exception {
		XMLServices xmls = new XMLServices(FileServices.readInputStream(factoryPath));
		Element eRoot = xmls.getRootElement();
		Element eDQ = eRoot.getChild(DQ);
		// Expects DataQueue with Ip and Port, and IO with InQueue and OutQueue, under the root; a
		// missing element ends in a NullPointerException and a non-numeric port in a
		// NumberFormatException.
		String dq_ip = eDQ.getChildText(DQ_IP);
		int dq_port = Integer.parseInt(eDQ.getChildText(DQ_PORT));
		nc = new NexusClient(dq_ip,dq_port);
		Element eIO = eRoot.getChild(IO);
		iQ = eIO.getChildText(IO_IN);
		oQ = eIO.getChildText(IO_OUT);
	}
	
	public void initiateProcesses() throws Exception {
		XMLServices xmls = new XMLServices(FileServices.readInputStream(processesPath));
		Element eRoot = xmls.getRootElement();
		List<Element> eProcs = eRoot.getChildren(PROCESS);
		// Each Process child supplies Name, JarFilePath, ClassPath, Method and Arguments, where
		// JarFilePath and Arguments are lists of double-quoted items.
		processes = new Process[eProcs.size()];
		long start = System.currentTimeMillis();
		for(int i=0; i<eProcs.size(); i++){
			Element eProc = eProcs.get(i);
			String name = eProc.getChildText(P_NAME);
			String jars = eProc.getChildText(P_JARS);
			String cp = eProc.getChildText(P_CLASS);
			String methodName = eProc.getChildText(P_METHOD);
			String args = eProc.getChildText(P_ARGS);
			processes[i] = new Process(name,jars,cp,methodName,args,this);
		}
		for(Process p: processes){
			p.initiate();
		}
		debug("Initiated all processes within " + (System.currentTimeMillis()-start) + " ms.");
	}

	public Object process(Object input){
		long pStart = System.currentTimeMillis();
		// Steps run in the order they appear in the processes file, starting from the dequeued
		// bytes.
		for(int i=0; i<processes.length; i++){
			try {
				long start = System.currentTimeMillis();
				debug("Running process " + processes[i].name + ".");
				input = processes[i].process(input);
				debug("Process " + processes[i].name + " took " + (System.currentTimeMillis()-start) + " ms to process.");
			} catch (Exception ex) {
				// The failure is logged and counted, and returning null ends the chain, so later
				// steps never see this message.
				error("Process " + processes[i].name + " failed.", ex);
				lost++;
				return null;
			}
		}
		debug("Processed in " + (System.currentTimeMillis()-pStart) + " ms.");
		return input;
	}
	
	@Override
	public void run() {
		running = true;
		while(running) {
			try {
				// Cleared before each dequeue so that values stored for the previous message
				// cannot steer this one.
				clearMem();
				byte[] b = nc.dequeue(iQ,60);
				// Nothing dequeued, or a step failed: nothing is enqueued.
				if(b == null || b.length == 0) continue;
				Object result = process(b);
				if(result == null) continue;
				// An output queue written as {name} is resolved per message: with oQ "{replyTo}",
				// the queue is whatever a step stored under the key replyTo.
				if(oQ.startsWith("{") && oQ.endsWith("}")) {
	    			String param = oQ.substring(1, oQ.length()-1);
	    			String queue = (String)getFromMem(param);
					// The last step must return a byte array, or this cast throws and the loop
					// logs the error and moves on.
					nc.enqueue(queue, (byte[])result);
				} else nc.enqueue(oQ, (byte[])result);
			} catch (Exception ex) { error("",ex); }
		}
	}
	
	/**
	 * The current pass still finishes; the loop exits before the next dequeue.
	 */
	public synchronized void shutDown() { running = false; }

	public static void main(String[] args) throws Exception {
		// Runs the chain once over test.xml with no queue client or database set up, so any step
		// that calls DQread, DQwrite or getConnection gets a NullPointerException.
		ProcessFactory pf = new ProcessFactory(null,"cfg/processes.xml");
		pf.initiateProcesses();
		byte[] input = FileServices.readFromFile("test.xml");
		System.out.println("INPUT " + new String(input));
		byte [] output = (byte[])pf.process(input);
		System.out.println("OUTPUT " + new String(output));
	}

	@Override
	public void debug(String message) {
		EventLogger.debug(message);
	}

	@Override
	public void info(String message) {
		EventLogger.info(message);
	}

	@Override
	public void error(String message, Exception ex) {
		EventLogger.error(message, ex);
	}
	
	@Override
	public Object getFromMem(String key) {
		return sharedMem.get(key);
	}

	@Override
	public void putIntoMem(String key, Object value) {
		sharedMem.put(key, value);
	}

	public Object iCacheGet(String tableName, String... pkValues) { return null; }

	public void iCachePut(Object entity, String tableName, String... pkValues) { }

	public void iCacheRemove(Object entity, String tableName, String... pkValues) { }

	public void clearMem(){
		sharedMem.clear();
	}

	@Override
	public void freeConnection(Connection connection) {
		// connMgr stays null unless initiateDB ran with input.database set to true.
		connMgr.freeConnection(connection);
	}

	@Override
	public Connection getConnection() {
		return connMgr.getConnection();
	}

	@Override
	public byte[] DQread(String queue, int wait) throws Exception {
		// Uses the same queue client as run, so steps can read and write other queues directly.
		return nc.dequeue(queue,wait);
	}

	@Override
	public void DQwrite(byte[] data, String queue) throws Exception {
		nc.enqueue(queue, data);
	}

}
