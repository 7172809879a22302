/*
 * Hands out database connections, which callers give back through freeConnection.
 */
package com.jaltevex.pf.interfaces;

import java.sql.Connection;

public interface DBConnMgrInterface {

	public abstract void freeConnection(Connection con);

	public abstract Connection getConnection();
	
}
