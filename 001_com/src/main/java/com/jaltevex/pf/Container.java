package com.jaltevex.pf;

import com.silverglobe.nexus.client.NexusClient;
import com.jaltevex.pf.database.DBConnMgr;
import com.jaltevex.pf.drivers.FileServices;
import com.jaltevex.pf.drivers.XMLServices;
import com.jaltevex.pf.factory.Command;
import com.jaltevex.pf.factory.Department;
import com.jaltevex.pf.factory.Resources;
import com.jaltevex.pf.factory.Worker;
import com.jaltevex.pf.interfaces.PFInterface;
import com.jaltevex.pf.logger.EventLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jdom.Element;

/**
 * <h2>Processing Factory class
 * <p>
 * This class initializes an instance of worker and commands assigned to it.<br>
 * In this class, methods are organized in their processing order.
 * </p>
 */
public class Container extends Thread implements PFInterface{
	//Configuration keys
	public final static String DQ = "DataQueue";
	public final static String DQ_IP = "Ip";
	public final static String DQ_PORT = "Port";
	public final static String DQ_IN = "InQueue";
	public final static String DQ_OUT = "OutQueue";
	
	public final static String DB = "Database";
	public final static String DB_CFG = "ConfigFile";
	
	public final static String CL_PARENT = "ClassLoaders";
	public final static String CL = "ClassLoader";
	public final static String CL_ID = "Name";
	public final static String CL_JARS = "JarFilePath";
	
	public final static String INSTANCES = "Instances";
	public final static String INSTANCE = "Instance";
	public final static String INSTANCE_ID = "Name";
	public final static String INSTANCE_CP = "ClassPath";
	
	public final static String INITIATION = "Initiation";
	public final static String WORKFLOW = "Workflow";
	public final static String METHOD = "Method";
	public final static String METHOD_ID = "Name";
	public final static String METHOD_ARGS = "Arguments";
	
	/**
	 * Volatile so that a shutDown call from another thread is seen by the run loop.
	 */
	public volatile boolean running;
	
	public NexusClient nc;
	public DBConnMgr connMgr;
	public String iQ;
	public String oQ;
	public Resources res;
	private HashMap<String, Object> sharedMem;
	public int processed = 0;
	public int lost = 0;
	
	public String configPath;
	
	/**
	 * Constructor
	 * @param configPath path of configuration file
	 */
	public Container(String configPath) {
		sharedMem = new HashMap<String, Object>();
		this.configPath = configPath;
		res = new Resources();
	}
	
	/**
	 * Build and initialize classes and commands as 
	 * defined in the configuration xml
	 * @throws Exception
	 */
	public void initiate() throws Exception {
		XMLServices xmls = new XMLServices(new FileInputStream(new File(configPath)));
		Element eRoot = xmls.getRootElement();
		
		initiateDQ(eRoot.getChild(DQ));
		// If the Database element is missing, this throws NullPointerException and initiate
		// aborts.
		initiateDB(eRoot.getChild(DB).getChildText(DB_CFG));
		// Workers must be registered before the two steps below, which look them up by name.
		// Queues and database come first, since every Command is given this container.
		initiateInstances(eRoot.getChild(CL_PARENT));
		initiateInit(eRoot.getChild(INITIATION));
		initiateMethods(eRoot.getChild(WORKFLOW));
	}
	
	/**
	 * Initialize database connection based on the given configuration
	 * @param inputPath
	 * @throws IOException
	 */
	public void initiateDB(String inputPath) throws IOException {
		Properties input = new Properties();
		try (InputStream is = FileServices.readInputStream(inputPath)) {
			input.load(is);
			// Any failure while loading or parsing leaves connMgr null and is thrown, so initiate
			// fails. getConnection and freeConnection need a non-null connMgr.
			if(input.getProperty("input.database").equalsIgnoreCase("true")) {
				HashMap<String, String> pathMap = new HashMap<String, String>();
				pathMap.put("db", input.getProperty("input.database.db"));
				pathMap.put("login", input.getProperty("input.database.login"));
				
				HashMap<String, Integer> maxConnMap = new HashMap<String, Integer>();
				// A missing or non-numeric count throws NumberFormatException, which the catch
				// below throws on.
				maxConnMap.put("default", Integer.parseInt(input.getProperty("input.database.connections.default")));
				maxConnMap.put("idb", Integer.parseInt(input.getProperty("input.database.connections.idb")));
				maxConnMap.put("access", Integer.parseInt(input.getProperty("input.database.connections.access")));
				connMgr = DBConnMgr.getInstance(pathMap, maxConnMap);
			}
		} catch (Exception e) {
			connMgr = null;
			throw e;
		}
		
	}
	
