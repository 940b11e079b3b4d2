package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.service.WebService;

/**
 * Moves a friend to another group on the server and then in the local database.
 */
public class UpdateFriendGroupLoader extends WebServiceTaskLoader<Void> {

    public UpdateFriendGroupLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws Exception {
        String phoneNumber = args.getString("friendPhoneNumber");
        String group = args.getString("group");
        WebService.getInstance().updateFriendGroup(phoneNumber, args.getString("friendDisplayName"), group);
        App.getDatabaseHelper().updateFriendGroup(phoneNumber, group);

        return null;
    }
}
