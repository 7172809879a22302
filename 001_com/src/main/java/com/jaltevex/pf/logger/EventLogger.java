/*
 * Static logging helpers that configure log4j once through a lazily created single instance. Each
 * message is logged under the class name of whoever called the helper.
 */
package com.jaltevex.pf.logger;

import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.xml.DOMConfigurator;

public class EventLogger {
    
    private static EventLogger instance;
    
    private EventLogger() {
        try {
        	URL url = Loader.getResource("cfg/log4j.xml");
        	// A cfg/log4j.xml on the classpath takes precedence; the file bundled in the logger
        	// package is the fallback.
        	if(url==null) url = Loader.getResource("com/jaltevex/pf/logger/log4j.xml");
            DOMConfigurator.configure(url);
        } catch(Exception ex) {
            // Not through error: it would build this logger again while instance is still null.
            LogLog.error(ex.getMessage(),ex);
        }
    }
    
    public Logger getLogger() {
    	// Index 0 is getLogger, 1 is the static helper such as debug, and 2 is that helper's
    	// caller; so EventLogger.debug called from class X logs to the logger named X.
    	return Logger.getLogger(new Exception().getStackTrace()[2].getClassName());
    }
    
    public static void debug(String info) {
    	EventLogger.getInstance().getLogger().debug(info);
    }
    
    public static void info(String info) {
    	EventLogger.getInstance().getLogger().info(info);
    }
    
    public static void error(String error, Exception ex) {
    	EventLogger.getInstance().getLogger().error(error,ex);
    }
    
    public static boolean isDebugEnabled() {
    	return getInstance().getLogger().isDebugEnabled();
    }
    
    public static EventLogger getInstance() {
        if(instance==null) instance = new EventLogger();
        return instance;
    }
    
}
