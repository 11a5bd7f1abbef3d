/*
 * Initializes and drives an Android chat SDK through static state: it reads manifest metadata into
 * static config fields, starts and binds a background service, and logs in through that service.
 * init must run first, because it sets applicationContext (used by the preference getters, login
 * and logout) and, through startService, creates the latch that login waits on until the binding
 * callback fires. Listeners added before the service is bound are queued in two static lists and
 * attached to the chat manager after a successful login. A failed login with no callback retries
 * on a Timer with a growing delay, or waits on a connectivity receiver when there is no data
 * connection. logout clears this state and nulls the context and singleton, so init must run again
 * before reuse.
 */
package com.easemob;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.easemob.debug.DebugMonitor;
import com.easemob.chat.EMUser;
import com.easemob.chat.EaseMobChatManager;
import com.easemob.chat.UserUtil;
import com.easemob.chat.callbacks.ConnectionListener;
import com.easemob.chat.callbacks.ContactListener;
import com.easemob.chat.callbacks.LoginCallBack;
import com.easemob.core.ConnectionManager;
import com.easemob.core.EMConfig;
import com.easemob.exceptions.EMNetworkUnconnectedException;
import com.easemob.exceptions.EMServiceNotReadyException;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.easemob.util.NetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;

public class EaseMob {
	/**
	 * Gates DebugMonitor.start in startService and DebugMonitor.stop in logout.
	 */
	public static boolean DEBUG_ENABLED = true;
	public final static String VERSION = "1.0";
	private static final String TAG = "EaseMob";
	public static final String CONFIG_EASEMOB_ORGKEY = "EASEMOB_ORGKEY";
	public static final String CONFIG_EASEMOB_APPKEY = "EASEMOB_APPKEY";
	public static final String CONFIG_EASEMOB_CHAT_ADDRESS = "EASEMOB_CHAT_ADDRESS";
	public static final String CONFIG_EASEMOB_CHAT_DOMAIN = "EASEMOB_CHAT_DOMAIN";
	public static final String CONFIG_EASEMOB_API_URL = "EASEMOB_API_URL";
	public static final String CONFIG_EASEMOB_CLOUDCODE_URL = "EASEMOB_CLOUDCODE_URL";
	public static final String CONFIG_EASEMOB_STORAGE_URL = "EASEMOB_STORAGE_URL";
	public static final String CONFIG_EASEMOB_ACCEPT_INVITATION_ALWAYS = "EASEMOB_ACCEPT_INVITATION_ALWAYS";
	/**
	 * Filled by readConfiguration, which returns at the first missing required key, so fields
	 * after that key keep their previous values (null on a first run); in push mode the ORGKEY and
	 * URL fields are never read.
	 */
	public static String ORGKEY = null;
	public static String APPKEY = null;
	public static int DEFAULT_XMPP_PORT = 5222;
	public static String XMPP_RESOURCE = "EaseMob";
	public static String HOST = null;
	public static String DOMAIN = null;
	public static String DOMAIN_SUFFIX = null;
	public static String EASEMOB_API_URL = null;
	public static String EASEMOB_CLOUDCODE_URL = null;
	public static String EASEMOB_STORAGE_URL = null;
	public static boolean ACCEPT_INVITATION_ALWAYS = false;

	public static final String PREF_SESSIONKEY = "easemobsessionkey";

	public static final String PREF_NOTIFICATION_ENABLE = "easemobnotifyMe";
	/**
	 * Null means not yet read: the matching getter loads the preference on the next call, and
	 * init, logout or the reset methods set it back to null.
	 */
	private static String sessionKey = null;

	private static Boolean sIsNotificationEnable = null;

	public static final String PREF_NOTIFICATION_BY_SOUND = "easemobnotify_sound";
	public static final String PREF_NOTIFICATION_BY_VIBRATE = "easemobnotify_vibration";
	public static final String PREF_CURRENT_USERNAME = "username";

	private static Boolean sIsNoticedBySound = null;
	private static Boolean sIsNoticedByVibrate = null;

