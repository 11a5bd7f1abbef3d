package com.easemob.chat;

import com.easemob.EaseMob;
import com.easemob.chat.domain.EMUserBase;
import com.easemob.core.ConnectionManager;
import com.easemob.exceptions.EaseMobException;

import org.jivesoftware.smack.RosterEntry;
import org.usergrid.android.client.Client;

/**
 * The user names of the SDK: app user "alice" with app key "demo" is the XMPP account "demo_alice".
 */
public class EMUser {
	public static EMUserBase systemUser = null;
	private static Client restClient = null;

	public static String generateJid(String appkey, String userName) {
		// For example, ("demo", "bob") gives "demo_bob" followed by DOMAIN_SUFFIX.
		return appkey + "_" + userName + EaseMob.DOMAIN_SUFFIX;
	}

	/**
	 * A user name becomes its bare JID; a JID keeps its bare part.
	 */
	public static String generateBareJid(String appkey, String userNameOrJid) {
		// Anything with "@" counts as a JID. For example, "demo_bob@d/phone" becomes "demo_bob@d".
		if (userNameOrJid.contains("@")) {
			int slash = userNameOrJid.indexOf('/');
			return slash < 0 ? userNameOrJid : userNameOrJid.substring(0, slash);
		}
		return generateJid(appkey, userNameOrJid);
	}

	/**
	 * "demo_alice@domain", "demo_alice@domain/EaseMob" and the room nick
	 * "room@conference.domain/demo_alice@domain" all give "alice".
	 */
	public static String convertJIDToUserName(String jid) {
		int slash = jid.indexOf('/');
		if (slash >= 0) {
			String resource = jid.substring(slash + 1);
			// A resource that holds "@" is a room nick carrying the member's JID.
			jid = resource.contains("@") ? resource : jid.substring(0, slash);
		}
		if (jid.contains("@")) {
			jid = jid.substring(0, jid.indexOf('@'));
		}
		// Keeps the text after the first '_' only. A name with no '_' is returned whole, since
		// indexOf gives -1.
		return jid.substring(jid.indexOf('_') + 1);
	}

	public static Client getRESTClient(String orgKey, String appKey) {
		// There is one client for the process. Later calls get it whatever keys they pass.
		if (restClient == null) {
			restClient = new Client(orgKey, appKey);
		}
		return restClient;
	}

	public static void setRESTClient(Client client) {
		restClient = client;
	}

	/**
	 * The contact from the logged-in user's roster, or null when the user is not in it.
	 */
	public static EMUserBase getContact(String userName) throws EaseMobException {
		// Throws when not connected instead of returning null.
		if (!ConnectionManager.isConnected()) {
			throw new EaseMobException("not connected");
		}
		String jid = generateJid(EaseMob.APPKEY, userName);
		RosterEntry entry = ConnectionManager.getInstance().getConnection().getRoster().getEntry(jid);
		return entry == null ? null : new EMUserBase(jid, entry.getName());
	}
}
