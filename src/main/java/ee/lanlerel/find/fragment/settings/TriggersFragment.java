/*
 * Shows a settings list of users and their triggers, lets each trigger be switched on or off, and
 * opens profile or trigger-detail screens by posting event-bus events. Loading runs in two stages:
 * the fetch loader or the state-change loader runs first, and on success either one restarts the
 * show loader, whose list result fills the adapter. All loaders run on the activity's support
 * loader manager with this fragment as callbacks, so they can outlive the fragment's view. The
 * fragment is registered on the event bus from onCreateView until onDestroy, and it receives retry
 * and avatar-update events there.
 */
package ee.lanlerel.find.fragment.settings;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelderix.android.support.event.DialogRetryEvent;
import com.pelderix.android.support.event.EventBus;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.squareup.otto.Subscribe;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.adapter.SettingsTriggersAdapter;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.Trigger;
import ee.lanlerel.find.domain.UserTriggers;
import ee.lanlerel.find.event.OpenProfileEvent;
import ee.lanlerel.find.event.OpenTriggerDetailsEvent;
import ee.lanlerel.find.event.UpdateAvatarsEvent;
import ee.lanlerel.find.fragment.base.BaseLoaderFragment;
import ee.lanlerel.find.loader.ChangeTriggerStateLoader;
import ee.lanlerel.find.loader.GetTriggersLoader;
import ee.lanlerel.find.loader.ShowTriggersLoader;
import ee.lanlerel.find.util.Constants;
import ee.lanlerel.find.util.ContactsProvider;

import java.util.List;

