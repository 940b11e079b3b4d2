/*
 * Posts a CloseAllFragmentsEvent to the event bus, finishes, and brings MainActivity to the front
 * with CLEAR_TOP. Any activities above MainActivity in its task are removed.
 */
package ee.lanlerel.find.activity;

import android.content.Intent;
import android.os.Bundle;

import com.pelderix.android.support.event.EventBus;

import ee.lanlerel.find.activity.base.BaseActivity;
import ee.lanlerel.find.event.CloseAllFragmentsEvent;

public class CloseAllFragmentsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tell to close all fragments
        EventBus.getInstance().post(new CloseAllFragmentsEvent());
        finish();

        final Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
