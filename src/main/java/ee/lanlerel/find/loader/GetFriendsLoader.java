/*
 * Fetches the friend list from the server, stores it locally and returns the same list. If saving
 * throws, the caller gets the error instead of the list.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.service.WebService;

import java.util.List;

public class GetFriendsLoader extends WebServiceTaskLoader<List<Friend>> {

    public GetFriendsLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected List<Friend> onRequest(Bundle args) throws Exception {
        WebService webService = WebService.getInstance();
        List<Friend> friends = webService.getFriends();
        App.getDatabaseHelper().saveFriends(friends);

        return friends;
    }
}
