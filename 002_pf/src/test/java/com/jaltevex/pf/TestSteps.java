package com.jaltevex.pf;

import com.jaltevex.pf.interfaces.PFInterface;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Step class for the ProcessFactory tests, found through the factory's class loader.
 */
public class TestSteps {

	public Object upper(String[] args, PFInterface pf, Object o) {
		return new String((byte[]) o).toUpperCase();
	}

	public Object wrap(String[] args, PFInterface pf, Object o) {
		return (args[0] + (String) o).getBytes();
	}

	public Object check(String[] args, PFInterface pf, Object o) {
		if(new String((byte[]) o).equals(args[0])) throw new IllegalStateException("rejected");
		return o;
	}

	/** Uses every service of PFInterface and reports what it got back. */
	public Object services(String[] args, PFInterface pf, Object o) throws Exception {
		pf.putIntoMem("key", new String((byte[]) o));
		pf.DQwrite("ping".getBytes(), args[0]);
		String back = new String(pf.DQread(args[0], 5));
		Connection con = pf.getConnection();
		ResultSet rs = con.createStatement().executeQuery("SELECT 6 * 7");
		rs.next();
		int n = rs.getInt(1);
		pf.freeConnection(con);
		pf.info("services used");
		return (pf.getFromMem("key") + " " + back + " " + n).getBytes();
	}

}
