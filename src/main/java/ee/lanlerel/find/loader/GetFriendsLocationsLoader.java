/*
 * Loads the current locations of all friends, attaches a contact photo path to each one, and
 * stores them. The work sits in the static makeRequest, so other loaders such as
 * DeleteFriendLoader can run the same refresh on their own background thread.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.domain.FriendLocation;
import ee.lanlerel.find.service.WebService;
import ee.lanlerel.find.util.ContactsProvider;
import ee.lanlerel.find.util.FinderDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class GetFriendsLocationsLoader extends WebServiceTaskLoader<List<FriendLocation>> {

    public GetFriendsLocationsLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected List<FriendLocation> onRequest(Bundle args) throws Exception {
        return makeRequest();
    }

    /**
     * With no friends stored locally, it returns an empty list without calling the server and
     * leaves stored locations untouched. Otherwise each location gets its photo path, looked up by
     * phone number, before the list is saved, so the stored rows carry the path too.
     */
    public static List<FriendLocation> makeRequest() throws Exception {
        FinderDatabaseHelper databaseHelper = App.getDatabaseHelper();
        List<FriendLocation> friendsLocations;
        if (databaseHelper.getFriends().size() == 0) {
            friendsLocations = new ArrayList<>(0);
        } else {
            friendsLocations = WebService.getInstance().getFriendsLocations();
            for (FriendLocation friendLocation : friendsLocations) {
                friendLocation.photoPath = ContactsProvider.getContactPhotoPath(friendLocation.phoneNumber);
            }
            databaseHelper.saveFriendsLocations(friendsLocations);
        }

        return friendsLocations;
    }
}
