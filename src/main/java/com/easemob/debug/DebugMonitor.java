package com.easemob.debug;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.debugger.ConsoleDebugger;

/**
 * Turns Smack's console debugger on and off for the connections made after the call.
 */
public class DebugMonitor {

	public static void start() {
		// Smack reads these when a connection is made, so connections that already exist keep
		// their debugger state.
		System.setProperty("smack.debuggerClass", ConsoleDebugger.class.getName());
		Connection.DEBUG_ENABLED = true;
	}

	/**
	 * Connections made while debugging keep their debugger; only new ones go without.
	 */
	public static void stop() {
		Connection.DEBUG_ENABLED = false;
	}
}
