/*
 * Reads the device contacts through the content resolver of the App singleton. A name search runs
 * off the UI thread on a serial executor and delivers its results as an OnContactsLoadedEvent on
 * the EventBus from the main thread. Lookups by phone number share findContactByPhone, which does
 * a substring match against stored numbers with spaces removed, and then read the matching
 * contact's row. parseContact turns a Contacts row read with the shared projection into a Contact,
 * and getUserPhotoPath picks the photo URI scheme by platform version.
 */
package ee.lanlerel.find.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.pelderix.android.support.event.EventBus;

import ee.lanlerel.find.App;
import ee.lanlerel.find.domain.Contact;
import ee.lanlerel.find.event.OnContactsLoadedEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactsProvider {

    /**
     * Once ten contacts with a usable number are collected, the search stops scanning.
     */
    private static final int SEARCH_RESULTS_LIMIT = 10;

    /**
     * Every Contacts query here uses these columns, so parseContact can always find _ID,
     * DISPLAY_NAME and PHOTO_ID on the row it is given.
     */
    private static final String[] projection = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.HAS_PHONE_NUMBER
    };

    /**
     * A null or empty query starts no work and posts no event, so listeners keep whatever results
     * they last received.
     */
    public static void searchContactsByName(final String query) {
        if (query != null && !query.isEmpty()) {
            // One search after another off the UI thread, so results arrive in the order typed; the
            // bus takes events on the main thread only.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // The query is sent along with the results, so a listener can tell which typed
                    // text a result list belongs to.
                    final List<Contact> contacts = getQueriedContacts(query);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getInstance().post(new OnContactsLoadedEvent(contacts, query));
                        }
                    });
                }
            });
        }
    }

    /**
     * Name filtering happens in Java, not SQL: every contact that has a phone number is read in
     * display-name order and kept when its name contains the query, ignoring case. For example,
     * "ann" matches "Joanna". The results therefore come out sorted by name.
     */
    private static List<Contact> getQueriedContacts(String query) {
        ContentResolver resolver = App.getInstance().getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null,
                ContactsContract.Contacts.DISPLAY_NAME);
        int idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        int nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        List<Contact> queriedContacts = new ArrayList<>();
        while (cursor.moveToNext()) {
            long id = cursor.getLong(idIdx);
            String name = cursor.getString(nameIdx);
            if (name.toLowerCase().contains(query.toLowerCase())) {
                // Fetches this contact's phone rows, with super-primary numbers sorted first.
                Cursor numbersCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.Data.IS_SUPER_PRIMARY
                        },
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?"
                        , new String[]{String.valueOf(id)}, ContactsContract.Data.IS_SUPER_PRIMARY + " DESC");
                int isMainIdx = numbersCursor.getColumnIndex(ContactsContract.Data.IS_SUPER_PRIMARY);
                String phoneNumber = null;
                while (numbersCursor.moveToNext()) {
                    // Takes the first super-primary number; because of the DESC sort, any such row
                    // comes before the others.
                    if (numbersCursor.getInt(isMainIdx) > 0) {
                        int numberIdx = numbersCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        phoneNumber = numbersCursor.getString(numberIdx);
                        break;
                    }
                }
                // With no super-primary number, the first phone row is used instead; a contact
                // with no phone rows at all is skipped below.
                if (phoneNumber == null && numbersCursor.moveToFirst()) {
                    int numberIdx = numbersCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    phoneNumber = numbersCursor.getString(numberIdx);
                }
                numbersCursor.close();
                if (phoneNumber != null) {
                    queriedContacts.add(parseContact(cursor, phoneNumber));
                    if (queriedContacts.size() == SEARCH_RESULTS_LIMIT) {
                        break;
                    }
                }

            }
        }
        cursor.close();
        return queriedContacts;
    }

    /**
     * Returns null when no phone row matches. Otherwise it uses the first matching row's contact,
     * and the returned Contact carries the number passed in (whitespace removed), not the number
     * stored in contacts.
     */
    public static Contact getContactByPhone(String phoneNum) {
        ContentResolver resolver = App.getInstance().getContentResolver();
        Cursor cursor = findContactByPhone(phoneNum);
        Contact contact = null;
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            Cursor contactCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    projection, ContactsContract.Contacts._ID + "=?", new String[]{
                    String.valueOf(id)
            }, null);
            if (contactCursor.moveToFirst()) {
                contact = parseContact(contactCursor, phoneNum);
            }
            contactCursor.close();
        }
        cursor.close();
        return contact;
    }

    public static long getContactRawId(String phoneNum) {
        ContentResolver resolver = App.getInstance().getContentResolver();
        Cursor cursor = findContactByPhone(phoneNum);
        long rawId = 0L;
        if (cursor.moveToFirst()) {
            // Column 0 is CONTACT_ID, the only column findContactByPhone projects. The method
            // returns the first raw contact id, or 0 when there is no match or no raw row.
            long id = cursor.getLong(0);
            Cursor contactCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{
                    String.valueOf(id)}, null);
            if (contactCursor.moveToFirst()) {
                rawId = contactCursor.getLong(0);
            }
            contactCursor.close();
        }
        cursor.close();
        return rawId;
    }

    /**
     * Returns null when the number matches no contact or the contact has no photo path available.
     */
    public static String getContactPhotoPath(String phoneNum) {
        String photoPath = null;
        Cursor cursor = findContactByPhone(phoneNum);
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            ContentResolver resolver = App.getInstance().getContentResolver();
            Cursor contactCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    projection, ContactsContract.Contacts._ID + "=?", new String[]{
                    String.valueOf(id)
            }, null);
            if (contactCursor.moveToFirst()) {
                int photoId = contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                photoPath = getUserPhotoPath(id, photoId);
            }
            contactCursor.close();
        }
        cursor.close();
        return photoPath;
    }

    /**
     * The cursor must already be positioned on a Contacts row read with the shared projection.
     */
    private static Contact parseContact(Cursor cursor, String phoneNumber) {
        int idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        int nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int photoIdIdx = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
        long id = cursor.getLong(idIdx);
        int photoId = cursor.getInt(photoIdIdx);
        String name = cursor.getString(nameIdx);
        // All whitespace is removed from the number, so "12 34 56" becomes "123456".
        return new Contact(id, name, phoneNumber.replaceAll("\\s", ""), getUserPhotoPath(id, photoId));
    }

    private static String buildPhoneNumberQuery() {
        // A SQL expression that strips only spaces from the stored number, so a stored "555 1234"
        // is compared as "5551234"; dashes or brackets stay.
        return "replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ' ', '')";
    }

    private static Cursor findContactByPhone(String phoneNum) {
        ContentResolver resolver = App.getInstance().getContentResolver();
        // Matches with LIKE and wildcards on both sides, so any stored number containing the
        // prepared number counts. With no sort order given, callers just take the first row.
        // Example: "3725551234" becomes the pattern "%5551234%", which matches a stored "+372 555
        // 1234".
        return resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                },
                buildPhoneNumberQuery() +  " like(?)", new String[]{
                        "%" + preparePhoneNumber(phoneNum) + "%"
                }, null);
    }

    private static String preparePhoneNumber(String phoneNumber) {
        // Removes a leading "372" once. Because startsWith guarantees it sits at index 0,
        // replaceFirst cuts exactly that prefix: "3725551234" gives "5551234", while "+3725551234"
        // stays unchanged.
        if (phoneNumber.startsWith("372")) {
            return phoneNumber.replaceFirst("372", "");
        } else {
            return phoneNumber;
        }
    }

    private static String getUserPhotoPath(long id, int photoId) {
        String photoPath = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            // On older platforms, a zero photo id means no photo, and a non-zero id becomes a Data
            // row URI.
            if (photoId != 0) {
                photoPath = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
                        photoId).toString();
            }

        } else {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            try {
                // The display photo URI is opened and closed only to test that it exists; when
                // opening fails with an IOException, the path stays null.
                App.getInstance().getContentResolver().openInputStream(photoUri).close();
                photoPath = photoUri.toString();

            } catch (IOException ignored) {
            }
        }
        return photoPath;
    }

}
