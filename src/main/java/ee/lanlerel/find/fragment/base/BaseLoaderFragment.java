/*
 * Adds loader-error recovery and a loading-indicator view on top of the internet request queue.
 * Subclasses implement the loader callbacks and pass failed results to processLoaderError. On a
 * first failure it retries, either after 1.5 seconds or after posting a bus event whose handling
 * is expected to broadcast "repeatRequestAction". On a second consecutive failure it shows the
 * error as a toast. initPreloader must run before showPreloader or hidePreloader, and the
 * indicator's id is kept in saved state.
 */
package ee.lanlerel.find.fragment.base;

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

import com.pelderix.android.support.event.DialogRetryEvent;
import com.pelderix.android.support.event.EventBus;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.event.RegisterGcmEvent;
import ee.lanlerel.find.event.UpdateCallAuthTokenEvent;
import ee.lanlerel.find.exception.DetalizedWebServiceException;

@SuppressWarnings("unused")
public abstract class BaseLoaderFragment extends BaseInternetFragment implements LoaderManager.LoaderCallbacks<TaskLoaderResult>
{
	private static final String STATE_PRELOADER_ID = "STATE_PRELOADER_ID";

	/**
	 * The view id of the loading indicator; 0 means none is set, and it is saved only when
	 * positive.
	 */
	private int preloaderId;
	private BroadcastReceiver repeatReceiver;

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (preloaderId > 0)
		{
			outState.putInt(STATE_PRELOADER_ID, preloaderId);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null)
		{
			// Falls back to 0 when no id was saved.
			preloaderId = savedInstanceState.getInt(STATE_PRELOADER_ID, 0);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// A repeat that has not arrived is not waited for any longer.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(repeatReceiver);
	}

	@Override
	public void onLoaderReset(Loader<TaskLoaderResult> loader)
	{
	}

	public abstract void onDialogRetry(DialogRetryEvent event);

	protected void processLoaderError(WebServiceTaskLoader loader, TaskLoaderResult result)
	{
		Exception e = result.getError();
		final int loaderId = loader.getId();

		final Bundle args;
		// When the loader had no args, a new Bundle is used. The failure counter lives in this
		// bundle, so it only carries over if the subclass restarts the loader with the args it
		// receives.
		if (loader.getArguments() == null)
		{
			args = new Bundle(1);
		}
		else
		{
			args = loader.getArguments();
		}

		final Object repeatEvent;
		// Only two server errors map to a recovery event. A 403 whose body mentions a missing
		// registration ID maps to RegisterGcmEvent, and a 400 mentioning PapiUserException maps to
		// UpdateCallAuthTokenEvent; every other error retries plainly.
		if (e instanceof DetalizedWebServiceException)
		{
			DetalizedWebServiceException detalizedWebServiceException = (DetalizedWebServiceException) e;
			String responseData = detalizedWebServiceException.responseData;

			// GCM
			if (detalizedWebServiceException.statusCode == 403 && responseData.contains("Unable to find registration ID"))
			{
				repeatEvent = new RegisterGcmEvent(loaderId, args);
			}
			else if (detalizedWebServiceException.statusCode == 400 && responseData.contains("PapiUserException"))
			{
				repeatEvent = new UpdateCallAuthTokenEvent(loaderId, args);
			}
			else
			{
				repeatEvent = null;
			}
		}
		else
		{
			repeatEvent = null;
		}

		showPreloader();

		// Allows one automatic retry per request. On the first failure the count goes from 0 to 1
		// and a retry starts; if that retry fails too, the count is back at 0 and the toast is
		// shown.
		if (args.getInt("requestFallsCount", 0) == 0)
		{
			args.putInt("requestFallsCount", 1);

			if (repeatEvent == null)
			{
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// The retry is non-cancellable, so if the device is offline it is queued
						// behind a dialog the user cannot dismiss.
						requestActionWithInternet(loaderId, args, false);
					}
				}, 1500);
			}
			else
			{
				EventBus.getInstance().post(repeatEvent);

				// repeat the request once the posted event has been handled
				LocalBroadcastManager.getInstance(getActivity())
						.registerReceiver(repeatReceiver = new BroadcastReceiver()
						{
							@Override
							public void onReceive(Context context, Intent intent)
							{
								Bundle extras = intent.getExtras();
								requestActionWithInternet(
										extras.getInt("loaderId"),
										extras.getBundle("args"),
										false);

								LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
							}
						},
						new IntentFilter("repeatRequestAction"));
			}
		}
		else
		{
			args.putInt("requestFallsCount", 0);
			Toast.makeText(getActivity(), result.getErrorMessage(), Toast.LENGTH_SHORT).show();
			hidePreloader();
		}
	}

	protected void initPreloader(int preloaderId)
	{
		// Looks the view up inside this fragment's view, so it needs the view to have been
		// created.
		initPreloader(getView().findViewById(preloaderId));
	}

	protected void initPreloader(View preloader)
	{
		// Only the id is kept, and the view is looked up again in showPreloader and hidePreloader.
		preloaderId = preloader.getId();

		if (preloaderId == 0)
		{
			throw new IllegalStateException("Preloader id not provided");
		}

		// The indicator starts hidden until the first call to showPreloader.
		preloader.setVisibility(View.GONE);
	}

	protected void showPreloader()
	{
		if (preloaderId == 0)
		{
			throw new IllegalStateException("Preloader not set or id not provided");
		}

		// The lookup searches the whole activity, so the id must be unique there.
		getActivity().findViewById(preloaderId).setVisibility(View.VISIBLE);
	}

	protected void hidePreloader()
	{
		if (preloaderId == 0)
		{
			throw new IllegalStateException("Preloader not set or id not provided");
		}

		getActivity().findViewById(preloaderId).setVisibility(View.GONE);
	}
}
