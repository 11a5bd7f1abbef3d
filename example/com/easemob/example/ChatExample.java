/*
 * Drives the SDK end to end against an XMPP server on localhost port 5222, with a plain Smack
 * connection playing the second phone. Every observation goes into one queue: packets the phone
 * receives, its room invitations, message broadcasts the app gets and the login outcome. The test
 * steps through that queue with print(), which idles Robolectric's main looper between polls so
 * that work posted to the main thread can run. The phone accounts are made before the SDK logs in,
 * and the service is created first so the managers built by EaseMobService.onCreate exist.
 */
package com.easemob.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.easemob.EaseMob;
import com.easemob.EaseMobService;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMUser;
import com.easemob.chat.callbacks.LoginCallBack;
import com.easemob.chat.domain.EMUserBase;
import com.easemob.chat.domain.Group;
import com.easemob.core.EMConfig;
import com.easemob.exceptions.EaseMobException;
import com.easemob.group.GroupManager;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One short app flow on Robolectric as the host: the app logs in as alice, chats with bob (a
 * plain Smack client standing for another phone), makes a group with him and logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
	/**
	 * Written from Smack's listener threads, the broadcast receiver and the login callback, so it
	 * is a thread-safe queue; print() is its only reader.
	 */
	final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		EaseMob.DEBUG_ENABLED = false;
		XMPPConnection bob = phone("demo_bob");
		// Only Message packets are queued, and they arrive on Smack's own thread, not the main
		// looper.
		bob.addPacketListener(p -> events.add(p), new PacketTypeFilter(Message.class));
		MultiUserChat.addInvitationListener(bob, (conn, room, inviter, reason, password, message) -> events.add("invited to " + room));
		// This only makes sure the demo_alice account exists, since phone() creates it. By
		// EMUser's naming, that account is app user alice under app key demo. The connection is
		// dropped at once so the SDK can log in as that account.
		phone("demo_alice").disconnect();

		EaseMob.init(app);
		Robolectric.buildService(EaseMobService.class).create();
		// Catches each message that EaseMobChatManager.broadcastMsg announces with
		// EMConfig.MESSAGE_BOX_ACTION, reading its "from" and "body" extras.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add("app got from " + intent.getStringExtra("from") + ": " + intent.getStringExtra("body"));
			}
		}, new IntentFilter(EMConfig.MESSAGE_BOX_ACTION), Context.RECEIVER_EXPORTED);
		// Success and failure both queue a line, so the print() below returns whichever outcome
		// comes. Progress tips are only printed and never end a wait.
		EaseMob.login("alice", "pw", new LoginCallBack() {
			public void onSuccess(Object o) {
				events.add("login: success as " + EaseMobService.bareJid);
			}

			public void onFailure(EaseMobException e) {
				events.add("login: failure " + e);
			}

			public void onProgress(String tips) {
				System.out.println("login: " + tips);
			}
		});
		print();

		String id = EMChat.sendMessage("bob", "Hello Bob");
		System.out.println("alice sent message " + id);
		// The next event is expected to be the phone's copy of "Hello Bob". Its sender is the
		// app's full JID, so the reply below goes to that exact resource.
		Message received = (Message) print();
		Message reply = new Message(received.getFrom(), Message.Type.chat);
		reply.setBody("Hi Alice");
		bob.sendPacket(reply);
		// Expects the app's broadcast for the reply, which arrives through ChatListener and
		// broadcastMsg.
		print();

		// The time suffix gives each run a new group id, so a room from an earlier run is not
		// reused.
		String groupId = "friends" + System.currentTimeMillis();
		Group group = new Group(groupId, "Friends", EaseMobService.bareJid, "alice and bob", true, new String[0]);
		// The member JID comes from generateJid: app key "demo" and user "bob" give "demo_bob"
		// followed by EaseMob.DOMAIN_SUFFIX.
		group.setUsers(Collections.singletonList(new EMUserBase(EMUser.generateJid("demo", "bob"), "bob")));
		GroupManager.getInstance().createGroup(group);
		System.out.println("group created on the app server: "
				+ EMUser.getRESTClient(EaseMob.ORGKEY, EaseMob.APPKEY).queryChatRoom(groupId).getName());
		Object event;
		// Skips any events queued before the invitation string added by the listener registered
		// above.
		do {
			event = print();
		} while (!(event instanceof String && ((String) event).startsWith("invited")));
		// Recovers the room address by dropping the "invited to " prefix that the invitation
		// listener put in front.
		String room = ((String) event).substring("invited to ".length());
		// The nickname is a full JID so that convertJIDToUserName reads the room sender
		// "room/demo_bob@localhost" as "bob".
		new MultiUserChat(bob, room).join("demo_bob@localhost");
		GroupManager.getInstance().sendGroupMessage(groupId, "Hello group");
		// Stops at the first groupchat message with a body, which is the room delivering "Hello
		// group" to the phone, or at null once print() gives up.
		do {
			event = print();
		} while (event != null && !(event instanceof Message && ((Message) event).getBody() != null
				&& ((Message) event).getType() == Message.Type.groupchat));

		EaseMob.logout();
		System.out.println("logged out, logged in is now " + EaseMob.getLoggedin());
		bob.disconnect();
	}

	/** Waits for the next event, idling the app's main looper, and prints it. */
	Object print() throws InterruptedException {
		Object event = null;
		// At most 200 rounds of 50 ms, about ten seconds, before returning null. Idling comes
		// first in each round so that main-thread posts which produce events get to run.
		for (int i = 0; i < 200 && event == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			event = events.poll(50, TimeUnit.MILLISECONDS);
		}
		if (event instanceof Message) {
			Message m = (Message) event;
			System.out.println("bob got " + m.getType() + " from " + m.getFrom() + ": " + m.getBody());
		} else {
			System.out.println(event);
		}
		return event;
	}

	static XMPPConnection phone(String account) throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
		// Plain, unencrypted connection to the local test server on port 5222.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		try {
			// Account creation fails when the account already exists; that failure is ignored so
			// repeated runs reuse the account.
			new AccountManager(connection).createAccount(account, "pw");
		} catch (XMPPException e) {
			// made by an earlier run
		}
		// Every phone logs in with the resource "phone", so its full JID ends in "/phone".
		connection.login(account, "pw", "phone");
		return connection;
	}
}
