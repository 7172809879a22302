/*
 * Starts six independent pipeline threads, each configured from a numbered pair of factory and
 * process XML files plus one shared input properties file. Each factory sets up its queue client,
 * then its database pool, then its process chain, and is only then started. A setup exception ends
 * main, but factories already started keep running.
 */
package com.jaltevex.pf;

public class Launcher {

	public static void main(String[] args) throws Exception {
		ProcessFactory pf1 = new ProcessFactory("cfg/proc/factory1.xml", "cfg/proc/process1.xml");
		pf1.initiateDQ();
		pf1.initiateDB("cfg/input.properties");
		pf1.initiateProcesses();
		// start() runs the polling loop on its own thread, so main moves on to the next factory at
		// once.
		pf1.start();
		ProcessFactory pf2 = new ProcessFactory("cfg/proc/factory2.xml", "cfg/proc/process2.xml");
		pf2.initiateDQ();
		pf2.initiateDB("cfg/input.properties");
		pf2.initiateProcesses();
		pf2.start();
		ProcessFactory pf3 = new ProcessFactory("cfg/proc/factory3.xml", "cfg/proc/process3.xml");
		pf3.initiateDQ();
		pf3.initiateDB("cfg/input.properties");
		pf3.initiateProcesses();
		pf3.start();
		ProcessFactory pf4 = new ProcessFactory("cfg/proc/factory4.xml", "cfg/proc/process4.xml");
		pf4.initiateDQ();
		pf4.initiateDB("cfg/input.properties");
		pf4.initiateProcesses();
		pf4.start();
		ProcessFactory pf5 = new ProcessFactory("cfg/proc/factory5.xml", "cfg/proc/process5.xml");
		pf5.initiateDQ();
		pf5.initiateDB("cfg/input.properties");
		pf5.initiateProcesses();
		pf5.start();
		ProcessFactory pf6 = new ProcessFactory("cfg/proc/factory6.xml", "cfg/proc/process6.xml");
		pf6.initiateDQ();
		pf6.initiateDB("cfg/input.properties");
		pf6.initiateProcesses();
		pf6.start();
	}

}
