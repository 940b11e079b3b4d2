/*
 * Groups one user's triggers under their id, name, number and photo path; the list reference is
 * stored as given, so later changes to it show through.
 */
package ee.lanlerel.find.domain;

import java.util.List;

public class UserTriggers {

    public final long id;
    public final String userName;
    public final String phoneNumber;
    public String photoPath;
    public final List<Trigger> triggers;

    public UserTriggers(long id, String userName, String phoneNumber, String photoPath, List<Trigger> triggers) {
        this.id = id;
        this.userName = userName;
        this.phoneNumber = phoneNumber;
        this.photoPath = photoPath;
        this.triggers = triggers;
    }
}
