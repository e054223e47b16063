/*
 * Keeps chat contacts and their messages in a local SQLite database through one shared instance
 * from getInstance. open and close are reference counted: the first open gets the writable
 * database and the last close shuts it, and the query and update methods all use that database
 * field, so they must run between an open and its close. addMessage joins the parts: it looks up
 * or creates the contact row, inserts the message linked by contact id, and raises the contact's
 * unread count for incoming messages. getContacts builds the conversation list from contacts in
 * visible statuses, each paired with its newest message.
 */
package com.mitenix.neearly.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import com.mitenix.neearly.model2.ChatMessage;
import com.mitenix.neearly.model2.ContactEntry;
import com.mitenix.neearly.model2.ConversationListEntry;
import com.mitenix.neearly.utils.AppUtils;

public class ContactDataSource {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static ContactDataSource instance;

	/**
	 * Null until open moves the count from zero, and set back to null when close returns it to
	 * zero.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper helper;
	private final Context context;

	/**
	 * Number of open calls not yet matched by a close.
	 */
	private AtomicInteger openCount;

	/**
	 * Projection for contact queries; cursorToContact finds each column by name, so the order here
	 * does not matter.
	 */
	private static String[] contactColumns = {"id", "username", "contact_name", "avatar", "gender", "age", "status", "unread_msgs"};
	private static String[] unreadColumns = { "unread_msgs" };
	private static String[] messageColumns = { "id", "other", "mine", "date", "content", "contacts_id" };

	/**
	 * The context from the first call is kept; contexts passed on later calls are ignored.
	 */
	synchronized public static ContactDataSource getInstance(Context context) {
		if (instance == null) {
			instance = new ContactDataSource(context);
		}

		return instance;
	}

	private ContactDataSource(Context context) {
		Log.d("Neearly", "Creating DBDataSource");

		this.helper = new DatabaseHelper(context);

		this.openCount = new AtomicInteger();
		this.context = context;
	}

	/**
	 * Inserts the row and then reads it back by the row id that insert returned, so the result
	 * carries the generated id; for example, an insert returning 42 is queried with id=42.
	 */
	private ChatMessage createMessage(String other, boolean mine, String content, long timestamp, long contactsId) {
		Log.d("CreateMessage", "Called");
		ContentValues values = new ContentValues();

		values.put("other", other);
		values.put("mine", mine ? 1 : 0);
		values.put("date", timestamp);
		values.put("content", content);
		values.put("contacts_id", contactsId);

        long insertId = database.insert(DatabaseHelper.TABLE_MESSAGES, null, values);
		Cursor cursor = database.query(DatabaseHelper.TABLE_MESSAGES, messageColumns, DatabaseHelper.COLUMN_ID + "=" + insertId, null, null, null, null);

		cursor.moveToFirst();

		ChatMessage retMessage = cursorToMessage(cursor);
		cursor.close();

		return retMessage;
	}

	private ContactEntry cursorToContact(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex("id"));
		String username = cursor.getString(cursor.getColumnIndex("username"));
		String name = cursor.getString(cursor.getColumnIndex("contact_name"));
		String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
		String gender = cursor.getString(cursor.getColumnIndex("gender"));
		// Age is read as a short and narrowed to a byte, so a stored 200 comes back as -56.
		byte age = (byte) cursor.getShort(cursor.getColumnIndex("age"));
		// The stored text must match a ContactStatus constant name exactly, or valueOf throws.
		ContactStatus status = ContactStatus.valueOf(cursor.getString(cursor.getColumnIndex("status")));
		int unread = cursor.getInt(cursor.getColumnIndex("unread_msgs"));

