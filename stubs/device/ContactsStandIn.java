/*
 * Stand-in for the device's contacts provider: nothing answers ContactsContract.AUTHORITY under
 * Robolectric. Register it from test code with
 * Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY).
 * It answers only the queries the app makes, from an in-memory list of contacts whose numbers
 * match the server replacement's subscribers, written in different forms (+372, 372, local).
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsStandIn extends ContentProvider {

    /** "column=?" and "column=1". */
    private static final Pattern EQUALS = Pattern.compile("(\\w+)=(\\?|\\d+)");
    /** "replace(column, ' ', '') like(?)" */
    private static final Pattern LIKE = Pattern.compile("replace\\((\\w+), ' ', ''\\) like\\(\\?\\)");
    /** A 4x4 red PNG, the seeded photo of contact 1. */
    private static final String PHOTO_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mO44OAARwzEcQArUhUBLpBkXQAAAABJRU5ErkJggg==";

    private final List<Map<String, Object>> contacts = new ArrayList<>();
    private final List<Map<String, Object>> phones = new ArrayList<>();
    private final List<Map<String, Object>> rawContacts = new ArrayList<>();
    /** Display photos by contact id. Raw contact ids equal contact ids here. */
    private final Map<Long, File> photos = new HashMap<>();

    @Override
    public boolean onCreate() {
        addContact(1, "Mari Maasikas", "+372 5550 0001");
        addContact(2, "Jaan Tamm", "5550 0002");
        addContact(3, "Kati Kask", "37255500003");
        // Two numbers: the landline comes first, the mobile is super-primary.
        addContact(4, "Peeter Paju", "6 123 456", "555 00004");
        addContact(5, "Liis Lepp", "+37255500005");
        addContact(6, "Mari Mets");
        File photo = photoFile(1);
        try {
            FileOutputStream out = new FileOutputStream(photo);
            out.write(Base64.decode(PHOTO_PNG, Base64.DEFAULT));
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        photos.put(1L, photo);
        return true;
    }

    /** With several numbers the last one is super-primary. */
    private void addContact(long id, String name, String... numbers) {
        contacts.add(row(Contacts._ID, id, Contacts.DISPLAY_NAME, name,
                Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0));
        rawContacts.add(row(RawContacts._ID, id, RawContacts.CONTACT_ID, id));
        for (int i = 0; i < numbers.length; i++) {
            phones.add(row(Phone.CONTACT_ID, id, Phone.NUMBER, numbers[i],
                    ContactsContract.Data.IS_SUPER_PRIMARY, numbers.length > 1 && i == numbers.length - 1 ? 1 : 0));
        }
    }

    private static Map<String, Object> row(Object... columnsAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    /**
     * Answers Contacts.CONTENT_URI, Phone.CONTENT_URI and RawContacts.CONTENT_URI with the
     * selections "column=?", "column=&lt;number&gt;" and "replace(column, ' ', '') like(?)", sorted
     * by one column, ascending or DESC.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> table;
        // Only these three exact URIs are answered; the real provider also takes id, lookup and
        // filter URIs.
        if (uri.equals(Contacts.CONTENT_URI)) {
            table = contacts;
        } else if (uri.equals(Phone.CONTENT_URI)) {
            table = phones;
        } else if (uri.equals(RawContacts.CONTENT_URI)) {
            table = rawContacts;
        } else {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table) {
            if (matches(row, selection, selectionArgs)) {
                rows.add(row);
            }
        }
        if (sortOrder != null) {
            final String[] order = sortOrder.split(" ");
            Collections.sort(rows, new Comparator<Map<String, Object>>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    int result = ((Comparable<Object>) a.get(order[0])).compareTo(b.get(order[0]));
                    return order.length > 1 && order[1].equalsIgnoreCase("DESC") ? -result : result;
                }
            });
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Columns a row lacks read as null, where real rows also carry _ID, TYPE, LABEL
                // and more, so a projection asking for them gets null here.
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static boolean matches(Map<String, Object> row, String selection, String[] selectionArgs) {
        if (selection == null) {
            return true;
        }
        Matcher matcher = EQUALS.matcher(selection);
        if (matcher.matches()) {
            String value = matcher.group(2).equals("?") ? selectionArgs[0] : matcher.group(2);
            return String.valueOf(row.get(matcher.group(1))).equals(value);
        }
        matcher = LIKE.matcher(selection);
        if (matcher.matches()) {
            // SQL LIKE with '%' wildcards only.
            String value = String.valueOf(row.get(matcher.group(1))).replace(" ", "");
            // Unlike SQLite's LIKE, this match is case-sensitive, and '_' is taken literally
            // rather than as a one-character wildcard.
            return value.matches("\\Q" + selectionArgs[0].replace("%", "\\E.*\\Q") + "\\E");
        }
        throw new IllegalArgumentException("Unsupported selection: " + selection);
    }

    /**
     * Reads and writes contacts/&lt;id&gt;/display_photo and raw_contacts/&lt;id&gt;/display_photo.
     * Reading a contact without a photo throws FileNotFoundException, as the device does.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = Long.parseLong(uri.getPathSegments().get(1));
        if (mode.contains("w")) {
            // Written bytes are kept unchanged under the id, while the real provider rescales a
            // written photo into a display photo and thumbnail after the write closes.
            photos.put(id, photoFile(id));
        }
        File photo = photos.get(id);
        if (photo == null) {
            throw new FileNotFoundException("No photo: " + uri);
        }
        return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.parseMode(mode));
    }

    private File photoFile(long id) {
        return new File(getContext().getCacheDir(), "contact-photo-" + id);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the real provider returns the MIME type of the contacts, raw contacts
        // or data URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null is returned, where the real provider adds the row and returns
        // its URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is removed and 0 is returned, where the real provider deletes the matching rows
        // and returns their count.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is changed and 0 is returned, where the real provider updates the matching rows
        // and returns their count.
        return 0;
    }
}
