/*
 * Binds a method name on a worker's loaded class to parsed arguments and the host interface, and
 * calls that method by reflection. initiate looks up a three-parameter method that process later
 * invokes with an input. singleInit looks up a two-parameter method and calls it at once.
 * Worker.initiate must run first, because both use the worker's class and instance.
 */
package com.jaltevex.pf.factory;

import com.jaltevex.pf.interfaces.PFInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class Command {

	public Worker worker;
	public String commandID;
	public String[] args;
	public String methodName;
	public PFInterface pf;
	protected Method method;

	public Command(Worker worker, String commandID, String methodName, String args, PFInterface pf) {
		this.worker = worker;
		this.commandID = commandID;
		this.methodName = methodName;
		this.args = Command.toArgsArray(args);
		this.pf = pf;
	}

	public void initiate() throws SecurityException, NoSuchMethodException {
		method = worker.clazz.getMethod(methodName, new Class[] { String[].class, PFInterface.class, Object.class });
	}
	
	public void singleInit() throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		method = worker.clazz.getMethod(methodName, new Class[] { String[].class, PFInterface.class });
		// This overwrites method, so a later process call uses whichever lookup ran last.
		method.invoke(worker.instance, new Object[] { args, pf });
	}
	
	public Object process(Object input) throws Exception {
		return method.invoke(worker.instance, new Object[]{args, pf, input});
	}

	/**
	 * Collects each double-quoted item, where a backslash takes the next character literally, and
	 * skips text outside quotes; the text "a", "b\"c" gives {a, b"c}. Every opened quote must be
	 * closed, or charAt runs past the end and throws.
	 */
	private static String[] toArgsArray(String s) {
		ArrayList<String> as = new ArrayList<String>();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\"') {
				StringBuffer sb = new StringBuffer();
				i++;
				for (;; i++) {
					if (s.charAt(i) == '\\')
						sb.append(s.charAt(++i));
					else if (s.charAt(i) == '\"') break;
					else
						sb.append(s.charAt(i));
				}
				as.add(sb.toString());
			}
		}
		String[] output = new String[as.size()];
		for (int i = 0; i < as.size(); i++) output[i] = as.get(i);
		return output;
	}

}
