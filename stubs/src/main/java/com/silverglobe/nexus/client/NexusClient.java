// Stand-in for the Nexus data queue client, which can't be had: it hands the work to Redis.
package com.silverglobe.nexus.client;

import java.net.SocketException;
import java.util.List;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Each queue is a Redis list: enqueue appends to its tail and dequeue takes from its head. A failed
 * connection surfaces as SocketException.
 */
public class NexusClient {

	private JedisPooled redis;

	public NexusClient(String ip, int port) {
		redis = new JedisPooled(ip, port);
	}

	public void enqueue(String queue, byte[] data) throws SocketException {
		try { redis.rpush(queue.getBytes(), data); }
		catch (JedisConnectionException ex) { throw new SocketException(ex.getMessage()); }
	}

	/**
	 * Waits up to wait seconds for the oldest message; null when none came.
	 */
	public byte[] dequeue(String queue, int wait) throws SocketException {
		try {
			if(wait <= 0) return redis.lpop(queue.getBytes());
			List<byte[]> popped = redis.blpop(wait, queue.getBytes());
			return popped == null ? null : popped.get(1);
		} catch (JedisConnectionException ex) { throw new SocketException(ex.getMessage()); }
	}

}
