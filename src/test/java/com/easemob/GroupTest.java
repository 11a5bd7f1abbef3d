package com.easemob;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.easemob.chat.EMUser;
import com.easemob.chat.EMVersion;
import com.easemob.chat.callbacks.GetLatestVersionCallBack;
import com.easemob.chat.db.EaseMobMsgDB;
import com.easemob.chat.domain.EMUserBase;
import com.easemob.chat.domain.EntityFields;
import com.easemob.chat.domain.Group;
import com.easemob.chat.domain.VersionInfo;
import com.easemob.core.ConnectionManager;
import com.easemob.core.EMConfig;
import com.easemob.exceptions.EMNetworkUnconnectedException;
import com.easemob.exceptions.EaseMobException;
import com.easemob.group.GroupManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.junit.Test;
import org.usergrid.android.client.Client;

/**
 * Tests group management in the three places a group lives: the app server, reached through the
 * REST Client; a multi-user chat room on conference.localhost; and the local Group.allGroups list
 * together with the groups saved in EaseMobMsgDB. Helper methods build groups as the SDK user or
 * as a peer, and read back room members, room messages, server users and group ids, so each test
 * can compare all three views after a GroupManager call.
 */
public class GroupTest extends SdkTestSupport {

	static String jid(String user) {
		return EMUser.generateJid("demo", user);
	}

	static String room(String gid) {
		return gid + "@conference.localhost";
	}

	static GroupManager gm() {
		return GroupManager.getInstance();
	}

	static Client rest() {
		// Every server-side check uses a REST client built from the org key and app key,
		// independently of the SDK user's session.
		return EMUser.getRESTClient(EaseMob.ORGKEY, EaseMob.APPKEY);
	}

	/** The SDK user creates a group with one member, as an app does, and keeps it in its list. */
	static Group create(String owner, String gid, String user) throws EaseMobException {
		// The boolean marks the group as public. queriesAndPublicGroupsLeaveOutJoined shows that
		// groups created with false are not listed as public.
		Group g = new Group(gid, "n" + gid, jid(owner), "d", true, new String[] { jid(user) });
		g.setUsers(asList(new EMUserBase(jid(user), user)));
		gm().createGroup(g);
		return g;
	}

	/** A group a peer owns: on the app server and as a moderated MUC room the peer made, as createGroup makes it. */
	static MultiUserChat peerGroup(XMPPConnection c, String user, String gid) throws Exception {
		// The record is created on the app server first, so joinGroup and invitations can find the
		// group there.
		rest().createChatRoomSync(gid, "n" + gid, jid(user), "d", asList(jid(user)), true);
		MultiUserChat m = new MultiUserChat(c, room(gid));
		m.create(jid(user));
		// Submitting the configuration form also unlocks the newly created room. Until it is
		// submitted, others cannot join.
		Form form = m.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_moderatedroom", true);
		m.sendConfigurationForm(form);
		return m;
	}

	static MultiUserChat join(XMPPConnection c, String user, String gid) throws Exception {
		MultiUserChat m = new MultiUserChat(c, room(gid));
		m.join(jid(user));
		return m;
	}

	/** The room's members, as its owner (the SDK's connection) sees them. */
	static Set<String> roomMembers(String gid) throws Exception {
		// Reading the member list needs owner rights, which the SDK's connection has in rooms it
		// created.
		MultiUserChat m = new MultiUserChat(ConnectionManager.getInstance().getConnection(), room(gid));
		return m.getMembers().stream().map(Affiliate::getJid).collect(Collectors.toSet());
	}

	/** The body of the next room message that has one (the room's subject has none). */
	static String nextBody(MultiUserChat m) {
		Message message;
		do {
			// Each wait lasts up to 5 seconds. If no message arrives, nextMessage returns null and
			// the loop fails with an exception instead of hanging.
			message = m.nextMessage(5000);
		} while (message.getBody() == null);
		return message.getBody();
	}

	static Set<String> ids(List<Group> groups) {
		return groups.stream().map(Group::getGroupId).collect(Collectors.toSet());
	}

	/** User names joined to the group on the app server. */
	static Set<String> joined(String gid) {
		// These are user names without JID formatting, so tests compare them with plain names such
		// as a or b.
		return rest().getChatRoomUsers(gid).stream().map(EMUserBase::getUsername).collect(Collectors.toSet());
	}

