/*
 * Posts an OpenFriendsEvent to the event bus, finishes, and brings MainActivity to the front with
 * CLEAR_TOP. It also sets the "shouldOpenFriends" extra, so the request reaches MainActivity both
 * as an event and through its intent.
 */
package ee.lanlerel.find.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelderix.android.support.event.EventBus;

import ee.lanlerel.find.event.OpenFriendsEvent;

public class OpenFriendsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tell to open friends fragment
        EventBus.getInstance().post(new OpenFriendsEvent());
        finish();

        final Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("shouldOpenFriends", true);
        startActivity(intent);
    }
}
