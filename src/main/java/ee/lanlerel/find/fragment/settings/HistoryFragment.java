/*
 * Shows the user's history as a list, with rows that open a friend's profile. Loading takes two
 * loaders in a fixed order. After the activity is created, the fragment asks for the GET_HISTORY
 * loader, and when that succeeds it restarts the SHOW_HISTORY loader. The items that loader
 * returns fill the adapter made in onCreateView, or show a no-items text. Failures destroy the
 * loader and go to the base class's error handling, and a retry event for the GET_HISTORY id
 * repeats the first request.
 */
package ee.lanlerel.find.fragment.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import ee.lanlerel.find.adapter.HistoryAdapter;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.HistoryItem;
import ee.lanlerel.find.event.OpenProfileEvent;
import ee.lanlerel.find.fragment.base.BaseLoaderFragment;
import ee.lanlerel.find.loader.GetHistoryLoader;
import ee.lanlerel.find.loader.ShowHistoryLoader;
import ee.lanlerel.find.util.Constants;

import java.util.List;

public class HistoryFragment extends BaseLoaderFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initPreloader(getActivity().findViewById(R.id.main_progress_view));

        View view = inflater.inflate(R.layout.settings_history, container, false);

        // The adapter starts empty with the rounded avatar size in pixels and is filled in place
        // in onLoadFinished.
        ListView listView = (ListView) view.findViewById(R.id.settings_history_list);
        int roundedImageSizeDef = getResources().getDimensionPixelSize(R.dimen.rounded_image_size);
        HistoryAdapter adapter = new HistoryAdapter(roundedImageSizeDef);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryItem historyItem = (HistoryItem) parent.getItemAtPosition(position);
                Friend friend = App.getDatabaseHelper().getFriend(historyItem.friendPhoneNumber);
                if (friend == null) {
                    friend = new Friend(0L, historyItem.friendPhoneNumber, historyItem.friendName, "PENDING", true, Friend.Group.FRIEND);
                }
                EventBus.getInstance().post(new OpenProfileEvent(friend));
            }
        });

        EventBus.register(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        easyTracker.set("&cd", "Settings - History view");
        easyTracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        requestActionWithInternet(Constants.GET_HISTORY_LOADER_ID, null, false);
    }

    @Override
    public void onDestroy() {
        EventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Subscribe
    @Override
    public void onDialogRetry(DialogRetryEvent event) {
        // Only the GET_HISTORY id is retried, so a failed SHOW_HISTORY step is repeated by running
        // the whole chain from the first loader.
        switch (event.getId()) {
            case Constants.GET_HISTORY_LOADER_ID:
                requestActionWithInternet(event.getId(), event.getArguments(), false);
                break;
        }
    }

    @Override
    protected void onInternetAvailable(int loaderId, Bundle args) {
        // No preloader is shown here; the layout's own settings_history_progress view shows
        // progress and is hidden when the items arrive.
        getActivity().getSupportLoaderManager().initLoader(loaderId, args, this);
    }

    @Override
    public Loader onCreateLoader(int loaderId, Bundle args) {
        WebServiceTaskLoader loader;
        switch (loaderId) {
            case Constants.GET_HISTORY_LOADER_ID:
                loader = new GetHistoryLoader(getActivity(), args);
                break;
            case Constants.SHOW_HISTORY_LOADER_ID:
                loader = new ShowHistoryLoader(getActivity(), args);
                break;
            default:
                throw new IllegalArgumentException("Unsupported loader id");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult loaderResult) {
        if (!isFragmentValid())
            return;

        if (loaderResult.isSuccess()) {
            switch (loader.getId()) {
                case Constants.GET_HISTORY_LOADER_ID: {
                    // show new history items
                    getActivity().getSupportLoaderManager().restartLoader(Constants.SHOW_HISTORY_LOADER_ID, null, this);
                }
                break;
                case Constants.SHOW_HISTORY_LOADER_ID: {
                    View view = getView();
                    view.findViewById(R.id.settings_history_progress).setVisibility(View.GONE);
                    ListView listView = (ListView) view.findViewById(R.id.settings_history_list);

                    List<HistoryItem> historyItems = (List<HistoryItem>) loaderResult.getData();
                    // An empty result hides the list and shows the no-items text. Otherwise the
                    // list gets a white background and its existing adapter is refilled.
                    if (historyItems.size() == 0) {
                        listView.setVisibility(View.GONE);
                        view.findViewById(R.id.settings_history_no_items_text).setVisibility(View.VISIBLE);
                    } else {
                        listView.setBackgroundColor(Color.WHITE);
                        HistoryAdapter historyAdapter = (HistoryAdapter) listView.getAdapter();
                        historyAdapter.clearAndAddAll(historyItems);
                    }
                }
                break;
            }
        } else {
            // The failed loader is destroyed so that the next initLoader for this id creates a new
            // one instead of handing back the same failure.
            getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
            processLoaderError((WebServiceTaskLoader) loader, loaderResult);
        }
    }
}
