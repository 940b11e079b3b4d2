/*
 * Base activity that offers subclasses a Handler bound to the thread that created the activity.
 * scheduleTask defers a task to a later message on that thread. isActivityValid returns false
 * while the activity is finishing, is restricted, or (from API 11) is changing configuration.
 */
package ee.lanlerel.find.activity.base;

import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {

	protected final Handler handler = new Handler();

    protected void scheduleTask(Runnable task){
    	handler.post(task);
    }

    protected boolean isActivityValid() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return !(isFinishing() || isRestricted());
        } else {
            return !(isFinishing() || isRestricted() || isChangingConfigurations());
        }
    }
}
