package com.easemob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.easemob.chat.EMChat;
import com.easemob.chat.callbacks.ReceiveFileListener;
import com.easemob.chat.db.EaseMobMsgDB;
import com.easemob.core.ConnectionManager;
import com.easemob.core.EMConfig;
import com.easemob.core.EncryptedMessageExtension;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.Test;

public class ChatTest extends SdkTestSupport {
	final String user = newUser();
	/**
	 * Each test gets a fresh user name, and the peer's name adds "p" to it, so runs never share
	 * accounts.
	 */
	final String other = user + "p";

	/** The chat messages that reach a peer. */
	static BlockingQueue<Message> inbox(XMPPConnection peer) {
		// The queue is unbounded and filled on Smack's listener thread. Tests call poll with a
		// timeout, so a missing message gives null instead of blocking forever.
		final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
		peer.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				// The cast is safe because the filter passes only chat-type messages.
				inbox.add((Message) packet);
			}
		}, new MessageTypeFilter(Message.Type.chat));
		return inbox;
	}

	static Message chat(String to, String body) {
		// The message is addressed to the bare JID, with no resource, so the server routes it to
		// an available session.
		Message m = new Message("demo_" + to + "@localhost", Message.Type.chat);
		m.setBody(body);
		return m;
	}

	@Test
	public void sentMessageReachesThePeerUnderItsId() throws Exception {
		// The inbox is attached before login, so nothing the SDK sends can arrive before anyone is
		// listening.
		BlockingQueue<Message> inbox = inbox(peer(other));
		login(user);
		String id = EMChat.sendMessage(other, "hello");
		Message received = inbox.poll(10, TimeUnit.SECONDS);
		assertEquals("hello", received.getBody());
		// The id that sendMessage returns is the packet id on the wire. This lets a later ack name
		// the message.
		assertEquals(id, received.getPacketID());
	}

	@Test
	public void receivedMessageIsBroadcastAndSaved() throws Exception {
		XMPPConnection peer = peer(other);
		login(user);
		// The broadcast collector is registered before the peer sends, so the broadcast cannot be
		// missed.
		List<Intent> box = collect(EMConfig.MESSAGE_BOX_ACTION);
		Message m = chat(user, "hi there");
		peer.sendPacket(m);
		waitFor(() -> box.size() == 1);
		assertEquals(other, box.get(0).getStringExtra("from"));
		assertEquals(m.getPacketID(), box.get(0).getStringExtra("msgid"));
		assertEquals("hi there", box.get(0).getStringExtra("body"));
		// This opens the SDK's current database file directly with flags 0, which is read-write,
		// to check that the message was stored under its packet id.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(EaseMobMsgDB.currentDatabaseName()).getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT sender, body FROM messages WHERE msgid = ?", new String[] { m.getPacketID() });
		assertTrue(c.moveToNext());
		assertEquals(other, c.getString(0));
		assertEquals("hi there", c.getString(1));
		c.close();
		db.close();
	}

	@Test
	public void messagesSentWhileOfflineArriveAfterLogin() throws Exception {
		// The account exists but has not logged in, so the server has to hold the message until
		// presence is sent after login.
		register("demo_" + user);
		peer(other).sendPacket(chat(user, "while you were away"));
		List<Intent> box = collect(EMConfig.MESSAGE_BOX_ACTION);
		login(user);
		waitFor(() -> box.size() == 1);
		assertEquals("while you were away", box.get(0).getStringExtra("body"));
	}

	@Test
	public void encryptedMessagesAreCiphertextOnTheWire() throws Exception {
		XMPPConnection peer = peer(other);
		BlockingQueue<Message> inbox = inbox(peer);
		login(user);
		// The preference is written first because initEncryption is expected to read it when it
		// sets up encryption.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("encrypt_mode", true).commit();
		EMChat.initEncryption();
		EMChat.sendMessage(other, "secret");
		Message received = inbox.poll(10, TimeUnit.SECONDS);
		// The body on the wire must differ from the plain text, and the marker extension tells the
		// receiver to decrypt it.
		assertNotEquals("secret", received.getBody());
		assertNotNull(received.getExtension(EncryptedMessageExtension.ELEMENT, EncryptedMessageExtension.NAMESPACE));

		List<Intent> box = collect(EMConfig.MESSAGE_BOX_ACTION);
		CryptoUtils crypto = new CryptoUtils();
		// Mode 1 is the mode the SDK uses, so text encrypted here decrypts on the SDK side and is
		// broadcast as plain text.
		crypto.init(1);
		Message m = chat(user, crypto.encryptBase64String("reply"));
		m.addExtension(new EncryptedMessageExtension());
		peer.sendPacket(m);
		waitFor(() -> box.size() == 1);
		assertEquals("reply", box.get(0).getStringExtra("body"));
	}

	@Test
	public void acksAndRemoteCommandsTravelBothWays() throws Exception {
		XMPPConnection peer = peer(other);
		BlockingQueue<Message> inbox = inbox(peer);
		login(user);
		// An ack reaches the peer as a chat message whose "ack" property holds the acknowledged
		// message id.
		EMChat.ackMessage(other, "m1");
		assertEquals("m1", inbox.poll(10, TimeUnit.SECONDS).getProperty("ack"));
		EMChat.sendRemoteCommand(other, "wipe", new String[] { "a", "b" });
		Message cmd = inbox.poll(10, TimeUnit.SECONDS);
		assertEquals("wipe", cmd.getProperty("cmd"));
		// The keys travel as a serialized String array property and come back as the same array.
		assertArrayEquals(new String[] { "a", "b" }, (String[]) cmd.getProperty("keys"));

		List<Intent> acks = collect(EaseMobService.getBroadcastAckAction());
		List<Intent> cmds = collect(EaseMobService.getBroadcastCmdAction());
		List<Intent> box = collect(EMConfig.MESSAGE_BOX_ACTION);
		Message ack = new Message("demo_" + user + "@localhost", Message.Type.chat);
		ack.setProperty("ack", "m2");
		peer.sendPacket(ack);
		// The received command is re-addressed and sent back, so the SDK sees exactly the
		// properties it produced.
		cmd.setTo("demo_" + user + "@localhost");
		peer.sendPacket(cmd);
		waitFor(() -> acks.size() == 1 && cmds.size() == 1);
		assertEquals("m2", acks.get(0).getStringExtra("msgid"));
		assertEquals(other, cmds.get(0).getStringExtra("from"));
		assertEquals("wipe", cmds.get(0).getStringExtra("cmd"));
		assertArrayEquals(new String[] { "a", "b" }, cmds.get(0).getStringArrayExtra("keys"));
		// Acks and commands go out on their own broadcast actions only and never reach the message
		// box.
		assertTrue(box.isEmpty());
	}

	/**
	 * Records a receive-file listener's callbacks. The fields are volatile and the list is
	 * copy-on-write because transfers report on other threads while the test thread polls.
	 */
	static class FileRecorder implements ReceiveFileListener {
		final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
		volatile String path;
		volatile EaseMobException failure;

		public void onProgress(int p) {
			progress.add(p);
		}

		public void onSuccess(String localPath) {
			path = localPath;
		}

		public void onFailure(EaseMobException e) {
			failure = e;
		}
	}

	/** Offers the user a file of the given name and announced size, and sends the bytes. */
	OutgoingFileTransfer send(XMPPConnection peer, byte[] bytes, String name, long size) {
		// Stream initiation needs a full JID, so the offer goes to the user's resource and not to
		// the bare address.
		OutgoingFileTransfer transfer = new FileTransferManager(peer).createOutgoingFileTransfer("demo_" + user + "@localhost/EaseMob");
		// sendStream returns at once and sends in the background. The announced size can differ
		// from the real byte count, which lets a test cut a transfer short.
		transfer.sendStream(new ByteArrayInputStream(bytes), name, size, "a file");
		return transfer;
	}

	@Test
	public void receivedFileIsSavedUnderTheUsersFolder() throws Exception {
		XMPPConnection peer = peer(other);
		login(user);
		FileRecorder listener = new FileRecorder();
		EMChat.addReceiveFileListener(listener);
		byte[] bytes = new byte[20000];
		// The seed is fixed, so the 20000 bytes are the same on every run and can be compared
		// after saving.
		new java.util.Random(1).nextBytes(bytes);
		send(peer, bytes, "f.bin", bytes.length);
		waitFor(() -> listener.path != null);
		assertArrayEquals(bytes, Files.readAllBytes(Paths.get(listener.path)));
		assertTrue(listener.path.contains("/demo/" + user + "/"));
		// The last progress value must be 100, meaning progress is reported as a percentage and
		// ends when the file is complete.
		assertEquals(Integer.valueOf(100), listener.progress.get(listener.progress.size() - 1));

		EMChat.removeReceiveFileListener(listener);
		// With no listener registered, the SDK is expected to refuse the offer and not save the
		// file.
		OutgoingFileTransfer refused = send(peer, bytes, "f.bin", bytes.length);
		waitFor(() -> refused.isDone());
		assertEquals(FileTransfer.Status.refused, refused.getStatus());
	}

	@Test
	public void transferThatCannotBeSavedGivesFailure() throws Exception {
		XMPPConnection peer = peer(other);
		login(user);
		FileRecorder listener = new FileRecorder();
		EMChat.addReceiveFileListener(listener);
		// The name points into a folder that does not exist, so saving is expected to fail and
		// onFailure is called.
		send(peer, new byte[100], "no-such-folder/f.bin", 100);
		waitFor(() -> listener.failure != null);
		// The failure is cleared so that the next wait observes only the second transfer.
		listener.failure = null;
		// 5000 bytes are announced but only 1000 are sent, so the stream ends early and that must
		// also be reported as a failure.
		send(peer, new byte[1000], "cut.bin", 5000);
		waitFor(() -> listener.failure != null);
		assertEquals(null, listener.path);
	}

	@Test
	public void messagesToTheBareJidArriveAfterAReconnection() throws Exception {
		XMPPConnection peer = peer(other);
		login(user);
		XMPPConnection connection = ConnectionManager.getInstance().getConnection();
		// The private socket field is read by reflection so the test can drop the connection under
		// Smack without calling disconnect, the way a network loss would.
		Field socket = XMPPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		CountDownLatch cut = new CountDownLatch(1);
		connection.addConnectionListener(new AbstractConnectionListener() {
			// reconnectingIn is called only when Smack's reconnection logic has noticed the loss.
			// The latch proves the drop was seen before the test reconnects.
			public void reconnectingIn(int seconds) {
				cut.countDown();
			}
		});
		((Socket) socket.get(connection)).close();
		assertTrue(cut.await(5, TimeUnit.SECONDS));
		connection.connect(); // as Smack's reconnection manager does, sooner
		List<Intent> got = collect(EMConfig.MESSAGE_BOX_ACTION);
		// The message goes to the bare JID, so it arrives only if available presence was sent
		// again after the reconnection.
		peer.sendPacket(chat(user, "back"));
		waitFor(() -> got.size() == 1);
		assertEquals("back", got.get(0).getStringExtra("body"));
	}
}
