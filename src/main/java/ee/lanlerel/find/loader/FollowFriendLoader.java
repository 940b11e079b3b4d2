/*
 * Adds a friend on the server, reloads and stores the full friend list, and then follows the new
 * friend using the id read back from the local database, recording the followed state locally.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.service.WebService;
import ee.lanlerel.find.util.FinderDatabaseHelper;

public class FollowFriendLoader extends WebServiceTaskLoader<Void> {

    public FollowFriendLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws Exception {
        WebService webService = WebService.getInstance();
        String friendPhoneNumber = args.getString("friendPhoneNumber");
        String friendDisplayName = args.getString("friendDisplayName");
        webService.addFriend(friendPhoneNumber, friendDisplayName);

        FinderDatabaseHelper databaseHelper = App.getDatabaseHelper();
        // Saving the server's friend list first is what lets getFriendId find the friend that was
        // just added, so these steps cannot be reordered.
        databaseHelper.saveFriends(webService.getFriends());

        Long friendId = databaseHelper.getFriendId(friendPhoneNumber);
        webService.followFriend(friendId);
        databaseHelper.updateFriendsFollowedStatus(friendId, true);

        return null;
    }
}
