/*
 * Describes a person the user follows: id, number, name, a status string meant to hold one of the
 * four status constants, the emtClient flag, a group and an SMS notification switch. The nested
 * Group enum converts between its values, their upper-case names and the localized labels in the
 * main_groups string array. getDisplayIndex and fromDisplayString use the same slot order in that
 * array, family 0, friend 1, colleague 2, so a label found at one index maps back to the same
 * index.
 */
package ee.lanlerel.find.domain;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;

import java.io.Serializable;

public class Friend {

    public static final String ACCEPTED_STATUS = "ACCEPTED";
    public static final String PENDING_STATUS = "PENDING";
    public static final String DENIED_STATUS = "DENIED";
    public static final String DISABLED_STATUS = "DISABLED";

    public final long id;
    public final String msisdn;
    public final String name;
    public final String status;
    public final boolean emtClient;
    /**
     * Only group and smsNotificationEnabled can change after construction; every other field is
     * final.
     */
    public Group group;
    public boolean smsNotificationEnabled;

    /**
     * Shorter form for callers without notification data; SMS notifications start off.
     */
    public Friend(long id, String msisdn, String name, String status, boolean emtClient, Group group) {
        this.id = id;
        this.msisdn = msisdn;
        this.name = name;
        this.status = status;
        this.emtClient = emtClient;
        this.group = group;
        this.smsNotificationEnabled = false;
    }

    public Friend(long id,
                  String msisdn,
                  String name,
                  String status,
                  boolean emtClient,
                  Group group,
                  boolean smsNotificationEnabled) {
        this.id = id;
        this.msisdn = msisdn;
        this.name = name;
        this.status = status;
        this.emtClient = emtClient;
        this.group = group;
        this.smsNotificationEnabled = smsNotificationEnabled;
    }

    public enum Group implements Serializable {
        NONE, FRIEND, FAMILY, COLLEAGUE;

        /**
         * Returns the same text as name(); the default branch is reached only if a constant is
         * added without its own case.
         */
        @Override
        public String toString() {
            switch (this) {
                case NONE:
                    return "NONE";
                case FAMILY:
                    return "FAMILY";
                case FRIEND:
                    return "FRIEND";
                case COLLEAGUE:
                    return "COLLEAGUE";
                default:
                    throw new IllegalArgumentException("Not implemnted for this enum");
            }
        }

        /**
         * Matching is exact and case-sensitive: null, "friend" in lower case or "NONE" all fall
         * through to NONE instead of throwing as valueOf would.
         */
        public static Group fromString(String groupName) {
            if ("FRIEND".equals(groupName)) {
                return Group.FRIEND;
            } else if ("FAMILY".equals(groupName)) {
                return Group.FAMILY;
            } else if ("COLLEAGUE".equals(groupName)) {
                return Group.COLLEAGUE;
            } else {
                return Group.NONE;
            }
        }

        /**
         * FAMILY, FRIENDS, COLLEAGUES
         */
        public int getDisplayIndex() {
            // NONE has no slot in main_groups and returns -1, so callers must check for it before
            // using the result as an array index.
            switch (this) {
                case NONE:
                    return -1;
                case FRIEND:
                    return 1;
                case FAMILY:
                    return 0;
                case COLLEAGUE:
                    return 2;
                default:
                    throw new IllegalArgumentException("Not implemnted for this enum");
            }
        }

        public static Group fromDisplayString(String displayName) {
            // Needs the App instance to exist and main_groups to hold at least three labels, or
            // this lookup or the indexing below throws. For example, the label stored at groups[1]
            // returns FRIEND, whose display index is again 1; a null or unmatched label returns
            // NONE.
            String[] groups = App.getInstance().getResources().getStringArray(R.array.main_groups);
            if (groups[0].equals(displayName)) {
                return Group.FAMILY;
            } else if (groups[1].equals(displayName)) {
                return Group.FRIEND;
            } else if (groups[2].equals(displayName)) {
                return Group.COLLEAGUE;
            } else {
                return Group.NONE;
            }
        }
    }
}
