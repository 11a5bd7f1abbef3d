/*
 * Coordinates group chat rooms across a REST client, an XMPP multi-user chat service (MucManager),
 * the local message database and the shared in-memory list Group.allGroups. Write operations
 * usually change the REST chat room first, then the XMPP room, then local storage, and every
 * change to Group.allGroups here happens inside a block synchronized on the lock field. The
 * constructor publishes itself as the static instance; init loads the encryption setting and
 * crypto helper and initialises the room service, and bindConnection registers the room listener
 * on a live connection. syncGroups reconciles the local list with the server at most once per 120
 * seconds and broadcasts an intent when groups were added or removed.
 */
package com.easemob.group;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.easemob.EaseMob;
import com.easemob.EaseMobService;
import com.easemob.chat.EMUser;
import com.easemob.chat.EaseMobChatManager;
import com.easemob.chat.db.EaseMobMsgDB;
import com.easemob.chat.domain.EMUserBase;
import com.easemob.chat.domain.EntityFields;
import com.easemob.chat.domain.Group;
import com.easemob.chat.domain.MessageFactory;
import com.easemob.core.ConnectionManager;
import com.easemob.core.EMConfig;
import com.easemob.core.EncryptedMessageExtension;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.CryptoUtils;
import com.easemob.util.EMLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.usergrid.android.client.Client;

public class GroupManager {

	private static final String LOG_TAG = "group";
	public static final int MAX_GROUP_SIZE = 10;
	/**
	 * Monitor guarding this class's access to Group.allGroups; it is an instance field, so two
	 * GroupManager objects would not exclude each other.
	 */
	private Integer lock = 0;

	/**
	 * Set by the constructor, so getInstance returns null until one is built and the most recently
	 * built one afterwards.
	 */
	private static GroupManager instance = null;
	private MucManager roomService;
	/**
	 * Time in milliseconds of the last successful sync; shared by all instances, and the starting
	 * 0 lets the first sync always run.
	 */
	private static long lastSyncTime = 0L;
	/**
	 * Read from the default shared preferences key "encrypt_mode" in initEncryption; while false,
	 * sendGroupMessage sends plain bodies.
	 */
	boolean encryptMode = false;
	CryptoUtils crypto = null;

	public GroupManager() {
		instance = this;
		roomService = new MucManager();
	}

	public static GroupManager getInstance() {
		return instance;
	}

	public void init(Context context, ConnectionManager conn) {
		initEncryption();
		roomService.init(context, conn);
	}

	public void initEncryption() {
		encryptMode = PreferenceManager
				.getDefaultSharedPreferences(EMConfig.appContext).getBoolean(
						"encrypt_mode", false);
		crypto = new CryptoUtils();
		crypto.init(1);
	}

	public void bindConnection(XMPPConnection conn) {
		roomService.registerGroupListener(conn);
	}

	/**
	 * The REST member list is each user's jid with the admin appended without a duplicate check,
	 * so an admin who is also a user appears twice. The XMPP room is then created with
	 * EaseMobService.bareJid as owner, and only the group's users are invited, not the admin.
	 * Nothing here undoes an earlier step if a later one throws.
	 */
	public void createGroup(Group group) throws EaseMobException {
		Client client = EMUser.getRESTClient(EaseMob.ORGKEY, EaseMob.APPKEY);
		EMLog.d("group", "try to create group on user gride");
		List<String> usernames = new ArrayList<String>();

		List<EMUserBase> members = group.getUsers();
		for (EMUserBase u : members) {
			usernames.add(u.getJid());
		}
		usernames.add(group.getAdmin());
		client.createChatRoomSync(group.getGroupId(), group.getName(),
				group.getAdmin(), group.getDesc(), usernames,
				group.getPublic());

		EMLog.d("group", "try to create group on xmpp");
		EMLog.d("group", "creat group name:" + group.getName() + " group id:"
				+ group.getGroupId());

		EMLog.d("group", "try to create chatroom");
		roomService.createChatRoom(group.getGroupId(), group.getName(),
				EaseMobService.bareJid);

		EMLog.d("group", "try to add users to chatroom:" + group.getUsers());

		for (EMUserBase user : group.getUsers()) {
			roomService.inviteMember(group.getGroupId(), user.getJid());
		}

		EaseMobMsgDB.saveGroup(EaseMob.applicationContext, group);
		synchronized (lock) {
			Group.allGroups.add(group);
		}

		EMLog.d("group", "group created successfully:" + group.getGroupId());
	}

