/*
 * Defers work that needs the network until connectivity is available. A subclass asks through
 * requestActionWithInternet or the loader variant. If the device is online, onInternetAvailable
 * runs at once; otherwise the request joins the requests queue, a blocking dialog is shown and a
 * connectivity receiver is registered. When a broadcast reports the internet as available, the
 * receiver posts to the handler, and notifyInternetAvailability replays the queue in order. The
 * queue and the cancellable flag survive through saved state, and onResume either replays them or
 * listens again. Cancelling the dialog empties the queue and calls onInternetRequestCancel for
 * each dropped request.
 */
package ee.lanlerel.find.fragment.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.util.DeviceUtils;
import com.squareup.otto.Subscribe;

import ee.lanlerel.find.event.InternetRequestDialogCancelEvent;
import ee.lanlerel.find.fragment.dialog.InternetRequestDialogFragment;

import java.util.ArrayList;

public abstract class BaseInternetFragment extends BaseFragment
{
	private static final String STATE_REQUESTS_IDS = "INTERNET_REQUESTS_IDS";
	private static final String STATE_REQUESTS_CANCELLABLE = "INTERNET_REQUESTS_CANCELLABLE";

	/**
	 * Pending requests in arrival order. There is at most one per id, because InternetRequest
	 * equality compares ids.
	 */
	private final ArrayList<InternetRequest> requests = new ArrayList<InternetRequest>(3);

	private NetworkStateChangeReceiver networkStateChangeReceiver;
	/**
	 * Starts true and becomes false once any non-cancellable request is queued. It is reset to
	 * true only after the queue has been fully drained.
	 */
	private boolean cancellableRequests = true;

	/**
	 * Receives the id and args originally passed in. It is called either directly from the request
	 * call when online, or later from the handler once connectivity returns.
	 */
	protected abstract void onInternetAvailable(int loaderId, Bundle args);

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Both values are saved only when something is pending, so a missing key on restore means
		// the queue was empty.
		if (requests.size() > 0)
		{
			outState.putParcelableArrayList(STATE_REQUESTS_IDS, requests);
			outState.putBoolean(STATE_REQUESTS_CANCELLABLE, cancellableRequests);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(STATE_REQUESTS_IDS))
			{
				assert requests.size() == 0;
				ArrayList<InternetRequest> restoredRequests = savedInstanceState
						.getParcelableArrayList(STATE_REQUESTS_IDS);

				requests.addAll(restoredRequests);
			}

