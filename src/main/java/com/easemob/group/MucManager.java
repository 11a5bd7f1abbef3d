/*
 * Backs chat groups with XMPP multi-user chat rooms: it creates, joins, leaves and destroys rooms,
 * sends group messages, invites and revokes members, and turns incoming room traffic into
 * per-group messages. Room objects are cached in chatRooms under the full room JID (group id plus
 * conferenceDomain); most methods look a room up there and, on a miss, build a MultiUserChat and
 * attach a user-status and a participant listener. init must run first: it sets conferenceDomain
 * and attaches the presence filter and listener and the invitation listener, and
 * registerGroupListener adds the group-chat listener once the connection is authenticated.
 * Incoming group messages pass through handleReceivedPacket, and flushPendingMessages replays the
 * list shared with GroupChatListener through the same path.
 */
package com.easemob.group;

import android.content.Context;
import android.content.Intent;

import com.easemob.EaseMob;
import com.easemob.EaseMobService;
import com.easemob.chat.EMUser;
import com.easemob.chat.EaseMobChatManager;
import com.easemob.chat.db.EaseMobMsgDB;
import com.easemob.chat.domain.EMUserBase;
import com.easemob.chat.domain.EntityFields;
import com.easemob.chat.domain.Group;
import com.easemob.core.ConnectionManager;
import com.easemob.core.EMConfig;
import com.easemob.exceptions.EMNetworkUnconnectedException;
import com.easemob.exceptions.EMServiceNotReadyException;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.easemob.util.NetUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.packet.MUCAdmin;

class MucManager {

	private final static String LOG_TAG = "muc";
	/**
	 * Keys are full room JIDs such as "42@conference.<domain>", so callers must add the suffix
	 * before a lookup; it is a concurrent map because rejoinAllGroups fills it from a background
	 * thread while listener callbacks also read and write it.
	 */
	private Map<String, MultiUserChat> chatRooms = new ConcurrentHashMap<String, MultiUserChat>();
	public static String conferenceDomain = null;

	/**
	 * The same list object is handed to GroupChatListener below and is drained by
	 * flushPendingMessages.
	 */
	ArrayList<Message> pendingMessages = new ArrayList<Message>();
	private final GroupChatListener groupChatListener = new GroupChatListener(pendingMessages);
	private final ConnectionHandler connectionListener = new ConnectionHandler();