	/**
	 * Initialize Data Queue connection based on the given configuration
	 * @param eDQ
	 * @throws Exception
	 */
	public void initiateDQ(Element eDQ) throws Exception {
		String ip = eDQ.getChildText(DQ_IP);
		// A port that does not parse as an int aborts initiate.
		int port = Integer.parseInt(eDQ.getChildText(DQ_PORT));
		
		iQ = eDQ.getChildText(DQ_IN);
		oQ = eDQ.getChildText(DQ_OUT);
		
		nc = new NexusClient(ip, port);
	}
	
	/**
	 * Initialize the worker under the department
	 * @param eCLs
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public void initiateInstances(Element eCLs) 
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		
		List<Element> classloaders = eCLs.getChildren(CL);
		for(Element cl : classloaders) {
			//department layer
			Department dep = new Department(cl.getChildText(CL_ID), cl.getChildText(CL_JARS));
			dep.initiate();
			
			//worker layer
			Element eIs = cl.getChild(INSTANCES);
			List<Element> instances = eIs.getChildren(INSTANCE);
			for(Element eI : instances) {
				// The worker key is the department ID, a dot and the instance name. Command ids in
				// Initiation and Workflow must use this prefix.
				String workerID = dep.departmentID + "." + eI.getChildText(INSTANCE_ID);
				Worker wrk = new Worker(dep, workerID, eI.getChildText(INSTANCE_CP));
				res.addWorker(workerID, wrk);
				wrk.initiate();
			}
			
			//log info
			EventLogger.info("Classloader " + cl.getChildText(CL_ID) + " initiated successfully.");
		}
	}
	
	/**
	 * Initialize commands based on the given configuration. 
	 * These are single-time methods.
	 * @param eInit
	 * @throws Exception
	 */
	public void initiateInit(Element eInit) throws Exception {
		List<Element> methods = eInit.getChildren(METHOD);
		for(Element e : methods) {
			String id = e.getChildText(METHOD_ID);
			// The id is split at its last dot, so "A.R.load" gives instance "A.R" and method
			// "load". That matches the worker keys built in initiateInstances. An id with no dot
			// throws StringIndexOutOfBoundsException.
			String instanceID = id.substring(0, id.lastIndexOf("."));
			String method = id.substring(id.lastIndexOf(".")+1);
			
			Command cmd = new Command(res.getWorker(instanceID), id, method, e.getChildText(METHOD_ARGS), this);
			// Single-time commands are not added to res, so they run once here and never in
			// process.
			cmd.singleInit();
		}
	}
	
	/**
	 * Initialize commands based on the given configuration
	 * @param eMs
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	public void initiateMethods(Element eMs) throws SecurityException, NoSuchMethodException {
		List<Element> methods = eMs.getChildren(METHOD);
		for(Element e : methods) {
			String id = e.getChildText(METHOD_ID);
			String instanceID = id.substring(0, id.lastIndexOf("."));
			String method = id.substring(id.lastIndexOf(".")+1);
			Command cmd = new Command(res.getWorker(instanceID), id, method, e.getChildText(METHOD_ARGS), this);
			res.addCommand(id, cmd);
			
			cmd.initiate();
		}
	}
	
	/**
	 * Start processing the data<br>
	 * Pass the data through every workflow command in turn, each command
	 * receiving the previous command's output<br>
	 * Terminate the processing if an exception occurs
	 * @param o data to be processed
	 * @return Processed data, or null if a command failed
	 */
	public Object process(Object o) {
		long pStart = System.currentTimeMillis();
		// Commands run in the iteration order of the set that Resources returns.
		Set<String> commands = res.getCommandList();
		Iterator<String> it = commands.iterator();
		while(it.hasNext()) {
			try {
				String name = it.next();
				Command cmd = res.getCommand(name);
				long start = System.currentTimeMillis();
				o = cmd.process(o);
				debug("Process " + name + " took " + (System.currentTimeMillis()-start) + "ms to process.");
			} catch (Exception ex) {
				error("", ex);
				lost++;
				// The first failing command stops the chain, so later commands never see this
				// message.
				return null;
			}
			
		}
		debug("Processed in " + (System.currentTimeMillis() - pStart) + "ms.");
		return o;
	}
	
