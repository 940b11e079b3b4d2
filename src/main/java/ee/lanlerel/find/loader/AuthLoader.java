/*
 * Authorizes with the web service, and only when no call access token is stored does it request
 * call authentication data and return it. Otherwise it returns null, so a null result means a
 * token is already present, not a failure.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.domain.AuthData;
import ee.lanlerel.find.service.PropertiesService;
import ee.lanlerel.find.service.WebService;

public class AuthLoader extends WebServiceTaskLoader<AuthData> {

    public AuthLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected AuthData onRequest(Bundle args) throws Exception {
        WebService webService = WebService.getInstance();
        webService.authorize();

        AuthData authData = null;
        String callAccessToken = PropertiesService.getCallAccessToken();
        if (callAccessToken == null) {
            authData = webService.doCallAuthRequest();
        }

        return authData;
    }
}