	static Set<String> set(String... items) {
		return new HashSet<String>(asList(items));
	}

	static String gid() {
		// The group id is a fresh user name with a "g" prefix, so rooms never clash between runs.
		return "g" + newUser();
	}

	@Test
	public void createGroupMakesServerRoomAndInvites() throws Exception {
		String a = newUser(), b = newUser(), gid = gid();
		login(a);
		XMPPConnection bob = peer(b);
		List<String> invited = new CopyOnWriteArrayList<String>();
		// Bob records each invitation as the room address plus the inviter's user name, which the
		// assertion below compares.
		MultiUserChat.addInvitationListener(bob, (conn, r, inviter, reason, pw, msg) -> invited.add(r + " " + EMUser.convertJIDToUserName(inviter)));
		create(a, gid, b);
		Group onServer = rest().queryChatRoom(gid);
		assertEquals(jid(a), onServer.getAdmin());
		// On the server the members are the owner and the invited user. Both also count as joined
		// users.
		assertEquals(set(jid(a), jid(b)), set(onServer.getMembers()));
		assertEquals(set(a, b), joined(gid));
		RoomInfo info = MultiUserChat.getRoomInfo(bob, room(gid));
		// The SDK creates rooms that are both persistent and moderated.
		assertTrue(info.isPersistent() && info.isModerated());
		waitFor(() -> invited.size() == 1);
		assertEquals(room(gid) + " " + a, invited.get(0));
		assertTrue(roomMembers(gid).contains(jid(b)));
		assertTrue(ids(EaseMobMsgDB.loadGroups(app)).contains(gid));

		// deleteLocalGroup removes the group from memory and from the database, but not from the
		// server.
		gm().deleteLocalGroup(gid);
		assertNull(Group.getGroupById(gid));
		assertFalse(ids(EaseMobMsgDB.loadGroups(app)).contains(gid));

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no network and the connection closed, createGroup must throw
		// EMNetworkUnconnectedException instead of creating anything.
		ConnectionManager.getInstance().disconnect();
		try {
			create(a, gid(), b);
			fail("created while disconnected");
		} catch (EMNetworkUnconnectedException expected) {
		}
	}

	@Test
	public void addMembersAndRemoveMember() throws Exception {
		String a = newUser(), b = newUser(), c = newUser(), gid = gid();
		login(a);
		XMPPConnection bob = peer(b), carol = peer(c);
		List<String> invited = new CopyOnWriteArrayList<String>();
		MultiUserChat.addInvitationListener(carol, (conn, r, inviter, reason, pw, msg) -> invited.add(r));
		create(a, gid, b);
		MultiUserChat bobRoom = join(bob, b, gid);

		// addMembers takes JIDs and updates the server record, the joined users, the room's member
		// list, and sends an invitation.
		gm().addMembers(gid, new String[] { jid(c) });
		assertTrue(asList(rest().queryChatRoom(gid).getMembers()).contains(jid(c)));
		assertTrue(joined(gid).contains(c));
		waitFor(() -> invited.contains(room(gid)));
		assertTrue(roomMembers(gid).contains(jid(c)));

		// removeMember takes a plain user name. The removed user is kicked from the room, which is
		// why bob's room no longer shows him as joined.
		gm().removeMember(gid, b, "nick");
		waitFor(() -> !bobRoom.isJoined());
		assertEquals(set(jid(a), jid(c)), set(rest().queryChatRoom(gid).getMembers()));
		assertFalse(joined(gid).contains(b));
		assertFalse(roomMembers(gid).contains(jid(b)));
		gm().removeMember(gid, c, "nick");
		waitFor(() -> !joined(gid).contains(c));
		assertEquals(set(jid(a)), set(rest().queryChatRoom(gid).getMembers()));

		// This group exists only locally, so removeMemberLocally changes its members and its users
		// without touching the server.
		Group local = new Group(gid(), "n", jid(a), "d", true, new String[0]);
		local.setUsers(asList(new EMUserBase(jid(b), b), new EMUserBase(jid(c), c)));
		Group.allGroups.add(local);
		// Only bob is removed. The admin stays in the member list, giving {a, c}.
		gm().removeMemberLocally(local.getGroupId(), jid(b));
		assertEquals(set(jid(a), jid(c)), set(local.getMembers()));
		assertEquals(set(c), local.getUsers().stream().map(EMUserBase::getUsername).collect(Collectors.toSet()));
	}

