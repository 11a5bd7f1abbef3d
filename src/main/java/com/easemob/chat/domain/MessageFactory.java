package com.easemob.chat.domain;

import com.easemob.chat.EMUser;

public class MessageFactory {

	/**
	 * The body is kept as it was sent; the sender, a JID or a room nick, becomes its user name.
	 */
	public static Message createMessageFromJson(String body, String to, String from, long time, boolean groupMessage) {
		return new Message(EMUser.convertJIDToUserName(from), to, body, time);
	}
}
