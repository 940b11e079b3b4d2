/*
 * Holds one address-book entry with its id, name, number and photo URI; the number is stored with
 * every plus sign removed.
 */
package ee.lanlerel.find.domain;

public class Contact {

    public final long id;
    public final String displayName;
    public final String phoneNumber;
    public final String photoUri;
    public boolean followed = false;

    public Contact(long id, String displayName, String phoneNumber, String photoUri) {
        this.id = id;
        this.displayName = displayName;
        // The plus is escaped because replaceAll takes a regex, so "+372 5" becomes "372 5"; a
        // null number throws NullPointerException here.
        this.phoneNumber = phoneNumber.replaceAll("\\+", "");
        this.photoUri = photoUri;
    }
}