	public void run() {
		running = true;
		while(running) {
			try {
				// Shared memory is per message. Values that commands store must not reach the next
				// message, but they are still needed below to resolve "{name}" output queues.
				clearMem();
				byte[] b = nc.dequeue(iQ, 60);
				// Empty and null results are both skipped, so an empty message is never processed,
				// and running is checked again before the next poll.
				if(b == null || b.length == 0) {
					continue;
				}
				
				debug("Dequeue from " + iQ + ".");
				Object o = process(b);
				// A null result means a command failed. The message is dropped and not
				// re-enqueued.
				if(o == null) {
					continue;
				}
				
				// "{name}" means the output queue(s) are taken from shared memory
				if(oQ.startsWith("{") && oQ.endsWith("}")) {
					// For example, "{targets}" becomes the key "targets".
					String param = oQ.substring(1, oQ.length()-1);
					try {
						Object obj = getFromMem(param);
						// A String[] stored under the name sends the same bytes to every queue
						// listed. Any other value is cast to a single queue name.
						if(obj instanceof String[]) {
							for(String queue : (String[]) obj) {
								debug("Enqueue to " + queue + ".");
								// The last workflow command must return a byte[]. Any other type,
								// or a failed enqueue, is logged here and the remaining queues
								// still get the message.
								try { nc.enqueue(queue, (byte[]) o); } catch(Exception ex) { error("", ex); }
							}
						} else {
							String queue = (String) obj;
							debug("Enqueue to " + queue + ".");
							nc.enqueue(queue, (byte[]) o);
						}
					} catch(Exception ex) {
						String queue = (String) getFromMem(param);
						debug("Enqueue to " + queue + ".");
						nc.enqueue(queue, (byte[]) o);
					}
					
				} else {
					debug("Enqueue to " + oQ + ".");
					nc.enqueue(oQ, (byte[]) o);
				}
			} catch(Exception ex) {
				// Errors are logged and the loop moves on to the next message.
				error("", ex);
			}
			
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.jaltevex.pf.interfaces.PFInterface#debug(java.lang.String)
	 */
	public void debug(String s) {
		EventLogger.debug(s);
	}
	
	/* (non-Javadoc)
	 * @see com.jaltevex.pf.interfaces.PFInterface#info(java.lang.String)
	 */
	public void info(String s) {
		EventLogger.info(s);
	}
	
	/* (non-Javadoc)
	 * @see com.jaltevex.pf.interfaces.PFInterface#error(java.lang.String, java.lang.Exception)
	 */
	public void error(String s, Exception ex) {
		EventLogger.error(s, ex);
	}
	
	/* (non-Javadoc)
	 * @see com.jaltevex.pf.interfaces.PFInterface#getFromMem(java.lang.String)
	 */
	public Object getFromMem(String s) {
		return sharedMem.get(s);
	}
	
	/* (non-Javadoc)
	 * @see com.jaltevex.pf.interfaces.PFInterface#putIntoMem(java.lang.String, java.lang.Object)
	 */
	public void putIntoMem(String s, Object o) {
		sharedMem.put(s, o);
	}
	
	public Object iCacheGet(String tableName, String... pkValues) {
		return null;
	}
	
	public void iCachePut(Object entity, String tableName, String... pkValues) {
		
	}
	
	public void iCacheRemove(Object entity, String tableName, String... pkValues) {
		
	}
	
	/**
	 * Clear the memory
	 */
	public void clearMem() {
		sharedMem.clear();
	}
	
	/* (non-Javadoc)
	 * @see com.jaltevex.pf.interfaces.PFInterface#freeConnection(java.sql.Connection)
	 */
	public void freeConnection(Connection con) {
		connMgr.freeConnection(con);
	}
	
	/* (non-Javadoc)
	 * @see com.jaltevex.pf.interfaces.PFInterface#getConnection()
	 */
	public Connection getConnection() {
		return connMgr.getConnection();
	}
	
	/* (non-Javadoc)
	 * @see com.jaltevex.pf.interfaces.PFInterface#DQread(java.lang.String, int)
	 */
	public byte[] DQread(String queue, int wait) throws Exception {
		debug("Dequeue from " + queue + ".");
		return nc.dequeue(queue, wait);
	}
	
	/* (non-Javadoc)
	 * @see com.jaltevex.pf.interfaces.PFInterface#DQwrite(byte[], java.lang.String)
	 */
	public void DQwrite(byte[] b, String queue) throws Exception {
		debug("Enqueue to " + queue + ".");
		nc.enqueue(queue, b);
	}
	
	public synchronized void shutDown() {
		running = false;
	}

}
