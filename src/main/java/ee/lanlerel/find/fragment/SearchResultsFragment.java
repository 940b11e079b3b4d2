/*
 * Lists contacts matching the text in the activity's top-bar search field and lets the user follow
 * or unfollow them. onCreateView reads the query, and onActivityCreated posts it as
 * OnShowSearchEvent. The results come back as OnContactsLoadedEvent; they are marked followed
 * against the local friends table and fill the SearchAdapter. Follow-button clicks start follow or
 * unfollow loaders, and on success the followed flags are recomputed; a follow also refreshes the
 * friends list and opens the friends screen. Tapping a row opens the profile only for friends who
 * are not denied or disabled.
 */
package ee.lanlerel.find.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelderix.android.support.event.DialogRetryEvent;
import com.pelderix.android.support.event.EventBus;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.squareup.otto.Subscribe;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.adapter.SearchAdapter;
import ee.lanlerel.find.domain.Contact;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.event.OnContactsLoadedEvent;
import ee.lanlerel.find.event.OnShowSearchEvent;
import ee.lanlerel.find.event.OpenFriendsEvent;
import ee.lanlerel.find.event.OpenProfileEvent;
import ee.lanlerel.find.event.UpdateAvatarsEvent;
import ee.lanlerel.find.fragment.base.BaseLoaderFragment;
import ee.lanlerel.find.loader.FollowFriendLoader;
import ee.lanlerel.find.loader.UnFollowFriendLoader;
import ee.lanlerel.find.service.PropertiesService;
import ee.lanlerel.find.util.Constants;
import ee.lanlerel.find.util.ContactsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class SearchResultsFragment extends BaseLoaderFragment implements SearchAdapter.OnFollowClickListener {
    /**
     * The query of the current results; onUpdateAvatarEvent reruns the search with it.
     */
    private String searchQuery = null;
    /**
     * Matches an optional "+" followed by digits and whitespace only; "+372 555" matches, "Ann 5"
     * does not, and an empty query does not.
     */
    final Pattern phoneNumberPattern = Pattern.compile("\\+?[\\d\\s]+");

    public SearchResultsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.search_results, container, false);

        initPreloader(getActivity().findViewById(R.id.main_progress_view));

        // The query is read from the activity's search field once, when the view is created.
        searchQuery = ((TextView) getActivity().findViewById(R.id.main_top_bar_search_edit_text)).getText().toString();
        ListView listView = (ListView) layout.findViewById(R.id.map_search_results_list);
        listView.setAdapter(new SearchAdapter(getResources().getDimensionPixelSize(R.dimen.rounded_image_size),
                this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = (Contact) parent.getAdapter().getItem(position);
                // Numbers not starting with "372" get it prepended before the database lookup;
                // e.g. "5551234" is looked up as "3725551234".
                String phoneNumber = contact.phoneNumber.startsWith("372") ? contact.phoneNumber : "372" + contact.phoneNumber;
                Friend friend = App.getDatabaseHelper().getFriend(phoneNumber);
                // Unknown numbers and those with status DENIED or DISABLED get a toast asking the
                // user to follow first; any other status opens the profile.
                if (friend == null || "DENIED".equals(friend.status) || "DISABLED".equals(friend.status)) {
                    Toast.makeText(getActivity(), R.string.search_you_need_follow, Toast.LENGTH_SHORT).show();
                } else {
                    EventBus.getInstance().post(new OpenProfileEvent(friend));
                }
            }
        });

        EventBus.register(this);

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        easyTracker.set("&cd", "Search results view");
        easyTracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getInstance().post(new OnShowSearchEvent(searchQuery));
    }

    @Override
    protected void onInternetAvailable(int id, Bundle args) {
        showPreloader();
        getLoaderManager().restartLoader(id, args, this);
    }

    @Override
    public void onDestroyView() {
        EventBus.unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onContactsLoaded(OnContactsLoadedEvent event) {
        if (!isFragmentValid()) {
            return;
        }
        // When the query looks like a phone number, a contact with id 0 is put at the top. Its
        // display name is the raw query and its phone has whitespace removed, so "+372 555"
        // becomes "+372555"; this lets a number outside the address book be followed.
        if (phoneNumberPattern.matcher(event.query).matches()) {
            String phone = event.query.replaceAll("\\s", "");
            Contact contact = new Contact(0l, event.query, phone, null);
            event.contacts.add(0, contact);
        }
        updateFollowedStatus(event.contacts);

        ListView listView = (ListView) getView().findViewById(R.id.map_search_results_list);
        ((SearchAdapter) listView.getAdapter()).clearAndAddAll(event.contacts);
        // Storing the event's query ties later avatar refreshes to the results on screen.
        searchQuery = event.query;
    }


    @Override
    @Subscribe
    public void onDialogRetry(DialogRetryEvent event) {
        // Only follow and unfollow requests are retried, with the arguments carried in the event.
        switch (event.getId()) {
            case Constants.FOLLOW_FRIEND_LOADER_ID:
            case Constants.UNFOLLOW_FRIEND_LOADER_ID:
                requestActionWithInternet(event.getId(), event.getArguments(), false);
                break;
        }
    }

    @Subscribe
    public void onUpdateAvatarEvent(UpdateAvatarsEvent event) {
        // Reruns the name search with the stored query after a contact photo is saved;
        // ProfileFragment posts this event.
        ContactsProvider.searchContactsByName(searchQuery);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader;
        switch (id) {
            // Each id maps to one loader type; any other id throws.
            case Constants.FOLLOW_FRIEND_LOADER_ID:
                loader = new FollowFriendLoader(getActivity(), args);
                break;
            case Constants.UNFOLLOW_FRIEND_LOADER_ID:
                loader = new UnFollowFriendLoader(getActivity(), args);
                break;
            default:
                throw new IllegalArgumentException("Unsupported loader id");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, TaskLoaderResult result) {
        if (isFragmentValid()) {
            hidePreloader();
            if (result.isSuccess()) {
                ListView listView = (ListView) getView().findViewById(R.id.map_search_results_list);
                SearchAdapter adapter = (SearchAdapter) listView.getAdapter();
                // After any success, the followed flags are recomputed over the adapter's current
                // items and the list redrawn.
                updateFollowedStatus(adapter.getItems());
                adapter.notifyDataSetChanged();
                if (loader.getId() == Constants.FOLLOW_FRIEND_LOADER_ID) {
                    // A follow also sends a local "updateFriendsListAction" broadcast, sets the
                    // force-update flag and schedules opening the friends screen. The loader is
                    // destroyed so LoaderManager does not hand its finished result back again.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateFriendsListAction"));
                    PropertiesService.setShouldForceUpdatePermissions(true);
                    scheduleTask(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getInstance().post(new OpenFriendsEvent());
                        }
                    });
                    getLoaderManager().destroyLoader(loader.getId());
                }
            } else {
                processLoaderError((WebServiceTaskLoader) loader, result);
            }
        }
    }

    @Override
    public void onFollowClick(Contact contact) {
        // A followed contact is unfollowed by its friend id from the database; any other contact
        // is followed by number and display name.
        if (contact.followed) {
            Bundle args = new Bundle(1);
            args.putLong("friendId", App.getDatabaseHelper().getFriendId(contact.phoneNumber));
            requestActionWithInternet(Constants.UNFOLLOW_FRIEND_LOADER_ID, args, false);
        } else {
            Bundle args = new Bundle(2);
            args.putString("friendPhoneNumber", contact.phoneNumber);
            args.putString("friendDisplayName", contact.displayName);
            requestActionWithInternet(Constants.FOLLOW_FRIEND_LOADER_ID, args, false);

        }
    }

    /**
     * Recomputes each contact's followed flag from the local friends map. An all-digit display
     * name is matched against Friend.name; any other contact is looked up by its number, then by
     * the number with "372" prepended. E.g. number "5551234" is found under key "3725551234" on
     * the second lookup. A contact is followed when a friend is found whose status is neither
     * DENIED nor DISABLED.
     */
    private void updateFollowedStatus(List<Contact> contacts) {
        HashMap<String, Friend> friends = App.getDatabaseHelper().getFriends();
        for (Contact contact : contacts) {
            Friend friend = null;
            if (contact.displayName.matches("[\\d]+")) {
                for (Friend tempFriend : friends.values()) {
                    if (tempFriend.name.equals(contact.displayName)) {
                        friend = tempFriend;
                        break;
                    }
                }
            } else {
                friend = friends.get(contact.phoneNumber);
                if (friend == null) {
                    friend = friends.get("372" + contact.phoneNumber);
                }
            }
            contact.followed = friend != null && !friend.status.equals("DENIED") && !friend.status.equals("DISABLED");
            if (friend != null) {
                friends.remove(contact.phoneNumber);
            }
        }
    }
}
