/*
 * One position fix for a phone number: coordinates, time and accuracy, plus the group it belongs
 * to and an optional photo path.
 */
package ee.lanlerel.find.domain;

import java.util.Date;

public class FriendLocation {

    public final String phoneNumber;
    public final double latitude;
    public final double longitude;
    public final Date date;
    public final float accuracy;
    public final Friend.Group group;
    /**
     * The only mutable field; it starts null and is filled in after construction.
     */
    public String photoPath = null;

    /**
     * Without a group argument the location is put in NONE.
     */
    public FriendLocation(String phoneNumber, double latitude, double longitude, Date date, float accuracy) {
        this.phoneNumber = phoneNumber;
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
        this.accuracy = accuracy;
        this.group = Friend.Group.NONE;
    }

    public FriendLocation(String phoneNumber, double latitude, double longitude, Date date, float accuracy, Friend.Group group) {
        this.phoneNumber = phoneNumber;
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
        this.accuracy = accuracy;
        this.group = group;
    }
}
