/*
 * On each broadcast, sends one ping packet over the connection manager's current connection when
 * connection handling is enabled, logging send failures rather than rethrowing them.
 */
package com.easemob.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.util.EMLog;

public class HeartBeatReceiver extends BroadcastReceiver {
	/**
	 * One static packet instance is reused for every heartbeat.
	 */
	static PingPacket pingPacket = new PingPacket();

	/**
	 * sends a heartbeat packet over the current connection
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectionManager.isEnabled()) {
			return;
		}
		ConnectionManager manager = ConnectionManager.getInstance();
		// A null manager or connection skips the ping.
		if (manager != null && ConnectionManager.isEnabled() && manager.getConnection() != null) {
			try {
				EMLog.d("ping", "send heartbeat");
				manager.getConnection().sendPacket(pingPacket);
			} catch (Exception e) {
				EMLog.e("ping", e.toString());
			}
		}
	}
}
