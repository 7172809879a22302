/*
 * Does in one object what Department, Worker and Command do separately. It parses quoted jar paths
 * and arguments, builds a class loader over the jars, then loads and instantiates a class. It
 * calls that class's method with the arguments, the host interface and an input. initiate must
 * finish before process, since it sets the instance and the method that process uses.
 */
package unused;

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

	public Process(String name, String jars, String classPath, String methodName, String args, PFInterface pf) {
		this.name = name;
		this.methodName = methodName;
		this.classPath = classPath;
		this.jarFilePath = Process.toJarArray(jars);
		this.args = Process.toArgsArray(args);
		this.pf = pf;
	}

	public void initiate() throws ClassNotFoundException, InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException {
		// The parent is the loader of ProcessFactory, so the PFInterface named in the plugin's
		// method signature resolves, through parent-first delegation, to the same class that is
		// passed to getMethod here.
		cl = constructClassLoader(Process.toURLArray(jarFilePath), ProcessFactory.class.getClassLoader());
		clazz = cl.loadClass(classPath);
		instance = clazz.newInstance();
		// The method must be public and take exactly (String[], PFInterface, Object), or
		// NoSuchMethodException is thrown.
		method = clazz.getMethod(methodName,new Class[]{String[].class,PFInterface.class,Object.class});
	}
	
	public Object process(Object input) throws Exception {
		// Returns whatever the plugin method returns; an exception it throws arrives wrapped in
		// InvocationTargetException.
		return method.invoke(instance, new Object[]{args, pf, input});
	}
	
	/**
	 * Example: the text "x" "y\\z" gives {x, y\z}; characters between quoted items are skipped.
	 */
	public static String[] toArgsArray(String s){
		ArrayList<String> as = new ArrayList<String>();
		for(int i=0; i<s.length(); i++){
			if(s.charAt(i)=='\"'){
				StringBuffer sb = new StringBuffer();
				i++;
				for(;;i++){
					if(s.charAt(i)=='\\') sb.append(s.charAt(++i));
					else if(s.charAt(i)=='\"') break;
					else sb.append(s.charAt(i));
				}
				as.add(sb.toString());
			}
		}
		String[] output = new String[as.size()];
		for(int i=0; i<as.size(); i++) output[i]=as.get(i);
		return output;
	}
	
	private static final String[] toJarArray(String s){
		ArrayList<String> as = new ArrayList<String>();
		for(int i=0; i<s.length(); i++){
			if(s.charAt(i)=='\"'){
				StringBuffer sb = new StringBuffer();
				i++;
				for(;;i++){
					if(s.charAt(i)=='\\') sb.append(s.charAt(++i));
					else if(s.charAt(i)=='\"') break;
					else sb.append(s.charAt(i));
				}
				String jar = sb.toString();
				// Quoted items that do not end in ".jar" are dropped without notice.
				if(jar.endsWith(".jar")) as.add(jar);
			}
		}
		String[] output = new String[as.size()];
		for(int i=0; i<as.size(); i++) output[i]=as.get(i);
		return output;
	}
	
	private static URL[] toURLArray(String[] jarFilePath) {
		URL[] urls = new URL[jarFilePath.length];
		for(int i=0; i<jarFilePath.length; i++){
			try { urls[i] = new File(jarFilePath[i]).toURI().toURL(); }
			catch (MalformedURLException ex) { ex.printStackTrace(); i--; }
		}
		return urls;
	}
	
	private static final ClassLoader constructClassLoader(URL[] urls, ClassLoader parent){
		return new URLClassLoader(urls, parent);
	}

}