		return new ContactEntry(id, username, name, avatar, gender.charAt(0), age, status, unread);
	}

	/**
	 * If the stored other value fails JID parsing, the stack trace is printed and the message is
	 * still returned with a null other.
	 */
	private ChatMessage cursorToMessage(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex("id"));

		Jid other = null;
		try {
			other = JidCreate.from(cursor.getString(cursor.getColumnIndex("other")));
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}

		// Any positive stored value counts as mine, not only 1.
		boolean mine = cursor.getInt(cursor.getColumnIndex("mine")) > 0;
		long timestamp = cursor.getLong(cursor.getColumnIndex("date"));

		String content = cursor.getString(cursor.getColumnIndex("content"));
		int contactId = cursor.getInt(cursor.getColumnIndex("contacts_id"));

		return new ChatMessage(id, other, mine, timestamp, content, contactId);
	}

	/**
	 * Newest by row id, not by date: the LIMIT is appended to the order clause, so at most one row
	 * comes back, and null is returned when the contact has no messages.
	 */
	private ChatMessage findLastMessage(long contactId) {
        Cursor cursor = database.query(DatabaseHelper.TABLE_MESSAGES, messageColumns, "contacts_id=" + contactId, null, null, null, "id DESC LIMIT 1");

		ChatMessage msg = null;

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			msg = cursorToMessage(cursor);
		}

		cursor.close();

		return msg;
	}

	/**
	 * Username is UNIQUE in the table, so the loop sees at most one row; null is returned when
	 * there is none.
	 */
	public ContactEntry findContact(String username) {
        Cursor cursor = database.query(DatabaseHelper.TABLE_CONTACTS, contactColumns, DatabaseHelper.COLUMN_USERNAME + "= ?", new String[] {username}, null, null, null);

		ContactEntry retContact = null;

		if (cursor != null) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				retContact = cursorToContact(cursor);
				
				cursor.moveToNext();
			}
			
			// make sure to close the cursor
			cursor.close();
		}

		return retContact;
	}

	/**
	 * Inserts with INITIAL status and zero unread, starts a fetch of the user's details, then
	 * reads the row back. A duplicate username makes insert return -1; the row stored first is
	 * returned then.
	 */
	public ContactEntry addContact(String other, String contactName, String avatar, char gender, byte age) {
		ContentValues values = new ContentValues();

		values.put("username", other);
		values.put("contact_name", contactName);
		values.put("avatar", avatar);
		values.put("gender", String.valueOf(gender));
		values.put("age", age);
		values.put("status", ContactStatus.INITIAL.name());
		values.put("unread_msgs", 0);

		long insertId = database.insert(DatabaseHelper.TABLE_CONTACTS, null, values);
		if (insertId == -1) {
			return findContact(other);
		}
		// Runs only when a new row was inserted; a duplicate returns earlier without starting a
		// fetch.
		AppUtils.fetchAndStoreUser(context, other);
        Cursor cursor = database.query(DatabaseHelper.TABLE_CONTACTS, contactColumns, DatabaseHelper.COLUMN_ID + "=" + insertId, null, null, null, null);

		cursor.moveToFirst();

		ContactEntry retContact = cursorToContact(cursor);
		cursor.close();

		return retContact;
	}

	/**
	 * For example, two opens raise the count to 2 but call getWritableDatabase only once;
	 * synchronized keeps the count check and the assignment together.
	 */
	synchronized public void open() {
		Log.d("Neearly", "DBDataSource - open called - db=" + database + " count: " + openCount.get());
		
		if (openCount.getAndIncrement() == 0) {
			database = helper.getWritableDatabase();
		}
    }
	
	/**
	 * The other argument is both the contact's username and the message's other field; an unknown
	 * sender gets a contact named after its username with empty avatar, gender ' ' and age 0.
	 */
	public void addMessage(String other, boolean incoming, long timestamp, String message) {
		ContactEntry contact = findContact(other);
		
		if (contact == null) {
			contact = addContact(other, other, "", ' ', (byte) 0);
		}
		
		// An incoming message is stored with mine=0.
		createMessage(other, !incoming, message, timestamp, contact.getId());
		
		// Only incoming messages add to the unread count.
		if (incoming) {
			// Computed from the contact row read at the start and written as an absolute value, so
			// 3 unread becomes 4; a newly added contact starts at 0 and becomes 1.
			int newCount = contact.getUnreadMsgs() + 1;
			setUnreadCount(contact.getId(), newCount);
		}
	}

	/**
	 * Resets the unread count even when no messages were deleted; the result is setUnreadCount's,
	 * true only when exactly one contact row was updated.
	 */
	public boolean deleteMessages(long contactId) {
        int result = database.delete(DatabaseHelper.TABLE_MESSAGES, "contacts_id=" + contactId, null);

		if (result < 0) {
			return false;
		} else {
			return setUnreadCount(contactId, 0);
		}
	}

	/**
	 * True only when exactly one row matched the id; an unknown id gives false.
	 */
	public boolean setUnreadCount(long id, int count) {
		ContentValues values = new ContentValues();

		values.put("unread_msgs", count);

		int result = database.update(DatabaseHelper.TABLE_CONTACTS, values, DatabaseHelper.COLUMN_ID + "=" + id, null);

		return result == 1;
	}
	
	/**
	 * Matches by username and is true only when exactly one row changed.
	 */
	public boolean setStatus(String other, ContactStatus status) {
		ContentValues values = new ContentValues();
		
		values.put("status", status.name());
		
		int result = database.update(DatabaseHelper.TABLE_CONTACTS, values, DatabaseHelper.COLUMN_USERNAME + "= ?", new String[] {other});
		
		return result == 1;
	}
	
	/**
	 * A null or empty name or avatar, and a null gender or age, are left out of the update, so
	 * those columns keep their stored values.
	 */
	public boolean updateContact(String other, String contactName, String avatar, Character gender, Byte age) {
		ContentValues values = new ContentValues();
		
		if (!TextUtils.isEmpty(contactName)) values.put("contact_name", contactName);
		if (!TextUtils.isEmpty(avatar)) values.put("avatar", avatar);
		if (gender != null) values.put("gender", String.valueOf(gender));
		if (age != null) values.put("age", age);
		
		int result = database.update(DatabaseHelper.TABLE_CONTACTS, values, DatabaseHelper.COLUMN_USERNAME + "= ?", new String[] {other});
		
		return result == 1;
	}

	/**
	 * Ordered by date ascending; with no messages the loop never runs and an empty list is
	 * returned.
	 */
	public List<ChatMessage> findMessages(long contactId) {
		List<ChatMessage> retList = new ArrayList<ChatMessage>();

        Cursor cursor = database.query(DatabaseHelper.TABLE_MESSAGES, messageColumns, "contacts_id=" + contactId, null, null, null, "date");
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			retList.add(cursorToMessage(cursor));
			
			cursor.moveToNext();
		}
		
		cursor.close();

		return retList;
	}

	/**
	 * The database is closed only when this call brings the count back to zero; earlier closes
	 * just decrement it.
	 */
	synchronized public void close() {
		Log.d("Neearly", "DBDataSource - close called - db=" + database + " count: " + openCount.get());
		
		if (openCount.decrementAndGet() == 0) {
			database.close();
			database = null;
		}
    }
	
	/**
	 * Selects a constant instead of columns, since only the row count is needed.
	 */
	public boolean contactExists(String other) {
		String query = "SELECT 1 FROM " + DatabaseHelper.TABLE_CONTACTS + " WHERE " + DatabaseHelper.COLUMN_USERNAME + "= ?";
		
        Cursor cursor = database.rawQuery(query, new String[] {other});
		boolean ret = cursor.getCount() > 0;
		cursor.close();
		
		return ret;
	}

	/**
	 * Two passes: the first collects contacts not in INITIAL, AUTH_FIRST_REJECT or AUTH_REJECTED
	 * and closes the cursor, then each visible contact costs one findLastMessage query.
	 */
	public List<ConversationListEntry> getContacts() {
		List<ContactEntry> visibleContacts = new ArrayList<ContactEntry>();
		List<ConversationListEntry> retList = new ArrayList<ConversationListEntry>();
		
        Cursor cursor = database.query(DatabaseHelper.TABLE_CONTACTS, contactColumns, null, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			ContactEntry contact = cursorToContact(cursor);
			switch (contact.getStatus()) {
				case INITIAL:
				case AUTH_FIRST_REJECT:
				case AUTH_REJECTED:
					break;
				default:
					visibleContacts.add(contact);
					break;
			}

			cursor.moveToNext();
		}

		cursor.close();
		
		for (ContactEntry entry : visibleContacts) {
			ConversationListEntry listEntry = new ConversationListEntry(entry, false, false);
			
			ChatMessage msg = findLastMessage(entry.getId());
			
			// Contacts with no messages keep the entry's default body and date.
			if (msg != null) {
				listEntry.setLastMessageBody(msg.getBody());
				listEntry.setLastMessageDate(msg.getTimestamp());
			}
			
			retList.add(listEntry);
		}
		Log.d("Neearly", "Entries: " + retList.size() + " - " + retList.toString());

		return retList;
	}

	/**
	 * The aggregate query returns one row; if moveToFirst fails the total stays 0.
	 */
	public int getUnreadTotal() {
		String selectQuery = "SELECT SUM(" + DatabaseHelper.COLUMN_UNREAD_MSGS +") FROM " + DatabaseHelper.TABLE_CONTACTS;
		
        Cursor cursor = database.rawQuery(selectQuery, null);
		
		int count = 0;
		
		if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
		}
		
		cursor.close();
		
		return count;
	}
}
