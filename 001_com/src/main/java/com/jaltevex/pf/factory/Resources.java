/*
 * Registries of departments, workers and commands, each keyed by its ID. Adding under an existing
 * ID replaces the earlier entry.
 */
package com.jaltevex.pf.factory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class Resources {

	private HashMap<String, Department> departments;
	private HashMap<String, Worker> workers;
	/**
	 * A linked map, so getCommandList iterates commands in the order they were first added;
	 * replacing a command keeps its original position.
	 */
	private LinkedHashMap<String, Command> commands;

	public Resources() {
		departments = new HashMap<String, Department>();
		workers = new HashMap<String, Worker>();
		commands = new LinkedHashMap<String, Command>();
	}

	public void addDepartment(String departmentID, Department department) {
		departments.put(departmentID, department);
	}

	public Department getDepartment(String departmentID) {
		return departments.get(departmentID);
	}

	public void addWorker(String workerID, Worker worker) {
		workers.put(workerID, worker);
	}

	public Worker getWorker(String workerID) {
		return workers.get(workerID);
	}

	public void addCommand(String commandID, Command command) {
		commands.put(commandID, command);
	}

	public Command getCommand(String commandID) {
		return commands.get(commandID);
	}
	
	public Set<String> getCommandList() {
		// This is the map's live key view rather than a copy, so later additions show through.
		return commands.keySet();
	}

}