	@Test
	public void joinGroupThenDissolveGroup() throws Exception {
		String a = newUser(), b = newUser(), gid = gid();
		login(a);
		MultiUserChat bobRoom = peerGroup(peer(b), b, gid);
		// The SDK joins with its own JID as the room nickname, so its occupant address is
		// room/jid.
		String nick = room(gid) + "/" + jid(a);
		try {
			gm().joinGroup("no" + gid);
			fail("joined a group the app server lacks");
		} catch (EaseMobException expected) {
			// An id the server does not know gives an EaseMobException with the text "can't find
			// the group:" followed by the id.
			assertEquals("can't find the group:no" + gid, expected.getMessage());
		}

		// Joining records the group locally and adds the user on the server. Bob then sees the
		// user arrive as an occupant.
		gm().joinGroup(gid);
		assertEquals(gid, Group.getGroupById(gid).getGroupId());
		assertTrue(asList(rest().queryChatRoom(gid).getMembers()).contains(jid(a)));
		assertTrue(joined(gid).contains(a));
		waitFor(() -> bobRoom.getOccupant(nick) != null);
		assertTrue(MultiUserChat.getRoomInfo(peers.get(0), room(gid)).isModerated());
		gm().sendGroupMessage(gid, "hi");
		assertEquals("hi", nextBody(bobRoom));

		// Dissolving, for a member, means leaving: the local group, the server membership and the
		// room occupancy all go, while the group itself remains.
		gm().dissolveGroup(gid);
		assertNull(Group.getGroupById(gid));
		assertFalse(asList(rest().queryChatRoom(gid).getMembers()).contains(jid(a)));
		assertFalse(joined(gid).contains(a));
		waitFor(() -> bobRoom.getOccupant(nick) == null);
	}

	@Test
	public void destroyGroupRemovesEverywhere() throws Exception {
		String a = newUser(), b = newUser(), gid = gid();
		login(a);
		create(a, gid, b);
		gm().destroyGroup(gid);
		// Destroying removes the server record, leaving queryChatRoom to return null and the user
		// list empty.
		assertNull(rest().queryChatRoom(gid));
		assertTrue(joined(gid).isEmpty());
		assertNull(Group.getGroupById(gid));
		assertFalse(ids(EaseMobMsgDB.loadGroups(app)).contains(gid));
		try {
			// getRoomInfo on a destroyed room must throw XMPPException. Success means the room
			// still exists.
			MultiUserChat.getRoomInfo(peer(b), room(gid));
			throw new AssertionError("room still there");
		} catch (XMPPException expected) {
		}
		String notLocal = gid();
		create(a, notLocal, b);
		// destroyGroup must work even when the group is no longer in the local list.
		gm().deleteLocalGroup(notLocal);
		gm().destroyGroup(notLocal);
		assertNull(rest().queryChatRoom(notLocal));
	}

	@Test
	public void queriesAndPublicGroupsLeaveOutJoined() throws Exception {
		String a = newUser(), b = newUser(), mine = gid(), open = gid(), closed = gid();
		login(a);
		List<String> members = asList(jid(b));
		rest().createChatRoomSync(mine, "m", jid(b), "d", members, true);
		rest().createChatRoomSync(open, "o", jid(b), "d", members, true);
		rest().createChatRoomSync(closed, "c", jid(b), "d", members, false);
		// The group the user already has locally must not be offered among the public groups.
		Group.allGroups.add(gm().fetchGroup(mine));

		Set<String> publicIds = ids(gm().getPublicGroups());
		assertTrue(publicIds.contains(open));
		assertFalse(publicIds.contains(mine) || publicIds.contains(closed));

		Group g = gm().fetchGroup(open);
		assertEquals("o", g.getName());
		assertEquals(b, g.getUsers().get(0).getUsername());
		EntityFields f = gm().queryGroupInfo(open);
		// queryGroupInfo returns the group id under "name", the display name under "groupname",
		// and the admin's JID under "admin". An unknown id gives null.
		assertEquals(asList(open, "o", jid(b)), asList(f.getField("name"), f.getField("groupname"), f.getField("admin")));
		assertNull(gm().queryGroupInfo(gid()));
	}

