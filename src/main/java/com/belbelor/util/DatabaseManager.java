/*
 * Keeps group chats and their messages in an SQLite database with two tables, where each message
 * points to its chat through chatId. All public methods are synchronized on the one helper, so
 * calls from different threads run one at a time. Inserts copy a fixed list of keys from a
 * JSONObject, and reads go through query, which turns each row back into a JSONObject. The hidden
 * isNew column is set on insert, counted by getNewMessageCount and reset by setChatMessageRead.
 */
package com.belbelor.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local store of group chats and their messages (SQLite). Rows come back as JSONObjects keyed by
 * column name. Incoming messages (messageType 0) count as new until setChatMessageRead.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	private static final String CHATS = "chats";
	private static final String MESSAGES = "messages";
	/**
	 * These are the keys copied by insertChat and insertMessage. A key missing from the JSONObject
	 * is stored as an empty string or 0, and keys outside these lists are dropped. messageId and
	 * isNew are set separately.
	 */
	private static final String[] CHAT_TEXT = { "title", "description", "thumbnail", "fromType", "fromName", "toType", "toName" };
	private static final String[] CHAT_INT = { "fromId", "toId" };
	private static final String[] MSG_TEXT = { "JPushMsgID", "userFrom", "userTo", "image", "content", "filePath", "time", "external" };
	private static final String[] MSG_INT = { "fromId", "toId", "chatId", "duration", "messageType", "mediaType", "isRead", "status" };

	public DatabaseManager(Context context) {
		super(context, "chat.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is the local row key used for ordering and paging. messageId is a separate value
		// assigned in insertMessage, and isNew defaults to 0.
		db.execSQL("CREATE TABLE " + CHATS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT,"
				+ " thumbnail TEXT, fromType TEXT, fromId INTEGER, fromName TEXT, toType TEXT, toId INTEGER, toName TEXT)");
		db.execSQL("CREATE TABLE " + MESSAGES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, messageId INTEGER,"
				+ " JPushMsgID TEXT, fromId INTEGER, userFrom TEXT, toId INTEGER, userTo TEXT, chatId INTEGER,"
				+ " image TEXT, content TEXT, filePath TEXT, duration INTEGER, time TEXT, messageType INTEGER,"
				+ " mediaType INTEGER, isRead INTEGER DEFAULT 0, status INTEGER DEFAULT 0, external TEXT,"
				+ " isNew INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The chat with this fromId (class id) and toId (message type), or null. */
	public synchronized JSONObject findChat(int fromId, int toId) {
		// The query orders by id with a limit of 1, so when several chats match, the earliest
		// created one is returned.
		JSONArray rows = query(CHATS, "fromId=? AND toId=?", args(fromId, toId), "id", "1");
		return rows.length() > 0 ? rows.optJSONObject(0) : null;
	}

	public synchronized JSONArray getChatArray() {
		// Returns all chats, oldest first.
		return query(CHATS, null, null, "id", null);
	}

	public synchronized long insertChat(JSONObject chat) {
		ContentValues values = new ContentValues();
		for (String key : CHAT_TEXT)
			values.put(key, chat.optString(key, ""));
		for (String key : CHAT_INT)
			values.put(key, chat.optInt(key, 0));
		// Returns the new row id, or -1 when SQLite rejects the insert.
		return getWritableDatabase().insert(CHATS, null, values);
	}

	/** Deletes the chat and its messages. */
	public synchronized void deleteChat(int chatId) {
		SQLiteDatabase db = getWritableDatabase();
		// Messages are matched on chatId and the chat on its row id, so chatId must hold the
		// chat's id column.
		db.delete(MESSAGES, "chatId=?", args(chatId));
		db.delete(CHATS, "id=?", args(chatId));
	}

	/**
	 * Stores a message. One whose non-empty JPushMsgID is already in the chat is skipped. A
	 * messageId already taken is moved up to a free one and written back into msg.
	 */
	public synchronized long insertMessage(JSONObject msg) {
		SQLiteDatabase db = getWritableDatabase();
		int chatId = msg.optInt("chatId", 0);
		String serverId = msg.optString("JPushMsgID", "");
		// The duplicate check is per chat, so the same JPushMsgID in another chat is still stored.
		// -1 tells the caller nothing was written.
		if (serverId.length() > 0 && count("chatId=? AND JPushMsgID=?", args(chatId, serverId)) > 0)
			return -1;

		// Without a messageId, the current time in milliseconds is used.
		long messageId = msg.optLong("messageId", System.currentTimeMillis());
		if (count("messageId=?", args(messageId)) > 0) {
			// On a clash, the new value is one above the largest stored. With 1700 and 1705
			// stored, a message asking for 1700 gets 1706.
			Cursor c = db.rawQuery("SELECT MAX(messageId) FROM " + MESSAGES, null);
			c.moveToFirst();
			messageId = c.getLong(0) + 1;
			c.close();
			try {
				// The value is written back so the caller's object carries the messageId actually
				// stored, which updateMessageStatus and deleteMessage match on.
				msg.put("messageId", messageId);
			} catch (JSONException e) {
			}
		}

		ContentValues values = new ContentValues();
		values.put("messageId", messageId);
		for (String key : MSG_TEXT)
			values.put(key, msg.optString(key, ""));
		for (String key : MSG_INT)
			values.put(key, msg.optInt(key, 0));
		// Only incoming messages (messageType 0) start as new; all others start as seen.
		values.put("isNew", msg.optInt("messageType", 0) == 0 ? 1 : 0);
		return db.insert(MESSAGES, null, values);
	}

	/** Deletes by local messageId when above 0, else by server id (JPushMsgID). */
	public synchronized void deleteMessage(long messageId, String JPushMsgID) {
		// A messageId of 0 or less falls back to the server id. With neither present, nothing is
		// deleted.
		if (messageId > 0)
			getWritableDatabase().delete(MESSAGES, "messageId=?", args(messageId));
		else if (JPushMsgID != null && JPushMsgID.length() > 0)
			getWritableDatabase().delete(MESSAGES, "JPushMsgID=?", args(JPushMsgID));
	}

	public synchronized void updateMessageStatus(String filePath, String JPushMsgID, int status, int isRead,
			long messageId, String external) {
		ContentValues values = new ContentValues();
		// Null strings are stored as empty. Each call overwrites all five columns of the row with
		// this messageId, so pass the current values for any that are not changing.
		values.put("filePath", filePath != null ? filePath : "");
		values.put("JPushMsgID", JPushMsgID != null ? JPushMsgID : "");
		values.put("status", status);
		values.put("isRead", isRead);
		values.put("external", external != null ? external : "");
		getWritableDatabase().update(MESSAGES, values, "messageId=?", args(messageId));
	}

	/** The newest message of the chat, or null. */
	public synchronized JSONObject findLastMessage(int chatId) {
		// The highest row id is the last one inserted, which is not necessarily the latest time.
		JSONArray rows = query(MESSAGES, "chatId=?", args(chatId), "id DESC", "1");
		return rows.length() > 0 ? rows.optJSONObject(0) : null;
	}

	/**
	 * Up to limit newest messages of a chat, oldest first. messageType and mediaType filter when not
	 * -1; beforeId above 0 keeps only rows with a smaller id (the page before it).
	 */
	public synchronized JSONArray getMessageArray(int chatId, int messageType, int mediaType, int beforeId, int limit) {
		StringBuilder where = new StringBuilder("chatId=?");
		List<String> list = new ArrayList<String>();
		list.add(String.valueOf(chatId));
		if (messageType != -1) {
			where.append(" AND messageType=?");
			list.add(String.valueOf(messageType));
		}
		if (mediaType != -1) {
			where.append(" AND mediaType=?");
			list.add(String.valueOf(mediaType));
		}
		if (beforeId > 0) {
			where.append(" AND id<?");
			list.add(String.valueOf(beforeId));
		}
		// The newest rows are taken first so that limit counts back from the end, and the loop
		// then reverses them. With ids 1 to 50 and limit 20 the result is 31 to 50; passing
		// beforeId 31 next gives 11 to 30.
		JSONArray newestFirst = query(MESSAGES, where.toString(), list.toArray(new String[0]), "id DESC", String.valueOf(limit));
		JSONArray rows = new JSONArray();
		for (int i = newestFirst.length() - 1; i >= 0; i--)
			rows.put(newestFirst.opt(i));
		return rows;
	}

	/** Incoming messages of the chat not yet marked read with setChatMessageRead. */
	public synchronized int getNewMessageCount(int chatId) {
		return count("chatId=? AND isNew=1", args(chatId));
	}

	/** Sets the new-message flag of all the chat's messages (0 = all read). */
	public synchronized void setChatMessageRead(int chatId, int isNew) {
		ContentValues values = new ContentValues();
		values.put("isNew", isNew);
		// Applies to every message of the chat, so passing 1 marks outgoing messages as new too.
		getWritableDatabase().update(MESSAGES, values, "chatId=?", args(chatId));
	}

	private int count(String where, String[] whereArgs) {
		// Always counts in the messages table. where and its ? arguments must match in number.
		Cursor c = getReadableDatabase().query(MESSAGES, new String[] { "COUNT(*)" }, where, whereArgs, null, null, null);
		int n = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return n;
	}

	/**
	 * Every value is bound as text. SQLite converts it when comparing against INTEGER columns, so
	 * numeric ids still match.
	 */
	private static String[] args(Object... values) {
		String[] ret = new String[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = String.valueOf(values[i]);
		return ret;
	}

	/** Rows as JSONObjects: INTEGER columns as int (messageId as long), others as String. */
	private JSONArray query(String table, String where, String[] whereArgs, String orderBy, String limit) {
		JSONArray rows = new JSONArray();
		Cursor c = getReadableDatabase().query(table, null, where, whereArgs, null, null, orderBy, limit);
		// A JSONException ends the loop, and the rows built so far are returned.
		try {
			while (c.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// A NULL column reports FIELD_TYPE_NULL, so it comes back as an empty string
					// even in an INTEGER column.
					String name = c.getColumnName(i);
					// isNew is left out of returned rows; it is read only through
					// getNewMessageCount.
					if (name.equals("isNew"))
						continue;
					// messageId is read as a long because millisecond times do not fit in an int.
					if (name.equals("messageId"))
						row.put(name, c.getLong(i));
					else if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER)
						row.put(name, c.getInt(i));
					else
						row.put(name, c.isNull(i) ? "" : c.getString(i));
				}
				rows.put(row);
			}
		} catch (JSONException e) {
		} finally {
			c.close();
		}
		return rows;
	}
}

