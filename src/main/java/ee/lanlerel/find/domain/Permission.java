/*
 * Links a person's id, name and number with two separate statuses, one for the friend side and one
 * for the follower side, plus a photo path and an SMS switch. Those last four fields stay mutable.
 */
package ee.lanlerel.find.domain;

public class Permission {

    public final long id;
    public final String name;
    public final String msisdn;
    public String photoPath;
    public Status friendStatus;
    public Status followerStatus;
    public boolean smsNotificationEnabled;

    public Permission(long id, String name, String msisdn, String photoPath, Status friendStatus, Status followerStatus, boolean smsNotificationEnabled) {
        this.id = id;
        this.name = name;
        this.msisdn = msisdn;
        this.photoPath = photoPath;
        this.friendStatus = friendStatus;
        this.followerStatus = followerStatus;
        this.smsNotificationEnabled = smsNotificationEnabled;
    }

    /**
     * Three states only; there is no counterpart to the denied status string that Friend uses.
     */
    public enum Status {
        ACCEPTED, PENDING, DISABLED
    }
}
