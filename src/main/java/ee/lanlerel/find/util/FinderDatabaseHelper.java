/*
 * Stores the app's friends, follower and trigger data, friend locations, lookup history and FAQ
 * entries in a local SQLite database, and maps rows to and from domain objects. Each bulk save
 * method empties its table and rewrites it inside one transaction, so a failure part-way leaves
 * the old rows in place. Single-row updates and deletes go straight through without a transaction.
 * Friend locations are merged before writing: a stored row that is newer, or equally new but with
 * a smaller accuracy value, wins over the incoming one. Location reads join the friend table to
 * attach each friend's group.
 */
package ee.lanlerel.find.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import ee.lanlerel.find.domain.FaqItem;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.FriendLocation;
import ee.lanlerel.find.domain.Trigger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FinderDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file and calls
	 * onUpgrade when this value is higher.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "finderAppDB";

	private static final String TRIGGER_TABLE_NAME = "trigger";
	private static final String TRIGGER_ID_KEY = "id";
	private static final String TRIGGER_USER_PHONE_KEY = "userPhone";
	private static final String TRIGGER_NAME_KEY = "name";
	private static final String TRIGGER_LATITUDE_KEY = "latitude";
	private static final String TRIGGER_LONGITUDE_KEY = "longitude";
	private static final String TRIGGER_DISTANCE_KEY = "distance";
	private static final String TRIGGER_TYPE_KEY = "type";
	private static final String TRIGGER_MESSAGE_KEY = "message";
	private static final String TRIGGER_ENABLED_KEY = "enabled";
	private static final String TRIGGER_DAYS_ACTIVE_KEY = "daysActive";
	/**
	 * The id column is an INTEGER PRIMARY KEY, so each trigger id appears once; booleans such as
	 * enabled are held as 0 or 1.
	 */
	private static final String TRIGGER_CREATE_TABLE =
			"CREATE TABLE " + TRIGGER_TABLE_NAME
					+ "(" + TRIGGER_ID_KEY + " INTEGER PRIMARY KEY"
					+ ", " + TRIGGER_USER_PHONE_KEY + " TEXT"
					+ ", " + TRIGGER_NAME_KEY + " TEXT"
					+ ", " + TRIGGER_LATITUDE_KEY + " REAL"
					+ ", " + TRIGGER_LONGITUDE_KEY + " REAL"
					+ ", " + TRIGGER_DISTANCE_KEY + " INTEGER"
					+ ", " + TRIGGER_TYPE_KEY + " TEXT"
					+ ", " + TRIGGER_MESSAGE_KEY + " TEXT"
					+ ", " + TRIGGER_ENABLED_KEY + " INTEGER"
					+ ", " + TRIGGER_DAYS_ACTIVE_KEY + " INTEGER);";

	private static final String FRIEND_TABLE_NAME = "friend";
	private static final String FRIEND_ID_KEY = "id";
	private static final String FRIEND_MSISDN_KEY = "msisdn";
	private static final String FRIEND_NAME_KEY = "name";
	private static final String FRIEND_STATUS_KEY = "status";
	private static final String FRIEND_EMT_CLIENT_KEY = "emtClient";
	private static final String FRIEND_GROUP_KEY = "friendGroup";
	/**
	 * The id column is the key, while msisdn is the value that the lookups, updates and location
	 * joins match on.
	 */
	private static final String FRIEND_CREATE_TABLE =
			"CREATE TABLE " + FRIEND_TABLE_NAME
					+ "(" + FRIEND_ID_KEY + " INTEGER PRIMARY KEY"
					+ ", " + FRIEND_MSISDN_KEY + " TEXT"
					+ ", " + FRIEND_NAME_KEY + " TEXT"
					+ ", " + FRIEND_STATUS_KEY + " TEXT"
					+ ", " + FRIEND_EMT_CLIENT_KEY + " INTEGER"
					+ ", " + FRIEND_GROUP_KEY + " TEXT);";

	private static final String FRIEND_LOCATION_TABLE_NAME = "friendLocation";
	private static final String FRIEND_LOCATION_PHONE_NUMBER_KEY = "phoneNumber";
	private static final String FRIEND_LOCATION_PHOTO_PATH_KEY = "photoPath";
	private static final String FRIEND_LOCATION_DATE_KEY = "date";
	private static final String FRIEND_LOCATION_ACCURACY_KEY = "accuracy";
	private static final String FRIEND_LOCATION_LATITUDE_KEY = "latitude";
	private static final String FRIEND_LOCATION_LONGITUDE_KEY = "longitude";
	/**
	 * Keyed by phone number, so the table holds at most one location per number, and a replacing
	 * insert overwrites that number's previous row.
	 */
	private static final String FRIEND_LOCATION_CREATE_TABLE =
			"CREATE TABLE " + FRIEND_LOCATION_TABLE_NAME
					+ "(" + FRIEND_LOCATION_PHONE_NUMBER_KEY + " TEXT PRIMARY KEY"
					+ ", " + FRIEND_LOCATION_PHOTO_PATH_KEY + " TEXT"
					+ ", " + FRIEND_LOCATION_DATE_KEY + " INTEGER"
					+ ", " + FRIEND_LOCATION_ACCURACY_KEY + " INTEGER"
					+ ", " + FRIEND_LOCATION_LATITUDE_KEY + " REAL"
					+ ", " + FRIEND_LOCATION_LONGITUDE_KEY + " REAL"
					+ ",FOREIGN KEY(" + FRIEND_LOCATION_PHONE_NUMBER_KEY + ") REFERENCES " + FRIEND_TABLE_NAME + "(" + FRIEND_MSISDN_KEY + ")"
					+ ");";

	private static final String FOLLOWER_TABLE_NAME = "follower";
	private static final String FOLLOWER_ID_KEY = "id";
	private static final String FOLLOWER_MSISDN_KEY = "msisdn";
	private static final String FOLLOWER_NAME_KEY = "name";
	private static final String FOLLOWER_STATUS_KEY = "status";
	private static final String FOLLOWER_EMT_CLIENT_KEY = "emtClient";
	private static final String FOLLOWER_GROUP_KEY = "followerGroup";
	private static final String FOLLOWER_CREATE_TABLE =
			"CREATE TABLE " + FOLLOWER_TABLE_NAME
					+ "(" + FOLLOWER_ID_KEY + " INTEGER PRIMARY KEY"
					+ ", " + FOLLOWER_MSISDN_KEY + " TEXT"
					+ ", " + FOLLOWER_NAME_KEY + " TEXT"
					+ ", " + FOLLOWER_STATUS_KEY + " TEXT"
					+ ", " + FOLLOWER_EMT_CLIENT_KEY + " INTEGER"
					+ ", " + FOLLOWER_GROUP_KEY + " TEXT);";

	private static final String HISTORY_TABLE_NAME = "history";
	private static final String HISTORY_ITEM_PHONE_NUMBER = "phoneNumber";
	private static final String HISTORY_ITEM_DATE = "date";
	/**
	 * There is no key, so the same number may appear several times; dates are epoch milliseconds.
	 */
	private static final String HISTORY_CREATE_TABLE =
			"CREATE TABLE " + HISTORY_TABLE_NAME
					+ "(" + HISTORY_ITEM_PHONE_NUMBER + " TEXT"
					+ ", " + HISTORY_ITEM_DATE + " INTEGER);";

	private static final String FAQ_TABLE_NAME = "faq";
	private static final String FAQ_ITEM_TITLE = "title";
	private static final String FAQ_ITEM_CONTENT = "content";
	private static final String FAQ_CREATE_TABLE =
			"CREATE TABLE " + FAQ_TABLE_NAME
					+ "(" + FAQ_ITEM_TITLE + " TEXT"
					+ ", " + FAQ_ITEM_CONTENT + " TEXT);";

	/**
	 * SQLiteOpenHelper opens or creates the database file only when getReadableDatabase or
	 * getWritableDatabase is first called.
	 */
	public FinderDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs once, when the database file does not exist yet, and creates all six tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TRIGGER_CREATE_TABLE);
		db.execSQL(FRIEND_CREATE_TABLE);
		db.execSQL(FRIEND_LOCATION_CREATE_TABLE);
		db.execSQL(FOLLOWER_CREATE_TABLE);
		db.execSQL(HISTORY_CREATE_TABLE);
		db.execSQL(FAQ_CREATE_TABLE);
	}

	/**
	 * Replaces the entire friend table with the given list, so friends absent from the list are
	 * removed.
	 */
	public void saveFriends(List<Friend> friends) {
		// One ContentValues is reused; every column is put on each pass, so no value from the
		// previous friend is left behind.
		ContentValues values = new ContentValues(6);
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(FRIEND_TABLE_NAME, null, null);
			for (Friend friend : friends) {
				values.put(FRIEND_ID_KEY, friend.id);
				values.put(FRIEND_MSISDN_KEY, friend.msisdn);
				values.put(FRIEND_NAME_KEY, friend.name);
				values.put(FRIEND_STATUS_KEY, friend.status);
				values.put(FRIEND_EMT_CLIENT_KEY, friend.emtClient);
				// A friend whose group is null throws here, and because setTransactionSuccessful
				// is then skipped the delete is rolled back too.
				values.put(FRIEND_GROUP_KEY, friend.group.toString());
				// With REPLACE, two friends sharing an id leave only the later one in the table.
				db.insertWithOnConflict(FRIEND_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Merges the incoming locations with the stored ones, then replaces the whole location table
	 * with the merged list.
	 */
	public void saveFriendsLocations(List<FriendLocation> locations) {
		SQLiteDatabase db = getWritableDatabase();
		// Copying into a LinkedList lets each stored location be removed once it has matched, so
		// later incoming entries search fewer rows.
		List<FriendLocation> deviceLocations = new LinkedList<FriendLocation>(getFriendsLocations());
		for (int i = 0; i < locations.size(); ++i) {
			FriendLocation location = locations.get(i);
			for (FriendLocation deviceLocation : deviceLocations) {
				if (!deviceLocation.phoneNumber.equals(location.phoneNumber)) continue;
				// The incoming photo path is always kept, even when the stored coordinates win the
				// comparison below.
				deviceLocation.photoPath = location.photoPath;
				// For example, a stored date of 10:05 against an incoming 10:00 gives a positive
				// result, so the stored location replaces the incoming one at index i.
				int compare = deviceLocation.date.compareTo(location.date);
				if (compare > 0) {
					locations.set(i, deviceLocation); //replace with device location
				} else if (compare == 0 && deviceLocation.accuracy < location.accuracy) {
					locations.set(i, deviceLocation); //replace with device location
				}
				// Removing inside the for-each is followed at once by break, so the iterator is
				// never advanced again.
				deviceLocations.remove(deviceLocation);
				break;
			}
		}

		db.beginTransaction();
		try {
			// Locations missing from the merged list are deleted along with the rest.
			db.delete(FRIEND_LOCATION_TABLE_NAME, null, null);
			for (FriendLocation location : locations) {
				saveFriendLocation(location, db);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Writes one location outside any transaction, using the same merge rule as the bulk save.
	 */
	public void saveFriendLocation(FriendLocation location) {
		saveFriendLocation(location, getWritableDatabase());
	}

	public void saveFriendLocation(FriendLocation location, SQLiteDatabase database) {
		// The lookup joins the friend table, so a number with no friend row finds nothing, and the
		// incoming location is then written unmerged.
		FriendLocation deviceLocation = getFriendLocation(location.phoneNumber);
		if (deviceLocation != null) {
			deviceLocation.photoPath = location.photoPath;
			int compare = deviceLocation.date.compareTo(location.date);
			if (compare > 0) {
				location = deviceLocation;
			} else if (compare == 0 && deviceLocation.accuracy < location.accuracy) {
				location = deviceLocation;
			}
		}
		ContentValues values = new ContentValues(6);
		// With no photo path, the path is looked up from the contacts by phone number.
		if (location.photoPath == null) {
			values.put(FRIEND_LOCATION_PHOTO_PATH_KEY, ContactsProvider.getContactPhotoPath(location.phoneNumber));
		} else {
			values.put(FRIEND_LOCATION_PHOTO_PATH_KEY, location.photoPath);
		}
		values.put(FRIEND_LOCATION_PHONE_NUMBER_KEY, location.phoneNumber);
		// The date is stored as epoch milliseconds, which is how parseFriendLocation reads it
		// back.
		values.put(FRIEND_LOCATION_DATE_KEY, location.date.getTime());
		values.put(FRIEND_LOCATION_ACCURACY_KEY, location.accuracy);
		values.put(FRIEND_LOCATION_LATITUDE_KEY, location.latitude);
		values.put(FRIEND_LOCATION_LONGITUDE_KEY, location.longitude);
		database.insertWithOnConflict(FRIEND_LOCATION_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Refreshes the stored contact photo path for one number; if that number has no location row,
	 * nothing changes.
	 */
	public void updateFriendLocationPhoto(String number) {
		ContentValues values = new ContentValues(1);
		SQLiteDatabase db = getWritableDatabase();
		values.put(FRIEND_LOCATION_PHOTO_PATH_KEY, ContactsProvider.getContactPhotoPath(number));
		db.update(FRIEND_LOCATION_TABLE_NAME, values, FRIEND_LOCATION_PHONE_NUMBER_KEY + "=?", new String[]{number});
	}

	public List<FriendLocation> getFriendsLocations() {
		SQLiteDatabase db = getReadableDatabase();
		// The INNER JOIN drops any location whose phone number matches no friend msisdn and adds
		// that friend's group column, which parseFriendLocation reads.
		Cursor cursor = db.rawQuery("SELECT " + FRIEND_LOCATION_TABLE_NAME + ".*"
				+ ", " + FRIEND_TABLE_NAME + "." + FRIEND_GROUP_KEY
				+ " FROM " + FRIEND_LOCATION_TABLE_NAME
				+ " INNER JOIN " + FRIEND_TABLE_NAME + " ON "
				+ FRIEND_LOCATION_TABLE_NAME + "." + FRIEND_LOCATION_PHONE_NUMBER_KEY + "=" + FRIEND_TABLE_NAME + "." + FRIEND_MSISDN_KEY + ";", null);
		List<FriendLocation> locations = new ArrayList<FriendLocation>(cursor.getCount());
		while (cursor.moveToNext()) {
			locations.add(parseFriendLocation(cursor));
		}
		cursor.close();
		return locations;
	}

	public FriendLocation getFriendLocation(String phoneNumber) {
		// MessageFormat fills in the table and column names, while the phone number is bound
		// through the ? argument.
		String query = MessageFormat.format("SELECT {0}.*, {1}.{2} FROM {0} INNER JOIN {1} ON {0}.{3}={1}.{4} WHERE {0}.{3}=?", FRIEND_LOCATION_TABLE_NAME,
				FRIEND_TABLE_NAME, FRIEND_GROUP_KEY, FRIEND_LOCATION_PHONE_NUMBER_KEY, FRIEND_MSISDN_KEY);
		Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(phoneNumber)});
		FriendLocation location = null;
		// Returns null when there is no joined row for this number.
		if (cursor.moveToNext()) {
			location = parseFriendLocation(cursor);
		}
		cursor.close();
		return location;
	}

	public HashMap<String, Friend> getFriends() {
		return getFriends(null);
	}

	/**
	 * A null group lists all friends; otherwise only the friends in that group are listed.
	 */
	public HashMap<String, Friend> getFriends(Friend.Group group) {
		SQLiteDatabase db = getReadableDatabase();
		String query = MessageFormat.format("SELECT * FROM {0}{1}", FRIEND_TABLE_NAME, buildGroupsQuery(group));
		Cursor cursor = db.rawQuery(query, null);

		int idColumn = cursor.getColumnIndex(FRIEND_ID_KEY);
		int msisdnColumn = cursor.getColumnIndex(FRIEND_MSISDN_KEY);
		int nameColumn = cursor.getColumnIndex(FRIEND_NAME_KEY);
		int statusColumn = cursor.getColumnIndex(FRIEND_STATUS_KEY);
		int emtColumn = cursor.getColumnIndex(FRIEND_EMT_CLIENT_KEY);
		int groupColumn = cursor.getColumnIndex(FRIEND_GROUP_KEY);

		// Keyed by msisdn, so if two rows share an msisdn, the one read last replaces the earlier
		// one in the map.
		HashMap<String, Friend> friends = new HashMap<String, Friend>(cursor.getCount());
		while (cursor.moveToNext()) {
			Friend friend = new Friend(
					cursor.getLong(idColumn),
					cursor.getString(msisdnColumn),
					cursor.getString(nameColumn),
					cursor.getString(statusColumn),
					cursor.getInt(emtColumn) == 1,
					Friend.Group.fromString(cursor.getString(groupColumn)));
			friends.put(friend.msisdn, friend);
		}
		cursor.close();
		return friends;
	}

	/**
	 * Counts only friends whose status is ACCEPTED within the given group; a null group throws on
	 * toString.
	 */
	public int getFriendsCount(Friend.Group group) {
		SQLiteDatabase db = getReadableDatabase();
		// In MessageFormat, a doubled quote yields one literal quote, so this becomes, for
		// example, status='ACCEPTED' AND friendGroup='X'.
		String query = MessageFormat.format("SELECT COUNT(*) as column FROM {0} WHERE {1}=''{2}'' AND {3}=''{4}''",
				FRIEND_TABLE_NAME, FRIEND_STATUS_KEY, "ACCEPTED", FRIEND_GROUP_KEY, group.toString());
		Cursor cursor = db.rawQuery(query, null);
		int result = 0;
		if (cursor.moveToNext()) {
			result = cursor.getInt(cursor.getColumnIndex("column"));
		}
		cursor.close();
		return result;
	}

	public long getFriendId(String msisdn) {
		SQLiteDatabase db = getReadableDatabase();
		// The pattern is % followed by the number, so it matches stored msisdns that end with it;
		// for example, 5551234 also matches +3725551234.
		Cursor cursor = db.query(FRIEND_TABLE_NAME, new String[]{FRIEND_ID_KEY}, FRIEND_MSISDN_KEY + " like(?)",
				new String[]{MessageFormat.format("%{0}", msisdn)}, null, null, null);
		int idColumn = cursor.getColumnIndex(FRIEND_ID_KEY);
		// Returns 0 when no row matches; if several match, the first row the cursor returns is
		// used.
		long result = 0;
		if (cursor.moveToFirst()) {
			result = cursor.getLong(idColumn);
		}
		cursor.close();

		return result;
	}

	/**
	 * Unlike getFriendId, this lookup needs an exact msisdn match, and it returns null when there
	 * is none.
	 */
	public Friend getFriend(String msisdn) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(FRIEND_TABLE_NAME, null, FRIEND_MSISDN_KEY + "=?", new String[]{msisdn}, null, null, null);

		Friend friend = null;
		if (cursor.moveToFirst()) {
			int idColumn = cursor.getColumnIndex(FRIEND_ID_KEY);
			int msisdnColumn = cursor.getColumnIndex(FRIEND_MSISDN_KEY);
			int nameColumn = cursor.getColumnIndex(FRIEND_NAME_KEY);
			int statusColumn = cursor.getColumnIndex(FRIEND_STATUS_KEY);
			int emtClientColumn = cursor.getColumnIndex(FRIEND_EMT_CLIENT_KEY);
			int friendGroupColumn = cursor.getColumnIndex(FRIEND_GROUP_KEY);
			friend = new Friend(cursor.getLong(idColumn),
					cursor.getString(msisdnColumn),
					cursor.getString(nameColumn),
					cursor.getString(statusColumn),
					cursor.getInt(emtClientColumn) == 1,
					Friend.Group.fromString(cursor.getString(friendGroupColumn)));
		}
		cursor.close();
		return friend;
	}

	/**
	 * A followed friend becomes PENDING and an unfollowed one DISABLED; any other status is
	 * overwritten.
	 */
	public void updateFriendsFollowedStatus(long id, boolean followed) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put(FRIEND_STATUS_KEY, followed ? "PENDING" : "DISABLED");
		db.update(FRIEND_TABLE_NAME, values, FRIEND_ID_KEY + "=?", new String[]{String.valueOf(id)});
	}

	/**
	 * The group name is stored as given, and getFriends later turns it back into a group through
	 * Friend.Group.fromString.
	 */
	public void updateFriendGroup(String friendMsisdn, String groupName) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put(FRIEND_GROUP_KEY, groupName);
		db.update(FRIEND_TABLE_NAME, values, FRIEND_MSISDN_KEY + "=?", new String[]{friendMsisdn});
	}

	/**
	 * Returns every trigger in the order the database yields them, with no sorting.
	 */
	public ArrayList<Trigger> getTriggers() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TRIGGER_TABLE_NAME, null, null, null, null, null, null);
		ArrayList<Trigger> triggers = new ArrayList<Trigger>(cursor.getCount());
		while (cursor.moveToNext()) {
			triggers.add(parseTrigger(cursor));
		}
		cursor.close();
		return triggers;
	}

	public ArrayList<Trigger> getTriggers(String normalizedMsisdn) {
		SQLiteDatabase db = getReadableDatabase();
		// No wildcards are added, so the argument is matched as a LIKE pattern; SQLite's LIKE
		// ignores ASCII case. Results are sorted by trigger name.
		Cursor cursor = db.query(TRIGGER_TABLE_NAME, null, TRIGGER_USER_PHONE_KEY + " like(?)", new String[]{normalizedMsisdn}, null, null, TRIGGER_NAME_KEY);
		ArrayList<Trigger> triggers = new ArrayList<Trigger>(cursor.getCount());
		while (cursor.moveToNext()) {
			triggers.add(parseTrigger(cursor));
		}
		cursor.close();
		return triggers;
	}

	/**
	 * Replaces all triggers with the given list inside one transaction.
	 */
	public void saveTriggers(List<Trigger> triggers) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TRIGGER_TABLE_NAME, null, null);
			ContentValues values = new ContentValues(10);
			for (Trigger trigger : triggers) {
				values.put(TRIGGER_ID_KEY, trigger.id);
				values.put(TRIGGER_USER_PHONE_KEY, trigger.userPhoneNumber);
				values.put(TRIGGER_NAME_KEY, trigger.name);
				values.put(TRIGGER_LATITUDE_KEY, trigger.latitude);
				values.put(TRIGGER_LONGITUDE_KEY, trigger.longitude);
				values.put(TRIGGER_DISTANCE_KEY, trigger.distance);
				values.put(TRIGGER_TYPE_KEY, trigger.type);
				// Trigger messages are not kept here; every row stores an empty message.
				values.put(TRIGGER_MESSAGE_KEY, "");
				values.put(TRIGGER_ENABLED_KEY, trigger.enabled);
				values.put(TRIGGER_DAYS_ACTIVE_KEY, trigger.daysActive);
				// Plain insert, unlike the friend save: a row whose id is already present in the
				// table is not written, and the loop carries on.
				db.insert(TRIGGER_TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void updateTriggerStatus(long id, boolean enabled) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues(1);
		// The boolean is stored as 1 or 0, which parseTrigger reads back by testing for 1.
		values.put(TRIGGER_ENABLED_KEY, enabled);
		db.update(TRIGGER_TABLE_NAME, values, TRIGGER_ID_KEY + "=?", new String[]{String.valueOf(id)});
	}

	public void deleteTrigger(long id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TRIGGER_TABLE_NAME, TRIGGER_ID_KEY + "=?", new String[]{String.valueOf(id)});
	}

	/**
	 * Column indexes are looked up once before the loop, because every row has the same layout.
	 */
	public List<FaqItem> getFaq() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(FAQ_TABLE_NAME, null, null, null, null, null, null);
		List<FaqItem> faqItems = new ArrayList<FaqItem>(cursor.getCount());
		int titleColumn = cursor.getColumnIndex(FAQ_ITEM_TITLE);
		int contentColumn = cursor.getColumnIndex(FAQ_ITEM_CONTENT);
		while (cursor.moveToNext()) {
			faqItems.add(new FaqItem(
					cursor.getString(titleColumn),
					cursor.getString(contentColumn))
			);
		}
		cursor.close();
		return faqItems;
	}

	/**
	 * Replaces all FAQ entries in one transaction, keeping the list's order as insertion order.
	 */
	public void saveFaq(List<FaqItem> items) {
		SQLiteDatabase db = getReadableDatabase();
		try {
			db.beginTransaction();
			db.delete(FAQ_TABLE_NAME, null, null);
			ContentValues values = new ContentValues(2);
			for (FaqItem item : items) {
				values.put(FAQ_ITEM_TITLE, item.title);
				values.put(FAQ_ITEM_CONTENT, item.text);
				db.insert(FAQ_TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public List<Pair<String, Date>> getHistory() {
		SQLiteDatabase db = getReadableDatabase();
		// Sorted by stored milliseconds, newest entry first.
		Cursor cursor = db.query(HISTORY_TABLE_NAME, null, null, null, null, null, HISTORY_ITEM_DATE + " DESC");
		List<Pair<String, Date>> items = new ArrayList<Pair<String, Date>>(cursor.getCount());
		int phoneNumberColumn = cursor.getColumnIndex(HISTORY_ITEM_PHONE_NUMBER);
		int dateColumn = cursor.getColumnIndex(HISTORY_ITEM_DATE);
		while (cursor.moveToNext()) {
			items.add(new Pair<String, Date>(
					cursor.getString(phoneNumberColumn),
					new Date(cursor.getLong(dateColumn)))
			);
		}
		cursor.close();
		return items;
	}

	/**
	 * Replaces the whole history; an item whose date is null throws, which rolls back the delete.
	 */
	public void saveHistory(List<Pair<String, Date>> items) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			db.delete(HISTORY_TABLE_NAME, null, null);
			ContentValues values = new ContentValues(2);
			for (Pair<String, Date> item : items) {
				values.put(HISTORY_ITEM_PHONE_NUMBER, item.first);
				values.put(HISTORY_ITEM_DATE, item.second.getTime());
				db.insert(HISTORY_TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * SQLiteOpenHelper calls this when DATABASE_VERSION is above the stored version; the body
	 * changes nothing in the schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Builds the tail of the friend query: a null group gives just ";", and group X gives " WHERE
	 * friendGroup='X';".
	 */
	private String buildGroupsQuery(Friend.Group group) {
		String query;
		if (group == null) {
			query = ";";
		} else {
			StringBuilder queryBuilder = new StringBuilder(" WHERE ");
			queryBuilder.append(FRIEND_GROUP_KEY).append("=").append("'").append(group.toString()).append("'");
			queryBuilder.append(";");
			query = queryBuilder.toString();
		}

		return query;
	}

	/**
	 * Needs a cursor that carries the joined friendGroup column, which only the two location
	 * queries supply.
	 */
	private FriendLocation parseFriendLocation(Cursor cursor) {
		int phoneNumberColumn = cursor.getColumnIndex(FRIEND_LOCATION_PHONE_NUMBER_KEY);
		int photoPathColumn = cursor.getColumnIndex(FRIEND_LOCATION_PHOTO_PATH_KEY);
		int dateColumn = cursor.getColumnIndex(FRIEND_LOCATION_DATE_KEY);
		int accuracyColumn = cursor.getColumnIndex(FRIEND_LOCATION_ACCURACY_KEY);
		int latitudeColumn = cursor.getColumnIndex(FRIEND_LOCATION_LATITUDE_KEY);
		int longitudeColumn = cursor.getColumnIndex(FRIEND_LOCATION_LONGITUDE_KEY);
		int groupColumn = cursor.getColumnIndex(FRIEND_GROUP_KEY);
		FriendLocation location = new FriendLocation(
				cursor.getString(phoneNumberColumn),
				cursor.getDouble(latitudeColumn),
				cursor.getDouble(longitudeColumn),
				new Date(cursor.getLong(dateColumn)),
				cursor.getInt(accuracyColumn),
				Friend.Group.fromString(cursor.getString(groupColumn)));

		// The photo path is not a constructor argument, so it is set after construction.
		location.photoPath = cursor.getString(photoPathColumn);
		return location;
	}

	/**
	 * The message column is not read; triggers are built from the other nine columns.
	 */
	private Trigger parseTrigger(Cursor cursor) {
		int idColumn = cursor.getColumnIndex(TRIGGER_ID_KEY);
		int userPhoneNumberColumn = cursor.getColumnIndex(TRIGGER_USER_PHONE_KEY);
		int nameColumn = cursor.getColumnIndex(TRIGGER_NAME_KEY);
		int latitudeColumn = cursor.getColumnIndex(TRIGGER_LATITUDE_KEY);
		int longitudeColumn = cursor.getColumnIndex(TRIGGER_LONGITUDE_KEY);
		int distanceColumn = cursor.getColumnIndex(TRIGGER_DISTANCE_KEY);
		int typeColumn = cursor.getColumnIndex(TRIGGER_TYPE_KEY);
		int enabledColumn = cursor.getColumnIndex(TRIGGER_ENABLED_KEY);
		int daysActiveColumn = cursor.getColumnIndex(TRIGGER_DAYS_ACTIVE_KEY);
		return new Trigger(
				cursor.getLong(idColumn),
				cursor.getString(userPhoneNumberColumn),
				cursor.getString(nameColumn),
				cursor.getDouble(latitudeColumn),
				cursor.getDouble(longitudeColumn),
				cursor.getInt(distanceColumn),
				cursor.getString(typeColumn),
				cursor.getInt(enabledColumn) == 1,
				cursor.getInt(daysActiveColumn));
	}
}
