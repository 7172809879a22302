package com.jaltevex.pf;

import com.jaltevex.pf.interfaces.PFInterface;

/**
 * Step class for the Container tests, found through the department's parent class loader.
 */
public class Steps {

	private String prefix;
	private int inits = 0;

	public void init(String[] args, PFInterface pf) {
		prefix = args[0];
		inits++;
	}

	public Object upper(String[] args, PFInterface pf, Object o) {
		return new String((byte[]) o).toUpperCase();
	}

	public Object wrap(String[] args, PFInterface pf, Object o) {
		return (prefix + inits + ":" + (String) o).getBytes();
	}

	/** Stores the queue, or the queues, that the message names under target. */
	public Object route(String[] args, PFInterface pf, Object o) {
		String[] queues = new String((byte[]) o).split(" ");
		pf.putIntoMem("target", queues.length == 1 ? queues[0] : queues);
		return o;
	}

	public Object check(String[] args, PFInterface pf, Object o) {
		if(new String((byte[]) o).equals(args[0])) throw new IllegalStateException("rejected");
		return o;
	}

}
