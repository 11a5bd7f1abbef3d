/*
 * Group record holding the fields the app server and local database keep, plus in-memory user and
 * message lists. The static allGroups is the process-wide list that getGroupById scans and that
 * login fills from the database. Equality and the hash code use only groupId.
 */
package com.easemob.chat.domain;

import java.util.ArrayList;
import java.util.List;

public class Group {
	/**
	 * Replaced whole at login, and read by broadcastMsg when it adds a group message.
	 */
	public static List<Group> allGroups = new ArrayList<Group>();

	private String groupId;
	private String name;
	private String admin;
	private String desc;
	private boolean isPublic;
	/**
	 * The defaults mean a group built with the no-argument constructor has empty members, users
	 * and messages rather than nulls.
	 */
	private String[] members = new String[0];
	private List<EMUserBase> users = new ArrayList<EMUserBase>();
	private List<Message> messages = new ArrayList<Message>();

	public Group() {
	}

	public Group(String groupId, String name, String admin, String desc, boolean isPublic, String[] members) {
		this.groupId = groupId;
		this.name = name;
		this.admin = admin;
		this.desc = desc;
		this.isPublic = isPublic;
		// The caller's array is stored as given.
		this.members = members;
	}

	public Group(EntityFields fields) {
		this(fields.getField("name"), fields.getField("groupname"), fields.getField("admin"), null, true, new String[0]);
	}

	public static Group getGroupById(String groupId) {
		for (Group group : allGroups) {
			// A linear scan that returns the first match, or null when the id is unknown.
			if (group.groupId.equals(groupId)) {
				return group;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		// A group whose id is null equals no group at all.
		return o instanceof Group && groupId != null && groupId.equals(((Group) o).groupId);
	}

	@Override
	public int hashCode() {
		return groupId == null ? 0 : groupId.hashCode();
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAdmin() {
		return admin;
	}

	public String getDesc() {
		return desc;
	}

	public boolean getPublic() {
		return isPublic;
	}

	/**
	 * The member JIDs that the app server keeps for the group, the admin included.
	 */
	public String[] getMembers() {
		return members;
	}

	public void setMembers(String[] members) {
		this.members = members;
	}

	public List<EMUserBase> getUsers() {
		return users;
	}

	public void setUsers(List<EMUserBase> users) {
		this.users = users;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}
}
