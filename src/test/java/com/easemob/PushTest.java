/*
 * Tests the SDK's push path end to end against a local PushServer on port 7894 and the chat server
 * on localhost. Before each test a fresh server starts, a random serial makes the device new, and
 * a receiver records every ordered PUSH_INTENT_ACTION broadcast into the shared ordered list.
 * Tests then drive EaseMobPush.init, stopPush and resumePush or a chat login, publish through
 * admin-owned pubsub nodes, and poll with waitFor until broadcasts or shadow notifications appear.
 * The @After method stops the server and resets the static EaseMob flags, so the next test starts
 * outside push mode.
 */
package com.easemob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.easemob.core.ConnectionManager;
import com.easemob.core.EMConfig;
import com.easemob.exceptions.EMResourceNotExistException;
import com.easemob.exceptions.EaseMobException;
import com.easemob.push.EaseMobPush;
import com.easemob.push.EaseMobPushManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import pushserver.PushServer;

public class PushTest extends SdkTestSupport {
	/**
	 * This is the name of a node config field, not a value; adminNode pairs it with "normal".
	 */
	private static final String NORMAL = "pubsub#notification_type";
	private PushServer pushServer;
	/** The ordered PUSH_INTENT_ACTION broadcasts. */
	private final List<Intent> ordered = new CopyOnWriteArrayList<Intent>();

