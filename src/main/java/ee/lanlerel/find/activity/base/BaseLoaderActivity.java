/*
 * Base activity for screens that run web-service loaders and show a preloader view while they
 * work. The preloader view's id survives recreation through the saved-state bundle.
 * processLoaderError handles a failed load. On a first failure it shows the preloader and repeats
 * the request, either after a delay or after posting a repeat event and waiting for a local
 * "repeatRequestAction" broadcast. On a second failure it hides the preloader and reports the
 * error. Subclasses call initPreloader before showPreloader or hidePreloader, which throw
 * otherwise.
 */
package ee.lanlerel.find.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.pelderix.android.support.event.EventBus;
import com.pelderix.android.support.task.RetryDialogTask;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.event.RegisterGcmEvent;
import ee.lanlerel.find.event.UpdateCallAuthTokenEvent;
import ee.lanlerel.find.exception.DetalizedWebServiceException;
import ee.lanlerel.find.util.Constants;

public abstract class BaseLoaderActivity extends BaseInternetActivity implements LoaderManager.LoaderCallbacks<TaskLoaderResult>
{
    /**
     * Bundle key under which preloaderId is kept across recreation.
     */
    private static final String STATE_PRELOADER_ID = "STATE_PRELOADER_ID";

    /**
     * Id of the view used as the preloader; 0 means none set, which makes showPreloader and
     * hidePreloader throw.
     */
    private int preloaderId;
    /**
     * Receiver registered while waiting for a repeat broadcast; it unregisters itself once it
     * fires.
     */
    private BroadcastReceiver repeatReceiver;

    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);
        // Only a set id (above 0) is saved, so a state without the key is restored as 0 in
        // onCreate.
        if (preloaderId > 0)
        {
            outstate.putInt(STATE_PRELOADER_ID, preloaderId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // The default 0 keeps the "no preloader" state when the key was never saved.
            preloaderId = savedInstanceState.getInt(STATE_PRELOADER_ID, 0);
        }
    }

    /**
     * Retries a failed request once, then reports. The "requestFallsCount" entry in the loader's
     * arguments marks the attempt: 0 or absent means a first failure, so it becomes 1 and the
     * request repeats; 1 means the repeat also failed, so it is reset and the error shown. For
     * example, a first failure with no special response retries after 1500 ms, and if that retry
     * fails a toast shows the message. Nothing happens when no loader exists for loaderId.
     */
    protected void processLoaderError(final int loaderId, TaskLoaderResult result)
    {
        Exception exception = result.getError();
        WebServiceTaskLoader loader = (WebServiceTaskLoader) getSupportLoaderManager().getLoader(loaderId);
        if (loader != null)
        {
            // A loader without arguments gets a new bundle so the failure count can still be
            // stored; that bundle travels with the retry call or the repeat event.
            Bundle args = loader.getArguments() == null ? new Bundle(1) : loader.getArguments();
            //Check if problem in google cloud messaging registration or call auth token
            Object repeatEvent = null;
            if (exception instanceof DetalizedWebServiceException)
            {
                DetalizedWebServiceException detalizedWebServiceException = (DetalizedWebServiceException) exception;
                String responseData = detalizedWebServiceException.responseData;
                // A 403 whose body mentions a missing registration ID selects RegisterGcmEvent as
                // the step to run before repeating.
                if (detalizedWebServiceException.statusCode == 403 && responseData.contains("Unable to find registration ID"))
                {
                    repeatEvent = new RegisterGcmEvent(loaderId, args);
                }
                else if (detalizedWebServiceException.statusCode == 400 && responseData.contains("PapiUserException"))
                {
                    // A 400 whose body mentions "PapiUserException" selects
                    // UpdateCallAuthTokenEvent; any other error leaves repeatEvent null and takes
                    // the plain delayed retry.
                    repeatEvent = new UpdateCallAuthTokenEvent(loaderId, args);
                }
            }
            // Shown before both branches; the final-failure branch hides it again.
            showPreloader();
            if (args.getInt("requestFallsCount", 0) == 0)
            {
                args.putInt("requestFallsCount", 1);
                if (repeatEvent == null)
                {
                    // Plain retry after 1500 ms with the same args, so a second failure sees the
                    // count of 1.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            requestActionWithInternet(loaderId, args, false);
                        }
                    }, 1500);
                }
                else
                {
                    // The event is posted, then a receiver waits for "repeatRequestAction"; the
                    // broadcast's "loaderId" and "args" extras, not the captured values, decide
                    // what is requested again. Keeping it in repeatReceiver lets onDestroy
                    // unregister it.
                    EventBus.getInstance().post(repeatEvent);
                    LocalBroadcastManager.getInstance(this).registerReceiver(repeatReceiver = new BroadcastReceiver()
                    {
                        @Override
                        public void onReceive(Context context, Intent intent)
                        {
                            Bundle bundle = intent.getExtras();
                            requestActionWithInternet(bundle.getInt("loaderId"), bundle.getBundle("args"), false);
                            // Unregistering inside onReceive makes each receiver serve a single
                            // repeat.
                            LocalBroadcastManager.getInstance(BaseLoaderActivity.this).unregisterReceiver(this);
                        }
                    }, new IntentFilter("repeatRequestAction"));
                }
            }
            else
            {
                // Resetting to 0 lets a later failure of this request start a new retry cycle.
                args.putInt("requestFallsCount", 0);
                hidePreloader();
                String errorMessage = result.getErrorMessage();
                // The call-status loader gets a retry dialog task; every other loader shows only a
                // short toast.
                if (loaderId == Constants.CHECK_CALL_STATUS_LOADER_ID)
                {
                    scheduleTask(RetryDialogTask.newInstance(loaderId, this, errorMessage));
                }
                else
                {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A repeat that has not arrived is not waited for any longer.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(repeatReceiver);
    }

    /**
     * This class keeps no reference to loader data, so there is nothing to clear on reset.
     */
    @Override
    public void onLoaderReset(Loader<TaskLoaderResult> loader)
    {
    }

    protected void initPreloader(int viewId)
    {
        initPreloader(findViewById(viewId));
    }

    /**
     * Takes the container's own id as preloaderId and hides it at once; an id of 0 throws, since 0
     * marks "unset". The int overload looks the view up first.
     */
    protected void initPreloader(View container)
    {
        preloaderId = container.getId();
        if (preloaderId == 0)
        {
            throw new IllegalStateException("Preloader id not provided");
        }
        container.setVisibility(View.GONE);
    }

    /**
     * Show and hide look the view up by the stored id on each call instead of holding the View.
     */
    protected void showPreloader()
    {
        if (preloaderId == 0)
        {
            throw new IllegalStateException("Preloader not set or id not provided");
        }
        findViewById(preloaderId).setVisibility(View.VISIBLE);
    }

    protected void hidePreloader()
    {
        if (preloaderId == 0)
        {
            throw new IllegalStateException("Preloader not set or id not provided");
        }
        findViewById(preloaderId).setVisibility(View.GONE);
    }
}
