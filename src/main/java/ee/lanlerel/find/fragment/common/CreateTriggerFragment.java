/*
 * Builds the screen for creating or editing a location trigger for a friend: a name, one of three
 * mutually exclusive trigger kinds, a distance chosen in three steps, and an address picked from
 * autocomplete suggestions or from a map picker. onCreateView wires every widget and, when a
 * "trigger" argument is present, fills them from it and shows a delete button. Saving, deleting
 * and address lookups are requested with requestActionWithInternet under a loader id;
 * onInternetAvailable restarts that loader, onCreateLoader builds the matching web-service loader,
 * and onLoadFinished closes the screen or shows the looked-up address. Retry and
 * delete-confirmation dialogs report back as DialogRetryEvent through the event bus, which is
 * registered in onCreateView and unregistered in onDestroyView.
 */
package ee.lanlerel.find.fragment.common;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.pelderix.android.support.event.DialogRetryEvent;
import com.pelderix.android.support.event.EventBus;
import com.pelderix.android.support.task.RetryDialogTask;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.squareup.otto.Subscribe;

import ee.lanlerel.find.R;
import ee.lanlerel.find.adapter.AddressSuggestionAdapter;
import ee.lanlerel.find.domain.Trigger;
import ee.lanlerel.find.event.OnChangeTitleEvent;
import ee.lanlerel.find.fragment.MapFragment;
import ee.lanlerel.find.fragment.base.BaseLoaderFragment;
import ee.lanlerel.find.fragment.profile.ChooseAddressFragment;
import ee.lanlerel.find.loader.DeleteTriggerLoader;
import ee.lanlerel.find.loader.GetAddressLoader;
import ee.lanlerel.find.loader.PostTriggerLoader;
import ee.lanlerel.find.util.Constants;
import ee.lanlerel.find.util.LocationHelper;
import ee.lanlerel.find.view.TouchableSeekBar;