	/**
	 * Runs in the order REST then XMPP then local, and any exception, including one from the REST
	 * calls, is rethrown as an EaseMobException carrying the localized message.
	 */
	public void destroyGroup(String gid) throws EaseMobException {
		try {
			Group g = Group.getGroupById(gid);
			EMLog.d("group", "remove group from usergrid:" + gid);
			Client client = EMUser.getRESTClient(EaseMob.ORGKEY, EaseMob.APPKEY);

			// Users are detached one by one only when the group is known locally; the REST room is
			// removed either way.
			if (g != null) {
				for (EMUserBase user : g.getUsers()) {
					client.disconnectUserWithChatRoom(gid, user.getUsername());
				}
			}
			client.removeChatRoomSync(gid);

			EMLog.d("group", "remove group from xmpp:" + gid);
			roomService.destroyChatRoom(gid);

			EaseMobMsgDB.deleteGroup(EaseMob.applicationContext, gid);
			EaseMobMsgDB.deleteAllMsg(EaseMob.applicationContext, gid);

			synchronized (lock) {
				Group.allGroups.remove(g);
				g = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new EaseMobException(ex.getLocalizedMessage());
		}
	}

	/**
	 * Touches only the local database and list; an unknown id is logged and ignored, and any
	 * exception is printed and swallowed.
	 */
	public void deleteLocalGroup(String gid) {
		try {
			Group g = Group.getGroupById(gid);
			if (g == null) {
				EMLog.d("group", "error, can't find the group to delete locally:" + gid);
				return;
			}
			EaseMobMsgDB.deleteGroup(EaseMob.applicationContext, gid);
			EaseMobMsgDB.deleteAllMsg(EaseMob.applicationContext, g.getGroupId());

			synchronized (lock) {
				Group.allGroups.remove(g);
			}
			EMLog.d("group", "deleted local group:" + gid);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The REST member list is replaced as a whole, so it is rebuilt from current users, the admin
	 * if absent, and the new members. Example: users [a, b], admin c, members [d] gives [a, b, c,
	 * d].
	 */
	public void addMembers(String gid, String[] members) {
		EMLog.d("group", "try to add users to group:" + Arrays.toString(members));

		Group g = Group.getGroupById(gid);
		if (g == null) {
			EMLog.e("group", "can't find group with id:" + gid);
			return;
		}
		List<String> usernames = new ArrayList<String>();
		for (EMUserBase u : g.getUsers()) {
			usernames.add(u.getJid());
		}
		if (!(usernames.contains(g.getAdmin()))) {
			usernames.add(g.getAdmin());
		}
		usernames.addAll(Arrays.asList(members));
		Client client = EMUser.getRESTClient(EaseMob.ORGKEY, EaseMob.APPKEY);
		client.updateChatRoomMemers(gid, usernames);
		// Members arrive as jids but the connect call takes user names, hence the conversion.
		for (String m : members) {
			client.connectUserWithChatRoom(gid,
					EMUser.convertJIDToUserName(m));
		}
		// Reloads users from the server so the local group reflects what the REST side now holds.
		g.setUsers(client.getChatRoomUsers(gid));

		// Each invite failure is printed and skipped, so one bad jid doesn't stop the rest.
		for (String jid : members)
			try {
				roomService.inviteMember(gid, jid);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}

	/**
	 * Work runs on a new thread, so the call returns at once and failures are only printed, never
	 * reported to the caller.
	 */
	public void removeMember(String gid, String userName, String nickName) {
		EMLog.d("group", "remove user:" + userName + " nick:" + nickName
				+ " from group;" + gid);
		new Thread() {
			@Override
			public void run() {
				try {
					Group g = Group.getGroupById(gid);
					if (g == null) {
						EMLog.e("group", "can't find group with id:" + gid);
						return;
					}

					List<String> usernames = new ArrayList<String>();
					String jid = EMUser
							.generateJid(EaseMob.APPKEY, userName);
					for (EMUserBase u : g.getUsers()) {
						if (!(u.getJid().equals(jid))) {
							usernames.add(u.getJid());
						}
					}
					// Re-adding the admin keeps it in the REST list even when the admin is the
					// user being removed.
					if (!(usernames.contains(g.getAdmin()))) {
						usernames.add(g.getAdmin());
					}
					Client client = EMUser.getRESTClient(EaseMob.ORGKEY,
							EaseMob.APPKEY);
					client.updateChatRoomMemers(gid, usernames);
					client.disconnectUserWithChatRoom(gid, userName);
					g.setUsers(client.getChatRoomUsers(gid));

					GroupManager.this.roomService.revokeMember(gid, userName,
							nickName);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Changes only the in-memory group, not the server or the database; the members array gets the
	 * admin appended when absent while the users list does not.
	 */
	public void removeMemberLocally(String gid, String jid) {
		EMLog.d("group", "remove user:" + jid + " from group;" + gid);
		try {
			Group g = Group.getGroupById(gid);
			if (g == null) {
				EMLog.e("group", "can't find group with id:" + gid);
				return;
			}

			List<String> usernames = new ArrayList<String>();
			List<EMUserBase> users = new ArrayList<EMUserBase>();
			for (EMUserBase u : g.getUsers()) {
				if (!(u.getJid().equals(jid))) {
					usernames.add(u.getJid());
					users.add(u);
				}
			}
			if (!(usernames.contains(g.getAdmin()))) {
				usernames.add(g.getAdmin());
			}
			g.setMembers(usernames.toArray(new String[usernames.size()]));
			g.setUsers(users);
			EMLog.d("group", "user removed from group:" + jid);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Appends the current user's jid to the server's member array without checking for a
	 * duplicate; for 3 members the new array holds 4, with the jid at index 3. Every failure,
	 * including the not-found case, is rewrapped as an EaseMobException.
	 */
	public void joinGroup(String gid) throws EaseMobException {
		try {
			String jid = EMUser.generateJid(EaseMob.APPKEY,
					EMConfig.getSessionId());
			Group g = fetchGroup(gid);
			if (g == null) {
				throw new EaseMobException("can't find the group:" + gid);
			}
			String[] members = g.getMembers();
			String[] newMembers = new String[members.length + 1];
			System.arraycopy(members, 0, newMembers, 0, members.length);
			newMembers[(newMembers.length - 1)] = jid;

			Client client = EMUser.getRESTClient(EaseMob.ORGKEY, EaseMob.APPKEY);
			client.updateChatRoomMemers(gid, newMembers);
			client.connectUserWithChatRoom(gid, EMConfig.getSessionId());

			// Fetched again so the group added to allGroups carries the user list after the join.
			g = fetchGroup(gid);

			// An invite failure is tolerated because the join below can still be attempted.
			try {
				roomService.inviteMember(gid, jid);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			roomService.joinChatRoom(gid, jid);

			synchronized (lock) {
				Group.allGroups.add(g);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new EaseMobException(ex.getLocalizedMessage());
		}
	}

	/**
	 * Removes the current user from the group rather than deleting the room for everyone: the REST
	 * room and the other members stay. An unknown id is logged and returns without throwing.
	 */
	public void dissolveGroup(String gid) throws EaseMobException {
		try {
			Group g = Group.getGroupById(gid);
			String userName = EMConfig.getSessionId();
			if (g == null) {
				EMLog.e("group", "can't find group with id:" + gid);
				return;
			}
			List<String> usernames = new ArrayList<String>();
			String jid = EMUser
					.generateJid(EaseMob.APPKEY, EMConfig.getSessionId());
			for (EMUserBase u : g.getUsers()) {
				if (!(u.getJid().equals(jid))) {
					usernames.add(u.getJid());
				}
			}
			if (!(usernames.contains(g.getAdmin()))) {
				usernames.add(g.getAdmin());
			}
			Client client = EMUser.getRESTClient(EaseMob.ORGKEY, EaseMob.APPKEY);
			client.disconnectUserWithChatRoom(gid, userName);
			client.updateChatRoomMemers(gid, usernames);

			// The XMPP calls here take the room id joined with the conference domain, while
			// removeMember hands revokeMember the bare gid.
			String fullRoomId = gid + this.roomService.getConferenceDomain();
			this.roomService.revokeMember(fullRoomId, jid, userName);

			this.roomService.leaveChatRoom(fullRoomId);
			EaseMobMsgDB.deleteGroup(EaseMob.applicationContext, gid);
			EaseMobMsgDB.deleteAllMsg(EaseMob.applicationContext, g.getGroupId());

			synchronized (lock) {
				Group.allGroups.remove(g);
				g = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new EaseMobException(ex.getLocalizedMessage());
		}
	}

	/**
	 * Builds a Group from the server without touching allGroups; returns null when the room query
	 * gives null.
	 */
	public Group fetchGroup(String gid) {
		Client client = EMUser.getRESTClient(EaseMob.ORGKEY, EaseMob.APPKEY);
		Group newRoom = client.queryChatRoom(gid);
		if (newRoom == null) {
			EMLog.d("group", "have problem to get remote groups, stop sync");
			return null;
		}
		ArrayList<EMUserBase> users = client.getChatRoomUsers(newRoom.getGroupId());

		EMLog.d("group", "from server, group:" + newRoom.getName() + " users:"
				+ users.size());

		newRoom.setUsers(users);

		return newRoom;
	}

	/**
	 * The group id is put into the query text between single quotes; returns the first matching
	 * entity, or null when none match.
	 */
	public EntityFields queryGroupInfo(String groupId) throws EaseMobException {
		try {
			String[] requestedEntities = { "name", "groupname", "admin" };
			String query = "select name, groupname, admin where name = '"
					+ groupId + "'";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ql", query);
			Client client = EMUser
					.getRESTClient(EaseMob.ORGKEY, EaseMob.APPKEY);
			ArrayList<EntityFields> groups = client
					.queryEntity(params, "chatrooms", requestedEntities);
			if ((groups == null) || (groups.size() == 0)) {
				return null;
			}
			return groups.get(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new EaseMobException(ex.getMessage());
		}
	}

	/**
	 * Asks for up to 9999 public rooms and drops the ones already present locally by id. Returns
	 * null on a null result or any exception, otherwise a list that may be empty.
	 */
	public ArrayList<EntityFields> fetchPublicGroups() {
		try {
			String[] requestedEntities = { "name", "groupname", "admin" };
			String query = "select name, groupname, admin where public = true";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ql", query);
			params.put("limit", 9999);
			Client client = EMUser
					.getRESTClient(EaseMob.ORGKEY, EaseMob.APPKEY);
			ArrayList<EntityFields> groups = client
					.queryEntity(params, "chatrooms", requestedEntities);
			if (groups == null) {
				return null;
			}
			EMLog.d("group", "server public groups size:" + groups.size());
			Iterator<EntityFields> i = groups.iterator();
			EntityFields entity;
			while (i.hasNext()) {
				entity = i.next();
				String gid = entity.getField("name");
				Group existedGroup = Group.getGroupById(gid);
				if (existedGroup != null) {
					EMLog.d("group", " skip already joined public group:" + gid);

					// Removing through the iterator avoids a ConcurrentModificationException while
					// walking the list.
					i.remove();
				}
			}
			return groups;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike fetchPublicGroups, a failure yields an empty list rather than null.
	 */
	public ArrayList<Group> getPublicGroups() {
		ArrayList<EntityFields> entities = fetchPublicGroups();
		if (entities == null) {
			return new ArrayList<Group>(0);
		}
		ArrayList<Group> groups = new ArrayList<Group>(entities.size());

		for (EntityFields e : entities) {
			groups.add(new Group(e));
		}
        return groups;
	}

	/**
	 * Skips when the last successful sync ended less than 120 * 1000 = 120000 ms ago; since
	 * lastSyncTime is set only at the end, a failed sync can be retried at once.
	 */
	public void syncGroups() {
		if ((System.currentTimeMillis() - lastSyncTime) < 120 * 1000) {
			EMLog.d("group", "last syned within 60s, skip sync");
			return;
		}

        ArrayList<Group> groups = null;
		boolean isNeedUpdate = false;
		try {
			Client client = EMUser.getRESTClient(EaseMob.ORGKEY, EaseMob.APPKEY);
			groups = client.getJoinedChatRoomInfoSync(EMConfig.getSessionId());
			if (groups == null) {
				EMLog.d("group", "have problem to get remote groups, stop sync");
				return;
			}
			EMLog.d("group", "server groups size:" + groups.size());

			for (Group group : groups) {
				EMLog.d("group", "retrieved group from server:" + group.getGroupId() + " " + group.getName());
				List<EMUserBase> users = client.getChatRoomUsersInfo(group
						.getGroupId());
				EMLog.d("group", "  getgroupuser, group:" + group.getName()
						+ " users:" + users.size());
				group.setUsers(users);

			}

			// Local groups absent from the server list, matched through Group.equals via contains,
			// are dropped from memory and have their group row deleted.
			synchronized (lock) {
				Iterator<Group> i = Group.allGroups.iterator();
				while (i.hasNext()) {
					Group g = i.next();
					String gid = g.getGroupId();
					if (!groups.contains(g)) {
						EMLog.d("group",
								"delete local group which doesn't exist on server:"
										+ g.getName());
						i.remove();
						EaseMobMsgDB.deleteGroup(EaseMob.applicationContext,
								gid);
						isNeedUpdate = true;
					}
				}
			}
			for (Group newRoom : groups) {
				Group g = null;
				synchronized (lock) {
					int index = Group.allGroups.indexOf(newRoom);
					// Groups not yet present locally are skipped here and added by the next loop;
					// continue also leaves the synchronized block, releasing the lock.
					if (index < 0)
						continue;
					g = Group.allGroups.get(index);
				}
				try {
					// Called outside the lock because updateGroupIfChanged takes it itself; a
					// failure on one group is printed and the loop goes on.
					updateGroupIfChanged(newRoom, g);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
            for(Group newRoom: groups)
            {
                boolean contain = false;
                synchronized (lock) {
                    contain =  Group.allGroups.contains(newRoom);
                }
                if(!contain)
                {
                       EMLog.d("group", "found new group on server, add to local:" + newRoom.getName());
					EMLog.d("group", "  new group member:" + newRoom.getMembers());
					synchronized (lock) {
						Group.allGroups.add(newRoom);
					}
					EaseMobMsgDB.saveGroup(EaseMob.applicationContext, newRoom);
					isNeedUpdate = true;
                }
            }
			// Joins every local group, old and new, while holding the lock; each join failure is
			// printed and the others still run.
			synchronized (lock) {
				for (Group newRoom : Group.allGroups) {
					try {
						EMLog.d("group", "join chatroom:" + newRoom.getGroupId());
						this.roomService.joinChatRoom(newRoom.getGroupId(),
								EaseMobService.bareJid);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			// The broadcast only follows additions or removals; member changes made through
			// updateGroupIfChanged don't set the flag.
			if (isNeedUpdate) {
				Intent intent = new Intent(
						EaseMobService.getBroadcastGroupChangedAction());
				intent.putExtra("groupId", "server-groups");
				EaseMobService.getInstance().sendBroadcast(intent);
			}
			lastSyncTime = System.currentTimeMillis();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Compares the Arrays.toString forms, so order counts: [a, b] against [b, a] is treated as a
	 * change. On a change the server object replaces the local one in the list, keeps the local
	 * messages, and its database row is deleted and saved afresh.
	 */
	public void updateGroupIfChanged(Group newRoom, Group existingGroup) {
		String remoteMembers = Arrays.toString(newRoom.getMembers());
		String localMembers = Arrays.toString(existingGroup.getMembers());
		if (remoteMembers.equals(localMembers))
			return;
		EMLog.d("group", "need to update. server grp member:" + remoteMembers
				+ " local members:" + localMembers);
		synchronized (lock) {
			Group.allGroups.remove(existingGroup);
			newRoom.setMessages(existingGroup.getMessages());
			EaseMobMsgDB.deleteGroup(EaseMob.applicationContext,
					newRoom.getGroupId());
			Group.allGroups.add(newRoom);
		}
		EaseMobMsgDB.saveGroup(EaseMob.applicationContext, newRoom);
	}

	/**
	 * Drops remote history up to and including the last message that matches the newest local one,
	 * then broadcasts the rest and empties the list passed in. Example: remote [m1, m2, m3] with
	 * m2 matching gives lastMsgIndex 2, so m1 and m2 are removed and only m3 is broadcast; with no
	 * match every message is broadcast.
	 */
	public static void importHistoryMessages(Group g,
			ArrayList<Message> messages) {
		try {
			EMLog.d("group", "group history msg size:" + messages);
			List<com.easemob.chat.domain.Message> localMessages = g
					.getMessages();

			String lastLocalFrom = null;
			String lastLocalMsg = null;
			// null if there are no local msgs.
			com.easemob.chat.domain.Message lastLocalMessage = null;
			// if there are local msgs, check if the last msg needs removal from remote msg, ie, the
			// last local msg is within remote msgs
			if (localMessages.size() > 0) {
				lastLocalMessage = localMessages.get(localMessages.size() - 1);
				lastLocalFrom = lastLocalMessage.getFrom();
				lastLocalMsg = lastLocalMessage.getBody();
			}
			int msgCounter = 1;
			// -1 if the last local msg is not found within remote msgs.
			int lastMsgIndex = -1;
			for (Message message : messages) {
				String from = message.getFrom();
				// The sender is the text after the first slash, cut at "/EaseMob";
				// "room@conf/alice/EaseMob" becomes "alice/EaseMob", then "alice".
				String participant = from
						.substring(from.indexOf("/") + 1, from.length());
				if (participant.contains("/EaseMob")) {
					participant = participant.substring(0,
							participant.indexOf("/EaseMob"));
				}
				String username = EMUser.convertJIDToUserName(participant);
				// Parsing the body gives the message text to compare with the local body, since
				// the raw body is JSON.
				com.easemob.chat.domain.Message emMsg = MessageFactory
						.createMessageFromJson(message.getBody(),
								message.getTo(), participant, 0L, true);

				// Rewrites the sender so broadcastMsg sees the participant instead of the full
				// room address.
				message.setFrom(participant);
				if ((lastLocalFrom != null)
						&& (lastLocalFrom.equals(username))
						&& (lastLocalMsg != null)
						&& (lastLocalMsg.equals(emMsg.getBody()))) {
					// Overwritten on each match, so the last matching position counts; it is
					// 1-based because msgCounter starts at 1.
					lastMsgIndex = msgCounter;
					EMLog.d("group", "local msg index:" + lastMsgIndex);
				}
				msgCounter++;
			}

			for (int x = 0; x < lastMsgIndex; x++)
				messages.remove(0);
			EMLog.d("group",
					"group new history msg size:" + messages.size());

			while (messages.size() > 0) {
				Message m = messages.remove(0);
				EMLog.d("group", "broadcast new history msg from:"
						+ m.getFrom() + " msg:" + m.getBody());
				EaseMobChatManager.broadcastMsg(m, g.getGroupId());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only the room service's chat room state is cleared; Group.allGroups is left as is.
	 */
	public void refresh() {
		roomService.clearChatRooms();
	}

	/**
	 * With encryptMode on, the body is replaced by its Base64 encrypted form and marked with an
	 * EncryptedMessageExtension; an encryption failure aborts the send. Every failure reaches the
	 * caller as an EaseMobException built from the exception's message.
	 */
	public void sendGroupMessage(String gid, String message)
			throws EaseMobException {
		Message m = new Message();
		m.setType(Message.Type.groupchat);
		try {
			if (encryptMode) {
				try {
					message = this.crypto.encryptBase64String(message);
					m.addExtension(new EncryptedMessageExtension());
				} catch (Exception ex) {
					ex.printStackTrace();
					EMLog.e("group", "encryption error, msg not sent");
					throw ex;
				}
			}
			m.setBody(message);

			roomService.sendGroupMessage(gid, m);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new EaseMobException(ex.getMessage());
		}
	}

	/**
	 * Flushes the room service's pending messages.
	 */
	public void shutdown() {
		roomService.flushPendingMessages();
	}

}
