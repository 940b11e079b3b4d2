/*
 * Asks the server for the status of the call authentication named by the "callAccessToken"
 * argument, read through getArguments. It returns nothing.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.service.WebService;

public class CheckCallStatusLoader extends WebServiceTaskLoader<Void> {

    public CheckCallStatusLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws Exception {
        WebService.getInstance().checkCallAuthStatus(getArguments().getString("callAccessToken"));
        return null;
    }
}
