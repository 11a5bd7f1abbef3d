/*
 * Chat side of the SDK, built by EaseMobService.onCreate and tied to a logged-in connection by
 * init. init adds a ChatListener for chat messages, a roster listener that reports contact changes
 * as user names, and a file transfer listener. It also reads the encryption preference and
 * prepares the static crypto helper. The send methods use the connection manager stored by init,
 * so init must run first. The static broadcastMsg is the shared path that decrypts, stores and
 * announces an incoming message. The listener lists are copy-on-write, so the app can change them
 * while Smack or transfer threads iterate.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.easemob.EaseMob;
import com.easemob.EaseMobService;
import com.easemob.chat.callbacks.ConnectionListener;
import com.easemob.chat.callbacks.ContactListener;
import com.easemob.chat.callbacks.ReceiveFileListener;
import com.easemob.chat.db.EaseMobMsgDB;
import com.easemob.chat.domain.Group;
import com.easemob.chat.domain.MessageFactory;
import com.easemob.core.ConnectionManager;
import com.easemob.core.EMConfig;
import com.easemob.core.EncryptedMessageExtension;
import com.easemob.exceptions.EaseMobException;
import com.easemob.push.EaseMobPushManager;
import com.easemob.util.CryptoUtils;
import com.easemob.util.EMLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

/**
 * Chat on the SDK's connection: messages, contacts, connection events and received files.
 */
public class EaseMobChatManager {
	private static final String TAG = "chat";
	public static final String PROPERTY_ACK = "ack";
	/**
	 * Each construction replaces it, and getInstance hands out the latest one.
	 */
	private static EaseMobChatManager instance = null;
	/**
	 * Static so that the static broadcastMsg can decrypt; it is set only by initEncryption.
	 */
	private static CryptoUtils crypto = null;

	private final List<ContactListener> contactListeners = new CopyOnWriteArrayList<ContactListener>();
	private final List<ReceiveFileListener> receiveFileListeners = new CopyOnWriteArrayList<ReceiveFileListener>();
	private final ArrayList<Message> pendingMsgs = new ArrayList<Message>();
	private ConnectionManager connectionManager;
	/**
	 * Affects only sending. Incoming messages are decrypted whenever they carry the encryption
	 * extension.
	 */
	private boolean encryptMode = false;

	public EaseMobChatManager() {
		instance = this;
	}

	public static EaseMobChatManager getInstance() {
		return instance;
	}

	public void init(Context context, ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
		XMPPConnection connection = connectionManager.getConnection();
		// Every init adds a new set of listeners to the connection it is given, and each login
		// brings a new connection.
		connection.addPacketListener(new ChatListener(pendingMsgs), new MessageTypeFilter(Message.Type.chat));
		connection.getRoster().addRosterListener(rosterListener);
		new FileTransferManager(connection).addFileTransferListener(fileTransferListener);
		initEncryption();
	}

	public void initEncryption() {
		// The "encrypt_mode" preference defaults to false when it was never set.
		encryptMode = PreferenceManager.getDefaultSharedPreferences(EMConfig.appContext).getBoolean("encrypt_mode", false);
		crypto = new CryptoUtils();
		crypto.init(1);
	}

	/**
	 * Sends a chat message to a user name or JID and returns its id.
	 */
	public String sendMessage(String to, String text) {
		// A user name such as "bob" becomes generateJid(APPKEY, "bob"), and a full JID loses its
		// resource.
		Message m = new Message(EMUser.generateBareJid(EaseMob.APPKEY, to), Message.Type.chat);
		if (encryptMode) {
			try {
				text = crypto.encryptBase64String(text);
				// The extension tells the receiving broadcastMsg that the body is encrypted and
				// must be decrypted.
				m.addExtension(new EncryptedMessageExtension());
			} catch (Exception e) {
				// When encryption fails nothing is sent, and the caller gets an unchecked
				// exception.
				throw new IllegalStateException("encryption error, msg not sent", e);
			}
		}
		m.setBody(text);
		connectionManager.getConnection().sendPacket(m);
		// The id Smack gave the packet, which the receiver sees as well, so it can be matched
		// against an ack's msgid.
		return m.getPacketID();
	}

	/**
	 * Sends a body-less message carrying only the ack property; the receiver's ChatListener
	 * broadcasts it as an ack for msgId.
	 */
	public void ackMessage(String from, String msgId) {
		Message m = new Message(EMUser.generateBareJid(EaseMob.APPKEY, from), Message.Type.chat);
		m.setProperty(PROPERTY_ACK, msgId);
		connectionManager.getConnection().sendPacket(m);
	}

