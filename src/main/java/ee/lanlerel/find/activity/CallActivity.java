/*
 * Places a phone call to the number in the "authPhoneNumber" extra and then finishes at once.
 * Before the call starts it registers a call-state listener that brings MainActivity back to the
 * front once the call has gone off-hook and then returned to idle.
 */
package ee.lanlerel.find.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelderix.android.util.Logger;

import java.text.MessageFormat;

public class CallActivity extends Activity {

    private final static String LOG_TAG = CallActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is registered before the call is started, so the off-hook state of that
        // call is observed.
        manager.listen(new EndCallListener(), PhoneStateListener.LISTEN_CALL_STATE);

        final String phoneNumber = getIntent().getStringExtra("authPhoneNumber");
        // A missing extra is formatted as the text "null", giving the URI "tel:null".
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(MessageFormat.format("tel:{0}", phoneNumber)));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);

        // Finishing does not unregister the listener; it stays with TelephonyManager and keeps a
        // reference to this activity until the call ends.
        finish();
    }

    private class EndCallListener extends PhoneStateListener {

        /**
         * Set on OFFHOOK so that an IDLE state reported before the call begins, such as the
         * current state delivered on registration, does not reopen MainActivity.
         */
        private boolean callInitiated = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if(TelephonyManager.CALL_STATE_RINGING == state){
                Logger.info(LOG_TAG, "RINGING, number: " + incomingNumber);
            }
            if(TelephonyManager.CALL_STATE_OFFHOOK == state){
                Logger.info(LOG_TAG, "OFFHOOK");
                callInitiated = true;
            }
            if(TelephonyManager.CALL_STATE_IDLE == state && callInitiated){
                callInitiated = false;
                final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                // Stops listening so that later calls do not open MainActivity again.
                manager.listen(this, PhoneStateListener.LISTEN_NONE);

                final Intent intent = new Intent(CallActivity.this, MainActivity.class);
                // CLEAR_TOP reuses an existing MainActivity in the task and removes the activities
                // stacked above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                Logger.info(LOG_TAG, "IDLE");
            }
        }
    }
}
