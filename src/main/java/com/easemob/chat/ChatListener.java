/*
 * Smack listener that EaseMobChatManager.init adds for chat-type messages. Control messages become
 * their own broadcasts through processMessage. Other messages that have a body go to
 * EaseMobChatManager.broadcastMsg as one-to-one messages.
 */
package com.easemob.chat;

import android.content.Intent;

import com.easemob.EaseMobService;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Hears the chat messages of the connection and broadcasts them to the app.
 */
public class ChatListener implements PacketListener {
	protected final ArrayList<Message> pendingMsgs;

	public ChatListener(ArrayList<Message> pendingMsgs) {
		this.pendingMsgs = pendingMsgs;
	}

	/**
	 * Broadcasts an ack or a remote command itself; true when the message was one.
	 */
	public boolean processMessage(Message msg) {
		Object ackId = msg.getProperty(EaseMobChatManager.PROPERTY_ACK);
		Object cmd = msg.getProperty(EaseMobCmdManager.PROPERTY_CMD);
		Intent intent;
		// An ack property wins when a message carries both an ack and a command.
		if (ackId != null) {
			intent = new Intent(EaseMobService.getBroadcastAckAction());
			intent.putExtra("msgid", (String) ackId);
		} else if (cmd != null) {
			intent = new Intent(EaseMobService.getBroadcastCmdAction());
			intent.putExtra("cmd", (String) cmd);
			// The keys are the String array that EaseMobCmdManager.sendCommand attached.
			intent.putExtra("keys", (String[]) msg.getProperty(EaseMobCmdManager.PROPERTY_KEYS));
		} else {
			return false;
		}
		// The sender is given as a user name, so "demo_bob@host/phone" becomes "bob".
		intent.putExtra("from", EMUser.convertJIDToUserName(msg.getFrom()));
		EaseMobService.getInstance().sendBroadcast(intent);
		return true;
	}

	public void processPacket(Packet packet) {
		Message msg = (Message) packet;
		// Control messages and messages without a body stop here, so neither is stored as chat.
		if (processMessage(msg) || msg.getBody() == null) {
			return;
		}
		// A null group id marks a one-to-one message, which broadcastMsg stores under the sender's
		// user name.
		EaseMobChatManager.broadcastMsg(msg, null);
	}
}
