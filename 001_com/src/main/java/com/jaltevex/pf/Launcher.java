/*
 * Builds six Containers, each from its own configuration file, and initializes all of them before
 * starting any, so one failed initiate ends main before any container polls its queue.
 */
package com.jaltevex.pf;

public class Launcher {

	public static void main(String[] args) throws Exception {
		
		Container pf1 = new Container("proc/factory1.xml");
		pf1.initiate();
		
		Container pf2 = new Container("proc/factory2.xml");
		pf2.initiate();
		
		Container pf3 = new Container("proc/factory3.xml");
		pf3.initiate();
		
		Container pf4 = new Container("proc/factory4.xml");
		pf4.initiate();
		
		Container pf5 = new Container("proc/factory5.xml");
		pf5.initiate();
		
		Container pf6 = new Container("proc/factory6.xml");
		pf6.initiate();
		
		// Each start runs that container's own run loop on a separate thread, and main returns
		// while those threads keep polling.
		pf1.start();
		pf2.start();
		pf3.start();
		pf4.start();
		pf5.start();
		pf6.start();
	}

}
