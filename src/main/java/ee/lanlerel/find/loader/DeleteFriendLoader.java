/*
 * Deletes a friend on the server, then straight away re-fetches and stores friends' locations
 * through GetFriendsLocationsLoader.makeRequest on the same background thread. That refresh's
 * result is discarded.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.service.WebService;

public class DeleteFriendLoader extends WebServiceTaskLoader<Void> {

    public DeleteFriendLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws Exception
    {
        long friendId = getArguments().getLong("friendId");
        WebService webService = WebService.getInstance();
        webService.deleteFriend(friendId);
        GetFriendsLocationsLoader.makeRequest();
        return null;
    }
}
