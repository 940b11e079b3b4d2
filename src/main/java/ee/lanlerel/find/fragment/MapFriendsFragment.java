/*
 * Lists the accepted friends of one group, passed in the "group" argument, with photos from device
 * contacts, and sends taps back toward the map screen. A name tap posts a
 * GetAccurateFriendLocationEvent, which MapFragment handles, and closes the list. A map tap closes
 * the list and opens the profile, and a trigger tap opens triggers through MainActivity. The list
 * is filled when the view is created and refilled on avatar updates while the fragment is valid.
 */
package ee.lanlerel.find.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelderix.android.support.event.EventBus;
import com.squareup.otto.Subscribe;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.activity.MainActivity;
import ee.lanlerel.find.adapter.MapFriendsAdapter;
import ee.lanlerel.find.domain.Contact;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.event.GetAccurateFriendLocationEvent;
import ee.lanlerel.find.event.OnChangeTitleEvent;
import ee.lanlerel.find.event.UpdateAvatarsEvent;
import ee.lanlerel.find.fragment.base.BaseFragment;
import ee.lanlerel.find.util.ContactsProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class MapFriendsFragment extends BaseFragment implements MapFriendsAdapter.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_friends_list, container, false);

        int width = getResources().getDimensionPixelSize(R.dimen.rounded_image_size);
        // Rows are sized to the rounded image dimension and drawn on white, and this fragment
        // receives the row taps.
        MapFriendsAdapter adapter = new MapFriendsAdapter(width, this, Color.WHITE);
        ListView listView = (ListView) view.findViewById(R.id.map_friends_list_list);
        listView.setAdapter(adapter);

        // Filled once here; later refills come from onUpdateAvatarsEvent.
        showFriends(view);

        EventBus.register(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The group argument is required; its display index picks the title from the main_groups
        // string array.
        Friend.Group group = (Friend.Group) getArguments().getSerializable("group");
        String title = getResources().getStringArray(R.array.main_groups)[group.getDisplayIndex()];

        // Sets the title bar to the group name with a back arrow icon.
        EventBus.getInstance().post(new OnChangeTitleEvent(title, R.drawable.common_back_arrow_icon, false, null, false));
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker tracker = EasyTracker.getInstance(getActivity());
        tracker.set("&cd", "Map - Group view");
        tracker.send(MapBuilder.createAppView().build());
    }


    @Override
    public void onDestroyView() {
        EventBus.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onNameClick(Contact contact) {
        // The location request is posted before the list is closed, and the map underneath pulses
        // the marker while it loads.
        EventBus.getInstance().post(new GetAccurateFriendLocationEvent(contact.phoneNumber));
        getFragmentManager().popBackStack();
    }

    @Override
    public void onMapClick(Contact contact) {
        // Closes the list before opening the profile.
        getFragmentManager().popBackStack();
        showProfileFragment(convert(contact));
    }

    @Override
    public void onTriggersClick(Contact contact) {
        ((MainActivity) getActivity()).openProfileTriggers(convert(contact));
    }

    @Subscribe
    public void onUpdateAvatarsEvent(UpdateAvatarsEvent event) {
        if (isFragmentValid()) {
            showFriends(getView());
        }
    }

    private void showFriends(View view) {
        // Only friends with status ACCEPTED are listed, in the HashMap's iteration order, which
        // has no set sequence.
        HashMap<String, Friend> friendsMap = App.getDatabaseHelper().getFriends(
                (Friend.Group) getArguments().getSerializable("group"));

        ArrayList<Contact> contacts = new ArrayList<Contact>(friendsMap.size());
        for (Friend friend : friendsMap.values()) {
            if ("ACCEPTED".equals(friend.status)) {
                Contact contact = ContactsProvider.getContactByPhone(friend.msisdn);
                contacts.add(new Contact(friend.id, friend.name, friend.msisdn,
                        contact == null ? null : contact.photoUri));
            }
        }

        ListView listView = (ListView) view.findViewById(R.id.map_friends_list_list);
        ((MapFriendsAdapter) listView.getAdapter()).addAll(contacts);
    }

    /**
     * Builds a Friend with status ACCEPTED and group NONE, because only contact fields are at
     * hand.
     */
    private Friend convert(Contact contact) {
        return new Friend(contact.id, contact.phoneNumber, contact.displayName,
                "ACCEPTED", true, Friend.Group.NONE);
    }
}
