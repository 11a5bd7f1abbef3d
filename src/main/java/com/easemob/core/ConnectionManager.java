/*
 * Owns the SDK's single XMPP connection and the state around it: whether login succeeded (the
 * static enabled flag), whether the user is online, and a repeating alarm that fires
 * HeartBeatReceiver. The constructor builds the connection and registers itself as the shared
 * instance. login connects, authenticates, restores presence after Smack reconnects, and starts
 * the alarm. disconnect undoes this in reverse, so that the flags and the alarm stop before the
 * socket closes.
 */
package com.easemob.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.easemob.EaseMob;
import com.easemob.util.EMLog;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * The one XMPP connection of the SDK. It is made before it connects, so listeners can be bound
 * first, and logs in without presence: it is online once the available presence is sent.
 */
public class ConnectionManager {
	private static final String TAG = "connection";
	/**
	 * 3 × 60 × 1000 = 180000 ms, which is three minutes between heartbeat alarms and also the
	 * delay before the first one.
	 */
	public static final long HEARTBEAT_INTERVAL = 3 * 60 * 1000;
	private static ConnectionManager instance = null;
	/**
	 * This is static, so it describes whichever connection logged in last. Each constructor call
	 * replaces instance with itself.
	 */
	private static boolean enabled = false;

	private final Context context;
	private final ConnectionConfiguration config;
	private final XMPPConnection connection;
	private boolean online = false;

	public ConnectionManager(Context context) {
		this.context = context;
		// Host, port and domain are read once here, so the configuration must be loaded before a
		// ConnectionManager is made.
		config = new ConnectionConfiguration(EaseMob.HOST, EMConfig.serverPort, EaseMob.DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// Because presence is off, the server treats the account as unavailable after login until
		// an available presence is sent.
		config.setSendPresence(false);
		// Smack's automatic reconnection follows the autoLogin setting. isAutoReconnect reports
		// this value back.
		config.setReconnectionAllowed(EMConfig.autoLogin);
		connection = new XMPPConnection(config);
		// The last constructed manager becomes the one that getInstance and isConnected see, and
		// any earlier connection is no longer reachable through them.
		instance = this;
	}

	public static ConnectionManager getInstance() {
		return instance;
	}

	public static boolean isConnected() {
		// This is false before any manager exists, and also false when the socket is open but
		// login has not finished.
		return instance != null && instance.connection.isConnected() && instance.connection.isAuthenticated();
	}

	/**
	 * True from a successful login until disconnect; the heartbeat runs only while it is.
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isAutoReconnect() {
		return config.isReconnectionAllowed();
	}

	public void addConnectionListener(ConnectionListener listener) {
		connection.addConnectionListener(listener);
	}

	public void login(String account, String password) throws XMPPException {
		// connect must succeed before login. Either step can throw XMPPException, and in that case
		// enabled stays false and no alarm is set.
		connection.connect();
		connection.login(account, password, EaseMob.XMPP_RESOURCE);
		// A reconnection logs in again without presence, so this listener sends available presence
		// each time one succeeds. Without it, messages to the bare JID would stop arriving after a
		// reconnect.
		connection.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void reconnectionSuccessful() {
				// Smack logs in again without presence, as at login
				connection.sendPacket(new Presence(Presence.Type.available));
			}
		});
		enabled = true;
		// RTC_WAKEUP wakes the device. The first alarm fires one interval from now, and then every
		// 180000 ms until disconnect cancels it.
		getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL,
				getHeartBeatIntent());
	}

	public void reconnect() {
		// This runs off the calling thread because connect blocks on the network. A failure is
		// only logged and is never reported to the caller.
		new Thread() {
			@Override
			public void run() {
				try {
					if (!connection.isConnected()) {
						connection.connect();
					}
				} catch (XMPPException e) {
					EMLog.e(TAG, "reconnect failed: " + e.getMessage());
				}
			}
		}.start();
	}

	public void disconnect() {
		// The flags are cleared before the socket closes, so a heartbeat that arrives during the
		// disconnect already sees the connection as disabled.
		enabled = false;
		online = false;
		// cancel finds the alarm because getHeartBeatIntent rebuilds an equal PendingIntent, with
		// the same request code 0 and the same target component.
		getAlarmManager().cancel(getHeartBeatIntent());
		connection.disconnect();
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private PendingIntent getHeartBeatIntent() {
		return PendingIntent.getBroadcast(context, 0, new Intent(context, HeartBeatReceiver.class), PendingIntent.FLAG_IMMUTABLE);
	}
}
