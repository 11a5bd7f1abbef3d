/*
 * Holds process-wide settings as mutable static fields that are read and written directly without
 * synchronization; only the session id sits behind accessors.
 */
package com.easemob.core;

import android.content.Context;

/**
 * base configuration
 */
public class EMConfig{
	/**
	 * default true
	 */
	public static boolean autoLogin  = true; 
	
	public static boolean  debugEnabled = false;
	/**
	 * Port 5222 is the standard XMPP client port; host and path default to null.
	 */
	public static int serverPort   = 5222;
    public static String serverHost = null;
    public static String serverPath = null;
	public static String appName  = "EaseMob";
	public static Context appContext = null;
	public static boolean sandboxMode = false;
	/**
	 * app level intent action
	 */
    public static final String MESSAGE_BOX_ACTION="com.easemob.messagebox.MESSAGE";
        
    /**
     * Null until setSessionId is called; reads and writes are not synchronized.
     */
    private static String sessionId = null;
    public static void setSessionId(String key){
    	sessionId =  key;
    }
    public static String getSessionId(){
    	return sessionId;
    }

    
}
