/*
 * Immutable pair of a JID and a nickname; getUsername derives the app user name from the JID on
 * every call.
 */
package com.easemob.chat.domain;

import com.easemob.chat.EMUser;

public class EMUserBase {
	private final String jid;
	private final String nick;

	public EMUserBase(String jid, String nick) {
		this.jid = jid;
		this.nick = nick;
	}

	public String getJid() {
		return jid;
	}

	public String getUsername() {
		return EMUser.convertJIDToUserName(jid);
	}

	public String getNick() {
		return nick;
	}
}
