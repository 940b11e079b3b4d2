/*
 * Sends one friend's SMS notification setting to the server, using the phone number in
 * "friendPhoneNumber" and the flag in "smsNotifyStatus". If the flag is missing it reads as false.
 */
package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;

import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.service.WebService;

public class ChangeSmsNotificationLoader extends WebServiceTaskLoader<Void> {

    public ChangeSmsNotificationLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws Exception {
        String phoneNumber = args.getString("friendPhoneNumber");
        boolean status = args.getBoolean("smsNotifyStatus");
        WebService.getInstance().changeSmsNotificationStatus(phoneNumber, status);

        return null;
    }
}