	/**
	 * Listeners added while the service is unbound; login's onSuccess attaches and empties them,
	 * and logout replaces both lists with fresh ones.
	 */
	static List<ContactListener> contactListenersToBeRegistered = new ArrayList<ContactListener>();
	static List<ConnectionListener> connectionListenerToBeRegistered = new ArrayList<ConnectionListener>();

	public static void init(Context context) {
		init(context, null);
	}

	/**
	 * applicationContext is set before readConfiguration because it reads the manifest through
	 * that field, and EMConfig is filled afterwards so it sees the manifest APPKEY, which
	 * overrides the argument when present. The boolean from readConfiguration is ignored, so init
	 * goes on with null fields when a key is missing.
	 */
	public static void init(Context context, String appKey) {
		EaseMob.applicationContext = context;
		APPKEY = appKey;

		sessionKey = null;
		sIsNotificationEnable = null;
		sIsNoticedBySound = null;
		sIsNoticedByVibrate = null;
		sCurrentUserName = null;

		readConfiguration();

		EMConfig.serverPath = APPKEY;
		EMConfig.serverHost = EaseMob.DOMAIN;
		EMConfig.appContext = context;
		EMConfig.setSessionId(EaseMob.getCurrentUserName(context));
		UserUtil.initDirs(context.getPackageName());

		// After logout the flag is false again, so the next init starts and rebinds the service
		// and creates a fresh latch for login to wait on.
		if (!isEaseMobServiceBinded) {
			EaseMob.getInstance().startService();
		}
	}

	public static final String PREF_PLAY_SPEAKER = "speaker_mode";
	private static Boolean sIsUseSpeaker = null;
	public static final String PREF_COMPANYKEY = "companyKey";
	private static String sCompanyKey = null;

	private static EaseMobServiceConnection easeMobServiceConnection = new EaseMobServiceConnection();

	private static EaseMob instance;
	public static Context applicationContext = null;
	private static boolean applicationInited = false;

	/**
	 * Created lazily; logout sets instance to null, so a later call returns a new object whose
	 * userName and password are null.
	 */
	public static EaseMob getInstance() {

		if (instance == null) {
			instance = new EaseMob();
		}
		return instance;
	}

	private EaseMob() {
	}

	/**
	 * The binding callback releases every login thread blocked on the latch; disconnection leaves
	 * both the flag and the latch unchanged.
	 */
	private static final class EaseMobServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {

			EMLog.d(TAG, "EaseMobService is binded");

			remoteServiceBindedSignal.countDown();

			isEaseMobServiceBinded = true;
		}

