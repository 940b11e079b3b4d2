/*
 * Builds the permission list by merging the server's friends and followers into one Permission per
 * phone number, then sorts it. The friend list is always saved locally, and triggers are
 * re-fetched and saved only when asked.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.Permission;
import ee.lanlerel.find.service.WebService;
import ee.lanlerel.find.util.FinderDatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class GetPermissionsLoader extends WebServiceTaskLoader<List<Permission>> {

    public GetPermissionsLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected List<Permission> onRequest(Bundle args) throws Exception {
        WebService webService = WebService.getInstance();
        List<Friend> friends = webService.getFriends();
        List<Friend> followers = webService.getFollowers();
        FinderDatabaseHelper databaseHelper = App.getDatabaseHelper();
        databaseHelper.saveFriends(friends);

        // "forceLoadPermissions" defaults to false, so triggers are reloaded only when a caller
        // sets it.
        if (args.getBoolean("forceLoadPermissions", false)) {
            databaseHelper.saveTriggers(webService.getTriggers());
        }

        HashMap<String, Permission> permissionsMap = buildPermissions(friends, followers);
        ArrayList<Permission> permissions = new ArrayList<>(permissionsMap.values());
        // Entries whose follower status is pending come first, then those whose friend status is
        // pending, then the rest, with names compared ignoring case inside each group. For
        // example, A with a pending follower, B with a pending friend and C with both accepted
        // sort as A, B, C.
        Collections.sort(permissions, new Comparator<Permission>() {
            @Override
            public int compare(Permission permission1, Permission permission2) {
                if (permission1.followerStatus == Permission.Status.PENDING &&
                        permission2.followerStatus == Permission.Status.PENDING) {
                    return permission1.name.compareToIgnoreCase(permission2.name);
                }
                if (permission1.followerStatus == Permission.Status.PENDING) return -1;
                if (permission2.followerStatus == Permission.Status.PENDING) return 1;

                if (permission1.friendStatus == Permission.Status.PENDING &&
                        permission2.friendStatus == Permission.Status.PENDING) {
                    return permission1.name.compareToIgnoreCase(permission2.name);
                }
                if (permission1.friendStatus == Permission.Status.PENDING) return -1;
                if (permission2.friendStatus == Permission.Status.PENDING) return 1;

                return permission1.name.compareToIgnoreCase(permission2.name);
            }
        });

        return permissions;
    }

    /**
     * Entries are keyed by phone number, so a person in both lists becomes a single entry. A
     * repeated number within one list overwrites the earlier entry.
     */
    private HashMap<String, Permission> buildPermissions(List<Friend> friends, List<Friend> followers) {
        HashMap<String, Permission> permissionsMap = new HashMap<>();
        for (Friend friend : friends) {
            // Friends with status "DENIED" or "DISABLED" are left out entirely.
            if ("DENIED".equals(friend.status) || "DISABLED".equals(friend.status)) {
                continue;
            }

            // When the friend has no name, the phone number is used as the display name.
            String name = friend.name == null ? friend.msisdn : friend.name;
            // A friend-side entry is ACCEPTED only for status "ACCEPTED" and PENDING for any other
            // kept status. Its follower status starts as DISABLED and SMS as false until a
            // follower with the same number updates them.
            Permission permission =
                    new Permission(friend.id,
                                   name,
                                   friend.msisdn,
                                   null,
                                   "ACCEPTED".equals(friend.status) ? Permission.Status.ACCEPTED : Permission.Status.PENDING,
                                   Permission.Status.DISABLED,
                                   false);

            permissionsMap.put(friend.msisdn, permission);
        }

        for (Friend follower : followers) {
            if ("DENIED".equals(follower.status) || "DISABLED".equals(follower.status)) {
                continue;
            }

            Permission permission = permissionsMap.get(follower.msisdn);
            // A follower with no friend entry gets friend status DISABLED and takes its own SMS
            // flag.
            if (permission == null) {
                String name = follower.name == null ? follower.msisdn : follower.name;
                permission =
                        new Permission(follower.id,
                                       name,
                                       follower.msisdn,
                                       null,
                                       Permission.Status.DISABLED,
                                       "ACCEPTED".equals(follower.status) ? Permission.Status.ACCEPTED : Permission.Status.PENDING,
                                       follower.smsNotificationEnabled);

                permissionsMap.put(follower.msisdn, permission);
            } else {
                // When merging, the friend's id and name are kept, and only the follower status
                // and SMS flag come from the follower.
                permission.followerStatus = "ACCEPTED".equals(follower.status) ? Permission.Status.ACCEPTED : Permission.Status.PENDING;
                permission.smsNotificationEnabled = follower.smsNotificationEnabled;
            }
        }

        return permissionsMap;
    }
}
