/*
 * Handles incoming group chat packets: each is cast to a Message, and only those the parent's
 * processMessage does not consume reach MucManager.
 */
package com.easemob.group;

import com.easemob.chat.ChatListener;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class GroupChatListener extends ChatListener {
	public GroupChatListener(ArrayList<Message> pendingMsgs) {
		super(pendingMsgs);
	}

	@Override
	public void processPacket(Packet packet) {
		Message msg = (Message) packet;
		if (super.processMessage(msg))
			return;
		MucManager.handleReceivedPacket(msg);
	}
}