		public void onServiceDisconnected(ComponentName className) {

		}
	}

	/**
	 * startService keeps the service running apart from the binding, and bindService with
	 * BIND_AUTO_CREATE delivers onServiceConnected; a new one-count latch per call means each init
	 * cycle waits for its own binding.
	 */
	private void startService() {

		if (DEBUG_ENABLED) {
			DebugMonitor.start();
		}

		remoteServiceBindedSignal = new CountDownLatch(1);

		applicationContext.startService(new Intent(applicationContext, EaseMobService.class));

		Intent intent = new Intent(applicationContext, EaseMobService.class);

		applicationContext.bindService(intent, easeMobServiceConnection, Context.BIND_AUTO_CREATE);

	}

	/**
	 * read setup from AndroidManifest file
	 */
	private static boolean readConfiguration() {
		// Chat address and domain are required in every mode; in push mode the method returns true
		// right after them. A missing metaData bundle raises an exception that is caught and turns
		// into false.
		boolean ret = true;
		Context context = applicationContext;

		try {
			String packageName = context.getPackageName();

			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;

			String fromManifest = bundle.getString(CONFIG_EASEMOB_APPKEY);

			if (fromManifest != null) {
				APPKEY = fromManifest;
				EMLog.i(TAG, CONFIG_EASEMOB_APPKEY + " is set to:" + APPKEY);

			}

			HOST = bundle.getString(CONFIG_EASEMOB_CHAT_ADDRESS);

			if (HOST == null) {
				EMLog.e(TAG, CONFIG_EASEMOB_CHAT_ADDRESS + " is not set in AndroidManifest file");
				return false;
			} else {
				EMLog.i(TAG, CONFIG_EASEMOB_CHAT_ADDRESS + " is set to:" + HOST);
			}

			DOMAIN = bundle.getString(CONFIG_EASEMOB_CHAT_DOMAIN);

			if (DOMAIN == null) {

				EMLog.e(TAG, CONFIG_EASEMOB_CHAT_DOMAIN + " is not set in AndroidManifest file");
				return false;
			} else {
				EMLog.i(TAG, CONFIG_EASEMOB_CHAT_DOMAIN + " is set to:" + DOMAIN);
			}

			// For example, a domain of "example.org" gives the suffix "@example.org".
			DOMAIN_SUFFIX = "@" + DOMAIN;

			// 如果为Push Service模式
			if (isPushMode) {
				return true;
			}

			ORGKEY = bundle.getString(CONFIG_EASEMOB_ORGKEY);

			if (ORGKEY == null) {
				EMLog.e(TAG, CONFIG_EASEMOB_ORGKEY + " is not set in AndroidManifest file");
				return false;
			} else {
				EMLog.i(TAG, CONFIG_EASEMOB_ORGKEY + " is set to:" + ORGKEY);
			}



			EASEMOB_API_URL = bundle.getString(CONFIG_EASEMOB_API_URL);

			if (EASEMOB_API_URL == null) {
				EMLog.e(TAG, CONFIG_EASEMOB_API_URL + " is not set in AndroidManifest file");
				return false;
			} else {
				EMLog.i(TAG, CONFIG_EASEMOB_API_URL + " is set to:" + EASEMOB_API_URL);
			}

			EASEMOB_STORAGE_URL = bundle.getString(CONFIG_EASEMOB_STORAGE_URL);

			if (EASEMOB_STORAGE_URL == null) {
				EMLog.e(TAG, CONFIG_EASEMOB_STORAGE_URL + " is not set in AndroidManifest file");
				return false;
			} else {
				EMLog.i(TAG, CONFIG_EASEMOB_STORAGE_URL + " is set to:" + EASEMOB_STORAGE_URL);
			}

			EASEMOB_CLOUDCODE_URL = bundle.getString(CONFIG_EASEMOB_CLOUDCODE_URL);

			if (EASEMOB_CLOUDCODE_URL == null) {
				EMLog.e(TAG, CONFIG_EASEMOB_CLOUDCODE_URL + " is not set in AndroidManifest file");
				return false;
			} else {
				EMLog.i(TAG, CONFIG_EASEMOB_CLOUDCODE_URL + " is set to:" + EASEMOB_CLOUDCODE_URL);
			}

			// getBoolean yields false when the key is absent.
			ACCEPT_INVITATION_ALWAYS = bundle.getBoolean(CONFIG_EASEMOB_ACCEPT_INVITATION_ALWAYS);

			EMLog.d(TAG, CONFIG_EASEMOB_ACCEPT_INVITATION_ALWAYS + " is set to:" + ACCEPT_INVITATION_ALWAYS);

		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * When bound in push mode the listener is dropped; when unbound it is queued, but login
	 * attaches queued listeners only outside push mode. If the service instance is gone, the
	 * exception is printed and the listener is not kept.
	 */
	public void addContactListener(ContactListener contactListener) {

		if (isEaseMobServiceBinded) {
			if (isPushMode) {
				return;
			}
			try {
				getEaseMobChatManager().addContactListener(contactListener);
			} catch (EaseMobException e) {

				e.printStackTrace();
			}
		} else {
			contactListenersToBeRegistered.add(contactListener);
		}

	}

	/**
	 * Goes straight to the chat manager and leaves the pending list alone, so a listener queued
	 * before binding is still attached on the next successful login.
	 */
	public void removeContactListener(ContactListener contactListener) {

		try {
			getEaseMobChatManager().removeContactListener(contactListener);
		} catch (EaseMobException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same queueing as addContactListener, without the push-mode check.
	 */
	public void addConnectionListener(ConnectionListener connectionListener) {

		if (isEaseMobServiceBinded) {
			try {
				getEaseMobChatManager().addConnectionListener(connectionListener);
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
		} else {
			connectionListenerToBeRegistered.add(connectionListener);
		}

	}

	public void removeConnectionListener(ConnectionListener connectionListener) {

		try {
			getEaseMobChatManager().removeConnectionListener(connectionListener);
		} catch (EaseMobException e) {
			e.printStackTrace();
		}

	}


	/**
	 * 退出登录
	 */
	public static void logout() {
		// a login still waiting for the network does not start after logout
		if (applicationContext != null) {
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which is the normal case here.
				applicationContext.unregisterReceiver(getInstance().connectivityBroadcastReceiver);
			} catch (IllegalArgumentException e) {
				// not waiting
			}
		}
		// Otherwise does nothing unless the stored flag says logged in, so a second logout or one
		// before init is harmless.
		if (!getLoggedin()) {
			return;
		}

		// The flag is cleared before APPKEY is nulled because its preference key is APPKEY plus
		// "loggedin"; clearing APPKEY first would write a different key and leave the old flag
		// true.
		setIsloggedin(false);
		EaseMobService.logoutInBackgroundXMPP();

		isloadingUser = false;
		// Unbinding and stopping need applicationContext, so both come before it is set to null.
		applicationContext.unbindService(easeMobServiceConnection);
		applicationContext.stopService(new Intent(applicationContext, EaseMobService.class));

		isEaseMobServiceBinded = false;

		sessionKey = null;
		sIsNotificationEnable = null;
		sIsNoticedBySound = null;
		sIsNoticedByVibrate = null;
		sCurrentUserName = null;
		APPKEY = null;
		reconnectDelay = 0;

		contactListenersToBeRegistered = new ArrayList<ContactListener>();
		connectionListenerToBeRegistered = new ArrayList<ConnectionListener>();
		EMLog.d(TAG, "logout, set appcontext to null");
		applicationContext = null;
		instance = null;

		if (!isPushMode) {
			EMUser.systemUser = null;
			EMUser.setRESTClient(null);
		}

		if (DEBUG_ENABLED) {
			DebugMonitor.stop();
		}
	}

	public static void login(final String userName, final String password) {

		login(userName, password, null);
	}

	/**
	 * Skips only when the stored flag is true and the XMPP link is up. Credentials are kept on the
	 * singleton so timer and network-restore retries can reuse them, and the work runs on a new
	 * thread because the latch wait can block for up to 60 seconds.
	 */
	public static void login(final String userName, final String password, final LoginCallBack back) {

		boolean loggedin = getLoggedin();
		boolean isXMPPConnected = false;
		if (EaseMobService.getInstance() != null) {
			isXMPPConnected = EaseMobService.isConnected();
		}

		if (loggedin && isXMPPConnected) {
			EMLog.d(TAG, "already loggedin and conected. skip login");
			return;
		}

		EaseMob.getInstance().userName = userName;
		EaseMob.getInstance().password = password;

		new Thread(new Runnable() {
			public void run() {

				try {
					// On timeout or interrupt the callback gets EMServiceNotReadyException; with
					// no callback the failure is silent and no retry is scheduled.
					if (!remoteServiceBindedSignal.await(60, TimeUnit.SECONDS)) {

						if (back != null) {
							back.onFailure(new EMServiceNotReadyException("Failed to start EaseMobService"));
						}

						return;
					}
				} catch (InterruptedException e) {
					if (back != null) {
						back.onFailure(new EMServiceNotReadyException("Failed to start EaseMobService"));
					}

					return;

				}

				EaseMobService.getInstance().loginInBackground(applicationContext, APPKEY, userName, password, new LoginCallBack() {

					public void onSuccess(Object datum) {

						// The session id and cached user name switch to this user before the
						// queued listeners are attached.
						EMConfig.setSessionId(userName);
						sCurrentUserName = userName;

						try {

							if (!isPushMode) {
								EaseMobChatManager easeMobChatManager = getEaseMobChatManager();

								for (ContactListener contactListener : contactListenersToBeRegistered) {
									easeMobChatManager.addContactListener(contactListener);
								}

								// Emptying the list after the loop avoids modifying it while
								// iterating. If getEaseMobChatManager throws, draining stops and
								// reconnectDelay is not reset, but the login is still marked
								// successful below.
								contactListenersToBeRegistered.removeAll(contactListenersToBeRegistered);

								for (ConnectionListener connectionListener : connectionListenerToBeRegistered) {

									easeMobChatManager.addConnectionListener(connectionListener);

								}

								connectionListenerToBeRegistered.removeAll(connectionListenerToBeRegistered);

							}
							reconnectDelay = 0;
						} catch (EaseMobException e) {
							e.printStackTrace();
						}

						setIsloggedin(true);

						if (back != null) {

							back.onSuccess(datum);
						}

					}

					public void onFailure(EaseMobException exception) {

						// With a callback the error is passed on and no retry happens; without
						// one, queued connection listeners (not those already attached) are told
						// of the disconnect and a retry follows.
						EMLog.e(TAG, "EMUser.loginInBackground failed: " + exception.getMessage());
						if (back != null) {
							back.onFailure(exception);
						} else {
							for (ConnectionListener connectionListener : connectionListenerToBeRegistered) {

								connectionListener.onDisConnected(exception.getMessage());

							}

							// Successive failures wait 1000, 2000, 3000 ms and so on; success,
							// network restore and logout reset the delay to 0.
							reconnectDelay = reconnectDelay + 1000;
							boolean canLogin = true;
							// Only a network exception while the device reports no data connection
							// switches to waiting for the connectivity broadcast; otherwise the
							// timer retry runs.
							if (exception instanceof EMNetworkUnconnectedException && applicationContext != null) {
								// without a network, wait for connectivity to return instead of retrying
								if (!NetUtils.hasDataConnection(applicationContext)) {
									IntentFilter connectionIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
									applicationContext.registerReceiver(getInstance().connectivityBroadcastReceiver, connectionIntentFilter);

									EMLog.d(TAG, " [x] Stopped reconnecting as there is no network.  '");

									canLogin = false;
								}

							}

							if (canLogin) {
								login(reconnectDelay);
							}
						}

					}

					public void onProgress(String status) {
						if (back != null) {
							back.onProgress(status);
						}

					}

				});
			}
		}).start();

	}

	static int reconnectDelay = 0;

	/**
	 * A one-shot Timer: cancelling inside run ends its thread after this task. The task only logs
	 * connection state and then calls the two-argument login, whose failure schedules the next
	 * attempt, so retries continue until one succeeds or the network is gone.
	 */
	static void login(int delay) {

		Timer timer = new Timer();

		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				timer.cancel();
				ConnectionManager connectionManager = null;
				if (EaseMobService.getInstance() != null)
					connectionManager = ConnectionManager.getInstance();
				if (connectionManager != null) {

					EMLog.d(TAG, "xmpp auto reconnect set to:" + connectionManager.isAutoReconnect());

					XMPPConnection xmppConnection = connectionManager.getConnection();
					
					if (xmppConnection == null) {
						EMLog.d(TAG, "xmpp connection is null");
					} else {
						EMLog.d(TAG, "  xmpp connection is connected:" + xmppConnection.isConnected());
					}
					
				}
				// Credentials are read when the task runs; if logout ran in the meantime,
				// getInstance makes a new object with null credentials.
				login(EaseMob.getInstance().userName, EaseMob.getInstance().password);

			}
		};

		timer.schedule(timerTask, delay);

	}

	/**
	 * Throws EMServiceNotReadyException while the service has no instance.
	 */
	static EaseMobChatManager getEaseMobChatManager() throws EaseMobException {
		EaseMobService easeMobService = EaseMobService.getInstance();

		if (easeMobService == null) {
			throw new EMServiceNotReadyException();
		}

		// Only checks that the service instance exists, not the binding flag.
		return EaseMobChatManager.getInstance();
	}

	/**
	 * Null until the first startService; one count, released by onServiceConnected.
	 */
	static CountDownLatch remoteServiceBindedSignal = null;

	public static void resetNotificationEnable() {
		sIsNotificationEnable = null;
	}

	/**
	 * Defaults to true when nothing is stored; the result is cached until resetNotificationEnable.
	 * The sound, speaker and vibrate getters below follow the same pattern and also read
	 * preferences through applicationContext, so they need init first.
	 */
	public static boolean getNotificationEnable() {
		if (sIsNotificationEnable == null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EaseMob.applicationContext);
			sIsNotificationEnable = pref.getBoolean(PREF_NOTIFICATION_ENABLE, true);
		}
		return sIsNotificationEnable;
	}

	public static void resetNoticedBySound() {
		sIsNoticedBySound = null;
	}

	public static boolean getNoticedBySound() {
		if (sIsNoticedBySound == null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EaseMob.applicationContext);
			sIsNoticedBySound = pref.getBoolean(PREF_NOTIFICATION_BY_SOUND, true);
		}
		return sIsNoticedBySound;
	}

	public static void resetUseSpeakder() {
		sIsUseSpeaker = null;
	}

	public static boolean getUseSpeaker() {
		if (sIsUseSpeaker == null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EaseMob.applicationContext);
			sIsUseSpeaker = pref.getBoolean(PREF_PLAY_SPEAKER, true);
		}
		return sIsUseSpeaker;
	}

	public static void resetNoticedByVibrate() {
		sIsNoticedByVibrate = null;
	}

	public static boolean getNoticedByVibrate() {
		if (sIsNoticedByVibrate == null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EaseMob.applicationContext);
			sIsNoticedByVibrate = pref.getBoolean(PREF_NOTIFICATION_BY_VIBRATE, true);
		}
		return sIsNoticedByVibrate;
	}

	private static boolean isEaseMobServiceBinded = false;
	private static String sCurrentUserName = null;

	/**
	 * Uses the passed context rather than applicationContext, so init can call it while setting
	 * EMConfig. A null result is not cached, so the next call reads the preference again;
	 * exceptions are printed and return the cached value.
	 */
	public static String getCurrentUserName(Context context) {
		if (sCurrentUserName == null) {
			try {
				EMLog.d(TAG, "get current user fro preference. context is:" + context);

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				sCurrentUserName = pref.getString(PREF_CURRENT_USERNAME, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sCurrentUserName;
	}

	/**
	 * Unlike the other cached values, sCompanyKey is cleared by neither init nor logout and has no
	 * reset method, so once non-null it stays.
	 */
	public static String getCompanyKey() {
		if (sCompanyKey == null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EaseMob.applicationContext);
			sCompanyKey = pref.getString(PREF_COMPANYKEY, null);
		}
		return sCompanyKey;
	}

	/**
	 * Leaves isEaseMobServiceBinded true, so a later init will not bind again.
	 */
	public void unbindService() {

		applicationContext.unbindService(easeMobServiceConnection);

	}


	private String userName = null;
	private String password = null;

	public static boolean isPushMode = false;

	/**
	 * Registered by login's onFailure when there is no data connection. On the first broadcast
	 * that reports connectivity it unregisters itself, so only one login fires per outage, and
	 * resets the delay before retrying.
	 */
	BroadcastReceiver connectivityBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

				if (!noConnectivity) {
					if (context == null) {
						return;
					}

					context.unregisterReceiver(EaseMob.this.connectivityBroadcastReceiver);
					EMLog.d(TAG, " [x] Re-enable auto-reconnecting as the network is restored.  '");
					reconnectDelay = 0;
					login(getInstance().userName, getInstance().password);

				}
			}
		}
	};


	/**
	 * The key joins APPKEY with "loggedin", e.g. "demo#app" gives "demo#apploggedin"; a null
	 * APPKEY yields "nullloggedin". commit writes synchronously.
	 */
	public static void setIsloggedin(boolean isloggedin) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
		editor.putBoolean(APPKEY+"loggedin", isloggedin);
		editor.commit();

	}

	/**
	 * Returns false while no context is set, i.e. before init or after logout.
	 */
	public static boolean getLoggedin() {
		if(applicationContext == null)
			return false;
		
		return PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(APPKEY+"loggedin", false);

	}

	public static boolean isloadingUser = false;

	public static void setApplicationInited(boolean isAppInited) {
		// Also mirrors the value into EMConfig.sandboxMode.
		applicationInited = isAppInited;
		EMConfig.sandboxMode = isAppInited;
	}

}