public class TriggersFragment extends BaseLoaderFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_triggers, container, false);
        initPreloader(getActivity().findViewById(R.id.main_progress_view));

        // The adapter's listener turns row actions into work: a switch toggle becomes a
        // state-change request, and a tap on a user or a trigger becomes a bus event. The first
        // argument is the pixel size of the rounded avatar.
        SettingsTriggersAdapter triggersAdapter = new SettingsTriggersAdapter(getResources().getDimensionPixelSize(R.dimen.rounded_image_size),
                new SettingsTriggersAdapter.OnClickListener()
                {
                    @Override
                    public void onStateChanged(long triggerId, boolean enabled)
                    {
                        // The keys "triggerId" and "enableTrigger" must match what
                        // ChangeTriggerStateLoader reads; the bundle reaches onInternetAvailable
                        // through requestActionWithInternet.
                        Bundle args = new Bundle(2);
                        args.putLong("triggerId", triggerId);
                        args.putBoolean("enableTrigger", enabled);
                        requestActionWithInternet(Constants.CHANGE_TRIGGER_STATE_LOADER_ID, args, false);
                    }

                    @Override
                    public void onUserClicked(UserTriggers user) {
                        // Relies on the row holding at least one trigger, since the stored friend
                        // is looked up by the first trigger's phone number.
                        Friend friend = App.getDatabaseHelper().getFriend(user.triggers.get(0).userPhoneNumber);
                        if (friend == null) {
                            // When no friend with that number is stored, a Friend is built from
                            // the row's own id, phone number and name, with status "PENDING", so
                            // the profile screen can still open.
                            friend = new Friend(user.id, user.phoneNumber, user.userName, "PENDING", false, Friend.Group.FRIEND);
                        }

                        EventBus.getInstance().post(new OpenProfileEvent(friend));
                    }

                    @Override
                    public void onTriggerClicked(String friendName, Trigger trigger)
                    {
                        EventBus.getInstance().post(new OpenTriggerDetailsEvent(friendName, trigger));
                    }
                });

        ListView listView = (ListView) rootView.findViewById(R.id.settings_triggers_list);
        listView.setAdapter(triggersAdapter);
        // Between onDestroyView and onDestroy the fragment stays registered with no view, which is
        // why the handlers check isFragmentValid before touching views.
        EventBus.register(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        // "&cd" sets the screen name for the app-view hit sent on the next line, so one hit is
        // recorded each time the fragment starts.
        easyTracker.set("&cd", "Settings - Triggers view");
        easyTracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first fetch is requested here because it needs the activity, and the view already
        // exists at this point.
        requestActionWithInternet(Constants.GET_TRIGGERS_LOADER_ID, null, false);
    }

    @Override
    public void onDestroyView() {
        // The change loader lives on the activity's manager, so destroying it here keeps it and
        // its result from outliving this view.
        getActivity().getSupportLoaderManager().destroyLoader(Constants.CHANGE_TRIGGER_STATE_LOADER_ID);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    @Override
    public void onDialogRetry(DialogRetryEvent event) {
        // Only the two loaders this fragment starts on request are retried, reusing the event's
        // original arguments. The show loader needs no retry because it is restarted after every
        // successful fetch or change.
        switch (event.getId()) {
            case Constants.GET_TRIGGERS_LOADER_ID:
            case Constants.CHANGE_TRIGGER_STATE_LOADER_ID:
                requestActionWithInternet(event.getId(), event.getArguments(), false);
                break;
        }
    }

    @Subscribe
    public void onUpdateAvatarEvent(UpdateAvatarsEvent event){
        // Only rows without a photo path get one from contacts, so existing paths are kept. A
        // single notifyDataSetChanged then redraws every row.
        if (isFragmentValid()){
            SettingsTriggersAdapter adapter = (SettingsTriggersAdapter) ((ListView)getView().findViewById(R.id.settings_triggers_list)).getAdapter();
            for (int i = 0; i < adapter.getCount(); ++i){
                UserTriggers friendWithTriggers = adapter.getItem(i);
                if (friendWithTriggers.photoPath == null) {
                    friendWithTriggers.photoPath = ContactsProvider.getContactPhotoPath(friendWithTriggers.phoneNumber);
                }
            }
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    protected void onInternetAvailable(int id, Bundle args) {
        LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        // The fetch uses initLoader, so an existing loader that already holds a result is reused
        // instead of calling the server again. A state change uses restartLoader, so each toggle
        // sends a fresh request with its new arguments, and the preloader is shown while it runs.
        if (id == Constants.GET_TRIGGERS_LOADER_ID) {
            loaderManager.initLoader(id, args, this);
        } else {
            showPreloader();
            loaderManager.restartLoader(id, args, this);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Each supported id maps to its own loader, and any other id throws.
        switch (id) {
            case Constants.GET_TRIGGERS_LOADER_ID:
                return new GetTriggersLoader(getActivity(), args);
            case Constants.CHANGE_TRIGGER_STATE_LOADER_ID:
                return new ChangeTriggerStateLoader(getActivity(), args);
            case Constants.SHOW_TRIGGERS_LOADER_ID:
                return new ShowTriggersLoader(getActivity(), args);
            default:
                throw new IllegalArgumentException("Unsupported loader id");
        }
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult result)
    {
        // A result that arrives once the fragment is no longer valid is dropped, preloader
        // included.
        if (isFragmentValid()) {
            hidePreloader();

            if (result.isSuccess()) {
                switch (loader.getId()) {
                    case Constants.CHANGE_TRIGGER_STATE_LOADER_ID:
                    case Constants.GET_TRIGGERS_LOADER_ID:
                        // Both fetch and toggle finish by re-reading the list through loader 24.
                        // Like 4 and 5, 24 runs on the activity's loader manager.
                        getActivity().getSupportLoaderManager().restartLoader(Constants.SHOW_TRIGGERS_LOADER_ID, null, this);
                        break;
                    case Constants.SHOW_TRIGGERS_LOADER_ID:
                        View view = getView();
                        // The inline progress view is hidden for every show result, whether or not
                        // the list is empty.
                        view.findViewById(R.id.settings_triggers_progress).setVisibility(View.GONE);

                        ListView listView = (ListView) view.findViewById(R.id.settings_triggers_list);
                        List<UserTriggers> triggerList = (List<UserTriggers>) result.getData();
                        // An empty list hides the list view and shows the no-items text. A
                        // non-empty list replaces the adapter's whole contents.
                        if (triggerList.size() == 0) {
                            view.findViewById(R.id.settings_triggers_no_items_text).setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            ((SettingsTriggersAdapter)listView.getAdapter()).clearAndAddAll(triggerList);
                        }
                        break;
                }
            } else {
                // If a failed change request carries a positive "requestFallsCount" in its
                // arguments, the adapter is redrawn from its current data.
                Bundle args = ((WebServiceTaskLoader) loader).getArguments();
                if (loader.getId() == Constants.CHANGE_TRIGGER_STATE_LOADER_ID &&
                        (args != null && args.getInt("requestFallsCount", 0) > 0)) {
                    // update triggers in adapter
                    ListView listView = (ListView) getView().findViewById(R.id.settings_triggers_list);
                    ((SettingsTriggersAdapter)listView.getAdapter()).notifyDataSetChanged();
                }
                // The failed loader is destroyed before the error is handled. Without this, a
                // retry of the fetch through initLoader would get back the cached failed result
                // instead of making a new request.
                getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
                processLoaderError((WebServiceTaskLoader) loader, result);
            }
        }
    }
}
