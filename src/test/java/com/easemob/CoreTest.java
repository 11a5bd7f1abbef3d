package com.easemob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.easemob.chat.EMChat;
import com.easemob.chat.UserUtil;
import com.easemob.chat.callbacks.ConnectionListener;
import com.easemob.chat.callbacks.ContactListener;
import com.easemob.chat.callbacks.LoginCallBack;
import com.easemob.core.ConnectionManager;
import com.easemob.core.EMConfig;
import com.easemob.core.HeartBeatReceiver;
import com.easemob.core.PingPacket;
import com.easemob.exceptions.EMNetworkUnconnectedException;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Tests of SDK setup and session handling. They cover init from the manifest, login with and
 * without a callback, retries and waiting for connectivity, logout, the heartbeat, cached
 * preferences, and per-user folder paths. Recorder logs what reaches the app's listeners as
 * strings, so each test can wait on or check the order of events.
 */
public class CoreTest extends SdkTestSupport {

	/** Records what reaches the app's listeners and callbacks, one line an event. */
	static class Recorder implements LoginCallBack, ConnectionListener, ContactListener {
		/**
		 * A copy-on-write list because SDK threads append while the test thread reads.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		volatile EaseMobException failure;

		public void onSuccess(Object e) {
			events.add("success");
		}

		public void onFailure(EaseMobException e) {
			failure = e;
		}

		public void onProgress(String tips) {
			events.add("progress");
		}

		public void onConnected() {
			events.add("connected");
		}

		public void onDisConnected(String error) {
			events.add("disconnected");
		}

		public void onReConnecting() {
		}

		public void onConnecting(String tips) {
		}

		public void onReConnected() {
		}

		public void onContactUpdated(String[] ids) {
			events.add("updated " + String.join(",", ids));
		}

		public void onContactAdded(String[] ids) {
			events.add("added " + String.join(",", ids));
		}

		public void onContactDeleted(String[] ids) {
			events.add("deleted " + String.join(",", ids));
		}
	}

	@Test
	public void initReadsTheManifestWhoseAppKeyWins() {
		// The app key passed here is "other", yet APPKEY stays "demo", which shows that the
		// manifest value takes precedence over the argument.
		EaseMob.init(app, "other");
		assertEquals("demo", EaseMob.APPKEY);
		assertEquals("localhost", EaseMob.HOST);
		assertEquals("@localhost", EaseMob.DOMAIN_SUFFIX);
		assertEquals("http://localhost/api", EaseMob.EASEMOB_API_URL);
		assertEquals("demo", EMConfig.serverPath);
		assertTrue(UserUtil.getHistoryPath().isDirectory());
		assertEquals(EaseMobService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aMissingManifestKeyIsReported() throws Exception {
		// The domain key is removed from the manifest's metadata before init, so init must log
		// that it is not set under the "EaseMob" tag.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.remove(EaseMob.CONFIG_EASEMOB_CHAT_DOMAIN);
		EaseMob.init(app);
		assertTrue(ShadowLog.getLogsForTag("EaseMob").stream().anyMatch(l -> l.msg.contains(EaseMob.CONFIG_EASEMOB_CHAT_DOMAIN + " is not set")));
	}

	@Test
	public void loginReportsProgressThenSuccessAndRegistersQueuedListeners() throws Exception {
		Recorder queued = new Recorder();
		// These listeners are added before any login, so they must be kept and registered once the
		// connection exists. The test waits for their connected event.
		EaseMob.getInstance().addConnectionListener(queued);
		EaseMob.getInstance().addContactListener(queued);
		String user = newUser();
		// The peer account for user+"b" must exist so that the roster entries created below refer
		// to a real user.
		peer(user + "b");
		Recorder callback = new Recorder();
		register("demo_" + user);
		// A stale current user name is stored first, so the assertion below proves that login
		// overwrites it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(EaseMob.PREF_CURRENT_USERNAME, "before").commit();
		initSdk();
		EaseMob.login(user, "pw", callback);
		waitFor(() -> callback.events.contains("success") && queued.events.contains("connected"));
		// The callback hears progress before success.
		assertEquals("progress", callback.events.get(0));
		assertEquals(user, EaseMob.getCurrentUserName(app));
		assertTrue(EaseMob.getLoggedin());
		// The bare JID has the form "demo_" + name + "@localhost".
		assertEquals("demo_" + user + "@localhost", EaseMobService.bareJid);

		Roster roster = ConnectionManager.getInstance().getConnection().getRoster();
		// A new entry produces "added". Creating it again with a different name produces
		// "updated". Removing it produces "deleted". Listeners get plain user names, without the
		// "demo_" prefix or the domain.
		roster.createEntry("demo_" + user + "b@localhost", "b", null);
		waitFor(() -> queued.events.contains("added " + user + "b"));
		roster.createEntry("demo_" + user + "b@localhost", "bee", null);
		waitFor(() -> queued.events.contains("updated " + user + "b"));
		roster.removeEntry(roster.getEntry("demo_" + user + "b@localhost"));
		waitFor(() -> queued.events.contains("deleted " + user + "b"));

		Recorder late = new Recorder();
		// A listener added while already connected must still get connected.
		EaseMob.getInstance().addConnectionListener(late);
		waitFor(() -> late.events.contains("connected"));
		EaseMob.logout();
		waitFor(() -> queued.events.contains("disconnected") && !ConnectionManager.isConnected());
		assertFalse(EaseMob.getLoggedin());
		assertEquals(EaseMobService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// A second logout while already logged out must not throw.
		EaseMob.logout();
	}

	@Test
	public void loginFailuresReachTheCallback() throws Exception {
		String user = newUser();
		register("demo_" + user);
		initSdk();
		Recorder wrongPassword = new Recorder();
		EaseMob.login(user, "wrong", wrongPassword);
		waitFor(() -> wrongPassword.failure != null);
		assertFalse(EaseMob.getLoggedin());

		// Clearing the active network makes the next login fail at once with the network-specific
		// exception and not a server error.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Recorder noNetwork = new Recorder();
		EaseMob.login(user, "pw", noNetwork);
		waitFor(() -> noNetwork.failure != null);
		assertTrue(noNetwork.failure instanceof EMNetworkUnconnectedException);
	}

	@Test
	public void withoutCallbackLoginRetriesWithLongerDelays() throws Exception {
		String user = newUser();
		initSdk();
		// The account does not exist yet, so this login without a callback fails and keeps
		// retrying. The wait shows the retry delay has grown to 2000 ms.
		EaseMob.login(user, "pw");
		waitFor(() -> EaseMob.reconnectDelay == 2000);
		register("demo_" + user);
		waitFor(() -> EaseMob.getLoggedin());
		// A successful login resets the retry delay to 0.
		assertEquals(0, EaseMob.reconnectDelay);
	}

	@Test
	public void withoutNetworkLoginWaitsForConnectivity() throws Exception {
		String user = newUser();
		register("demo_" + user);
		initSdk();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		EaseMob.login(user, "pw");
		// With no network the delay is 1000 ms. The 1500 ms sleep confirms that no login happened
		// during that time.
		waitFor(() -> EaseMob.reconnectDelay == 1000);
		Thread.sleep(1500);
		assertFalse(EaseMob.getLoggedin());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Once the network is back, the connectivity broadcast is what triggers the next login
		// attempt.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> EaseMob.getLoggedin());
	}

	@Test
	public void logoutEndsTheWaitForConnectivity() throws Exception {
		initSdk();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		EaseMob.login(newUser(), "pw");
		Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The wait for connectivity is a registered receiver, and the test waits until it exists.
		waitFor(() -> !shadowOf(app).getReceiversForIntent(connectivity).isEmpty());
		EaseMob.logout();
		// logout must unregister that receiver, so a later network change starts no login.
		assertTrue(shadowOf(app).getReceiversForIntent(connectivity).isEmpty());
	}

	@Test
	public void chatLogoutClosesAConnectionNotYetOnline() throws Exception {
		login(newUser());
		// Marking the session as not online covers the case where logout has to close a connection
		// that never sent presence.
		ConnectionManager.getInstance().setOnline(false);
		EMChat.logout();
		assertFalse(ConnectionManager.getInstance().getConnection().isConnected());
	}

	@Test
	public void heartBeatPingsOnlyWhileEnabled() throws Exception {
		login(newUser());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// login scheduled an alarm whose intent targets HeartBeatReceiver.
		assertEquals(HeartBeatReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		final List<Packet> sent = new CopyOnWriteArrayList<Packet>();
		ConnectionManager.getInstance().getConnection().addPacketSendingListener(new PacketListener() {
			public void processPacket(Packet packet) {
				sent.add(packet);
			}
		}, p -> p instanceof PingPacket);
		// The receiver is called directly instead of waiting three minutes. While the session is
		// enabled it must send exactly one PingPacket.
		new HeartBeatReceiver().onReceive(app, new Intent());
		waitFor(() -> sent.size() == 1);
		EaseMob.logout();
		waitFor(() -> !ConnectionManager.isEnabled());
		assertNull(alarms.getNextScheduledAlarm());
		new HeartBeatReceiver().onReceive(app, new Intent());
		// After logout the alarm is gone. The 300 ms sleep gives a stray ping time to appear
		// before the count is checked.
		Thread.sleep(300);
		assertEquals(1, sent.size());
	}

	@Test
	public void preferencesAreCachedUntilReset() throws Exception {
		String user = newUser();
		login(user);
		assertEquals(user, EaseMob.getCurrentUserName(app));
		assertTrue(EaseMob.getNotificationEnable() && EaseMob.getNoticedBySound() && EaseMob.getNoticedByVibrate());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(EaseMob.PREF_NOTIFICATION_ENABLE, false)
				.putBoolean(EaseMob.PREF_NOTIFICATION_BY_SOUND, false).putBoolean(EaseMob.PREF_NOTIFICATION_BY_VIBRATE, false)
				.putBoolean(EaseMob.PREF_PLAY_SPEAKER, false).putString(EaseMob.PREF_COMPANYKEY, "acme").commit();
		// The notification flags keep their cached true values after the preferences change, until
		// each reset method reloads its value.
		assertTrue(EaseMob.getNotificationEnable() && EaseMob.getNoticedBySound() && EaseMob.getNoticedByVibrate());
		EaseMob.resetNotificationEnable();
		EaseMob.resetNoticedBySound();
		EaseMob.resetNoticedByVibrate();
		EaseMob.resetUseSpeakder();
		assertFalse(EaseMob.getNotificationEnable() || EaseMob.getNoticedBySound() || EaseMob.getNoticedByVibrate()
				|| EaseMob.getUseSpeaker());
		// The company key is not cached, so it reflects the stored "acme" right away.
		assertEquals("acme", EaseMob.getCompanyKey());
		EaseMob.APPKEY = "other";
		// With a different APPKEY the user reads as logged out, so the logged-in state depends on
		// the app key. The key is restored immediately.
		assertFalse(EaseMob.getLoggedin());
		EaseMob.APPKEY = "demo";
		EaseMob.setApplicationInited(true);
		// Marking the application as initialized is expected to switch EMConfig into sandbox mode.
		// The flag is cleared again for later tests.
		assertTrue(EMConfig.sandboxMode);
		EaseMob.setApplicationInited(false);
	}

	@Test
	public void userFoldersArePerServerAndSession() {
		String stored = newUser();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(EaseMob.PREF_CURRENT_USERNAME, stored).commit();
		EaseMob.init(app);
		// After init, the stored user's voice folder exists under external storage at
		// /Android/data/com.easemob/<serverPath>/<user>.
		assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "/Android/data/com.easemob/demo/" + stored + "/voice").isDirectory());
		assertEquals("http://localhost/storage/share/demo/f.txt", UserUtil.getNetdiskRemotePath("demo", "f.txt"));
		// The session id replaces the user part of every path. For example, the message store for
		// "bob" becomes base/chat/bob/Msg.db.
		EMConfig.setSessionId("alice");
		File base = new File(android.os.Environment.getExternalStorageDirectory(), "/Android/data/com.easemob/demo/alice");
		assertEquals(new File(base, "image"), UserUtil.getImagePath());
		assertEquals(new File(base, "chat/bob/Msg.db"), UserUtil.getMessagePath("bob"));
		assertTrue(UserUtil.getNetdiskDownloadPath("f.txt").getParentFile().isDirectory());
		assertNotNull(UserUtil.getMeetingPath("g1").getParentFile().listFiles());
		// With serverPath null, that level is dropped, giving
		// /Android/data/com.easemob/alice/voice.
		EMConfig.serverPath = null;
		assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "/Android/data/com.easemob/alice/voice"),
				UserUtil.getVoicePath());
		// A temp file keeps the original name and adds ".tmp".
		assertArrayEquals(new String[] { "Msg.db.tmp" }, new String[] { UserUtil.getTempPath(new File("Msg.db")).getName() });
	}
}
