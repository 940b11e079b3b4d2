/*
 * A location rule for a user's phone number: a named point with a distance, one of three type
 * strings, an enabled switch and a daysActive value. All fields are final except enabled, so
 * turning a rule on or off needs no new object.
 */
package ee.lanlerel.find.domain;

import java.io.Serializable;

public class Trigger implements Serializable {

    public static final String MS_ENTER_TRIGGER_TYPE = "MS_ENTER";
    public static final String MS_LEAVE_TRIGGER_TYPE = "MS_LEAVE";
    public static final String MS_TO_MS_TRIGGER_TYPE = "MS_TO_MS";
    /**
     * Marks a trigger that has no id yet; the constructor without an id always uses it.
     */
    public static final long DEFAULT_TRIGGER_ID = -1;

    public final long id;
    public final String userPhoneNumber;
    public final String name;
    public final double latitude;
    public final double longitude;
    public final int distance;
    /**
     * Expected to hold one of the three type constants above, though the constructors accept any
     * string.
     */
    public final String type;
    public boolean enabled;
    public final int daysActive;

    /**
     * Same as the full constructor without the id, which is set to DEFAULT_TRIGGER_ID.
     */
    public Trigger(String userPhoneNumber, String name, double latitude, double longitude, int distance, String type, boolean enabled, int daysActive) {
        this.type = type;
        this.daysActive = daysActive;
        this.id = DEFAULT_TRIGGER_ID;
        this.userPhoneNumber = userPhoneNumber;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.enabled = enabled;
    }

    public Trigger(long id, String userPhoneNumber, String name, double latitude, double longitude, int distance, String type, boolean enabled, int daysActive) {
        this.id = id;
        this.userPhoneNumber = userPhoneNumber;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.type = type;
        this.enabled = enabled;
        this.daysActive = daysActive;
    }
}
