/*
 * Android service that holds the SDK's session state. onCreate registers the service as the static
 * instance and builds the chat, group and push managers. loginInBackground then opens a new
 * connection manager and hands it to each of those managers. A successful login sets bareJid and
 * EMUser.systemUser, and the broadcast-action getters give the intent actions that ChatListener
 * and others send to the app.
 */
package com.easemob;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMUser;
import com.easemob.chat.EaseMobChatManager;
import com.easemob.chat.callbacks.LoginCallBack;
import com.easemob.chat.db.EaseMobMsgDB;
import com.easemob.chat.domain.EMUserBase;
import com.easemob.chat.domain.Group;
import com.easemob.core.ConnectionManager;
import com.easemob.core.EMConfig;
import com.easemob.exceptions.EMNetworkUnconnectedException;
import com.easemob.exceptions.EaseMobException;
import com.easemob.group.GroupManager;
import com.easemob.push.EaseMobPushManager;
import com.easemob.util.EMLog;
import com.easemob.util.NetUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The service that holds the SDK's XMPP session and its managers.
 */
public class EaseMobService extends Service {
	private static final String TAG = "EaseMobService";
	/**
	 * Set in onCreate and cleared in onDestroy. ChatListener and broadcastMsg send their
	 * broadcasts through it, so they rely on the service being alive.
	 */
	private static EaseMobService instance = null;
	/** The logged-in user's bare JID. */
	public static String bareJid = null;

	public static EaseMobService getInstance() {
		return instance;
	}

	public static boolean isConnected() {
		return ConnectionManager.isConnected();
	}

	public static String getBroadcastGroupChangedAction() {
		return "com.easemob.group.CHANGED";
	}

	public static String getBroadcastGroupInvitedAction() {
		return "com.easemob.group.INVITED";
	}

	public static String getBroadcastAckAction() {
		return "com.easemob.chat.ACK";
	}

	public static String getBroadcastCmdAction() {
		return "com.easemob.chat.CMD";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// made here, on the main thread, for the push manager's Handler
		new EaseMobChatManager();
		// EaseMobChatManager's constructor, for one, makes the new object the instance its
		// getInstance returns. loginInBackground later calls init on these instances.
		new GroupManager();
		new EaseMobPushManager();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bare Binder gives bound clients no methods; the SDK is reached through static getters
		// instead.
		return new Binder();
	}

	@Override
	public void onDestroy() {
		// After this, getInstance returns null, so broadcasts that go through it must not happen
		// once the service is destroyed.
		instance = null;
		super.onDestroy();
	}

	/**
	 * Logs in as "<appkey>_<user>" (in push mode the account name as the push server gave it),
	 * sets the chat, group and push managers going on the connection, loads and syncs the groups
	 * and fetches the offline messages.
	 */
	public void loginInBackground(Context context, String appkey, String userName, String password, LoginCallBack callback) {
		callback.onProgress("connecting");
		// Fails before touching any earlier connection, so an existing session survives a login
		// attempt made without network.
		if (!NetUtils.hasDataConnection(context)) {
			callback.onFailure(new EMNetworkUnconnectedException("no network"));
			return;
		}
		// Any earlier session's connection is closed before a new connection manager is made.
		if (ConnectionManager.getInstance() != null) {
			ConnectionManager.getInstance().disconnect();
		}
		// Must come before any database access: EaseMobMsgDB.currentDatabaseName uses the session
		// id, so each user gets a separate file.
		EMConfig.setSessionId(userName);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(EaseMob.PREF_CURRENT_USERNAME, userName).commit();
		// For example, app key "demo" and user "alice" give the account "demo_alice". In push mode
		// the name is used as given.
		String account = EaseMob.isPushMode ? userName : appkey + "_" + userName;
		ConnectionManager connectionManager = new ConnectionManager(context);
		XMPPConnection connection = connectionManager.getConnection();
		try {
			// On failure the half-open connection is closed and the callback gets the server's
			// message. No manager is initialised and bareJid keeps its old value.
			connectionManager.login(account, password);
		} catch (XMPPException e) {
			EMLog.e(TAG, "login failed: " + e.getMessage());
			connectionManager.disconnect();
			callback.onFailure(new EaseMobException(e.getMessage()));
			return;
		}
		if (!EaseMob.isPushMode) {
			GroupManager.getInstance().bindConnection(connection);
		}
		// parseBareAddress drops the resource, turning "user@host/res" into "user@host".
		bareJid = StringUtils.parseBareAddress(connection.getUser());
		EMUser.systemUser = new EMUserBase(bareJid, userName);
		callback.onProgress("logged in");

		// Chat init adds the message and roster listeners before retrieveOfflineMsg sends presence
		// below. That way, messages the server releases on presence are heard.
		EaseMobChatManager.getInstance().init(context, connectionManager);
		if (!EaseMob.isPushMode) {
			GroupManager.getInstance().init(context, connectionManager);
		}
		EaseMobPushManager.getInstance().init(context, connectionManager);
		// A failed subscription is only logged; the login still reports success.
		if (!EaseMobPushManager.getIsSubscribed(connection.getUser())) {
			try {
				EaseMobPushManager.subscribeToChannel(appkey, connection);
			} catch (EaseMobException e) {
				EMLog.e(TAG, "subscribe to " + appkey + " failed: " + e.getMessage());
			}
		}
		if (!EaseMob.isPushMode) {
			// Groups come from this user's database, selected by the session id set above, and are
			// loaded before syncGroups runs on them.
			Group.allGroups = EaseMobMsgDB.loadGroups(context);
			GroupManager.getInstance().syncGroups();
		}
		EMChat.retrieveOfflineMsg();
		// Success is reported only after every manager is initialised and offline messages have
		// been requested.
		callback.onSuccess(null);
	}

	public static void logoutInBackgroundXMPP() {
		// Logout runs on a new thread, so the caller returns at once and no completion is
		// reported.
		new Thread() {
			@Override
			public void run() {
				EMChat.logout();
			}
		}.start();
	}
}
