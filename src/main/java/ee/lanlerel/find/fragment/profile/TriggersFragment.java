/*
 * Shows a friend's triggers in a list and lets the user open, add or toggle them. On view creation
 * it requests the friend's triggers through the internet-gated request, posts a title change and
 * registers on the event bus. onInternetAvailable restarts the loader for the request while
 * showing the preloader. onLoadFinished fills the adapter from the server data for a list load, or
 * from the local database after a state change. Opening or adding a trigger replaces this fragment
 * with CreateTriggerFragment.
 */
package ee.lanlerel.find.fragment.profile;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelderix.android.support.event.DialogRetryEvent;
import com.pelderix.android.support.event.EventBus;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.squareup.otto.Subscribe;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.adapter.ProfileTriggersAdapter;
import ee.lanlerel.find.domain.Trigger;
import ee.lanlerel.find.event.OnChangeTitleEvent;
import ee.lanlerel.find.fragment.base.BaseLoaderFragment;
import ee.lanlerel.find.fragment.common.CreateTriggerFragment;
import ee.lanlerel.find.loader.ChangeTriggerStateLoader;
import ee.lanlerel.find.loader.GetUserTriggersLoader;
import ee.lanlerel.find.util.Constants;

import java.util.List;

public class TriggersFragment extends BaseLoaderFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.profile_triggers, container, false);

		// The preloader is the activity's shared progress view, not a view inside this layout.
		initPreloader(getActivity().findViewById(R.id.main_progress_view));

		final ProfileTriggersAdapter adapter = new ProfileTriggersAdapter(new ProfileTriggersAdapter.OnTriggerClickListener() {
			@Override
			public void onClick(Trigger item) {
				openCreateTriggerFragment(item);
			}

			@Override
			public void onTriggerCheckedChanged(long id, boolean checked) {
				// A toggle sends the trigger id and its new state. The list is refreshed from the
				// database when that loader finishes.
				Bundle args = new Bundle(2);

				args.putLong("triggerId", id);
				args.putBoolean("enableTrigger", checked);
				// 5: change trigger state
				requestActionWithInternet(Constants.CHANGE_TRIGGER_STATE_LOADER_ID, args, false);
			}
		});

		((ListView) result.findViewById(R.id.profile_triggers_list)).setAdapter(adapter);
		result.findViewById(R.id.profile_triggers_add_new_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCreateTriggerFragment(null);
			}
		});

		Bundle args = new Bundle(1);

		// Copied from this fragment's own arguments, which must be set by the opener.
		args.putString("friendPhoneNumber", getArguments().getString("friendPhoneNumber"));
		// 10: load the friend's triggers
		requestActionWithInternet(Constants.GET_USER_TRIGGERS_LOADER_ID, args, false);

		// The title becomes the friend's display name, with a back arrow icon.
		EventBus.getInstance().post(new OnChangeTitleEvent(getArguments().getString("friendDisplayName"),
			R.drawable.common_back_arrow_icon, true, null));

		// Registration is paired with unregister in onDestroyView, so retry events reach
		// onDialogRetry only while the view exists.
		EventBus.register(this);

		return result;
	}

	@Override
	public void onStart() {
		super.onStart();

		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());

		easyTracker.set(Fields.SCREEN_NAME, "Profile - Triggers view");
		easyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onDestroyView() {
		EventBus.unregister(this);
		super.onDestroyView();
	}

	@Subscribe
	@Override
	public void onDialogRetry(DialogRetryEvent event) {
		// Only the trigger-list request is retried here. A retry for a state change falls through
		// and sends nothing.
		switch (event.getId()) {
			case Constants.GET_USER_TRIGGERS_LOADER_ID:
				requestActionWithInternet(event.getId(), event.getArguments(), false);
				break;
		}
	}

	@Override
	protected void onInternetAvailable(int requestId, Bundle args) {
		// restartLoader drops any earlier loader with the same id, so each request runs again with
		// its new args instead of delivering a cached result.
		showPreloader();
		getLoaderManager().restartLoader(requestId, args, this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		WebServiceTaskLoader result;

		switch (id) {
			case Constants.GET_USER_TRIGGERS_LOADER_ID:
				result = new GetUserTriggersLoader(getActivity(), args);
				break;

			case Constants.CHANGE_TRIGGER_STATE_LOADER_ID:
				result = new ChangeTriggerStateLoader(getActivity(), args);
				break;

			default:
				// Only the two request ids used in this fragment are valid. Any other id throws.
				throw new IllegalArgumentException("Unsupported loader id");
		}

		return result;
	}

	@SuppressWarnings({"unchecked", "ConstantConditions"})
	@Override
	public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult result) {
		// Results that arrive when isFragmentValid is false are dropped, and the preloader is left
		// as it was.
		if (!isFragmentValid()) {
			return;
		}

		hidePreloader();

		if (result.isSuccess()) {
			switch (loader.getId()) {
				case Constants.GET_USER_TRIGGERS_LOADER_ID:
					((ProfileTriggersAdapter) ((ListView) getView().findViewById(R.id.profile_triggers_list)).getAdapter())
						.clearAndAddAll((List<Trigger>) result.getData());
					break;

				// After a state change the list is reread from the local database for this friend,
				// not from the loader's data.
				case Constants.CHANGE_TRIGGER_STATE_LOADER_ID:
					((ProfileTriggersAdapter) ((ListView) getView().findViewById(R.id.profile_triggers_list)).getAdapter())
						.clearAndAddAll(App.getDatabaseHelper().getTriggers(getArguments().getString("friendPhoneNumber")));
					break;
			}
		} else {
			Bundle args = ((WebServiceTaskLoader) loader).getArguments();

			// On a failed state change whose loader args hold a requestFallsCount above 0, the
			// list is reloaded from the database so the switches match the stored states. With
			// missing args or a count of 0, only the error handling below runs.
			if (loader.getId() == Constants.CHANGE_TRIGGER_STATE_LOADER_ID && args != null
				&& args.getInt("requestFallsCount", 0) > 0) {
				((ProfileTriggersAdapter) ((ListView) getView().findViewById(R.id.profile_triggers_list)).getAdapter())
					.clearAndAddAll(App.getDatabaseHelper().getTriggers(getArguments().getString("friendPhoneNumber")));
			}

			// Every failure reaches processLoaderError, after any reload above.
			processLoaderError((WebServiceTaskLoader) loader, result);
		}
	}

	/**
	 * A new trigger gets the friend's phone number, while an existing one is passed whole as a
	 * Serializable, so only one of those two keys is set. The display name is always passed for
	 * the title.
	 */
	private void openCreateTriggerFragment(Trigger trigger) {
		CreateTriggerFragment fragment = new CreateTriggerFragment();
		Bundle args = new Bundle(2);

		args.putString("friendDisplayName", getArguments().getString("friendDisplayName"));

		if (trigger == null) {
			args.putString("friendPhoneNumber", getArguments().getString("friendPhoneNumber"));
		} else {
			args.putSerializable("trigger", trigger);
		}

		fragment.setArguments(args);
		replaceFragment(fragment);
	}
}
