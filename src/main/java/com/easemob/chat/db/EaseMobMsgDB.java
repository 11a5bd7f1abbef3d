/*
 * SQLiteOpenHelper over a per-user database that holds the user's groups and messages. Each static
 * method opens a new helper, does one operation and closes it. All of them are synchronized on the
 * class, so operations never overlap. The file name comes from the server path and session id, so
 * loginInBackground must set the session id before any call.
 */
package com.easemob.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.easemob.chat.domain.Group;
import com.easemob.chat.domain.Message;
import com.easemob.core.EMConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups and messages of the logged-in user, in SQLite.
 */
public class EaseMobMsgDB extends SQLiteOpenHelper {

	private EaseMobMsgDB(Context context) {
		// Schema version 1, and onUpgrade does nothing.
		super(context, currentDatabaseName(), null, 1);
	}

	/**
	 * One database per app key and user.
	 */
	public static String currentDatabaseName() {
		// For example, server path "s" and session "alice" give "easemob_s_alice.db".
		return "easemob_" + EMConfig.serverPath + "_" + EMConfig.getSessionId() + ".db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Members are stored as one comma-joined string. The messages table has no key, so it
		// never rejects a duplicate.
		db.execSQL("CREATE TABLE groups (id TEXT PRIMARY KEY, name TEXT, admin TEXT, descr TEXT, public INTEGER, members TEXT)");
		db.execSQL("CREATE TABLE messages (msgid TEXT, chat TEXT, sender TEXT, recipient TEXT, body TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static synchronized void saveGroup(Context context, Group group) {
		ContentValues values = new ContentValues();
		values.put("id", group.getGroupId());
		values.put("name", group.getName());
		values.put("admin", group.getAdmin());
		values.put("descr", group.getDesc());
		values.put("public", group.getPublic() ? 1 : 0);
		// An array {"a", "b"} is stored as "a,b" and an empty array as "". loadGroups turns ""
		// back into an empty array.
		values.put("members", String.join(",", group.getMembers()));
		EaseMobMsgDB helper = new EaseMobMsgDB(context);
		// Replacing on conflict means saving a group whose id is already stored overwrites the old
		// row.
		helper.getWritableDatabase().insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		helper.close();
	}

	public static synchronized void deleteGroup(Context context, String groupId) {
		EaseMobMsgDB helper = new EaseMobMsgDB(context);
		helper.getWritableDatabase().delete("groups", "id = ?", new String[] { groupId });
		helper.close();
	}

	public static synchronized List<Group> loadGroups(Context context) {
		List<Group> groups = new ArrayList<Group>();
		EaseMobMsgDB helper = new EaseMobMsgDB(context);
		Cursor c = helper.getReadableDatabase().query("groups", new String[] { "id", "name", "admin", "descr", "public", "members" }, null, null,
				null, null, null);
		while (c.moveToNext()) {
			String members = c.getString(5);
			// The public flag is stored as 1 or 0 and read back as true only for 1.
			groups.add(new Group(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) == 1,
					members.isEmpty() ? new String[0] : members.split(",")));
		}
		c.close();
		helper.close();
		return groups;
	}

	public static synchronized void saveMessage(Context context, String chatId, String msgId, Message message) {
		ContentValues values = new ContentValues();
		values.put("msgid", msgId);
		values.put("chat", chatId);
		values.put("sender", message.getFrom());
		values.put("recipient", message.getTo());
		values.put("body", message.getBody());
		values.put("time", message.getTime());
		EaseMobMsgDB helper = new EaseMobMsgDB(context);
		// A plain insert, so saving the same msgid twice gives two rows.
		helper.getWritableDatabase().insert("messages", null, values);
		helper.close();
	}

	public static synchronized void deleteAllMsg(Context context, String chatId) {
		EaseMobMsgDB helper = new EaseMobMsgDB(context);
		// Deletes by the chat key that broadcastMsg used: a group id or a sender's user name.
		helper.getWritableDatabase().delete("messages", "chat = ?", new String[] { chatId });
		helper.close();
	}
}
