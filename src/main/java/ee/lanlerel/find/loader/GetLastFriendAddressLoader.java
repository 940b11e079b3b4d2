/*
 * Turns a friend's last locally stored location into an address and returns both together. It
 * never asks the server for a location, and it turns coordinates into text through AddressHelper.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.domain.FriendLocation;
import ee.lanlerel.find.util.AddressHelper;

/**
 * Loader for getting last friend's address.
 */

public class GetLastFriendAddressLoader extends WebServiceTaskLoader<Pair<String, FriendLocation>> {
    /**
     * GetLastFriendAddressLoader's constructor.
     *
     * @param context - context that using loader
     * @param args    - loader arguments
     */
    public GetLastFriendAddressLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Pair<String, FriendLocation> onRequest(Bundle args) throws Exception {
        String friendPhoneNumber = args.getString("friendPhoneNumber");

        String address;
        FriendLocation friendLocation = App.getDatabaseHelper().getFriendLocation(friendPhoneNumber);
        // With no stored location, the address is the "no address" string and the second element
        // of the pair is null, so callers must handle a null location.
        if (friendLocation == null) {
            address = getContext().getString(R.string.no_address);
        } else {
            address = AddressHelper.getAddress(getContext(), friendLocation.latitude, friendLocation.longitude);
            App.getDatabaseHelper().saveFriendLocation(friendLocation);
        }

        return new Pair<>(address, friendLocation);
    }
}
