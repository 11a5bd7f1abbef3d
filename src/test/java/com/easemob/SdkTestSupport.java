package com.easemob;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;


import com.easemob.chat.callbacks.LoginCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the SDK under Robolectric, against the Prosody that server/start.sh runs:
 * accounts made by in-band registration, plain Smack peers, and waiting on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final List<XMPPConnection> peers = new CopyOnWriteArrayList<XMPPConnection>();

	/** A user name no other test uses. */
	protected static String newUser() {
		// "u" plus 10 hex digits, e.g. "u3f2a9c01bd".
		return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	}

	protected static XMPPConnection connect() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
		// Plain TCP without TLS to the local server.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		return connection;
	}

	protected static void register(String account) throws Exception {
		XMPPConnection connection = connect();
		try {
			new AccountManager(connection).createAccount(account, "pw");
		} catch (XMPPException e) {
			// An existing account (conflict) is accepted, so one name can be registered more than
			// once. Any other error fails the test.
			assertTrue(String.valueOf(e), String.valueOf(e).contains("conflict"));
		}
		connection.disconnect();
	}

	/** A second client, with plain Smack, logged in as the account "demo_<user>". */
	protected XMPPConnection peer(String user) throws Exception {
		// login() registers this same "demo_" account before it signs in through
		// EaseMob.login(user).
		register("demo_" + user);
		XMPPConnection connection = connect();
		connection.login("demo_" + user, "pw", "peer");
		peers.add(connection);
		return connection;
	}

	protected void initSdk() {
		EaseMob.init(app);
		Robolectric.buildService(EaseMobService.class).create();
		// Runs the main-looper work that init and service creation posted.
		idle();
	}

	/** Registers the user and logs in through EaseMob.login, as an app does. */
	protected void login(String user) throws Exception {
		register("demo_" + user);
		initSdk();
		// Holds "ok" or the EaseMobException; it stays null until a callback runs.
		final Object[] result = new Object[1];
		EaseMob.login(user, "pw", new LoginCallBack() {
			public void onSuccess(Object datum) {
				result[0] = "ok";
			}

			public void onFailure(EaseMobException e) {
				result[0] = e;
			}

			public void onProgress(String tips) {
			}
		});
		waitFor(() -> result[0] != null);
		assertTrue(String.valueOf(result[0]), "ok".equals(result[0]));
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for 20 seconds at most. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each idle, so one that already holds returns at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			// Gives the network threads time between idles.
			Thread.sleep(50);
		}
	}

	/** The broadcasts of an action that reach the app from now on. */
	protected List<Intent> collect(String action) {
		final List<Intent> intents = new CopyOnWriteArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, new IntentFilter(action), Context.RECEIVER_EXPORTED);
		return intents;
	}

	@After
	public void tearDownSdk() throws Exception {
		// Flushes posted work before the logout, so the logout sees the final state.
		idle();
		if (EaseMob.applicationContext != null) {
			// a full logout also after a test that did not log in, so the next init binds anew
			EaseMob.setIsloggedin(true);
		}
		EaseMob.logout();
		for (XMPPConnection peer : peers) {
			// Smack 3.2.1's writer can miss the wake-up of its shutdown, and disconnect then waits for good
			Thread thread = new Thread(peer::disconnect);
			// A disconnect that hangs then cannot keep the JVM from exiting.
			thread.setDaemon(true);
			thread.start();
		}
		idle();
	}
}
