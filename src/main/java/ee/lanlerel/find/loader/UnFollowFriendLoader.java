package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.service.WebService;

/**
 * Unfollows a friend on the server and then mirrors the change in the local database.
 */
public class UnFollowFriendLoader extends WebServiceTaskLoader<Void> {

    public UnFollowFriendLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws Exception {
        long friendId = args.getLong("friendId");
        WebService.getInstance().unfollowFriend(friendId);
        App.getDatabaseHelper().updateFriendsFollowedStatus(friendId, false);

        return null;
    }
}
