/*
 * Stand-in for the app server's REST client (Apache Usergrid). No such server can run here, so
 * this keeps the app server's entities in memory for the JVM: chat rooms, their members, the
 * users joined to them, and the published versions read from versions.txt beside it. It has
 * only the members the SDK calls.
 */
package org.usergrid.android.client;

import com.easemob.chat.EMUser;
import com.easemob.chat.domain.EMUserBase;
import com.easemob.chat.domain.EntityFields;
import com.easemob.chat.domain.Group;
import com.easemob.chat.domain.VersionInfo;
import com.easemob.exceptions.EaseMobException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Client {
	private static final Pattern QL = Pattern.compile("select .+ where (\\w+) = '?([^']*)'?");
	/** Chat room entities by their name (the group id): groupname, admin, desc, public. */
	private static final Map<String, Map<String, String>> chatRooms = new ConcurrentHashMap<String, Map<String, String>>();
	private static final Map<String, List<String>> members = new ConcurrentHashMap<String, List<String>>();
	private static final Map<String, Set<String>> joinedUsers = new ConcurrentHashMap<String, Set<String>>();
	private final String appKey;

	public Client(String orgKey, String appKey) {
		this.appKey = appKey;
	}

	/** Creates the chat room and joins its members (JIDs) to it. */
	public void createChatRoomSync(String id, String name, String admin, String desc, List<String> memberJids, boolean isPublic) {
		Map<String, String> room = new HashMap<String, String>();
		room.put("name", id);
		room.put("groupname", name);
		room.put("admin", admin);
		room.put("desc", desc);
		room.put("public", String.valueOf(isPublic));
		chatRooms.put(id, room);
		joinedUsers.put(id, new CopyOnWriteArraySet<String>());
		updateChatRoomMemers(id, memberJids);
		for (String jid : memberJids) {
			connectUserWithChatRoom(id, EMUser.convertJIDToUserName(jid));
		}
	}

	public void removeChatRoomSync(String id) {
		chatRooms.remove(id);
		members.remove(id);
		joinedUsers.remove(id);
	}

	public void updateChatRoomMemers(String id, List<String> memberJids) {
		members.put(id, new ArrayList<String>(memberJids));
	}

	public void updateChatRoomMemers(String id, String[] memberJids) {
		updateChatRoomMemers(id, Arrays.asList(memberJids));
	}

	public void connectUserWithChatRoom(String id, String userName) {
		if (joinedUsers.containsKey(id)) {
			joinedUsers.get(id).add(userName);
		}
	}

	public void disconnectUserWithChatRoom(String id, String userName) {
		if (joinedUsers.containsKey(id)) {
			joinedUsers.get(id).remove(userName);
		}
	}

	public Group queryChatRoom(String id) {
		Map<String, String> room = chatRooms.get(id);
		if (room == null) {
			return null;
		}
		return new Group(id, room.get("groupname"), room.get("admin"), room.get("desc"), Boolean.parseBoolean(room.get("public")),
				members.get(id).toArray(new String[0]));
	}

	public ArrayList<EMUserBase> getChatRoomUsers(String id) {
		ArrayList<EMUserBase> users = new ArrayList<EMUserBase>();
		if (joinedUsers.containsKey(id)) {
			for (String userName : joinedUsers.get(id)) {
				users.add(new EMUserBase(EMUser.generateJid(appKey, userName), userName));
			}
		}
		return users;
	}

	public List<EMUserBase> getChatRoomUsersInfo(String id) {
		return getChatRoomUsers(id);
	}

	public ArrayList<Group> getJoinedChatRoomInfoSync(String userName) {
		ArrayList<Group> groups = new ArrayList<Group>();
		for (Map.Entry<String, Set<String>> joined : joinedUsers.entrySet()) {
			if (joined.getValue().contains(userName)) {
				groups.add(queryChatRoom(joined.getKey()));
			}
		}
		return groups;
	}

	/** Evaluates the "ql" query "select ... where field = value" and returns the requested fields. */
	public ArrayList<EntityFields> queryEntity(Map<String, Object> params, String type, String[] fields) {
		Matcher ql = QL.matcher((String) params.get("ql"));
		if (!"chatrooms".equals(type) || !ql.matches()) {
			return null;
		}
		ArrayList<EntityFields> result = new ArrayList<EntityFields>();
		for (Map<String, String> room : chatRooms.values()) {
			if (ql.group(2).equals(room.get(ql.group(1)))) {
				Map<String, String> values = new HashMap<String, String>();
				for (String field : fields) {
					values.put(field, room.get(field));
				}
				result.add(new EntityFields(values));
			}
		}
		return result;
	}

	/** The newest version published for the app above the local one; versions.txt holds "appkey version url" lines. */
	public static VersionInfo getLatestVersion(String appkey, int localVersion) throws EaseMobException {
		VersionInfo latest = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(Client.class.getResourceAsStream("versions.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.trim().split("\\s+");
				int version = parts.length == 3 && parts[0].equals(appkey) ? Integer.parseInt(parts[1]) : -1;
				if (version > localVersion && (latest == null || version > latest.version)) {
					latest = new VersionInfo(version, parts[2]);
				}
			}
			reader.close();
		} catch (Exception e) {
			throw new EaseMobException(e.getMessage());
		}
		if (latest == null) {
			throw new EaseMobException("no version newer than " + localVersion);
		}
		return latest;
	}
}