			if (savedInstanceState.containsKey(STATE_REQUESTS_CANCELLABLE))
			{
				cancellableRequests = savedInstanceState.getBoolean(STATE_REQUESTS_CANCELLABLE, cancellableRequests);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The receiver is dropped in onPause, so connectivity changes while paused are missed;
		// resuming re-checks and either drains the queue or starts listening again.
		if (requests.size() > 0)
		{
			if (isInternetAvailable())
			{
				notifyInternetAvailability();
			}
			else
			{
				registerNetworkStateReceiver();
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		unregisterNetworkStateReceiver();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterNetworkStateReceiver();
	}

	/**
	 * The queue is copied and cleared under the lock, and the callbacks run on the copy. This way
	 * a callback that queues a new request does not disturb the iteration.
	 */
	@Subscribe
	public void onInternetRequestDialogCancel(InternetRequestDialogCancelEvent event)
	{
		unregisterNetworkStateReceiver();

		InternetRequest[] requestsCopy;

		synchronized (requests)
		{
			requestsCopy = requests.toArray(new InternetRequest[requests.size()]);
			requests.clear();
		}

		for (InternetRequest request : requestsCopy)
		{
			onInternetRequestCancel(request.id, request.args);
		}
	}

	protected boolean isInternetAvailable()
	{
		return DeviceUtils.isInternetAvailable(getActivity());
	}

	protected void requestLoaderActionWithOptionalInternet(int loaderId, Bundle args, boolean isCancellable)
	{
		requestLoaderActionWithOptionalInternet(getLoaderManager(), loaderId, args, isCancellable);
	}

	protected void requestLoaderActionWithOptionalInternet(LoaderManager loaderManager, int loaderId, Bundle args,
	                                                       boolean isCancellable)
	{
		// An existing loader that is not cancelled is treated as still usable, so
		// onInternetAvailable runs without any connectivity check. With no loader, or a cancelled
		// one, the request goes through the normal internet check. A loader of any other type
		// throws.
		Loader loader = loaderManager.getLoader(loaderId);

		if (loader != null)
		{
			if (!(loader instanceof WebServiceTaskLoader))
			{
				throw new IllegalStateException(
						"Loader must inherit WebServiceTaskLoader.class to use this feature");
			}

			WebServiceTaskLoader webServiceLoader = (WebServiceTaskLoader) loader;

			if (!webServiceLoader.isCancelled())
			{
				onInternetAvailable(loaderId, args);
				return;
			}
		}

		requestActionWithInternet(loaderId, args, isCancellable);
	}

	protected void requestActionWithInternet(int id, Bundle args, boolean isCancellable)
	{
		// When the activity is invalid, the request is dropped, not queued.
		if (!isActivityValid())
		{
			return;
		}

		if (isInternetAvailable())
		{
			onInternetAvailable(id, args);
		}
		else
		{
			final InternetRequest request = new InternetRequest(id, args);

			synchronized (requests)
			{
				// Removing and re-adding moves a repeated id to the back with its newest args. For
				// example, queue [5, 7] plus a new request 5 becomes [7, 5].
				if (requests.contains(request))
				{
					requests.remove(request);
				}

				requests.add(request);
			}

			// The first non-cancellable request closes any dialog already shown, so the one shown
			// next carries CANCELLABLE false.
			if (cancellableRequests && !isCancellable)
			{
				cancellableRequests = isCancellable;
				closeRequestInternetDialog();
			}

			showRequestInternetDialog();

			registerNetworkStateReceiver();
		}
	}

	protected void onInternetRequestCancel(int id, Bundle args)
	{
	}

	/**
	 * A non-null field means the receiver is already registered, so repeated calls register it
	 * only once.
	 */
	private void registerNetworkStateReceiver()
	{
		if (networkStateChangeReceiver != null)
		{
			return;
		}

		networkStateChangeReceiver = new NetworkStateChangeReceiver();
		getActivity().registerReceiver(networkStateChangeReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void unregisterNetworkStateReceiver()
	{
		if (networkStateChangeReceiver != null)
		{
			getActivity().unregisterReceiver(networkStateChangeReceiver);
			networkStateChangeReceiver = null;
		}
	}

	private void closeRequestInternetDialog()
	{
		// The dialog is found by the same "REQUEST_INTERNET" tag that showRequestInternetDialog
		// uses when showing it.
		Fragment dialog = getFragmentManager().findFragmentByTag("REQUEST_INTERNET");
		if (dialog != null && !dialog.isRemoving())
		{
			getFragmentManager()
					.beginTransaction()
					.remove(dialog)
					.commit();
		}
	}

	private void showRequestInternetDialog()
	{
		Fragment dialog = getFragmentManager().findFragmentByTag("REQUEST_INTERNET");
		// A new dialog is shown only if none exists or the existing one is being removed, so
		// repeated requests do not stack dialogs.
		if (dialog == null || dialog.isRemoving())
		{
			Bundle args = new Bundle(1);
			args.putBoolean("CANCELLABLE", cancellableRequests);

			InternetRequestDialogFragment fragment = new InternetRequestDialogFragment();
			fragment.setArguments(args);

			fragment.show(getFragmentManager(), "REQUEST_INTERNET");
		}
	}

	private void notifyInternetAvailability()
	{
		closeRequestInternetDialog();
		unregisterNetworkStateReceiver();

		// Connectivity is re-checked before each request. If it drops mid-way, the rest stay
		// queued, the dialog and receiver come back, and the early return leaves the cancellable
		// flag unchanged.
		while (requests.size() > 0)
		{
			if (!isInternetAvailable())
			{
				showRequestInternetDialog();
				registerNetworkStateReceiver();
				return;
			}

			final InternetRequest request;

			synchronized (requests)
			{
				request = requests.get(0);
				// Each request is taken off the queue before its callback runs, so the callback
				// can queue new requests safely.
				requests.remove(request);
			}

			onInternetAvailable(request.id, request.args);
		}

		cancellableRequests = true;
	}

	/**
	 * Pairs a request id with its args so the queue can be stored in a Bundle.
	 */
	private static class InternetRequest implements Parcelable
	{
		public static final Parcelable.Creator<InternetRequest> CREATOR =
				new Parcelable.Creator<InternetRequest>()
				{
					@Override
					public InternetRequest createFromParcel(Parcel parcel)
					{
						// Fields must be read in the same order writeToParcel writes them: the int
						// first, then the Bundle.
						return new InternetRequest(parcel.readInt(), parcel.readBundle());
					}

					@Override
					public InternetRequest[] newArray(int size)
					{
						return new InternetRequest[size];
					}
				};

		private final int id;
		private final Bundle args;

		private InternetRequest(int id, Bundle args)
		{
			this.id = id;
			this.args = args;
		}

		@Override
		public int describeContents()
		{
			return args != null ? args.describeContents() : 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			parcel.writeInt(id);
			parcel.writeBundle(args);
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}

			// Also compares equal to any Number whose intValue matches the id.
			if (o instanceof Number)
			{
				return id == ((Number) o).intValue();
			}

			if (o instanceof InternetRequest)
			{
				return id == ((InternetRequest) o).id;
			}

			return false;
		}

		@Override
		public int hashCode()
		{
			// Derived from the id alone, to match the id-only equality; for example, id 4 gives
			// 124.
			return id * 31;
		}
	}

	/**
	 * Serves as both the connectivity receiver and the Runnable it posts. The drain runs in a
	 * later handler turn rather than inside onReceive, and broadcasts reporting no internet are
	 * ignored.
	 */
	private class NetworkStateChangeReceiver extends BroadcastReceiver implements Runnable
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (DeviceUtils.isInternetAvailable(context))
			{
				handler.post(this);
			}
		}

		@Override
		public void run()
		{
			notifyInternetAvailability();
		}
	}
}