	/**
	 * Decrypts a marked message, saves it, adds a group message to its group and broadcasts it to
	 * the app.
	 */
	public static void broadcastMsg(Message msg, String groupId) {
		String body = msg.getBody();
		// Whether to decrypt depends only on the extension. If decryption fails, the message is
		// dropped with no save and no broadcast.
		if (msg.getExtension(EncryptedMessageExtension.ELEMENT, EncryptedMessageExtension.NAMESPACE) != null) {
			try {
				body = crypto.decryptBase64String(body);
			} catch (Exception e) {
				EMLog.e(TAG, "can't decrypt msg:" + msg.getPacketID());
				return;
			}
		}
		// A non-null groupId marks a group message. The sender, whether a JID or a room nick,
		// becomes a user name.
		com.easemob.chat.domain.Message message = MessageFactory.createMessageFromJson(body, msg.getTo(), msg.getFrom(),
				System.currentTimeMillis(), groupId != null);
		// Group messages are stored under the group id and one-to-one messages under the sender's
		// name, such as "bob". deleteAllMsg deletes by that same key.
		EaseMobMsgDB.saveMessage(EaseMob.applicationContext, groupId != null ? groupId : message.getFrom(), msg.getPacketID(), message);
		// The message is added in memory only when the group is already in Group.allGroups.
		Group group = groupId == null ? null : Group.getGroupById(groupId);
		if (group != null) {
			group.getMessages().add(message);
		}
		// The intent carries the decrypted body, and its groupId extra is null for one-to-one
		// messages.
		Intent intent = new Intent(EMConfig.MESSAGE_BOX_ACTION);
		intent.putExtra("from", message.getFrom());
		intent.putExtra("msgid", msg.getPacketID());
		intent.putExtra("body", body);
		intent.putExtra("groupId", groupId);
		EaseMobService.getInstance().sendBroadcast(intent);
	}

	/**
	 * Sends the available presence, on which the server hands over what it kept for the user.
	 */
	public void retrieveOfflineMsg() {
		// Only the first call sends presence; later calls do nothing while the connection manager
		// reports online.
		if (!connectionManager.isOnline()) {
			connectionManager.getConnection().sendPacket(new Presence(Presence.Type.available));
			connectionManager.setOnline(true);
		}
	}

	public void retrieveOfflinePubSub() {
		retrieveOfflineMsg();
	}

	public void addContactListener(ContactListener listener) throws EaseMobException {
		contactListeners.add(listener);
	}

	public void removeContactListener(ContactListener listener) throws EaseMobException {
		contactListeners.remove(listener);
	}

	public void addConnectionListener(ConnectionListener listener) throws EaseMobException {
		EaseMobPushManager.getInstance().addConnectionListener(listener);
	}

	public void removeConnectionListener(ConnectionListener listener) throws EaseMobException {
		EaseMobPushManager.getInstance().removeConnectionListener(listener);
	}

	public void addReceiveFileListener(ReceiveFileListener listener) {
		receiveFileListeners.add(listener);
	}

	public void removeReceiveFileListener(ReceiveFileListener listener) {
		receiveFileListeners.remove(listener);
	}

	public void cleanup() {
		contactListeners.clear();
		receiveFileListeners.clear();
	}

	/**
	 * Keeps the collection's iteration order, turning each JID into its user name.
	 */
	private static String[] toUserNames(Collection<String> jids) {
		String[] names = new String[jids.size()];
		int i = 0;
		for (String jid : jids) {
			names[i++] = EMUser.convertJIDToUserName(jid);
		}
		return names;
	}

	private final RosterListener rosterListener = new RosterListener() {
		public void entriesAdded(Collection<String> addresses) {
			for (ContactListener listener : contactListeners) {
				listener.onContactAdded(toUserNames(addresses));
			}
		}

		public void entriesUpdated(Collection<String> addresses) {
			for (ContactListener listener : contactListeners) {
				listener.onContactUpdated(toUserNames(addresses));
			}
		}

		public void entriesDeleted(Collection<String> addresses) {
			for (ContactListener listener : contactListeners) {
				listener.onContactDeleted(toUserNames(addresses));
			}
		}

		public void presenceChanged(Presence presence) {
		}
	};

	private final FileTransferListener fileTransferListener = new FileTransferListener() {
		public void fileTransferRequest(final FileTransferRequest request) {
			// With no file listener registered, the request is rejected rather than left waiting.
			if (receiveFileListeners.isEmpty()) {
				request.reject();
				return;
			}
			// the transfer waits on the network, so it leaves Smack's listener thread
			new Thread() {
				@Override
				public void run() {
					receiveFile(request);
				}
			}.start();
		}
	};

	private void receiveFile(FileTransferRequest request) {
		File file = UserUtil.getNetdiskDownloadPath(request.getFileName());
		try {
			IncomingFileTransfer transfer = request.accept();
			transfer.recieveFile(file);
			// Polls every 100 ms and reports progress as a percent, so a progress of 0.42 is
			// reported as 42.
			while (!transfer.isDone()) {
				for (ReceiveFileListener listener : receiveFileListeners) {
					listener.onProgress((int) (transfer.getProgress() * 100));
				}
				Thread.sleep(100);
			}
			// The transfer counts as failed when its status is not complete, or when fewer bytes
			// were written than the sender announced.
			if (transfer.getStatus() != FileTransfer.Status.complete || transfer.getAmountWritten() < request.getFileSize()) {
				throw new EaseMobException("file transfer " + transfer.getStatus() + ": " + transfer.getException());
			}
			for (ReceiveFileListener listener : receiveFileListeners) {
				listener.onProgress(100);
				listener.onSuccess(file.getAbsolutePath());
			}
		} catch (Exception e) {
			EMLog.e(TAG, "receive file failed: " + e);
			for (ReceiveFileListener listener : receiveFileListeners) {
				// Any failure, including an interrupted sleep, reaches every listener as an
				// EaseMobException; other exceptions are wrapped using their text.
				listener.onFailure(e instanceof EaseMobException ? (EaseMobException) e : new EaseMobException(e.toString()));
			}
		}
	}
}
