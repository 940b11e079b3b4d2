/*
 * Shows the FAQ as a list. After the host activity is created, the fragment asks for the FAQ
 * loader through requestActionWithInternet, and the loader is actually started in
 * onInternetAvailable. onLoadFinished then either fills the list adapter created in onCreateView
 * or passes the failure to the base class's error handling. A retry event for the FAQ loader id
 * repeats the request. Each start also reports a screen view to Google Analytics.
 */
package ee.lanlerel.find.fragment.settings;

import android.os.Bundle;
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

import ee.lanlerel.find.R;
import ee.lanlerel.find.adapter.FaqAdapter;
import ee.lanlerel.find.fragment.base.BaseLoaderFragment;
import ee.lanlerel.find.loader.GetFaqLoader;
import ee.lanlerel.find.util.Constants;

import java.util.List;

public class FaqFragment extends BaseLoaderFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.faq, container, false);

        // The progress view comes from the host activity's layout, not from the inflated fragment
        // view.
        initPreloader(getActivity().findViewById(R.id.main_progress_view));

        // The root of the inflated layout is cast to ListView directly, and an empty adapter is
        // attached now so that onLoadFinished only has to refill it.
        ListView listView = (ListView) view;
        FaqAdapter listAdapter = new FaqAdapter();
        listView.setAdapter(listAdapter);

        EventBus.register(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // "&cd" sets the screen name sent with the app-view hit, so every onStart records one view
        // of this screen.
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        easyTracker.set("&cd", "Settings - FAQ view");
        easyTracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestActionWithInternet(Constants.GET_FAQ_LOADER_ID, null, false);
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
        // Only the FAQ loader id is acted on; retry events carrying any other id pass through
        // without effect.
        switch (event.getId()) {
            case Constants.GET_FAQ_LOADER_ID:
                requestActionWithInternet(event.getId(), event.getArguments(), false);
                break;
        }
    }

    @Override
    protected void onInternetAvailable(int loaderId, Bundle args) {
        showPreloader();
        // initLoader reuses an existing loader with the same id and hands back its last result
        // instead of starting a new request.
        getActivity().getSupportLoaderManager().initLoader(loaderId, args, this);
    }

    @Override
    public Loader onCreateLoader(int loaderId, Bundle args) {
        switch (loaderId) {
            case Constants.GET_FAQ_LOADER_ID:
                return new GetFaqLoader(getActivity(), args);
            default:
                throw new IllegalArgumentException("Unsupported loader id");
        }
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult loaderResult) {
        // Results that arrive after the fragment is no longer valid are dropped before any view is
        // touched.
        if (!isFragmentValid())
            return;

        hidePreloader();
        if (loaderResult.isSuccess()) {
            ListView listView = ((ListView) getView().findViewById(R.id.faq_list));
            FaqAdapter listAdapter = (FaqAdapter) listView.getAdapter();
            listAdapter.clearAndAddAll((List) loaderResult.getData());
        } else {
            // Destroying the failed loader makes the next initLoader for this id build a fresh
            // loader rather than hand back the same failed result.
            getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
            processLoaderError((WebServiceTaskLoader) loader, loaderResult);
        }
    }
}