	@Before
	public void startPushServer() throws Exception {
		pushServer = PushServer.start("localhost", "localhost", 7894);
		// Each test gets a new random serial, so no two tests run as the same device.
		ShadowSystemProperties.override("ro.serialno", newUser()); // a fresh device
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Only ordered deliveries are kept, in arrival order; registrations() and the
				// index reads in the tests depend on that.
				if (isOrderedBroadcast()) {
					ordered.add(intent);
				}
			}
		}, new IntentFilter(EaseMobPush.PUSH_INTENT_ACTION), Context.RECEIVER_EXPORTED);
	}

	@After
	public void stopPushServer() {
		pushServer.stop();
		// These are static, so they would otherwise carry push mode and debug output into the next
		// test in the same JVM.
		EaseMob.isPushMode = false;
		EMConfig.debugEnabled = false;
	}

	/** The host's part after EaseMobPush.init: the service, then the login. */
	private void awaitPushLogin() throws Exception {
		Robolectric.buildService(EaseMobService.class).create();
		waitFor(() -> EaseMob.getLoggedin() && ConnectionManager.isConnected());
	}

	/** A node as pushadmin (a server admin, so owner of every node), made with the config when missing. */
	private LeafNode adminNode(String name, String... config) throws Exception {
		XMPPConnection c = connect();
		peers.add(c);
		try {
			// createAccount throws once the account exists, which is ignored so that any later
			// test can still log in as the admin.
			new AccountManager(c).createAccount(PushServer.ADMIN, PushServer.ADMIN);
		} catch (XMPPException e) { // made before
		}
		c.login(PushServer.ADMIN, PushServer.ADMIN, "test");
		PubSubManager mgr = new PubSubManager(c, "pubsub.localhost");
		try {
			// getNode throws when the node is missing, which leads to creation; an existing node
			// keeps its old config, and the config given here is ignored.
			return (LeafNode) mgr.getNode(name);
		} catch (XMPPException e) {
			Form form = new Form(Form.TYPE_SUBMIT);
			// Starting at -2 adds FORM_TYPE first, then one field per name and value pair. For
			// example, config (NORMAL, "normal") gives i=-2 for FORM_TYPE, then i=0 for
			// notification_type=normal, and stops at i=2. An odd count of config strings fails on
			// config[i + 1].
			for (int i = -2; i < config.length; i += 2) {
				FormField field = new FormField(i < 0 ? "FORM_TYPE" : config[i]);
				field.addValue(i < 0 ? "http://jabber.org/protocol/pubsub#node_config" : config[i + 1]);
				form.addField(field);
			}
			return (LeafNode) mgr.createNode(name, form);
		}
	}

	private static void push(LeafNode node, String text) throws XMPPException {
		// A null item id leaves the id to the server, and the text goes into the entry element as
		// it is, so any markup in it becomes XML.
		node.send(new PayloadItem<SimplePayload>(null, new SimplePayload("entry", "easemob:pubsub", "<entry xmlns='easemob:pubsub'>"
				+ text + "</entry>")));
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private String text(int id) {
		Notification n = notification(id);
		// Gives null when no notification has this id; an absent text gives the string "null".
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The texts of the notifications shown. */
	private List<String> texts() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
				.map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).collect(Collectors.toList());
	}

	private int registrations() {
		int n = 0;
		for (Intent intent : ordered) {
			// The default of -1 means an intent with no type is never counted.
			n += intent.getIntExtra(EaseMobPush.PUSH_INTENT_TYPE, -1) == EaseMobPush.PUSH_TYPE_REGISTRATION ? 1 : 0;
		}
		return n;
	}

	@Test
	public void freshDeviceRegistersLogsInAndGetsPushes() throws Exception {
		EaseMobPush.init(app);
		awaitPushLogin();
		// Exactly one registration must happen for a new device.
		assertEquals(1, registrations());
		String regId = ordered.get(0).getStringExtra(EaseMobPush.PUSH_REGISTRATION_ID);
		assertEquals(regId + "@localhost", EaseMobService.bareJid);

		LeafNode demo = adminNode("demo", NORMAL, "normal");
		// A "[sub:msg:...]" payload must come as an ordered message broadcast carrying "hello", as
		// the second entry after the registration.
		push(demo, "[sub:msg:hello]");
		waitFor(() -> ordered.size() == 2);
		assertEquals(EaseMobPush.PUSH_TYPE_MESSAGE, ordered.get(1).getIntExtra(EaseMobPush.PUSH_INTENT_TYPE, -1));
		assertEquals("hello", ordered.get(1).getStringExtra(EaseMobPush.PUSH_MESSAGE));
		// A "[sub:...]" payload is shown as a notification with the bracketed text ("hi"); a plain
		// payload is shown with its whole text.
		push(demo, "[sub:hi]rest");
		waitFor(() -> texts().contains("hi"));
		push(demo, "plain");
		waitFor(() -> texts().contains("plain"));
		// Only the "hi" and "plain" notifications are listed, so the msg push left no notification
		// of its own.
		assertEquals(2, texts().size());
	}

	@Test
	public void registeredDevicePingsAndLogsInAgainAfterStopPush() throws Exception {
		EaseMobPush.init(app);
		awaitPushLogin();
		String jid = EaseMobService.bareJid;
		LeafNode demo = adminNode("demo", NORMAL, "normal");
		push(demo, "before");
		waitFor(() -> texts().contains("before"));
		EaseMobPush.stopPush(app);
		waitFor(() -> !EaseMob.getLoggedin() && !ConnectionManager.isConnected());

		EaseMobPush.resumePush(app);
		awaitPushLogin();
		// Resuming must reuse the earlier identity: the same JID, and still just one registration
		// broadcast.
		assertEquals(jid, EaseMobService.bareJid);
		assertEquals(1, registrations());
		push(demo, "after");
		waitFor(() -> texts().contains("after"));
		assertTrue(texts().contains("before"));
		// The logs must show a successful ping after the resume.
		waitFor(() -> ShadowLog.getLogsForTag("EaseMobPush").stream().anyMatch(l -> l.msg.contains("201 ok for ping")));
	}

	@Test
	public void chatUserGetsPushesLiveAndThoseKeptWhileOffline() throws Exception {
		LeafNode demo = adminNode("demo", NORMAL, "normal");
		String user = newUser();
		login(user);
		long t0 = System.currentTimeMillis();
		push(demo, "live");
		// 2999 is the notification id that a chat-mode push is shown under.
		waitFor(() -> "live".equals(text(2999)));
		assertTrue(notification(2999).when >= t0);

		EaseMob.logout();
		waitFor(() -> !ConnectionManager.isConnected());
		// After this pause, t0 - 1000 falls after the logout, so the window checked below leaves
		// out any time from before the user went offline.
		Thread.sleep(1000);
		t0 = System.currentTimeMillis();
		push(demo, "away");
		long t1 = System.currentTimeMillis();
		// The logout leaves the SDK needing init and the service again before a new login.
		initSdk();
		EaseMob.login(user, "pw");
		waitFor(() -> "away".equals(text(2999)));
		long when = notification(2999).when;
		// The time must lie between the push and the end of publishing, with 1000 ms of slack
		// below t0; a stamp taken at the later login would fall outside.
		assertTrue(t0 + " <= " + when + " <= " + t1, when >= t0 - 1000 && when <= t1);
	}

	@Test
	public void publishReachesSubscribersWhoSubscribeOnceAndMissingNodeFails() throws Exception {
		login(newUser());
		EaseMobPushManager manager = EaseMobPushManager.getInstance();
		try {
			// A random name makes sure no such node exists.
			manager.publish("demo" + newUser(), "lost");
			fail("published to a missing node");
		} catch (EMResourceNotExistException expected) {
		}
		XMPPConnection c = ConnectionManager.getInstance().getConnection();
		try {
			EaseMobPushManager.subscribeToChannel("demo" + newUser(), c);
			fail("subscribed to a missing node");
		} catch (EaseMobException expected) {
			// A missing node must surface as an EaseMobException whose message is the code "404".
			assertEquals("404", expected.getMessage());
		}

		String name = "demo" + newUser();
		// An open publish model lets the logged-in user publish to a node that the admin owns.
		adminNode(name, "pubsub#publish_model", "open");
		final int[] subscribes = { 0 };
		// Counts the outgoing stanzas with a subscribe element, so the second call below must send
		// none.
		c.addPacketInterceptor(p -> subscribes[0] += p.toXML().contains("<subscribe ") ? 1 : 0, null);
		EaseMobPushManager.subscribeToChannel(name, c);
		EaseMobPushManager.subscribeToChannel(name, c);
		assertEquals(1, subscribes[0]);
		// Checked by the connection's full user JID.
		assertTrue(EaseMobPushManager.getIsSubscribed(c.getUser()));

		manager.publish(name, "news");
		// A publish made by the subscriber itself still comes back to it as a chat-mode
		// notification.
		waitFor(() -> "news".equals(text(2999)));
	}
}
