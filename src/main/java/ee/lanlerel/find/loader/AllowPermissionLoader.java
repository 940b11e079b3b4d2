/*
 * Asks the server to allow permission for the friend whose phone number is passed as
 * "friendPhoneNumber". It returns null, so the caller learns only whether the request succeeded or
 * threw.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.service.WebService;

public class AllowPermissionLoader extends WebServiceTaskLoader<Void> {

    public AllowPermissionLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws Exception {
        WebService.getInstance().allowPermission(args.getString("friendPhoneNumber"));

        return null;
    }
}
