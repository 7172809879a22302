/*
 * Wraps one pipeline step whose code is loaded at run time from jar files. The constructor parses
 * the quoted jar list and argument list taken from configuration text. initiate() then loads the
 * named class through a class loader over those jars, creates an instance and finds the method
 * taking (String[], PFInterface, Object). process() must come after initiate(), because it calls
 * that method with the fixed arguments, the factory handle and the input, and returns the method's
 * result.
 */
package com.jaltevex.pf;

import com.jaltevex.pf.interfaces.PFInterface;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

public class Process {

	public String name;
	public String[] jarFilePath;
	public String classPath;
	public String methodName;
	public String[] args;
	public PFInterface pf;
	private ClassLoader cl;
	private Class<?> clazz;
	private Object instance;
	private Method method;
	
	public Process(String name, String jars, String classPath, String methodName, String args, PFInterface pf){
		this.name = name;
		this.methodName = methodName;
		this.classPath = classPath;
		this.jarFilePath = toJarArray(jars);
		this.args = toArgsArray(args);
		this.pf = pf;
	}
	
	public void initiate() throws ClassNotFoundException, InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException{
		// ProcessFactory's loader is the parent, so the loaded class resolves PFInterface to the
		// same class object that the getMethod lookup below uses.
		cl = constructClassLoader(toURLArray(jarFilePath), ProcessFactory.class.getClassLoader());		
		clazz = cl.loadClass(classPath);
		// Requires an accessible no-argument constructor; this one instance serves every later
		// call to process().
		instance = clazz.newInstance();
		method = clazz.getMethod(methodName, new Class[]{String[].class, PFInterface.class, Object.class});
	}
	
	public Object process(Object o) throws Exception{
		// An exception thrown inside the target method arrives here wrapped in
		// InvocationTargetException.
		return method.invoke(instance, new Object[]{args, pf, o});
	}
	
	// Collects the double-quoted tokens of s, treating backslash as an escape character
	public static String[] toArgsArray(String s){
		ArrayList<String> as = new ArrayList<String>();
		for (int i = 0; i < s.length(); i++){
			if (s.charAt(i) == '"'){
				StringBuffer sb = new StringBuffer();
				// A backslash is dropped and the character after it kept, even a quote or a
				// backslash: "b\"c" gives b"c, "x\\y" gives x\y. An unclosed quote throws
				// StringIndexOutOfBoundsException.
				for (i++; s.charAt(i) != '"'; i++){
					if (s.charAt(i) == '\\'){
						i++;
					}
					sb.append(s.charAt(i));
				}
				as.add(sb.toString());
			}
		}
		String[] output = new String[as.size()];
		for (int i = 0; i < as.size(); i++){
			output[i] = as.get(i);
		}
		return output;
	}
	
	/**
	 * Parses quotes the same way as toArgsArray but keeps only tokens ending in .jar, so the text
	 * "a.jar" "lib" gives {a.jar}.
	 */
	private static final String[] toJarArray(String s){
		ArrayList<String> as = new ArrayList<String>();
		for (int i = 0; i < s.length(); i++){
			if (s.charAt(i) == '"'){
				StringBuffer sb = new StringBuffer();
				for (i++; s.charAt(i) != '"'; i++){
					if (s.charAt(i) == '\\'){
						i++;
					}
					sb.append(s.charAt(i));
				}
				if (sb.toString().endsWith(".jar")){
					as.add(sb.toString());
				}
			}
		}
		String[] output = new String[as.size()];
		for (int i = 0; i < as.size(); i++){
			output[i] = as.get(i);
		}
		return output;
	}
	
	private static URL[] toURLArray(String[] jarFilePath){
		URL[] urls = new URL[jarFilePath.length];
		for (int i = 0; i < jarFilePath.length; i++){
			try{
				// File.toURI resolves a relative path against the working directory, giving an
				// absolute file: URL.
				urls[i] = new File(jarFilePath[i]).toURI().toURL();
			} catch (MalformedURLException ex){
				ex.printStackTrace();
				i--;
			}
		}
		return urls;
	}
	
	private static final ClassLoader constructClassLoader(URL[] urls, ClassLoader parent){
		return new URLClassLoader(urls, parent);		
	}
	
}
