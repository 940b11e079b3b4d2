/*
 * Builds a four-tab settings screen inside a custom tab host, with each tab hosting its own child
 * fragment. onCreateView adds the tabs in a fixed order: friends (index 0), triggers (1), history
 * (2) and FAQ (3). It picks the starting tab from the fragment arguments, posts a title change and
 * registers on the event bus. While the view exists, OpenTriggersEvent and OpenFriendsEvent switch
 * tabs by index. onDestroyView unregisters, so the bus handlers only run between view creation and
 * view destruction. Reordering the addTab calls would change which tab those indices select.
 */
package ee.lanlerel.find.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.pelderix.android.support.event.EventBus;
import com.squareup.otto.Subscribe;

import ee.lanlerel.find.R;
import ee.lanlerel.find.event.OnChangeTitleEvent;
import ee.lanlerel.find.event.OpenFriendsEvent;
import ee.lanlerel.find.event.OpenTriggersEvent;
import ee.lanlerel.find.fragment.base.BaseFragment;
import ee.lanlerel.find.fragment.settings.FaqFragment;
import ee.lanlerel.find.fragment.settings.FriendsFragment;
import ee.lanlerel.find.fragment.settings.HistoryFragment;
import ee.lanlerel.find.fragment.settings.TriggersFragment;
import ee.lanlerel.find.view.MyFragmentTabHost;

@SuppressWarnings("unused")
public class SettingsFragment extends BaseFragment
{
	private static final String TAG = SettingsFragment.class.getSimpleName();

	/**
	 * Tags only identify the tabs inside the tab host; the "permissions" tag is the one that hosts
	 * FriendsFragment.
	 */
	private static final String PERMISSIONS_TAB_TAG = "permissions";
	private static final String TRIGGERS_TAB_TAG = "triggers";
	private static final String HISTORY_TAB_TAG = "history";
	private static final String FAQ_TAB_TAG = "faq";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentRoot = inflater.inflate(R.layout.settings, container, false);
		MyFragmentTabHost tabHost = (MyFragmentTabHost) fragmentRoot.findViewById(android.R.id.tabhost);
		// setup must run before any addTab. Tab content fragments go through the child fragment
		// manager into the android.R.id.tabcontent container.
		tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

		TabSpec tabSpec;

		tabSpec = tabHost.newTabSpec(PERMISSIONS_TAB_TAG).setIndicator(buildMenuTab(R.drawable.settings_permissions_icon_selector, R.string.main_friends));
		tabHost.addTab(tabSpec, FriendsFragment.class, null);

		tabSpec = tabHost.newTabSpec(TRIGGERS_TAB_TAG).setIndicator(buildMenuTab(R.drawable.settings_triggers_icon_selector, R.string.main_triggers));
		tabHost.addTab(tabSpec, TriggersFragment.class, null);

		tabSpec = tabHost.newTabSpec(HISTORY_TAB_TAG).setIndicator(buildMenuTab(R.drawable.settings_history_icon_selector, R.string.main_history));
		tabHost.addTab(tabSpec, HistoryFragment.class, null);

		tabSpec = tabHost.newTabSpec(FAQ_TAB_TAG).setIndicator(buildMenuTab(R.drawable.settings_faq_icon_selector, R.string.main_faq));
		tabHost.addTab(tabSpec, FaqFragment.class, null);

		// Expects arguments to be set. If both flags are true, triggers wins; with neither flag
		// set, the host keeps its default tab.
		if (getArguments().getBoolean("shouldOpenTriggers", false))
		{
			// Index 1 is the triggers tab because it was the second one added.
			tabHost.setCurrentTab(1);
		}
		else if (getArguments().getBoolean("shouldOpenFriends", false))
		{
			tabHost.setCurrentTab(0);
		}

		// Posted here as well as in onAttach because returning from the back stack recreates the
		// view without attaching again, and the title must be restored then too.
		EventBus.getInstance().post(new OnChangeTitleEvent(
				R.string.main_settings,
				R.drawable.common_back_arrow_icon,
				false,
				null));

		// Registered only after the tab host exists, because both handlers look it up in the view.
		EventBus.register(this);

		return fragmentRoot;
	}

	@Override
	public void onDestroyView()
	{
		EventBus.unregister(this);
		super.onDestroyView();
	}

	/**
	 * Inflates the settings_tab layout without a parent and expects its first child to be a
	 * TextView. It puts the icon selector on the left of the caption and returns the whole
	 * container as the tab indicator.
	 */
	private View buildMenuTab(int iconDrawableId, int captionId)
	{
		ViewGroup tabContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.settings_tab, null);
		TextView tab = (TextView) tabContainer.getChildAt(0);
		tab.setCompoundDrawablesWithIntrinsicBounds(iconDrawableId, 0, 0, 0);
		tab.setText(captionId);
		return tabContainer;
	}

	@Subscribe
	public void onOpenTriggers(OpenTriggersEvent event)
	{
		// Bus events can arrive when the view or activity is gone or finishing; the handler then
		// does nothing.
		if (!isFragmentValid())
		{
			return;
		}

		MyFragmentTabHost tabHost = (MyFragmentTabHost) getView().findViewById(android.R.id.tabhost);
		// Looks the tab host up again from the current view rather than keeping a reference to it.
		tabHost.setCurrentTab(1);
	}

	@Subscribe
	public void onOpenFriends(OpenFriendsEvent event)
	{
		if (!isFragmentValid())
		{
			return;
		}

		MyFragmentTabHost tabHost = (MyFragmentTabHost) getView().findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(0);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		EventBus.getInstance().post(new OnChangeTitleEvent(
				R.string.main_settings,
				R.drawable.common_back_arrow_icon,
				false,
				null));
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}
}
