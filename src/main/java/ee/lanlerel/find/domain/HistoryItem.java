/*
 * Immutable record of one past entry, naming a friend by name and phone number, with a photo path
 * and the time it happened.
 */
package ee.lanlerel.find.domain;

import java.util.Date;

public class HistoryItem {

    public final String photoPath;
    public final String friendName;
    public final String friendPhoneNumber;
    public final Date date;

    public HistoryItem(String photoPath, String friendName, String friendPhoneNumber, Date date) {
        this.photoPath = photoPath;
        this.friendName = friendName;
        this.friendPhoneNumber = friendPhoneNumber;
        this.date = date;
    }
}