	@Test
	public void syncGroupsFollowsServer() throws Exception {
		String a = newUser(), b = newUser(), gone = gid(), changed = gid(), added = gid();
		login(a);
		rest().createChatRoomSync(changed, "c", jid(b), "d", asList(jid(b), jid(a)), false);
		rest().createChatRoomSync(added, "a", jid(b), "d", asList(jid(b), jid(a)), false);
		// "gone" exists only locally and should be dropped. "changed" has one member locally but
		// two on the server. "added" exists only on the server.
		for (Group g : asList(new Group(gone, "g", jid(b), "d", false, new String[] { jid(a) }),
				new Group(changed, "c", jid(b), "d", false, new String[] { jid(b) }))) {
			Group.allGroups.add(g);
			EaseMobMsgDB.saveGroup(app, g);
		}
		List<Intent> broadcasts = collect(EaseMobService.getBroadcastGroupChangedAction());
		Field last = GroupManager.class.getDeclaredField("lastSyncTime");
		last.setAccessible(true);
		// The last sync time is reset to 0 by reflection before the test calls syncGroups.
		last.setLong(null, 0L);

		gm().syncGroups();
		Set<String> expected = set(changed, added);
		// After the sync, the memory list and the database both hold exactly the server's groups,
		// and one group-changed broadcast follows.
		assertEquals(expected, ids(Group.allGroups));
		assertEquals(expected, ids(EaseMobMsgDB.loadGroups(app)));
		assertEquals(2, Group.getGroupById(changed).getMembers().length);
		waitFor(() -> broadcasts.size() == 1);
	}

	@Test
	public void groupMessagesAndHistoryImport() throws Exception {
		String a = newUser(), b = newUser(), gid = gid();
		login(a);
		XMPPConnection bob = peer(b);
		Group g = create(a, gid, b);
		MultiUserChat bobRoom = join(bob, b, gid);
		List<Intent> got = collect(EMConfig.MESSAGE_BOX_ACTION);

		gm().sendGroupMessage(gid, "hi");
		assertEquals("hi", nextBody(bobRoom));
		Message yo = bobRoom.createMessage();
		yo.setBody("yo");
		bobRoom.sendMessage(yo);
		waitFor(() -> got.size() > 0);
		// Only bob's message is broadcast. The SDK's own "hi", which the room echoes back, gives
		// no broadcast.
		assertEquals(1, got.size());
		Intent i = got.get(0);
		assertEquals(asList(b, yo.getPacketID(), "yo", gid),
				asList(i.getStringExtra("from"), i.getStringExtra("msgid"), i.getStringExtra("body"), i.getStringExtra("groupId")));
		// The received message is also kept in the group's message list.
		assertEquals("yo", g.getMessages().get(0).getBody());

		ArrayList<Message> history = new ArrayList<Message>();
		for (String body : asList("yo", "later")) {
			Message m = new Message(jid(a), Message.Type.groupchat);
			m.setFrom(room(gid) + "/" + jid(b));
			m.setBody(body);
			history.add(m);
		}
		// Of the two imported history messages, only "later" produces a new broadcast. The
		// imported "yo" is not broadcast again.
		GroupManager.importHistoryMessages(g, history);
		idle();
		assertEquals(2, got.size());
		assertEquals("later", got.get(1).getStringExtra("body"));
	}

	@Test
	public void invitationFromPeerMakesGroup() throws Exception {
		String a = newUser(), b = newUser(), gid = gid();
		login(a);
		MultiUserChat bobRoom = peerGroup(peer(b), b, gid);
		List<Intent> invited = collect(EaseMobService.getBroadcastGroupInvitedAction());
		// A peer's invitation is broadcast with the group id and the inviter's user name. The
		// group is then fetched from the server, with name "n"+gid, and saved.
		bobRoom.invite(jid(a), "come");
		waitFor(() -> invited.size() == 1);
		assertEquals(gid, invited.get(0).getStringExtra("groupId"));
		assertEquals(b, invited.get(0).getStringExtra("nick"));
		assertEquals("n" + gid, Group.getGroupById(gid).getName());
		assertTrue(ids(EaseMobMsgDB.loadGroups(app)).contains(gid));

		List<Intent> got = collect(EMConfig.MESSAGE_BOX_ACTION);
		// The SDK also joins the room after the invitation. Once it is an occupant, room messages
		// reach the message box tagged with groupId.
		waitFor(() -> bobRoom.getOccupant(room(gid) + "/" + jid(a)) != null);
		bobRoom.sendMessage("yo");
		waitFor(() -> got.size() == 1);
		assertEquals(gid, got.get(0).getStringExtra("groupId"));
	}