public class CreateTriggerFragment extends BaseLoaderFragment {
	/**
	 * Point the trigger is placed at; null means none has been chosen yet, which blocks saving
	 * unless the meeting kind is selected. It is set by an autocomplete pick, by onAddressChanged,
	 * or from an edited trigger's coordinates.
	 */
	private LatLng choosedLatLng = null;
	/**
	 * Text shown for the chosen point. Being a field, it outlives the view, so a recreated view
	 * can show it again.
	 */
	private String choosedAddress = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.create_trigger, container, false);

		// The preloader is the activity's progress view, not a view inside this fragment's layout.
		initPreloader(getActivity().findViewById(R.id.main_progress_view));

		final AutoCompleteTextView addressTextView = (AutoCompleteTextView) root.findViewById(R.id.create_trigger_address_text);
		addressTextView.setAdapter(new AddressSuggestionAdapter());
		addressTextView.setDropDownBackgroundResource(R.drawable.autocomplete_bg);
		addressTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
				// Suggestion items are pairs of address text and coordinates, so one pick sets
				// both fields together.
				Pair<String, LatLng> choosedItem = (Pair<String, LatLng>) parent.getItemAtPosition(position);
				choosedAddress = choosedItem.first;
				choosedLatLng = choosedItem.second;
				addressTextView.setText(choosedAddress);
				// Moves the cursor to the end of the inserted address.
				addressTextView.setSelection(choosedAddress.length());
			}
		});

		// All three rows include the same item layout, so each switch is looked up inside its own
		// row.
		final CompoundButton onArrivalCompoundButton = (CompoundButton) root.findViewById(R.id.create_trigger_on_arrival_switch_layout).findViewById(R.id.profile_trigger_item_switch);
		final CompoundButton onLeavingCompoundButton = (CompoundButton) root.findViewById(R.id.create_trigger_on_leaving_switch_layout).findViewById(R.id.profile_trigger_item_switch);
		final CompoundButton onMeetingCompoundButton = (CompoundButton) root.findViewById(R.id.create_trigger_second_digit_meeting_switch_layout).findViewById(R.id.profile_trigger_item_switch);
		// A new trigger starts as the arrival kind.
		onArrivalCompoundButton.setChecked(true);
		onLeavingCompoundButton.setChecked(false);
		onMeetingCompoundButton.setChecked(false);
		final CompoundButton[] buttons = new CompoundButton[] {onArrivalCompoundButton, onLeavingCompoundButton, onMeetingCompoundButton};
		// Switches act as a radio group: exactly one of them stays checked
		CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// An uncheck is kept only when another switch is already on. If the user turns off
				// the only checked switch, none of the three is on, so it is turned back on.
				if (!isChecked) {
					boolean othersUnchecked = true;
					for (CompoundButton button : buttons) {
						if (button.isChecked()) {
							othersUnchecked = false;
							break;
						}
					}
					buttonView.setChecked(othersUnchecked);
					buttonView.requestLayout();
				} else {
					// Checking one switch unchecks the others. Each of those calls re-enters this
					// listener with isChecked false; it finds buttonView on and leaves the other
					// switch off.
					for (CompoundButton button : buttons) {
						if (button != buttonView) {
							button.setChecked(false);
						} else {
							// The meeting kind needs no point, so the address row is hidden for it
							// and shown for the other two.
							if (buttonView == onMeetingCompoundButton) {
								root.findViewById(R.id.create_trigger_address_layout).setVisibility(View.GONE);
							} else {
								root.findViewById(R.id.create_trigger_address_layout).setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		};
		for (CompoundButton button : buttons) {
			button.setOnCheckedChangeListener(checkedChangeListener);
		}

		TextView textView = (TextView) root.findViewById(R.id.create_trigger_on_arrival_switch_layout).findViewById(R.id.profile_trigger_item_name);
		textView.setText(getString(R.string.create_trigger_on_arrival));
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView = (TextView) root.findViewById(R.id.create_trigger_on_leaving_switch_layout).findViewById(R.id.profile_trigger_item_name);
		textView.setText(getString(R.string.create_trigger_when_leaving));
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView = (TextView) root.findViewById(R.id.create_trigger_second_digit_meeting_switch_layout).findViewById(R.id.profile_trigger_item_name);
		textView.setText(getString(R.string.create_trigger_number_in_range));
		textView.setTypeface(Typeface.DEFAULT_BOLD);

		root.findViewById(R.id.create_trigger_address_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the current choice to the picker; coordinates are added only when a point
				// exists, and the address may be null.
				Bundle addressBundle = new Bundle(3);
				if (choosedLatLng != null) {
					addressBundle.putDouble("latitude", choosedLatLng.latitude);
					addressBundle.putDouble("longitude", choosedLatLng.longitude);
				}
				addressBundle.putString("address", choosedAddress);
				ChooseAddressFragment chooseAddressFragment = new ChooseAddressFragment();
				chooseAddressFragment.setArguments(addressBundle);
				// Makes this fragment the picker's target fragment.
				chooseAddressFragment.setTargetFragment(CreateTriggerFragment.this, 0);
				showMap(chooseAddressFragment);
			}
		});

		final TextView choosedDistanceTextView = (TextView) root.findViewById(R.id.create_trigger_choosed_distance_text);
		final TextView popupTextView = (TextView) root.findViewById(R.id.create_trigger_popup_text);
		final TouchableSeekBar distanceSeekBar = (TouchableSeekBar) root.findViewById(R.id.create_trigger_distance_seekbar);
		// Three steps, 0 to 2, which getDistance maps to 500, 2000 and 10000.
		distanceSeekBar.setMax(2);
		distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showChoosedDistance(progress, choosedDistanceTextView, popupTextView);
			}
		});
		distanceSeekBar.setOnTouchListener(new TouchableSeekBar.OnTouchListener() {
			@Override
			public void onDown() {
				// The tooltip is visible only while the seek bar is being touched.
				root.findViewById(R.id.create_trigger_popup_text).setVisibility(View.VISIBLE);
			}
			@Override
			public void onUp() {
				root.findViewById(R.id.create_trigger_popup_text).setVisibility(View.GONE);
			}
		});

		// True when the view is rebuilt after an address was already resolved, for example on
		// returning from the map picker.
		if (choosedAddress != null) {
			showChoosedAddress(root);
		}

		root.findViewById(R.id.create_trigger_add_new_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView nameEditText = (TextView) root.findViewById(R.id.create_trigger_name_edit_text);
				SeekBar distanceSeekBar = (SeekBar) root.findViewById(R.id.create_trigger_distance_seekbar);

				String triggerName = nameEditText.getText().toString();
				if (triggerName.isEmpty()) {
					Toast.makeText(getActivity(), getString(R.string.create_trigger_specify_name), Toast.LENGTH_SHORT).show();
					nameEditText.requestFocus();
				} else {
					// The last checked switch in arrival, leaving, meeting order decides the type;
					// with the radio behaviour only one is on.
					String type = "MS_ENTER";
					if (onArrivalCompoundButton.isChecked()) {
						type = "MS_ENTER";
					}
					if (onLeavingCompoundButton.isChecked()) {
						type = "MS_LEAVE";
					}
					boolean skipPoint = false;
					if (onMeetingCompoundButton.isChecked()) {
						type = "MS_TO_MS";
						// A meeting trigger carries no point, so its coordinates are sent as 0.0.
						skipPoint = true;
					}
					// An address is required unless the meeting kind is selected.
					if (!skipPoint && choosedLatLng == null) {
						Toast.makeText(getActivity(), getString(R.string.create_trigger_specify_address), Toast.LENGTH_SHORT).show();
					} else {
						Trigger existingTrigger = (Trigger) getArguments().getSerializable("trigger");
						// A new trigger carries DEFAULT_TRIGGER_ID, while an edited one keeps its
						// own id.
						long triggerId = Trigger.DEFAULT_TRIGGER_ID;
						if (existingTrigger != null) {
							triggerId = existingTrigger.id;
						}
						// Distance comes from the seek bar position, e.g. progress 1 gives 2000.
						Trigger postTrigger = new Trigger(triggerId, getArguments().getString("friendPhoneNumber"), triggerName, !skipPoint ? choosedLatLng.latitude : 0.0, !skipPoint ? choosedLatLng.longitude : 0.0, getDistance(distanceSeekBar.getProgress()), type, true, 0);

						Bundle bundle = new Bundle(1);
						bundle.putSerializable("trigger", postTrigger);
						requestActionWithInternet(Constants.POST_TRIGGER_LOADER_ID, bundle, false);
					}
				}
			}
		});


		// A "trigger" argument switches the screen into edit mode.
		final Trigger trigger = (Trigger) getArguments().getSerializable("trigger");
		if (trigger != null) {
			//Edit trigger
			((TextView) root.findViewById(R.id.create_trigger_name_edit_text)).setText(trigger.name);
			// Only 500, 2000 and 10000 have steps; any other distance, e.g. 1000, falls back to
			// progress 0.
			int progress = getSeekBarProgress(trigger.distance);
			((SeekBar) root.findViewById(R.id.create_trigger_distance_seekbar)).setProgress(progress);
			showChoosedDistance(progress, choosedDistanceTextView, popupTextView);

			CompoundButton onArrivalStatusButton = (CompoundButton) root.findViewById(R.id.create_trigger_on_arrival_switch_layout).findViewById(R.id.profile_trigger_item_switch);
			CompoundButton onLeavingStatusButton = (CompoundButton) root.findViewById(R.id.create_trigger_on_leaving_switch_layout).findViewById(R.id.profile_trigger_item_switch);
			CompoundButton onMeetingStatusButton = (CompoundButton) root.findViewById(R.id.create_trigger_second_digit_meeting_switch_layout).findViewById(R.id.profile_trigger_item_switch);
			// Checking a switch here runs the radio listener, which unchecks the others and shows
			// or hides the address row. An unknown type leaves the default arrival switch on.
			if ("MS_ENTER".equals(trigger.type)) {
				onArrivalStatusButton.setChecked(true);
			} else if ("MS_LEAVE".equals(trigger.type)) {
				onLeavingStatusButton.setChecked(true);
			} else if ("MS_TO_MS".equals(trigger.type)) {
				onMeetingStatusButton.setChecked(true);
			}

			((TextView) root.findViewById(R.id.create_trigger_title)).setText(R.string.create_trigger_create_edit);
			View deleteButton = root.findViewById(R.id.create_trigger_remove_button);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle arguments = new Bundle(1);
					arguments.putLong("triggerId", trigger.id);
					// Asks for confirmation first. The trigger id travels in the dialog's
					// arguments and comes back through onDialogRetry under
					// DELETE_REQUEST_DIALOG_ID.
					scheduleTask(RetryDialogTask.newInstance(Constants.DELETE_REQUEST_DIALOG_ID, arguments, getActivity(), null, getString(R.string.create_trigger_are_you_sure_delete), getString(R.string.dialog_button_yes), getString(R.string.dialog_button_no)));
				}
			});

			// Only valid coordinates are looked up; the address text appears when the GET_ADDRESS
			// loader finishes.
			if (LocationHelper.isLocationValid(trigger.latitude, trigger.longitude)) {
				choosedLatLng = new LatLng(trigger.latitude, trigger.longitude);
				getAddress();
			}
		} else {
			// A new trigger shows the label for the 500 m step.
			showChoosedDistance(0, choosedDistanceTextView, popupTextView);
		}

		// Titles the screen with the friend's display name and a back arrow.
		EventBus.getInstance().post(new OnChangeTitleEvent(getArguments().getString("friendDisplayName"), R.drawable.common_back_arrow_icon, true, null));
		// Registered here and unregistered in onDestroyView, so dialog events are handled only
		// while the view exists.
		EventBus.register(this);

		return root;
	}


	@Override
    public void onStart() {
		super.onStart();
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
	    // Screen name under which the analytics view hit is sent.
	    tracker.set("&cd", "Create/Edit trigger view");
	    tracker.send(MapBuilder.createAppView().build());
	}


	@Override
	public void onDestroyView() {
		EventBus.unregister(this);

		super.onDestroyView();
	}


	@Subscribe
	@Override
	public void onDialogRetry(DialogRetryEvent event) {
		// Each failed request is retried with its original id and arguments. The confirmation
		// dialog id instead starts the delete loader with the trigger id it carried.
		switch (event.getId()) {
		case Constants.POST_TRIGGER_LOADER_ID:
		case Constants.GET_ADDRESS_LOADER_ID:
		case Constants.DELETE_TRIGGER_LOADER_ID:
			requestActionWithInternet(event.getId(), event.getArguments(), false);
			break;
		case Constants.DELETE_REQUEST_DIALOG_ID:
			// Delete confirmation dialog accepted
			requestActionWithInternet(Constants.DELETE_TRIGGER_LOADER_ID, event.getArguments(), false);
			break;
		}
	}


	@Override
	protected void onInternetAvailable(int loaderId, Bundle bundle) {
		showPreloader();
		// restartLoader runs the request again instead of handing back a result from an earlier
		// run under the same id.
		getLoaderManager().restartLoader(loaderId, bundle, this);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		WebServiceTaskLoader loader;
		switch (id) {
		case Constants.POST_TRIGGER_LOADER_ID:
			loader = new PostTriggerLoader(getActivity(), args);
			break;
		case Constants.DELETE_TRIGGER_LOADER_ID:
			loader = new DeleteTriggerLoader(getActivity(), args);
			break;
		case Constants.GET_ADDRESS_LOADER_ID:
			loader = new GetAddressLoader(getActivity(), args);
			break;
		default:
			// Only the three ids used by this screen have loaders.
			throw new IllegalArgumentException("Unsupported loader id");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult result) {
		// Results that arrive after the fragment is no longer valid are dropped.
		if (isFragmentValid()) {
			hidePreloader();
			if (result.isSuccess()) {
				switch (loader.getId()) {
				case Constants.POST_TRIGGER_LOADER_ID:
					Toast.makeText(getActivity(), getString(R.string.create_trigger_trigger_saved), Toast.LENGTH_SHORT).show();
					// Leaving the screen is deferred through scheduleTask rather than done inside
					// the loader callback.
					scheduleTask(new Runnable() {
						@Override
						public void run() {
							getFragmentManager().popBackStack();
						}
					});
					break;
				case Constants.DELETE_TRIGGER_LOADER_ID:
					Toast.makeText(getActivity(), R.string.create_trigger_triggers_deleted, Toast.LENGTH_SHORT).show();

					scheduleTask(new Runnable() {
						@Override
						public void run() {
							getFragmentManager().popBackStack();
						}
					});
					break;
				case Constants.GET_ADDRESS_LOADER_ID:
					// The address loader's data is the address text for choosedLatLng.
					choosedAddress = (String) result.getData();
					showChoosedAddress(getView());
					break;
				}
			} else {
				// A save that fails with this exact server message means the trigger no longer
				// exists, so the screen closes instead of reporting the error.
				if (loader.getId() == Constants.POST_TRIGGER_LOADER_ID && "Error while try delete  trigger. Seems trigger doesn't exists anymore".equals(result.getErrorMessage())) {
					scheduleTask(new Runnable() {
						@Override
						public void run() {
							getFragmentManager().popBackStack();
						}
					});
				} else {
					// Every other failure is handled by processLoaderError.
					processLoaderError((WebServiceTaskLoader) loader, result);
				}
			}
		}
	}


	private void showChoosedAddress(View root) {
		TextView addressTextView = (TextView) root.findViewById(R.id.create_trigger_address_text);
		// Black text marks a resolved address in the field.
		addressTextView.setTextColor(Color.BLACK);
		addressTextView.setText(choosedAddress);
	}


	/**
	 * Stores the new point and starts a lookup; the field text changes only when the lookup
	 * succeeds.
	 */
	public void onAddressChanged(LatLng choosedLatLng) {
		this.choosedLatLng = choosedLatLng;
		getAddress();
	}


	/**
	 * choosedLatLng must be set before this is called.
	 */
	private void getAddress() {
		Bundle bundle = new Bundle(2);
		bundle.putDouble("latitude", choosedLatLng.latitude);
		bundle.putDouble("longitude", choosedLatLng.longitude);
		requestActionWithInternet(Constants.GET_ADDRESS_LOADER_ID, bundle, false);
	}


	protected void showMap(Fragment fragment) {
    	FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Below API 14, map fragments are detached instead of the transition being animated.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Older versions can't animate over a map, so the maps are detached instead
			for (Fragment existingFragment : fragmentManager.getFragments()) {
				if (existingFragment != null && existingFragment instanceof MapFragment) {
					transaction.detach(existingFragment);
				}
			}
		} else {
			transaction.setCustomAnimations(R.anim.translate_enter_from_down, R.anim.translate_exit_to_up, R.anim.translate_enter_from_up, R.anim.translate_exit_to_down);
		}
        // The picker is added on top rather than replacing this fragment, and the back stack entry
        // returns here.
        transaction.add(R.id.main_content, fragment).addToBackStack(null).commit();
	}


	private void showChoosedDistance(int progress, TextView choosedDistanceTextView, TextView popupTextView) {
		// The first step is shown in metres (500), the others in kilometres by integer division:
		// step 1 gives 2000 / 1000 = 2, step 2 gives 10.
		if (progress == 0) {
			choosedDistanceTextView.setText(getString(R.string.create_trigger_distances_item_m_template, 500));
		} else {
			choosedDistanceTextView.setText(getString(R.string.create_trigger_distances_item_km_template, getDistance(progress) / 1000));
		}

		// Each step also has its own tooltip text, with step 2 and above using the high one.
		if (progress == 0) {
			popupTextView.setText(R.string.create_trigger_distance_tooltip_low);
		} else if (progress == 1) {
			popupTextView.setText(R.string.create_trigger_distance_tooltip_medium);
		} else {
			popupTextView.setText(R.string.create_trigger_distance_tooltip_high);
		}
	}


	/**
	 * Any progress other than 0 or 1 yields 10000.
	 */
	private int getDistance(int progress) {
		return progress == 0 ? 500 : (progress == 1 ? 2000 : 10000);
	}


	private int getSeekBarProgress(int distance) {
		// Inverse of getDistance for the three known values; anything else maps to step 0.
		return distance == 500 ? 0 : (distance == 2000 ? 1 : (distance == 10000 ? 2 : 0));
	}
}
