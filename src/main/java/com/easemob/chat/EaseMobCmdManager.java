/*
 * Sends a remote command as a body-less chat message whose properties carry the command and its
 * key array. The receiving ChatListener turns it into a command broadcast. It sends on the current
 * connection, so a login must have happened first.
 */
package com.easemob.chat;

import com.easemob.EaseMob;
import com.easemob.core.ConnectionManager;

import org.jivesoftware.smack.packet.Message;

/**
 * Sends remote commands: a chat message carrying the command and its keys as packet properties.
 */
public class EaseMobCmdManager {
	public static final String PROPERTY_CMD = "cmd";
	public static final String PROPERTY_KEYS = "keys";
	private static final EaseMobCmdManager instance = new EaseMobCmdManager();

	public static EaseMobCmdManager getInstance() {
		return instance;
	}

	public void sendCommand(String toUser, String cmd, String[] keys) {
		Message m = new Message(EMUser.generateBareJid(EaseMob.APPKEY, toUser), Message.Type.chat);
		m.setProperty(PROPERTY_CMD, cmd);
		// The receiver reads this property back as a String array.
		m.setProperty(PROPERTY_KEYS, keys);
		ConnectionManager.getInstance().getConnection().sendPacket(m);
	}
}
