/*
 * Records the requested phone number as the last location request, finds the friend's id locally,
 * fetches that friend's location from the server, and stores it when one comes back.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.domain.FriendLocation;
import ee.lanlerel.find.service.PropertiesService;
import ee.lanlerel.find.service.WebService;

public class GetFriendLocationLoader extends WebServiceTaskLoader<FriendLocation> {

    public GetFriendLocationLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected FriendLocation onRequest(Bundle args) throws Exception {
        String friendPhoneNumber = args.getString("friendPhoneNumber");
        // The number is saved before any network call, so it stays recorded even when the fetch
        // fails.
        PropertiesService.saveLastLocationRequestMsisdn(friendPhoneNumber);

        WebService webService = WebService.getInstance();
        Long friendId = App.getDatabaseHelper().getFriendId(friendPhoneNumber);
        FriendLocation friendLocation = webService.getFriendLocation(friendId);
        // A null location from the server is returned as null without touching the database.
        if (friendLocation == null) {
            return null;
        } else {
            App.getDatabaseHelper().saveFriendLocation(friendLocation);

            return friendLocation;
        }
    }
}
