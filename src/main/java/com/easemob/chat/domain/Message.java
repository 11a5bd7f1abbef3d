package com.easemob.chat.domain;

/**
 * A chat or group message as the SDK keeps it: the sender's user name and the body as sent.
 */
public class Message {
	private final String from;
	private final String to;
	private final String body;
	private final long time;

	/**
	 * The sender is a user name and the recipient a JID as received. broadcastMsg sets the time at
	 * receipt, not when the message was sent.
	 */
	public Message(String from, String to, String body, long time) {
		this.from = from;
		this.to = to;
		this.body = body;
		this.time = time;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getBody() {
		return body;
	}

	public long getTime() {
		return time;
	}
}
