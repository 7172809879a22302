/*
 * Combines database connection and data queue operations from two parent interfaces with logging,
 * a shared key-value memory store, and a table-keyed cache.
 */
package com.jaltevex.pf.interfaces;

public interface PFInterface extends DBConnMgrInterface, DataQueueInterface {

	//Logging related
    void debug(String message);
    void info(String message);
    void error(String message, Exception e);

    //Shared Memory Related
    Object getFromMem(String key);
    void putIntoMem(String key, Object value);

    //ICache related
    Object iCacheGet(String tableName, String... pkValues);
    void iCachePut(Object entity, String tableName, String... pkValues);
    void iCacheRemove(Object entity, String tableName, String... pkValues);

}
