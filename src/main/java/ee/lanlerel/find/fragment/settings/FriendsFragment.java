/*
 * Manages the friends and permissions settings screen: it lists permissions and sends accept,
 * unfollow, decline and SMS-notification changes to the server. Every request goes through
 * requestActionWithInternet, is started in onInternetAvailable and is built in onCreateLoader. Its
 * result comes back to onLoadFinished. After any successful change, the permissions list is
 * force-reloaded, so the list always shows server state. Pull-to-refresh, a local broadcast and a
 * one-time stored flag can also force that reload. Unfollow and decline go through a confirmation
 * dialog, and its retry event carries the real loader id.
 */
package ee.lanlerel.find.fragment.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelderix.android.support.event.DialogCloseEvent;
import com.pelderix.android.support.event.DialogRetryEvent;
import com.pelderix.android.support.event.EventBus;
import com.pelderix.android.support.task.RetryDialogTask;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.squareup.otto.Subscribe;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.activity.MainActivity;
import ee.lanlerel.find.adapter.FriendsAdapter;
import ee.lanlerel.find.domain.Contact;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.Permission;
import ee.lanlerel.find.event.OpenProfileEvent;
import ee.lanlerel.find.event.UpdateAvatarsEvent;
import ee.lanlerel.find.fragment.base.BaseLoaderFragment;
import ee.lanlerel.find.loader.AllowPermissionLoader;
import ee.lanlerel.find.loader.ChangeSmsNotificationLoader;
import ee.lanlerel.find.loader.DeleteFollowerLoader;
import ee.lanlerel.find.loader.GetPermissionsLoader;
import ee.lanlerel.find.loader.UnFollowFriendLoader;
import ee.lanlerel.find.service.PropertiesService;
import ee.lanlerel.find.util.Constants;
import ee.lanlerel.find.util.ContactsProvider;

import java.util.List;

public class FriendsFragment extends BaseLoaderFragment implements FriendsAdapter.OnPermissionChangedListener {