	@Test
	public void kickLostMembershipOrDestroyDeletesLocalGroup() throws Exception {
		String a = newUser(), b = newUser(), kick = gid(), revoke = gid(), gone = gid();
		login(a);
		XMPPConnection bob = peer(b);
		MultiUserChat kickRoom = peerGroup(bob, b, kick), revokeRoom = peerGroup(bob, b, revoke), goneRoom = peerGroup(bob, b, gone);
		gm().joinGroup(kick);
		gm().joinGroup(revoke);
		gm().joinGroup(gone);
		List<Intent> changed = collect(EaseMobService.getBroadcastGroupChangedAction());
		// The server record is removed before the room is destroyed. The room's destruction then
		// deletes the local group and is broadcast with its id.
		rest().removeChatRoomSync(gone);
		goneRoom.destroy("gone", null);
		waitFor(() -> changed.size() == 1);
		assertEquals(gone, changed.get(0).getStringExtra("groupId"));
		assertNull(Group.getGroupById(gone));

		// Being kicked from the room also deletes the local group.
		kickRoom.kickParticipant(jid(a), "bye");
		waitFor(() -> Group.getGroupById(kick) == null);
		// Granting membership and then revoking it is how the test takes membership away. Losing
		// it deletes the group from memory and from the database.
		revokeRoom.grantMembership(jid(a));
		revokeRoom.revokeMembership(jid(a));
		waitFor(() -> Group.getGroupById(revoke) == null);
		assertFalse(ids(EaseMobMsgDB.loadGroups(app)).contains(revoke));
	}

	@Test
	public void subscriptionAnsweredOrBroadcast() throws Exception {
		String a = newUser(), b = newUser(), c = newUser();
		login(a);
		List<Intent> invited = collect(EaseMobService.getBroadcastGroupInvitedAction());
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(jid(a));
		// init sets it from the manifest again for the next test
		EaseMob.ACCEPT_INVITATION_ALWAYS = true;
		XMPPConnection bob = peer(b);
		PacketCollector replies = bob.createPacketCollector(new PacketTypeFilter(Presence.class));
		bob.sendPacket(subscribe);
		Presence p;
		do {
			// Other presences may arrive first, so the loop skips them. A 5 second timeout returns
			// null and fails the test.
			p = (Presence) replies.nextResult(5000);
		} while (p.getType() != Presence.Type.subscribe);
		assertEquals(Boolean.TRUE, p.getProperty("isResponse"));

		EaseMob.ACCEPT_INVITATION_ALWAYS = false;
		peer(c).sendPacket(subscribe);
		waitFor(() -> invited.size() == 1);
		assertEquals(c, invited.get(0).getStringExtra("username"));
		// When automatic acceptance is off, the request is broadcast instead. isResponse must be
		// present and false, since the default of true would fail the check.
		assertFalse(invited.get(0).getBooleanExtra("isResponse", true));
	}

	@Test
	public void latestVersionOrFailure() throws Exception {
		List<Object> results = new CopyOnWriteArrayList<Object>();
		GetLatestVersionCallBack cb = new GetLatestVersionCallBack() {
			public void onSuccess(VersionInfo v) {
				results.add(v.version);
			}

			public void onFailure(EaseMobException e) {
				results.add(e);
			}
		};
		// With current version 3, the callback gets success with version 5. With version 5 there
		// is nothing newer, and the callback gets a failure. The calls run in order, so the
		// results list stays in call order.
		EMVersion.getLatestVersionInBackground("demo", 3, cb);
		waitFor(() -> results.size() == 1);
		EMVersion.getLatestVersionInBackground("demo", 5, cb);
		waitFor(() -> results.size() == 2);
		assertEquals(5, results.get(0));
		assertTrue(results.get(1) instanceof EaseMobException);
	}
}
