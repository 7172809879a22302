/*
 * Writes and reads byte messages on named queues; reads take a wait value.
 */
package com.jaltevex.pf.interfaces;

public interface DataQueueInterface {

	public abstract void DQwrite(byte[] data, String queue) throws Exception;

	public abstract byte[] DQread(String queue, int wait) throws Exception;
	
}