    /**
     * Runs a forced permissions reload without the preloader when the "updateFriendsListAction"
     * local broadcast arrives. It is registered in onActivityCreated and unregistered in
     * onDestroyView.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFragmentValid())
                return;
            startPermissionsForceUpdate(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_friends, container, false);

        Activity activity = getActivity();

        initPreloader(activity.findViewById(R.id.main_progress_view));

        PullToRefreshListView listView = (PullToRefreshListView) view.findViewById(R.id.settings_friends_list);
        // A pull gesture forces a reload without the full-screen preloader, because the list shows
        // its own refresh indicator; onLoadFinished or onDialogClose ends that indicator.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                startPermissionsForceUpdate(false);
            }
        });

        EventBus.register(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        easyTracker.set("&cd", "Settings - Contacts view");
        easyTracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        initPreloader(activity.findViewById(R.id.main_progress_view));
        // The stored flag asks for one forced reload with a visible preloader. It is cleared right
        // away, so later creations take the plain request path, which can reuse a cached loader
        // result.
        if (PropertiesService.shouldForceUpdatePermissions()) {
            startPermissionsForceUpdate(true);
            PropertiesService.setShouldForceUpdatePermissions(false);
        } else {
            requestActionWithInternet(Constants.GET_PERMISSIONS_LOADER_ID, null, false);
        }

        // Registered here, after the activity exists, because the LocalBroadcastManager instance
        // is taken from the activity.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                receiver,
                new IntentFilter("updateFriendsListAction"));
    }

    @Override
    public void onDestroyView() {
        EventBus.unregister(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Subscribe
    public void onDialogClose(DialogCloseEvent event) {
        // Closing the error dialog for the permissions loader must stop the pull-to-refresh
        // spinner, or the list would stay in its refreshing state after a failed load.
        if (event.getId() == Constants.GET_PERMISSIONS_LOADER_ID && isFragmentValid()) {
            PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.settings_friends_list);
            listView.onRefreshComplete();
        }
    }

    @Subscribe
    @Override
    public void onDialogRetry(DialogRetryEvent event) {
        // The confirmation dialog from onUnfollow and onDeclined has its own id. Its arguments
        // hold the loader to run under "loaderId" and the target under "friendId". For example,
        // after an unfollow is confirmed, UNFOLLOW_FRIEND_LOADER_ID runs with those same
        // arguments.
        Bundle arguments = event.getArguments();
        switch (event.getId()) {
            case Constants.UNFOLLOW_FRIEND_LOADER_ID:
            case Constants.GET_PERMISSIONS_LOADER_ID:
            case Constants.ALLOW_PERMISSION_LOADER_ID:
            case Constants.DELETE_FOLLOWER_LOADER_ID:
            case Constants.CHANGE_SMS_NOTIFICATION_LOADER_ID:
                requestActionWithInternet(event.getId(), arguments, false);
                break;
            case Constants.DELETE_REQUEST_DIALOG_ID:
                requestActionWithInternet(arguments.getInt("loaderId"), arguments, false);
                break;
        }
    }

    @Subscribe
    public void onUpdateAvatarsEvent(UpdateAvatarsEvent updateAvatarsEvent) {
        if (!isFragmentValid())
            return;

        // update avatars
        PullToRefreshListView listView = ((PullToRefreshListView) getView().findViewById(R.id.settings_friends_list));
        // The adapter is read from the refreshable inner ListView, because the pull-to-refresh
        // wrapper holds the real list.
        FriendsAdapter listAdapter = (FriendsAdapter) listView.getRefreshableView().getAdapter();
        for (int position = 0; position < listAdapter.getCount(); position++) {
            Permission permission = listAdapter.getItem(position);
            // Only rows that still have no photo path are looked up again in the contacts, so
            // existing paths are kept; one notifyDataSetChanged then redraws every row.
            if (permission.photoPath == null)
                permission.photoPath = ContactsProvider.getContactPhotoPath(permission.msisdn);
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onInternetAvailable(int loaderId, Bundle args) {
        LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        switch (loaderId) {
            case Constants.GET_PERMISSIONS_LOADER_ID:
                // Without "forceLoadPermissions", initLoader may hand back a cached result, so the
                // preloader is shown only when no loader exists yet. With the flag set, the case
                // falls through to default on purpose. For example,
                // startPermissionsForceUpdate(false) skips the preloader there and runs
                // restartLoader, which drops any cached result and fetches again.
                if (args == null || !args.getBoolean("forceLoadPermissions", false)) {
                    Loader<TaskLoaderResult> loader = loaderManager.getLoader(loaderId);
                    if (loader == null) {
                        showPreloader();
                    }
                    loaderManager.initLoader(loaderId, args, this);
                    break;
                }
            default:
                // "showProgressView" defaults to true, so null arguments, or arguments without
                // that key, such as those from onAccepted, show the preloader.
                if (args == null || args.getBoolean("showProgressView", true))
                    showPreloader();
                loaderManager.restartLoader(loaderId, args, this);
                break;
        }
    }

    @Override
    public Loader onCreateLoader(int loaderId, Bundle args) {
        // Each supported id maps to one web-service loader that gets the request arguments
        // unchanged. An unknown id throws, so every id passed to requestActionWithInternet here
        // must appear in this switch.
        WebServiceTaskLoader loader;
        switch (loaderId) {
            case Constants.GET_PERMISSIONS_LOADER_ID:
                loader = new GetPermissionsLoader(getActivity(), args);
                break;
            case Constants.ALLOW_PERMISSION_LOADER_ID:
                loader = new AllowPermissionLoader(getActivity(), args);
                break;
            case Constants.UNFOLLOW_FRIEND_LOADER_ID:
                loader = new UnFollowFriendLoader(getActivity(), args);
                break;
            case Constants.DELETE_FOLLOWER_LOADER_ID:
                loader = new DeleteFollowerLoader(getActivity(), args);
                break;
            case Constants.CHANGE_SMS_NOTIFICATION_LOADER_ID:
                loader = new ChangeSmsNotificationLoader(getActivity(), args);
                break;
            default:
                throw new IllegalArgumentException("Unsupported loader id " + loaderId);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult loaderResult) {
        if (!isFragmentValid())
            return;

        hidePreloader();

        if (loaderResult.isSuccess()) {
            // After an accept, decline or unfollow succeeds, the permissions are refetched with
            // "forceLoadPermissions" and no "showProgressView". That goes through restartLoader
            // with the preloader shown, and the list then reflects the change.
            // CHANGE_SMS_NOTIFICATION_LOADER_ID matches no case, so its success leaves the list as
            // it is.
            switch (loader.getId()) {
                case Constants.ALLOW_PERMISSION_LOADER_ID:
                case Constants.DELETE_FOLLOWER_LOADER_ID:
                case Constants.UNFOLLOW_FRIEND_LOADER_ID:
                    Bundle args = new Bundle(1);
                    args.putBoolean("forceLoadPermissions", true);
                    requestActionWithInternet(Constants.GET_PERMISSIONS_LOADER_ID, args, false);
                    break;
                case Constants.GET_PERMISSIONS_LOADER_ID:
                    List<Permission> permissions = (List<Permission>) loaderResult.getData();

                    View view = getView();
                    PullToRefreshListView listView = (PullToRefreshListView) view.findViewById(R.id.settings_friends_list);
                    listView.onRefreshComplete();

                    // For an empty list the no-items text is shown over an emptied list.
                    if (permissions.size() == 0) {
                        view.findViewById(R.id.settings_friends_no_items_text).setVisibility(View.VISIBLE);
                        // A new empty adapter replaces the old one, so rows from an earlier load
                        // disappear.
                        listView.setAdapter(new FriendsAdapter(getResources().getDimensionPixelSize(R.dimen.rounded_image_size), this));
                    } else {
                        view.findViewById(R.id.settings_friends_no_items_text).setVisibility(View.GONE);
                        for (Permission permission : permissions) {
                            // The photo path of each permission is set to the photo URI of the
                            // local contact with the same phone number, when such a contact
                            // exists; otherwise the path is left unchanged.
                            Contact contact = ContactsProvider.getContactByPhone(permission.msisdn);
                            if (contact != null)
                                permission.photoPath = contact.photoUri;
                        }
                        int roundedImageSizeDef = getResources().getDimensionPixelSize(R.dimen.rounded_image_size);
                        // A new adapter is built for every successful load instead of reusing the
                        // old one, so no stale rows remain.
                        FriendsAdapter friendsAdapter = new FriendsAdapter(roundedImageSizeDef, this);
                        friendsAdapter.addItems(permissions);
                        listView.setAdapter(friendsAdapter);
                    }
                    break;
            }
        } else {
            // The failed loader is destroyed so that a retry through initLoader builds a new one
            // instead of handing back the stored failure.
            getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
            processLoaderError((WebServiceTaskLoader) loader, loaderResult);
        }
    }

    @Override
    public void onNameClicked(Permission permission) {
        Friend friend = App.getDatabaseHelper().getFriend(permission.msisdn);
        if (friend == null) {
            friend = new Friend(permission.id, permission.msisdn, permission.name, "PENDING", true,
                    Friend.Group.FRIEND);
        }
        EventBus.getInstance().post(new OpenProfileEvent(friend));
    }

    @Override
    public void onAccepted(String friendPhoneNumber) {
        Bundle args = new Bundle(1);
        args.putString("friendPhoneNumber", friendPhoneNumber);
        // The preloader is shown for this request, and its success triggers the forced permissions
        // reload in onLoadFinished.
        requestActionWithInternet(Constants.ALLOW_PERMISSION_LOADER_ID, args, false);
    }

    @Override
    public void onSmsNotifyStatusChanged(String friendPhoneNumber, boolean smsNotifyStatus) {
        Bundle args = new Bundle(2);
        args.putString("friendPhoneNumber", friendPhoneNumber);
        args.putBoolean("smsNotifyStatus", smsNotifyStatus);
        requestActionWithInternet(Constants.CHANGE_SMS_NOTIFICATION_LOADER_ID, args, false);
    }

    @Override
    public void onUnfollow(long friendId) {
        Bundle args = new Bundle(2);
        args.putLong("friendId", friendId);
        args.putInt("loaderId", Constants.UNFOLLOW_FRIEND_LOADER_ID);
        // Nothing is sent yet. The confirmation dialog is scheduled with DELETE_REQUEST_DIALOG_ID,
        // and onDialogRetry later starts the unfollow loader named in these arguments.
        scheduleTask(
                RetryDialogTask.newInstance(
                        Constants.DELETE_REQUEST_DIALOG_ID,
                        args,
                        this,
                        null,
                        getString(R.string.settings_friends_are_you_sure_delete),
                        getString(R.string.dialog_button_yes),
                        getString(R.string.dialog_button_no)));
    }

    @Override
    public void onDeclined(long friendId) {
        Bundle args = new Bundle(2);
        args.putLong("friendId", friendId);
        args.putInt("loaderId", Constants.DELETE_FOLLOWER_LOADER_ID);
        // Same confirmation flow as onUnfollow; only the stored "loaderId" differs, so confirming
        // removes the follower instead of unfollowing.
        scheduleTask(
                RetryDialogTask.newInstance(
                        Constants.DELETE_REQUEST_DIALOG_ID,
                        args,
                        this,
                        null,
                        getString(R.string.settings_friends_are_you_sure_delete),
                        getString(R.string.dialog_button_yes),
                        getString(R.string.dialog_button_no)));
    }

    @Override
    public void onTriggersClicked(Permission permission) {
        Friend friend = App.getDatabaseHelper().getFriend(permission.msisdn);
        if (friend == null) {
            friend = new Friend(permission.id, permission.msisdn, permission.name, "PENDING", true, Friend.Group.FRIEND);
        }
        // Unlike onNameClicked, this calls the host activity directly, so the fragment must be
        // hosted by MainActivity or this cast fails.
        MainActivity activity = (MainActivity) getActivity();
        activity.openProfileTriggers(friend);
    }

    /**
     * Both flags go into one bundle: "forceLoadPermissions" sends onInternetAvailable to
     * restartLoader, and "showProgressView" decides whether the full-screen preloader appears.
     */
    private void startPermissionsForceUpdate(boolean showProgressView) {
        Bundle args = new Bundle(2);
        args.putBoolean("showProgressView", showProgressView);
        args.putBoolean("forceLoadPermissions", true);
        requestActionWithInternet(Constants.GET_PERMISSIONS_LOADER_ID, args, false);
    }
}
