/*
 * The one host interface handed to plugin methods, combining database connections, queues, logging
 * and a key-value memory.
 */
package com.jaltevex.pf.interfaces;

public interface PFInterface extends DBConnMgrInterface,DataQueueInterface {

	public abstract void debug(String message);
	
	public abstract void info(String message);
	
	public abstract void error(String message, Exception ex);
	
	public abstract Object getFromMem(String key);
	
	public abstract void putIntoMem(String key, Object value);
	
}
