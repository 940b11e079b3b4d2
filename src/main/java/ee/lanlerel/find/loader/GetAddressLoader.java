package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.util.AddressHelper;

/**
 * Loader for gets the address by latitude and longitude.
 *
 */
public class GetAddressLoader extends WebServiceTaskLoader<String> {

    /**
     * GetAddressLoader's constructor.
     *
     * @param context
     *            - context that using loader
     * @param args
     *            - loader arguments
     */
    public GetAddressLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected String onRequest(Bundle args) throws Exception {
        double latitude = args.getDouble("latitude");
        double longitude = args.getDouble("longitude");

        return AddressHelper.getAddress(getContext(), latitude, longitude);
    }
}
