/*
 * Loads one class by name through its department's class loader and creates an instance with the
 * no-argument constructor, for Command to invoke.
 */
package com.jaltevex.pf.factory;

public class Worker {

	public Department department;
	public String workerID;
	public String classPath;
	protected Class<?> clazz;
	protected Object instance;

	public Worker(Department department, String workerID, String classPath) {
		this.department = department;
		this.workerID = workerID;
		this.classPath = classPath;
	}

	public void initiate() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// department.cl is null until Department.initiate has run.
		clazz = department.cl.loadClass(classPath);
		instance = clazz.newInstance();
	}

}
