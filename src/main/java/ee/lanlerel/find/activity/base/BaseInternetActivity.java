/*
 * Queues actions that need network access and runs them in order through onInternetAvailable once
 * a connection exists. A request made while offline is stored, a dialog is shown and a
 * connectivity receiver is registered. When connectivity returns, the receiver posts to the
 * handler, which closes the dialog and drains the queue. The queue and its cancellable flag
 * survive recreation through saved state, and onResume checks connectivity again. Cancelling the
 * dialog, reported by a bus event, empties the queue and passes each dropped request to
 * onInternetRequestCancel.
 */
package ee.lanlerel.find.activity.base;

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

import com.pelderix.android.support.event.EventBus;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.util.DeviceUtils;
import com.pelderix.android.util.Logger;
import com.squareup.otto.Subscribe;

import ee.lanlerel.find.event.InternetRequestDialogCancelEvent;
import ee.lanlerel.find.fragment.dialog.InternetRequestDialogFragment;

import java.util.ArrayList;

public abstract class BaseInternetActivity extends BaseActivity {

	private static final String STATE_REQUESTS_CANCELLABLE = "INTERNET_REQUESTS_CANCELLABLE"; 
	private static final String STATE_REQUESTS_IDS = "INTERNET_REQUESTS_IDS";

	/**
	 * Pending requests in the order they were made, with at most one entry per id because equality
	 * is by id.
	 */
	private final ArrayList<InternetRequest> requests = new ArrayList<>(3);
	private NetworkStateChangeReceiver networkStateChangeReceiver;
	/**
	 * Drops to false once any queued request is not cancellable and returns to true only after the
	 * queue has been fully drained.
	 */
	private boolean cancellableRequests = true;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when requests are pending; when the keys are absent, onCreate keeps the
		// defaults of an empty queue and true.
		if(requests.size() > 0) {
			outState.putParcelableArrayList(STATE_REQUESTS_IDS, requests);
			outState.putBoolean(STATE_REQUESTS_CANCELLABLE, cancellableRequests);
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The bus subscription lasts from onCreate to onDestroy, so dialog cancel events arrive
        // even while the activity is paused.
        EventBus.register(this);
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(STATE_REQUESTS_IDS)) {
				assert requests.size() == 0;
				ArrayList<InternetRequest> restoredRequests = savedInstanceState.getParcelableArrayList(STATE_REQUESTS_IDS);
				requests.addAll(restoredRequests);
			}
			if(savedInstanceState.containsKey(STATE_REQUESTS_CANCELLABLE)) {
				cancellableRequests = savedInstanceState.getBoolean(STATE_REQUESTS_CANCELLABLE, cancellableRequests);
			}
		}
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // The receiver is removed in onPause, so a connection gained while paused is detected
	    // here; otherwise the receiver is registered again.
	    if(requests.size() > 0){
	    	if(DeviceUtils.isInternetAvailable(this)){
	    		notifyInternetAvailability();
	    	} else {
	    		registerNetworkStateReceiver(); 
	    	}
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterNetworkStateReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterNetworkStateReceiver();
        EventBus.unregister(this);
	}

    @Subscribe
    public void onInternetRequestDialogCancel(final InternetRequestDialogCancelEvent event){
        unregisterNetworkStateReceiver();
        InternetRequest[] canceled;
        // The queue is copied and cleared before any callback runs, so a callback that requests
        // again adds to an empty queue rather than to the one being looped over.
        synchronized (requests) {
            canceled = requests.toArray(new InternetRequest[requests.size()]);
            requests.clear();
        }
        for(final InternetRequest request : canceled){
            onInternetRequestCancel(request.id, request.args);
        }
    }

    protected abstract void onInternetAvailable(int requestId, Bundle args);

	protected void onInternetRequestCancel(int requestId, final Bundle args){}

	protected boolean isInternetAvailable(){
		return DeviceUtils.isInternetAvailable(this);
	}

    protected void requestLoaderActionWithOptionalInternet(int loaderId, final Bundle args, boolean isCancellable) {
        requestLoaderActionWithOptionalInternet(getSupportLoaderManager(), loaderId, args, isCancellable);
    }

	/**
	 * A loader that already exists with this id and is not cancelled gets onInternetAvailable at
	 * once, without a connectivity check; any other existing loader type throws. A missing or
	 * cancelled loader goes through the normal queue below.
	 */
	protected void requestLoaderActionWithOptionalInternet(LoaderManager lm, int loaderId, final Bundle args, boolean isCancellable) {
        Loader<?> loader = lm.getLoader(loaderId);
        if(loader != null){
            if(loader instanceof WebServiceTaskLoader){
                if(!((WebServiceTaskLoader)loader).isCancelled()) {
                    onInternetAvailable(loaderId, args);
                    return;
                }
            } else {
                throw new IllegalStateException("Loader must inherit WebServiceTaskLoader.class to use this feature");
            }
        }
        requestActionWithInternet(loaderId, args, isCancellable);
	}

	protected void requestActionWithInternet(int actionId, final Bundle args, boolean isCancellable) {
		if(DeviceUtils.isInternetAvailable(this)){
			onInternetAvailable(actionId, args);
		} else {
	        final InternetRequest request = new InternetRequest(actionId, args);
			synchronized (requests) {
		        // Requesting an id that is already queued moves it to the end with the new args: a
		        // queue of [1, 2] becomes [2, 1] when 1 is requested again.
		        if(requests.contains(request)){
			        requests.remove(request);
		        }
				requests.add(request);
			}
			// The first non-cancellable request clears the flag and closes the dialog currently
			// open, so the dialog shown next can be built with the new flag.
			if(cancellableRequests && !isCancellable) {
				cancellableRequests = isCancellable;
				closeRequestInternetDialog();
			}
			showRequestInternetDialog();
			registerNetworkStateReceiver();
		}
	}

	private void registerNetworkStateReceiver() {
		// The null check makes registering idempotent, and unregistering below is guarded the same
		// way, so onPause and onDestroy may both call it.
		if(networkStateChangeReceiver == null){
			networkStateChangeReceiver = new NetworkStateChangeReceiver();
			registerReceiver(networkStateChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private void unregisterNetworkStateReceiver() {
		if(networkStateChangeReceiver != null){
			unregisterReceiver(networkStateChangeReceiver);
			networkStateChangeReceiver = null;
		}
	}

	private void closeRequestInternetDialog() {
		final Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("REQUEST_INTERNET");
		// No removal is attempted when the dialog is already being removed or the activity is not
		// valid; an IllegalStateException from the commit is logged, not thrown.
		if(dialogFragment != null && !dialogFragment.isRemoving() && isActivityValid()) {
			try {
				getSupportFragmentManager().beginTransaction().remove(dialogFragment).commit();
			} catch (IllegalStateException e){
				Logger.error(getClass().getSimpleName(), "Error while try remove internet dialog", e);
			}
		}
	}

	private void showRequestInternetDialog() {
		
		final Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("REQUEST_INTERNET");
		// Because && binds tighter than ||, this returns when a dialog exists that is not being
		// removed, or when the activity is not valid.
		if(dialogFragment != null && !dialogFragment.isRemoving() || !isActivityValid()) return;
		
		final Bundle args = new Bundle(1);
		args.putBoolean("CANCELLABLE", cancellableRequests);

		final InternetRequestDialogFragment dialog = new InternetRequestDialogFragment();
		dialog.setArguments(args);
        // The tag "REQUEST_INTERNET" is how the show and close methods find this dialog.
        dialog.show(getSupportFragmentManager(), "REQUEST_INTERNET");
	}

	private void notifyInternetAvailability() {
		
		closeRequestInternetDialog();
		unregisterNetworkStateReceiver();
		
		// Connectivity is checked again before each request, because it can drop while the
		// callbacks run. On loss the dialog and receiver come back, and the remaining requests and
		// the flag are left unchanged.
		while(requests.size() > 0) {
			if(!DeviceUtils.isInternetAvailable(this)) {
				showRequestInternetDialog();
				registerNetworkStateReceiver();
				return;
			}
            final InternetRequest request;
    		synchronized (requests) {
    	        request = requests.get(0);
    			// Removal matches by id, which removes the head entry, since ids in the queue are
    			// unique.
    			requests.remove(request);
    		}
            onInternetAvailable(request.id, request.args);
		}
		// Reached only when the queue is empty, which restores the default of cancellable dialogs.
		cancellableRequests = true;
	}
	
	private class NetworkStateChangeReceiver extends BroadcastReceiver implements Runnable {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(DeviceUtils.isInternetAvailable(context)) {
                // The drain runs in a later handler message, not inside the broadcast. If several
                // broadcasts post before it runs, the later runs find an empty queue and only
                // reset the flag.
                handler.post(this);
			}
		}

		@Override
		public void run() {
			notifyInternetAvailability();
		}
	}
	
	private static class InternetRequest implements Parcelable {
        private final int id;
		private final Bundle args;

        private InternetRequest(final int id, final Bundle args){
            this.id = id;
			this.args = args;
        }

		@Override
		public int describeContents() {
			// Delegates to the Bundle so that any file descriptors it holds are reported.
			return (args != null) ? args.describeContents() : 0; 
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
            // The id is written before the bundle, and createFromParcel must read them back in
            // that same order.
            dest.writeInt(id);
			dest.writeBundle(args);
		}

		public static final Parcelable.Creator<InternetRequest> CREATOR = new Parcelable.Creator<InternetRequest>() {

			@Override
			public InternetRequest createFromParcel(Parcel source) {
				return new InternetRequest(source.readInt(), source.readBundle());
			}

			@Override
			public InternetRequest[] newArray(int size) {
				return new InternetRequest[size];
			}
		};

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            // A request also equals any Number with the same int value, so a request with id 5
            // equals Integer 5.
            if(o instanceof Number) {
                return id == ((Number)o).intValue();
            }
            if(o instanceof InternetRequest) {
                return id == ((InternetRequest)o).id;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Derived only from id, which matches equality between requests; for example, id 5
            // hashes to 155.
            return id * 31;
        }
    }
}