	/**
	 * 初始化groupmanager
	 * 
	 * @param context
	 * @param connManager
	 */
	public void init(Context context, ConnectionManager connManager) {
		// Assigned before the connection check, so the domain is available even when init returns
		// early without attaching listeners.
		conferenceDomain = "@conference." + EaseMob.DOMAIN;
		if (connManager == null || connManager.getConnection() == null)
			return;
		connManager.addConnectionListener(connectionListener);
		// The filter does the real work for unavailable presences and only lets subscription
		// presences, plus unavailable ones for groups that still exist, through to
		// PresenceListener.
		connManager.getConnection().addPacketListener(new PresenceListener(), new PacketFilter() {

			@Override
			public boolean accept(Packet packet) {
				if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					if (presence.getType().equals(Presence.Type.unavailable)) {
						// Matches only presences about this user's own occupant in some room,
						// whose nickname is the bare JID built from the app key and session id.
						if (presence.getFrom().endsWith(conferenceDomain + "/" + EMUser.generateBareJid(EaseMob.APPKEY, EMConfig.getSessionId()))) {
							PacketExtension ext = presence.getExtension("x", "http://jabber.org/protocol/muc#user");
							// Affiliation none with role none in the muc#user extension means this
							// user was taken out of the room rather than merely going offline.
							if (ext != null && ext.toXML().contains("item affiliation=\"none\" role=\"none\"")) {
								String groupId = presence.getFrom().substring(0, presence.getFrom().indexOf("@"));
								EMLog.d(LOG_TAG, "receive presence unavaile for group:" + groupId);
								try {
									// The server is asked whether the group still exists; a null
									// answer deletes the local group and broadcasts a
									// group-changed intent carrying its id.
									EntityFields group = GroupManager.getInstance().queryGroupInfo(groupId);
									if (group == null) {
										// group doesn't exist any more, delete it locally
										GroupManager.getInstance().deleteLocalGroup(groupId);

										Intent intent = new Intent(EaseMobService.getBroadcastGroupChangedAction());

										intent.putExtra("groupId", groupId);

										EaseMobService.getInstance().sendBroadcast(intent);
										return false;
									} else {
										// group still exists on the server, keep it
										EMLog.d(LOG_TAG, "group still exists on server, ignore presence:" + groupId);
										return true;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// When the server query throws, the presence is dropped and the
								// local group is kept.
								return false;
							}
						}
						return false;
					}
					// The four subscription types are passed to PresenceListener, which acts on
					// subscribe, unsubscribe and subscribed.
					if (presence.getType().equals(Presence.Type.subscribed) || presence.getType().equals(Presence.Type.subscribe)
							|| presence.getType().equals(Presence.Type.unsubscribed) || presence.getType().equals(Presence.Type.unsubscribe)) {
						return true;
					}
				}
				return false;
			}

		});
		try {
			// Registered last; a failure here is only printed, so the presence listener set up
			// above stays in place.
			MultiUserChat.addInvitationListener(connManager.getConnection(), new InvitationHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Does nothing unless the connection is both connected and authenticated, so it must be called
	 * again after login; only groupchat-type messages reach groupChatListener.
	 */
	public void registerGroupListener(XMPPConnection conn) {
		if (!conn.isConnected() || !conn.isAuthenticated())
			return;
		MessageTypeFilter groupChatFilter = new MessageTypeFilter(Message.Type.groupchat);
		conn.addPacketListener(groupChatListener, groupChatFilter);
	}

	/**
	 * Exceptions from the room creation and configuration steps are printed and swallowed, so a
	 * caller cannot tell a failed room configuration from success; only connection failures are
	 * thrown.
	 */
	public void createChatRoom(String id, String roomName, String jid) throws EaseMobException {
		try {
			checkConnection();
		} catch (EaseMobException e1) {
			e1.printStackTrace();
			throw e1;
		}
		// Refreshed here so a room can be created even if init returned before attaching
		// listeners.
		conferenceDomain = "@conference." + EaseMob.DOMAIN;
		String multiUserChatJid = id + conferenceDomain;
		MultiUserChat newMuc = new MultiUserChat(ConnectionManager.getInstance().getConnection(),
				multiUserChatJid);
		EMLog.d(LOG_TAG, "create chat room id:" + multiUserChatJid + " roomName:" + roomName + " uesrID:" + jid);
		try {

			// The user's JID becomes the owner's nickname in the new room.
			newMuc.create(jid);
			Form f = newMuc.getConfigurationForm();
			Form submitForm = f.createAnswerForm();

			// Every non-hidden field that has a variable gets its server default copied into the
			// answer form, so the submission is complete before the three overrides below.
			Iterator<FormField> fieldIter = f.getFields();
			while (fieldIter.hasNext()) {
				FormField formField = fieldIter.next();
				if (!FormField.TYPE_HIDDEN.equals(formField.getType()) && formField.getVariable() != null) {
					submitForm.setDefaultAnswer(formField.getVariable());
				}

			}
			// The room is made persistent and moderated, and presence is broadcast only for the
			// visitor role.
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			submitForm.setAnswer("muc#roomconfig_moderatedroom", true);
			List<String> presencebroadcast = new ArrayList<String>();
			presencebroadcast.add("visitor");
			submitForm.setAnswer("muc#roomconfig_presencebroadcast", presencebroadcast);
			newMuc.sendConfigurationForm(submitForm);
			// The room is cached and listeners are attached only after the configuration form is
			// accepted; if any step above throws, the room stays out of chatRooms.
			chatRooms.put(multiUserChatJid, newMuc);
			newMuc.addUserStatusListener(new UserStatusHandler(multiUserChatJid));
			newMuc.addParticipantStatusListener(new ParticipantListener(multiUserChatJid));

		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts either a bare group id or a full room JID; a cached room is removed from the cache
	 * before the destroy attempt, so it is gone from chatRooms even if destroy fails.
	 */
	public void destroyChatRoom(String groupId) {
		if (!groupId.endsWith(conferenceDomain))
			groupId += conferenceDomain;
		MultiUserChat muc = chatRooms.get(groupId);
		if (muc == null) {
			muc = new MultiUserChat(ConnectionManager.getInstance().getConnection(), groupId);
		} else {
			chatRooms.remove(groupId);
		}
		try {
			// A room object that has not joined is joined first, using the bare JID as nickname,
			// before the destroy request is sent with an empty reason and no alternate room.
			if (!muc.isJoined()) {
				muc.join(EaseMobService.bareJid);
			}
			muc.destroy("", null);
			muc = null;
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listeners are attached only when the room object is first created, so repeated joins of the
	 * same room do not stack handlers.
	 */
	public void joinChatRoom(String chatRoomId, String jid) {
		if (!chatRoomId.endsWith(conferenceDomain))
			chatRoomId += conferenceDomain;
		MultiUserChat muc = chatRooms.get(chatRoomId);
		if (muc == null) {
			EMLog.d("group", "create muc obj for room:" + chatRoomId);
			muc = new MultiUserChat(ConnectionManager.getInstance().getConnection(), chatRoomId);
			chatRooms.put(chatRoomId, muc);
			muc.addUserStatusListener(new UserStatusHandler(chatRoomId));
			muc.addParticipantStatusListener(new ParticipantListener(chatRoomId));
		}

		try {
			EMLog.d(LOG_TAG, "join chat room + " + jid);
			// No password is sent; a join failure is printed and the room object stays cached for
			// a later retry.
			muc.join(jid, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unlike the other room methods, the id is not suffixed here, so the caller must pass the full
	 * room JID used as the cache key.
	 */
	public void leaveChatRoom(String chatRoomId) {
		MultiUserChat muc = chatRooms.get(chatRoomId);
		if (muc == null) {
			EMLog.e(LOG_TAG, "cant find the multiuserchat obj for the room");
			return;
		}
		try {

			EMLog.d(LOG_TAG, "leave muc:" + chatRoomId);
			try {
				// The leave sequence runs in order: join if needed, revoke this user's own
				// membership (failures only logged), leave the room, then set affiliation to none
				// with the custom IQ.
				if (!muc.isJoined()) {
					muc.join(EaseMobService.bareJid);
				}
				String jid = EMUser.generateJid(EaseMob.APPKEY, EMConfig.getSessionId());
				try {
					muc.revokeMembership(jid);
				} catch (Exception e) {
					EMLog.d(LOG_TAG, "error when try to remoke membership:" + e.toString());
				}
				muc.leave();
				setMemberAffiliation(muc, jid, "none", null);

			} catch (Exception e) {
				e.printStackTrace();
			}
			muc = null;

			// The cache entry is removed even when the leave sequence above threw.
			chatRooms.remove(chatRoomId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one affiliation change as a SET IQ in the muc#member namespace built by AdminIq and
	 * blocks until the reply or the Smack reply timeout.
	 */
	public void setMemberAffiliation(MultiUserChat muc, String jid, String affiliation, String reason) throws XMPPException {
		AdminIq iq = new AdminIq();

		iq.setTo(muc.getRoom());
		iq.setType(IQ.Type.SET);
		MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
		item.setJid(jid);
		if (reason != null) {
			item.setReason(reason);
		}
		iq.addItem(item);

		// The collector is created before the packet is sent so a fast reply with the same packet
		// id cannot be missed.
		PacketFilter responseFilter = new PacketIDFilter(iq.getPacketID());
		PacketCollector response = ConnectionManager.getInstance().getConnection().createPacketCollector(responseFilter);
		ConnectionManager.getInstance().getConnection().sendPacket(iq);
		IQ result = (IQ) response.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelled before the result is inspected so the collector is released on both the
		// success and the error path.
		response.cancel();
		// A timeout gives a null result and an error IQ carries its error; either becomes an
		// XMPPException for the caller.
		if (result == null) {
			throw new XMPPException("No response from server.");
		}
		if (result.getError() != null) {
			throw new XMPPException(result.getError());
		}

	}

	/**
	 * The jid argument is a plain user id; it is turned into a bare JID with the app key before
	 * membership is revoked and the user is kicked with reason "remove".
	 */
	public void revokeMember(String chatRoomId, String jid, String reason) {
		if (!chatRoomId.endsWith(conferenceDomain))
			chatRoomId += conferenceDomain;
		MultiUserChat muc = chatRooms.get(chatRoomId);
		if (muc == null) {
			EMLog.e(LOG_TAG, "cant find the multiuserchat obj for the room:" + chatRoomId);
			return;
		}
		try {
			EMLog.d("group", "revoke membership:" + jid);
			String username = EMUser.generateBareJid(EaseMob.APPKEY, jid);
			muc.revokeMembership(username);
			muc.kickParticipant(username, "remove");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * groupId must be the bare id: the domain suffix is appended unconditionally, so passing a
	 * full room JID would double it.
	 */
	public void sendGroupMessage(String groupId, Message msg) throws EaseMobException {

		checkConnection();

		String toGroupId = groupId + conferenceDomain;
		EMLog.d(LOG_TAG, "send group msg room:" + toGroupId + " msg:" + msg.getBody());
		MultiUserChat muc = chatRooms.get(toGroupId);
		try {
			// A room not yet cached is joined on first send with nickname bareJid plus resource;
			// handleReceivedPacket's self check uses contains, so echoes from this nickname are
			// still skipped.
			if (muc == null) {
				muc = new MultiUserChat(ConnectionManager.getInstance().getConnection(), toGroupId);
				chatRooms.put(toGroupId, muc);
				muc.join(EaseMobService.bareJid + "/" + EaseMob.XMPP_RESOURCE);
				muc.addUserStatusListener(new UserStatusHandler(toGroupId));
				muc.addParticipantStatusListener(new ParticipantListener(toGroupId));
			}
			msg.setTo(toGroupId);
			muc.sendMessage(msg);
		} catch (XMPPException e) {
			// Join or send failures are printed and not thrown, so the caller sees success only
			// for connection checks passed.
			e.printStackTrace();
		}

	}

	/**
	 * Works only on a room already in chatRooms; the invitation is sent first and membership is
	 * granted afterwards, a grant failure being printed only.
	 */
	public void inviteMember(String groupId, String jid) {
		String toGroup = groupId + conferenceDomain;
		EMLog.d(LOG_TAG, "invite user:" + jid + " to chat room:" + toGroup);
		MultiUserChat muc = chatRooms.get(toGroup);
		if (muc == null) {
			EMLog.e(LOG_TAG, "cant find the multiuserchat obj for the room");
			return;
		}
		muc.invite(jid, "EaseMob-muc");
		try {
			muc.grantMembership(jid);
			EMLog.d(LOG_TAG, "added user to muc member:" + jid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to the literal "group" when no local Group has this id.
	 */
	public String getGroupName(String groupId) {
		Group group = Group.getGroupById(groupId);
		if (group == null) {
			return "group";
		}
		return group.getName();
	}

	public void rejoinAllGroups() {
		// Runs on its own thread because each join blocks on the network; the copy of
		// Group.allGroups lets the list change during the loop, and one failed join does not stop
		// the others.
		new Thread() {
			@Override
			public void run() {
				for (Group group : new ArrayList<Group>(Group.allGroups)) {
					String groupId = group.getGroupId();
					try {
						joinChatRoom(groupId, EaseMobService.bareJid);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}.start();

	}

	/**
	 * Checks run in order: chat manager present, connection object present, then connected and
	 * authenticated; only the last case triggers a reconnect.
	 */
	private void checkConnection() throws EaseMobException {
		if (EaseMobChatManager.getInstance() == null) {
			EMLog.e(LOG_TAG, "chat manager not ready");
			throw new EMServiceNotReadyException();
		}
		if (ConnectionManager.getInstance() == null || ConnectionManager.getInstance().getConnection() == null) {
			throw new EMNetworkUnconnectedException();
		} else if (ConnectionManager.getInstance().getConnection().isConnected() && ConnectionManager.getInstance().getConnection().isAuthenticated()) {
		} else {

			EMLog.e(LOG_TAG, "Network unconnected");
			// A reconnect is started only when the device has a data connection, yet the exception
			// is still thrown, so the caller must retry after the reconnect.
			if (NetUtils.hasDataConnection(EaseMob.applicationContext)) {
				EMLog.d(LOG_TAG, "try to reconnect after check connection failed");
				ConnectionManager.getInstance().reconnect();
			}
			throw new EMNetworkUnconnectedException();
		}
	}

	/**
	 * Static so it can be used from outside an instance; it drops packets in turn that are not
	 * messages, are this user's own echoes, come from the room itself, or have a non-groupchat
	 * type, a null type being let through.
	 */
	public static void handleReceivedPacket(Packet packet) {
		EMLog.d(LOG_TAG, "received packet from muc:" + packet.toString());
		try {
			if (!(packet instanceof Message)) {
				EMLog.d(LOG_TAG, "skip packet in muc listener:" + packet.toString());
				return;
			}
			Message msg = (Message) packet;

			String ownNick = conferenceDomain + "/" + EaseMobService.bareJid;
			if (msg.getFrom().contains(ownNick)) {
				EMLog.d(LOG_TAG, "skip msg sent from self");
				return;
			}
			// A sender ending in the domain has no occupant nickname, meaning the room service
			// itself sent it.
			if (msg.getFrom().endsWith(conferenceDomain)) {
				EMLog.d(LOG_TAG, "skip msg from chatroom srv:" + msg.getBody());
				return;
			}
			if (msg.getType() != null && msg.getType() != Message.Type.groupchat) {
				EMLog.d(LOG_TAG, "skip msg for other type:" + msg.toString());
				return;
			}
			String fromJid = msg.getFrom();
			String room = fromJid.substring(0, fromJid.indexOf(conferenceDomain) + conferenceDomain.length());
			String groupId = room.substring(0, room.indexOf(conferenceDomain));
			EMLog.d(LOG_TAG, "chatroom:" + groupId + " fromJid:" + fromJid);

			String fromJidSub = fromJid.substring(fromJid.indexOf("/") + 1, fromJid.length());
			// A nickname that carries a further resource segment, such as "alice" followed by the
			// marker checked here, is cut back to the user part.
			if (fromJidSub.contains("/EaseMob")) {
				fromJidSub = fromJidSub.substring(0, fromJidSub.indexOf("/EaseMob"));
			}
			String from = fromJidSub;
			if (from == null) {
				EMLog.e(LOG_TAG, "can't find user id from jid:" + from);
				return;
			}
			EMLog.d(LOG_TAG, "change msg from to from jid:" + from);
			// The sender is rewritten to the member id before the message is forwarded with its
			// group id.
			msg.setFrom(from);
			EaseMobChatManager.broadcastMsg(msg, groupId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearChatRooms() {
		chatRooms.clear();
	}

	public String getConferenceDomain() {
		return conferenceDomain;
	}

	/**
	 * Only a normal close clears the room cache; the error and reconnection callbacks leave cached
	 * rooms as they are.
	 */
	private class ConnectionHandler implements ConnectionListener {

		@Override
		public void connectionClosed() {
			EMLog.d("muc", "muc handler closing connection");
			chatRooms.clear();
		}

		@Override
		public void connectionClosedOnError(Exception e) {

		}

		@Override
		public void reconnectingIn(int seconds) {

		}

		@Override
		public void reconnectionFailed(Exception e) {

		}

		@Override
		public void reconnectionSuccessful() {

		}
	}

	/**
	 * An admin IQ whose query element is serialized in the muc#member namespace instead of the one
	 * MUCAdmin uses.
	 */
	class AdminIq extends MUCAdmin {
		private List<Item> items = new ArrayList<Item>();

		/**
		 * Writes each entry of this class's items list inside the query element, then any packet
		 * extensions, under a lock on that list.
		 */
		public String buildQueryXml() {
			StringBuilder buf = new StringBuilder();
			buf.append("<query xmlns=\"http://jabber.org/protocol/muc#member\">");
			synchronized (items) {
				for (int i = 0; i < items.size(); i++) {
					Item item = items.get(i);
					buf.append(item.toXML());
				}
			}
			buf.append(getExtensionsXML());
			buf.append("</query>");
			return buf.toString();
		}
	}

	/**
	 * Logging-only listener for other occupants; roomId is stored only for the log lines.
	 */
	private class ParticipantListener implements ParticipantStatusListener {

		private String roomId;

		public ParticipantListener(String roomId) {
			this.roomId = roomId;
		}

		@Override
		public void adminGranted(String participant) {

		}

		@Override
		public void adminRevoked(String participant) {

		}

		@Override
		public void banned(String participant, String actor, String reason) {

		}

		@Override
		public void joined(String participant) {
			EMLog.d("muc", "participant joined:" + participant + " for room:" + this.roomId);
		}

		@Override
		public void kicked(String participant, String actor, String reason) {
			EMLog.d("muc", "participant kicked:" + participant + " for room:" + this.roomId);
		}

		@Override
		public void left(String participant) {
			EMLog.d("muc", "participant left:" + participant);
		}

		@Override
		public void membershipGranted(String participant) {
			EMLog.d("muc", "participant member granted:" + participant);
		}

		@Override
		public void membershipRevoked(String participant) {
			EMLog.d("muc", "participant member revoked:" + participant);
		}

		@Override
		public void moderatorGranted(String participant) {

		}

		@Override
		public void moderatorRevoked(String participant) {

		}

		@Override
		public void nicknameChanged(String participant, String newNickname) {

		}

		@Override
		public void ownershipGranted(String participant) {

		}

		@Override
		public void ownershipRevoked(String participant) {

		}

		@Override
		public void voiceGranted(String participant) {

		}

		@Override
		public void voiceRevoked(String participant) {

		}

	}

	private class UserStatusHandler implements UserStatusListener {

		private String roomId;

		/**
		 * The id is normalized to a full room JID so it matches the chatRooms keys used by kicked
		 * and membershipRevoked.
		 */
		public UserStatusHandler(String roomId) {
			if (!roomId.endsWith(conferenceDomain))
				roomId += conferenceDomain;
			this.roomId = roomId;
		}

		@Override
		public void adminGranted() {

		}

		@Override
		public void adminRevoked() {

		}

		@Override
		public void banned(String actor, String reason) {

		}

		/**
		 * On being kicked the room is left and dropped from the cache, then the local group named
		 * by the id part before the domain is deleted; a leave failure does not stop the local
		 * deletion.
		 */
		@Override
		public void kicked(String actor, String reason) {
			EMLog.d("group", "kicked by:" + actor + " reason:" + reason);
			MultiUserChat muc = chatRooms.get(roomId);
			if (muc == null) {
				EMLog.e("group", "can't find muc obj for roomId" + roomId);
				return;
			}
			try {
				EMLog.d(LOG_TAG, "leave muc:" + roomId);
				muc.leave();
				chatRooms.remove(roomId);
				muc = null;

			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				GroupManager.getInstance().deleteLocalGroup(roomId.substring(0, roomId.indexOf(conferenceDomain)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			EMLog.d("group", "user exist muc after received kicked");
		}

		@Override
		public void membershipGranted() {
			EMLog.d("group", "user membership granted:" + roomId);
		}

		/**
		 * Leaves the room and deletes the local group as for a kick, each step with its own catch
		 * so one failure does not block the other.
		 */
		@Override
		public void membershipRevoked() {
			EMLog.d("group", "user membership revoked:" + roomId);
			MultiUserChat muc = chatRooms.get(roomId);
			if (muc == null) {
				EMLog.e("group", "can't find muc obj for roomId" + roomId);
				return;
			}
			try {
				EMLog.d(LOG_TAG, "leave muc:" + roomId);
				muc.leave();
				muc = null;

			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				String groupId = roomId.substring(0, roomId.indexOf(conferenceDomain));
				GroupManager.getInstance().deleteLocalGroup(groupId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			EMLog.d("group", "user exist muc after received member revoked");
		}

		@Override
		public void moderatorGranted() {

		}

		@Override
		public void moderatorRevoked() {

		}

		@Override
		public void ownershipGranted() {

		}

		@Override
		public void ownershipRevoked() {

		}

		@Override
		public void voiceGranted() {

		}

		@Override
		public void voiceRevoked() {

		}

	}

	private class PresenceListener implements PacketListener {

		@Override
		public void processPacket(Packet packet) {
			// Handles the subscription presences let through by the filter in init; the isResponse
			// property tells a first request apart from the return leg of a handshake.
			if (packet instanceof Presence) {
				Presence p = (Presence) packet;
				if (p.getType().equals(Presence.Type.subscribe)) {
					Object o = p.getProperty("isResponse");
					boolean isResponse = false;
					if (o != null) {
						isResponse = (Boolean) o;
					}

					Object oReason = p.getProperty("reason");
					String reason = null;
					if (oReason != null) {
						reason = (String) oReason;
					}

					// A subscribe that is itself a response is answered with a subscribed presence
					// only, which ends the exchange.
					if (isResponse) {
						try {
							sendPresence(p.getFrom(), false);
						} catch (EaseMobException e) {
							EMLog.e(LOG_TAG, e.getMessage());

							e.printStackTrace();
						}
					} else {
						// With automatic acceptance on, the request is accepted and a return
						// subscribe is sent; otherwise the request goes out as an invited
						// broadcast carrying the user name and reason.
						if (EaseMob.ACCEPT_INVITATION_ALWAYS) {
							try {
								sendPresence(p.getFrom(), true);
							} catch (EaseMobException e) {
								EMLog.e(LOG_TAG, e.getMessage());

								e.printStackTrace();
							}
						} else {
							EaseMobService service = EaseMobService.getInstance();
							Intent intent = new Intent(EaseMobService.getBroadcastGroupInvitedAction());
							intent.putExtra("username", EMUser.convertJIDToUserName(p.getFrom()));
							intent.putExtra("reason", reason);
							intent.putExtra("isResponse", isResponse);
							service.sendBroadcast(intent);
						}
					}
				} else if (p.getType().equals(Presence.Type.unsubscribe)) {
					Presence pr = new Presence(Presence.Type.unsubscribed);
					pr.setMode(Presence.Mode.available);
					pr.setPriority(24);
					pr.setTo(p.getFrom());

					ConnectionManager.getInstance().getConnection().sendPacket(pr);
				} else if (p.getType().equals(Presence.Type.subscribed)) {
					Object o = p.getProperty("isResponse");
					boolean isResponse = false;
					if (o != null) {
						isResponse = (Boolean) o;
					}
					// Only a subscribed presence marked as a response is broadcast; a plain one
					// needs no further step.
					if (isResponse) {
						EaseMobService service = EaseMobService.getInstance();
						Intent intent = new Intent(EaseMobService.getBroadcastGroupInvitedAction());
						intent.putExtra("username", EMUser.convertJIDToUserName(p.getFrom()));
						intent.putExtra("isResponse", isResponse);
						service.sendBroadcast(intent);
					}
				}
			}
		}

	}

	private class InvitationHandler implements InvitationListener {

		@Override
		public void invitationReceived(Connection conn, String roomId, String inviter, String reason, String password, final Message message) {
			EMLog.d("muc", "muc invitation for room:" + roomId);
			MultiUserChat muc = chatRooms.get(roomId);
			if (muc == null) {
				muc = new MultiUserChat(ConnectionManager.getInstance().getConnection(), roomId);
				chatRooms.put(roomId, muc);
			}
			try {
				muc.addUserStatusListener(new UserStatusHandler(roomId));
				muc.addParticipantStatusListener(new ParticipantListener(roomId));
				muc.join(EaseMobService.bareJid);
				EMLog.d("muc", "joined chattoom:" + roomId);

				String groupId = roomId.substring(0, roomId.indexOf("@conference"));
				Group group = Group.getGroupById(groupId);
				// Only a group unknown locally is fetched, saved and announced; for a known group
				// the join is the only effect.
				if (group == null) {
					try {
						group = GroupManager.getInstance().fetchGroup(groupId);
						if (group == null) {
							throw new EaseMobException("can't find the group:" + groupId);
						}
					} catch (Exception e) {
						e.printStackTrace();
						group = new Group();
						String name = groupId;
						try {
							name = getGroupName(groupId);
							EMLog.d(LOG_TAG, "use chatroom subject as group name:" + name);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						group.setName(name);
						group.setGroupId(groupId);
					}
					EMLog.d("muc", "create new group id:" + group.getGroupId() + " name:" + group.getName() + " admin:" + group.getAdmin() + " members:"
							+ group.getMembers().toString());
					Group.allGroups.add(group);
					EMLog.d("muc", "create group obj, add to allgroups:" + group.getGroupId());
					EaseMobMsgDB.saveGroup(EaseMob.applicationContext, group);
					EaseMobService service = EaseMobService.getInstance();
					String username = EMUser.convertJIDToUserName(inviter);
					String nick = null;
					try {
						EMUserBase user = EMUser.getContact(username);
						if (user != null) {
							nick = user.getNick();
						}
					} catch (EaseMobException e) {
					}
					Intent intent = new Intent(EaseMobService.getBroadcastGroupInvitedAction());
					intent.putExtra("groupId", groupId);
					// The inviter's contact nick is shown when the contact exists, otherwise the
					// user name taken from the inviter JID.
					intent.putExtra("nick", nick == null ? username : nick);
					service.sendBroadcast(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Accepts a subscription; with isReply true it also sends a subscribe marked as a response, so
	 * the peer answers with subscribed and isResponse false, which PresenceListener then ignores.
	 */
	private void sendPresence(String to, boolean isReply) throws EaseMobException {
		checkConnection();

		Presence p = new Presence(Presence.Type.subscribed);
		p.setMode(Presence.Mode.available);
		p.setPriority(24);
		p.setTo(to);
		p.setProperty("isResponse", isReply);
		ConnectionManager.getInstance().getConnection().sendPacket(p);

		if (isReply) {
			Presence pr = new Presence(Presence.Type.subscribe);
			pr.setProperty("isResponse", true);
			pr.setTo(to);
			ConnectionManager.getInstance().getConnection().sendPacket(pr);
		}

	}

	/**
	 * Each message is handed to handleReceivedPacket, which catches its own errors, and then
	 * removed through the iterator, so the list ends empty unless the iteration itself throws.
	 */
	public void flushPendingMessages() {
		try {
			for (Iterator<Message> i = pendingMessages.iterator(); i.hasNext();) {
				Message msg = i.next();
				handleReceivedPacket(msg);
				i.remove();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
