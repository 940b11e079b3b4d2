/*
 * Main screen that hosts the map, search, settings, profile and trigger fragments under a shared
 * top bar, and starts the web service chain the app needs before the map appears. On create it
 * wires the top bar views and starts an auth loader. Each loader result drives the next step:
 * auth, then an optional phone call and call status check, then GCM registration, then adding the
 * map or repeating an earlier request through a local broadcast. Fragments reach the activity
 * through Otto bus events that open screens, change the title or answer dialogs. A LocationClient
 * is connected in onStart and released in onStop.
 */
package ee.lanlerel.find.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.pelderix.android.support.event.DialogCloseEvent;
import com.pelderix.android.support.event.DialogRetryEvent;
import com.pelderix.android.support.event.EventBus;
import com.pelderix.android.support.task.ErrorDialogTask;
import com.pelderix.android.support.task.RetryDialogTask;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.util.Logger;
import com.squareup.otto.Subscribe;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.activity.base.BaseLoaderActivity;
import ee.lanlerel.find.adapter.GroupsAdapter;
import ee.lanlerel.find.adapter.NothingSelectedSpinnerAdapter;
import ee.lanlerel.find.domain.AuthData;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.RegisterGcmResponse;
import ee.lanlerel.find.event.CloseAllFragmentsEvent;
import ee.lanlerel.find.event.OnChangeTitleEvent;
import ee.lanlerel.find.event.OnGroupSelectedEvent;
import ee.lanlerel.find.event.OnShowSearchEvent;
import ee.lanlerel.find.event.OpenFriendsEvent;
import ee.lanlerel.find.event.OpenProfileEvent;
import ee.lanlerel.find.event.OpenTriggerDetailsEvent;
import ee.lanlerel.find.event.OpenTriggersEvent;
import ee.lanlerel.find.event.RegisterGcmEvent;
import ee.lanlerel.find.event.UpdateCallAuthTokenEvent;
import ee.lanlerel.find.fragment.MapFragment;
import ee.lanlerel.find.fragment.ProfileFragment;
import ee.lanlerel.find.fragment.SearchResultsFragment;
import ee.lanlerel.find.fragment.SettingsFragment;
import ee.lanlerel.find.fragment.common.CreateTriggerFragment;
import ee.lanlerel.find.fragment.dialog.GoogleServicesErrorDialogFragment;
import ee.lanlerel.find.fragment.profile.TriggersFragment;
import ee.lanlerel.find.loader.AuthLoader;
import ee.lanlerel.find.loader.CheckCallStatusLoader;
import ee.lanlerel.find.loader.RegisterGcmLoader;
import ee.lanlerel.find.service.PropertiesService;
import ee.lanlerel.find.util.Constants;
import ee.lanlerel.find.util.ContactsProvider;

/**
 * Main application screen
 */
public class MainActivity extends BaseLoaderActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Log tag
	 */
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Tag for GooglePlayServicesClient error dialog
	 */
	private static final String GOOGLE_MAPS_ERROR_DIALOG_TAG = "GoogleMapsErrorDialog";

	/**
	 * Search query results fragment
	 */
	private final SearchResultsFragment			searchResultsFragment	= new SearchResultsFragment();

	/**
	 * Auth loader arguments held while a phone call is pending. They are set when the auth result
	 * carries a phone number and passed to registerGCM after the call status check. A successful
	 * registration clears them, and their null state there decides whether the map is added.
	 */
	private Bundle								loaderArguments;

	/**
	 * Play services location client with this activity as both its connection and its failure
	 * callback; it is connected in onStart and disconnected in onStop.
	 */
	private LocationClient						locationClient;

	/**
	 * Created in onConnected and passed to removeLocationUpdates in onStop.
	 */
	private LocationListener					locationListener;

	/**
	 * A new instance is created on each openSettings call; checking isVisible on the current
	 * instance stops settings from being stacked twice.
	 */
	private SettingsFragment					settingsFragment;

	/**
	 * Its visibility also tells onBackPressed and the back stack listener whether search mode is
	 * on.
	 */
	private EditText							searchEditText;

	/**
	 * Back button on search fragments, welcome text otherwise
	 */
	private TextView							titleTextView;

	/**
	 * Planet button that closes all fragments
	 */
	private View								planetButton;

	/**
	 * Click handlers
	 */
	private OnClickListener						onBackButtonClickListener;

	/**
	 * Title click in the home state opens search; onTitleChange swaps it with
	 * onBackButtonClickListener depending on whether the title is the app name.
	 */
	private OnClickListener						onTitleClickListener;

	/**
	 * Call token from an auth result that carries a phone number. onResume sends it to the call
	 * status loader on the next resume, for example after CallActivity returns.
	 */
	private String								callAccessToken			= null;

	/**
	 * Set in onConnected once the Play services check passes. registerGCM starts the GCM loader
	 * only when this is true; otherwise it adds the map directly.
	 */
	private boolean								googleServiceConnected	= false;

	/**
	 * Wires the top bar and its listeners, schedules the splash timeout, starts the auth loader
	 * and registers on the event bus. The intent flags are read and acted on before
	 * dropActivityExtras relaunches without them.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.main);
		// When the last fragment is popped, the top bar goes back to the app name title through
		// the same onTitleChange handler the bus uses.
		getSupportFragmentManager().addOnBackStackChangedListener(new OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					final int visibility = searchEditText.getVisibility();

					if (visibility == View.VISIBLE) {
						onTitleChange(new OnChangeTitleEvent(R.string.app_name, true));
					} else if (visibility == View.GONE) {
						onTitleChange(new OnChangeTitleEvent(R.string.app_name, true));
					}
				}
			}
		});

		// The same main_progress_view is checked in onBackPressed to hide the preloader on back.
		initPreloader(R.id.main_progress_view);

		/**
		 * Add google services client
		 */
		locationClient = new LocationClient(this, this, this);

		settingsFragment = new SettingsFragment();

		/**
		 * Hide splash screen after defined timeout
		 */
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideSplash();
			}
		}, 4 * 1000);

		/**
		 * Init views values on screen create
		 */

		planetButton = findViewById(R.id.main_top_bar_planet_button);

		// Pops every back stack entry, the first one included, which returns to the map screen;
		// the back stack listener then restores the home title.
		planetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (isActivityValid()) {
					getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		});

		titleTextView = (TextView) findViewById(R.id.main_top_bar_back_button);

		/**
		 * Search edit text
		 */
		searchEditText = (EditText) findViewById(R.id.main_top_bar_search_edit_text);
		// Both focus flags are needed for requestFocus in showSearch to take effect in touch mode
		// and bring up the keyboard.
		searchEditText.setFocusable(true);
		searchEditText.setFocusableInTouchMode(true);
		searchEditText.addTextChangedListener(new TextWatcher() {
			/**
			 * Text sizes for the hint and for entered text
			 */
			final int	searchHintSize	= MainActivity.this.getResources().getDimensionPixelSize(R.dimen.main_search_hint_size);
			final int	searchTextSize	= MainActivity.this.getResources().getDimensionPixelSize(R.dimen.main_search_text_size);

			@Override
			public void afterTextChanged(final Editable editable) {
				// The hint and entered text have separate sizes. Both are pixel dimensions, hence
				// COMPLEX_UNIT_PX.
				if (editable.length() == 0) {
					searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, searchHintSize);
				} else {
					searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, searchTextSize);
				}

				// Search starts at three characters: "ab" does nothing and "abc" opens the results
				// fragment. Later typing while that fragment is visible searches contacts with the
				// full text. The keystroke that first opens the fragment does not itself run a
				// search.
				if (editable.length() > 2 && isActivityValid()) {
					if (!searchResultsFragment.isVisible()) {
						replaceFragment(searchResultsFragment);
					} else {
						getContactsInfo(editable.toString());
					}
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

			}
		});

		findViewById(R.id.main_top_bar_search_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				showSearch();
			}
		});

		// The settings button opens plain settings, with neither the triggers flag nor the friends
		// flag set.
		findViewById(R.id.main_top_bar_settings_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				openSettings(false, false);
			}
		});

		// Used as the title click whenever a sub screen title is shown; it pops a single back
		// stack entry.
		onBackButtonClickListener = new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (isActivityValid()) {
					getSupportFragmentManager().popBackStack();
				}
			}
		};

		onTitleClickListener = new OnClickListener() {
			@Override
			public void onClick(final View view) {
				showSearch();
			}
		};

		titleTextView.setOnClickListener(onTitleClickListener);

		final Spinner spinner = (Spinner) findViewById(R.id.main_top_bar_groups_spinner);

		final GroupsAdapter groupsAdapter = new GroupsAdapter(this);

		// Wraps the groups adapter with a leading nothing-selected row, which is why onTitleChange
		// selects getDisplayIndex() + 1.
		spinner.setAdapter(new NothingSelectedSpinnerAdapter(groupsAdapter, R.layout.main_group_label, this));

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
				// A null item is skipped. Any other item is mapped from its display text back to a
				// Friend.Group and broadcast on the bus.
				final String group = ((String) adapterView.getItemAtPosition(position));

				if (group != null) {
					EventBus.getInstance().post(new OnGroupSelectedEvent(Friend.Group.fromDisplayString(group)));
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> adapterView) {
			}
		});

		/**
		 * Request auth loader
		 */
		requestActionWithInternet(Constants.GET_AUTH_TOKEN_LOADER_ID, null, false);

		// The intent flags ask for settings on triggers or on friends. openSettings does nothing
		// until a call access token is stored.
		if (getIntent().getBooleanExtra("shouldOpenTriggers", false)) {
			openSettings(true, false);
		}

		if (getIntent().getBooleanExtra("shouldOpenFriends", false)) {
			openSettings(false, true);
		}

		// Relaunches with a bare intent so the flags above are not acted on again.
		dropActivityExtras();

		// Registered last, so bus events arrive only after every view field has been assigned.
		EventBus.register(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The outcome arrives in onConnected or in onConnectionFailed.
		locationClient.connect();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Checked on every resume, so the error dialog shows again while Play services are still
		// unavailable.
		checkGooglePlayServices();

		if (callAccessToken != null) {
			final Bundle arguments = new Bundle(1);

			arguments.putString("callAccessToken", callAccessToken);

			requestActionWithInternet(Constants.CHECK_CALL_STATUS_LOADER_ID, arguments, false);

			// Use only once
			callAccessToken = null;
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// Extras on a later intent are not acted on; another bare relaunch replaces them.
		if (intent.getExtras() != null) {
			dropActivityExtras();
		}
	}

	@Override
	protected void onStop() {
		// Updates are removed and the client disconnected only when a connection was actually
		// made.
		if (locationClient.isConnected()) {
			locationClient.removeLocationUpdates(locationListener);

			locationClient.disconnect();
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		EventBus.unregister(this);

		/**
		 * Call super as last
		 */
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first hides a visible preloader, then goes on with the back handling below.
		if (isActivityValid() && findViewById(R.id.main_progress_view).getVisibility() == View.VISIBLE) {
			hidePreloader();
		}

		// With no fragments stacked, back leaves search mode by restoring the app name title and
		// its search click instead of leaving the screen. Otherwise the default handling pops a
		// fragment or finishes.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 && searchEditText.getVisibility() == View.VISIBLE) {
			searchEditText.setVisibility(View.GONE);
			titleTextView.setVisibility(View.VISIBLE);
			titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			titleTextView.setText(R.string.app_name);
			titleTextView.setOnClickListener(onTitleClickListener);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onInternetAvailable(final int loaderId, final Bundle arguments) {
		// Every loader request shows the preloader and onLoadFinished hides it. restartLoader
		// discards any earlier result for the same id, so a retry runs afresh.
		showPreloader();

		getSupportLoaderManager().restartLoader(loaderId, arguments, this);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results for the Play services resolution request are ignored. All other results go to
		// each attached fragment, skipping null entries in the fragment list.
		switch (requestCode) {
			case Constants.CONNECTION_FAILURE_RESOLUTION_REQUEST:
				break;
			default:
				for (final Fragment fragment : getSupportFragmentManager().getFragments()) {
					if (fragment != null) {
						fragment.onActivityResult(requestCode, resultCode, data);
					}
				}
				break;
		}
	}

	@Override
	public void startActivityForResult(final Intent intent, final int requestCode) {
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (final Exception exception) {
		}
	}

	// Event handlers
	@Subscribe
	public void onDialogClose(final DialogCloseEvent event) {
		// Closing the dialog for an auth or call status failure, the call prompt, the non-customer
		// notice or the old version notice finishes the activity. Other dialog ids are left alone.
		if (event.match(this)) {
			switch (event.getId()) {
				case Constants.GET_AUTH_TOKEN_LOADER_ID:
				case Constants.CHECK_CALL_STATUS_LOADER_ID:
				case Constants.MAKE_CALL_DIALOG_ID:
				case Constants.NOT_EMT_CUSTOMER_DIALOG_ID:
				case Constants.OLD_APP_VERSION_DIALOG_ID:
					finish();
					break;
				default:
					break;
			}
		}
	}

	@Subscribe
	public void onTitleChange(final OnChangeTitleEvent event) {
		// Leaves search mode and hides the keyboard before showing the title. A zero titleResId
		// means the literal title text is shown at the search text size; otherwise the resource is
		// shown at the back button size.
		if (isActivityValid()) {
			searchEditText.setVisibility(View.GONE);
			final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

			titleTextView.setVisibility(View.VISIBLE);

			if (event.titleResId == 0) {
				titleTextView.setText(event.title);
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_search_text_size));
			} else {
				titleTextView.setText(event.titleResId);
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.main_back_button_text_size));
			}

			// A title equal to the app name marks the home state: a click opens search and the
			// planet button is hidden. Any other title acts as a back button and may show the
			// planet button.
			if (getString(R.string.app_name).equals(titleTextView.getText().toString())) {
				titleTextView.setOnClickListener(onTitleClickListener);
				planetButton.setVisibility(View.GONE);
			} else {
				titleTextView.setOnClickListener(onBackButtonClickListener);

				if (event.shouldShowPlanetIcon) {
					planetButton.setVisibility(View.VISIBLE);
				} else {
					planetButton.setVisibility(View.GONE);
				}
			}

			// A drawableResId of 0 clears the left icon.
			titleTextView.setCompoundDrawablesWithIntrinsicBounds(event.drawableResId, 0, 0, 0);

			final View searchButton = findViewById(R.id.main_top_bar_search_button);
			final View settingsButton = findViewById(R.id.main_top_bar_settings_button);

			// shouldShowButtons toggles the search and settings buttons together.
			if (event.shouldShowButtons) {
				searchButton.setVisibility(View.VISIBLE);
				settingsButton.setVisibility(View.VISIBLE);
			} else {
				searchButton.setVisibility(View.GONE);
				settingsButton.setVisibility(View.GONE);
			}

			final Spinner spinner = (Spinner) findViewById(R.id.main_top_bar_groups_spinner);

			// A null group hides the spinner. Otherwise the + 1 skips the nothing-selected row, so
			// display index 0 selects position 1.
			if (event.friendGroup == null) {
				spinner.setVisibility(View.GONE);
			} else {
				spinner.setVisibility(View.VISIBLE);
				spinner.setSelection(event.friendGroup.getDisplayIndex() + 1);
			}
		}
	}

	@Subscribe
	public void onShowSearch(final OnShowSearchEvent event) {
		if (isActivityValid()) {
			searchEditText.setVisibility(View.VISIBLE);

			// If the field already holds the query, contacts are searched directly. Otherwise
			// setText hands the query to the text watcher, and the cursor moves to the end.
			if (event.query != null) {
				if (searchEditText.getText().toString().equals(event.query)) {
					getContactsInfo(event.query);
				} else {
					searchEditText.setText(event.query);
					searchEditText.setSelection(event.query.length());
				}
			}

			// Search mode hides the planet button, the title and the group spinner, and shows both
			// top bar buttons.
			planetButton.setVisibility(View.GONE);

			titleTextView.setVisibility(View.GONE);

			findViewById(R.id.main_top_bar_groups_spinner).setVisibility(View.GONE);

			final View searchButton = findViewById(R.id.main_top_bar_search_button);
			final View settingsButton = findViewById(R.id.main_top_bar_settings_button);

			searchButton.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.VISIBLE);

			final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(findViewById(R.id.main_top_bar_search_edit_text), InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Subscribe
	public void onDialogRetry(final DialogRetryEvent event) {
		// A retry after an auth or GCM failure reruns that loader with its own arguments. A call
		// status failure starts over from auth, with no arguments.
		if (event.match(this)) {
			switch (event.getId()) {
				case Constants.REGISTER_GCM_LOADER_ID:
					requestActionWithInternet(event.getId(), event.getArguments(), false);
					break;
				case Constants.GET_AUTH_TOKEN_LOADER_ID:
					requestActionWithInternet(event.getId(), event.getArguments(), false);
					break;
				case Constants.CHECK_CALL_STATUS_LOADER_ID:
					requestActionWithInternet(Constants.GET_AUTH_TOKEN_LOADER_ID, null, false);
					break;
				// The positive answer on the old version dialog opens the app's store page and
				// finishes this screen.
				case Constants.OLD_APP_VERSION_DIALOG_ID:
					startActivity(new Intent("android.intent.action.VIEW").setData(Uri
							.parse("https://play.google.com/store/apps/details?id=ee.lanlerel.find")));
					finish();
					break;
				// Confirming the call prompt opens CallActivity with the number to call, taken
				// from the bundle built in onLoadFinished. callAccessToken is then checked on the
				// next resume.
				case Constants.MAKE_CALL_DIALOG_ID:
					final String authPhoneNumber = event.getArguments().getString("authPhoneNumber");
					final Intent intent = new Intent(this, CallActivity.class);
					intent.putExtra("authPhoneNumber", authPhoneNumber);

					startActivity(intent);
					break;
				default:
					break;
			}
		}
	}

	@Subscribe
	public void onOpenTriggers(final OpenTriggersEvent event) {
		// Errors from opening settings are logged, so they do not propagate out of the bus
		// callback.
		if (isActivityValid()) {
			try {
				openSettings(true, false);
			} catch (final Exception e) {
				Logger.error(TAG, "Error when try opening settings", e);
			}
		}
	}

	@Subscribe
	public void onOpenFriends(final OpenFriendsEvent event) {
		if (isActivityValid()) {
			try {
				openSettings(false, true);
			} catch (final Exception e) {
				Logger.error(TAG, "Error when try opening settings", e);
			}
		}
	}

	@Subscribe
	public void openProfile(final OpenProfileEvent event) {
		if (isActivityValid()) {
			final Friend friend = event.friend;
			final Bundle bundle = new Bundle(3);

			// The display name falls back to the phone number when the friend has no name.
			bundle.putString("friendDisplayName", friend.name == null ? friend.msisdn : friend.name);
			bundle.putString("friendPhoneNumber", friend.msisdn);

			final ProfileFragment profileFragment = new ProfileFragment();
			profileFragment.setArguments(bundle);

			replaceFragment(profileFragment);
		}
	}

	/**
	 * Not a bus handler; it is called directly with a friend to show that friend's triggers on the
	 * back stack.
	 */
	public void openProfileTriggers(final Friend friend) {
		if (isActivityValid()) {
			final Bundle bundle = new Bundle(2);

			bundle.putString("friendDisplayName", friend.name == null ? friend.msisdn : friend.name);
			bundle.putString("friendPhoneNumber", friend.msisdn);

			final TriggersFragment triggersFragment = new TriggersFragment();

			triggersFragment.setArguments(bundle);

			replaceFragment(triggersFragment);
		}
	}

	@Subscribe
	public void openTriggerDetails(final OpenTriggerDetailsEvent event) {
		if (isActivityValid()) {
			final Bundle bundle = new Bundle(2);
			// The trigger is packed as a Serializable together with the friend's display name.
			bundle.putSerializable("trigger", event.trigger);
			bundle.putString("friendDisplayName", event.friendName);

			final CreateTriggerFragment createTriggerFragment = new CreateTriggerFragment();
			createTriggerFragment.setArguments(bundle);

			replaceFragment(createTriggerFragment);
		}
	}

	@Subscribe
	public void onRegisterGcmEvent(final RegisterGcmEvent event) {
		if (isActivityValid()) {
			// Wraps the loader id and arguments of the request to repeat. A non-null bundle makes
			// registerGCM run even without a stored call token, and the GCM success path
			// broadcasts these values as repeatRequestAction.
			final Bundle bundle = new Bundle(2);

			bundle.putInt("loaderId", event.loaderId);
			bundle.putBundle("args", event.args);

			registerGCM(bundle);
		}
	}

	@Subscribe
	public void onUpdateCallAuthTokenEvent(final UpdateCallAuthTokenEvent event) {
		if (isActivityValid()) {

			// Clearing the stored token before auth runs forces a fresh one. The loader id and
			// arguments travel with the auth loader so the original request can be repeated at the
			// end of the chain.
			PropertiesService.saveCallAccessToken(null);

			final Bundle bundle = new Bundle(2);

			bundle.putInt("loaderId", event.loaderId);
			bundle.putBundle("args", event.args);

			requestActionWithInternet(Constants.GET_AUTH_TOKEN_LOADER_ID, bundle, false);
		}
	}

	@Subscribe
	public void closeAllFragments(final CloseAllFragmentsEvent event) {
		if (isActivityValid()) {
			try {
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (final Exception e) {
				Logger.error(TAG, "Error while try close all fragments", e);
			}
		}
	}

	// GoogleServicesClient methods
	private boolean servicesConnected() {
		// Used by onConnected, so an unavailable service also shows the error dialog there.
		return checkGooglePlayServices();
	}

	public boolean checkGooglePlayServices() {
		// Returns true only for SUCCESS. Disabled, invalid, missing and update-required codes show
		// the error dialog and return false. Any other code returns false with no dialog.
		final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		switch (errorCode) {
			case ConnectionResult.SUCCESS:
				return true;
			case ConnectionResult.SERVICE_DISABLED:
				showGoogleUnavailableDialog(errorCode);
				Logger.debug(TAG, "Google play services disabled");
				break;
			case ConnectionResult.SERVICE_INVALID:
				showGoogleUnavailableDialog(errorCode);
				Logger.debug(TAG, "Google play services invalid");
				break;
			case ConnectionResult.SERVICE_MISSING:
				showGoogleUnavailableDialog(errorCode);
				Logger.debug(TAG, "Google play services missing");
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				showGoogleUnavailableDialog(errorCode);
				Logger.debug(TAG, "Google play services update required");
				break;
			default:
				break;
		}

		return false;
	}

	/**
	 * Show the Google Play Services error dialog unless it is already shown
	 * 
	 * @param errorCode
	 *            Google Play Services connection error code
	 */
	private void showGoogleUnavailableDialog(final int errorCode) {
		final FragmentManager manager = getSupportFragmentManager();
		final Fragment dialogFragment = manager.findFragmentByTag(GOOGLE_MAPS_ERROR_DIALOG_TAG);

		// A dialog that is being removed counts as absent, so a new one can be shown. Otherwise
		// the tag stops repeated checks from stacking dialogs.
		if (dialogFragment == null || dialogFragment.isRemoving()) {
			final GoogleServicesErrorDialogFragment errorFragment = GoogleServicesErrorDialogFragment.createInstance(errorCode);
			errorFragment.show(manager, GOOGLE_MAPS_ERROR_DIALOG_TAG);
		}
	}

	/**
	 * Called by Location Services when the request to connect the client
	 * finishes successfully. Starts periodic location updates
	 */

	@Override
	public void onConnected(final Bundle dataBundle) {
		// Services are checked again here. Without success, no updates are requested and
		// googleServiceConnected stays false, so registerGCM falls back to adding the map.
		if (servicesConnected()) {
			Logger.debug(TAG, "Google play services connected");

			final LocationRequest request = LocationRequest.create();

			// 30 * 1000 ms asks for a high accuracy fix every thirty seconds.
			request.setInterval(30 * 1000);
			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(final Location location) {
				}
			};

			locationClient.requestLocationUpdates(request, locationListener);

			googleServiceConnected = true;
		}
	}

	/**
	 * Called by Location Services if the connection to the location client
	 * drops because of an error.
	 */
	@Override
	public void onDisconnected() {
		Logger.debug(TAG, "Google play services disconnected");
	}

	@Override
	public void onConnectionFailed(final ConnectionResult connectionResult) {
		// A resolvable failure starts Play services resolution, whose result code is the one
		// onActivityResult ignores. Any other failure shows the error dialog.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(this, Constants.CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (final IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			showGoogleUnavailableDialog(connectionResult.getErrorCode());
		}
	}

	/**
	 * Returns true, so the non-repeat path of registerGCM registers whenever services are
	 * connected.
	 */
	private boolean shouldRegisterGcm() {
		return true;
	}

	@Override
	public Loader onCreateLoader(final int id, final Bundle arguments) {
		WebServiceTaskLoader loader;

		// Maps each supported id to its web service loader, built with the given arguments. Any
		// other id throws, so requests must use one of these three ids.
		switch (id) {
			case Constants.GET_AUTH_TOKEN_LOADER_ID:
				loader = new AuthLoader(this, arguments);
				break;
			case Constants.CHECK_CALL_STATUS_LOADER_ID:
				loader = new CheckCallStatusLoader(this, arguments);
				break;
			case Constants.REGISTER_GCM_LOADER_ID:
				loader = new RegisterGcmLoader(this, arguments);
				break;
			default:
				throw new IllegalArgumentException("Unsupported loader id: " + id);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<TaskLoaderResult> loader, final TaskLoaderResult result) {
		// Results that arrive after the activity is no longer valid are dropped, and the preloader
		// is left as it is.
		if (isActivityValid()) {
			hidePreloader();

			if (result.isSuccess()) {
				switch (loader.getId()) {
					case Constants.REGISTER_GCM_LOADER_ID:
						final RegisterGcmResponse response = (RegisterGcmResponse) result.getData();

						// The registration response picks the next step. A non-customer gets an
						// error dialog whose close finishes the screen. An app older than the
						// server's apiVersion gets the update prompt. Otherwise the version code
						// and GCM id are saved.
						if (!response.isEmtCustomer) {
							scheduleTask(ErrorDialogTask.newInstance(Constants.NOT_EMT_CUSTOMER_DIALOG_ID, this, getString(R.string.main_not_emt_customer)));
						} else {
							try {
								// versionName is compared as a float; for example, "1.2" parses to
								// 1.2, which is below an apiVersion of 1.3 and so triggers the
								// update prompt.
								final float appApiVersion = Float.parseFloat(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

								if (appApiVersion < response.apiVersion) {
									scheduleTask(RetryDialogTask.newInstance(Constants.OLD_APP_VERSION_DIALOG_ID, this, null,
											getString(R.string.main_old_app_version_dialog_text),
											getString(R.string.main_old_app_version_dialog_positive_button),
											getString(R.string.main_old_app_version_dialog_negative_button)));
								} else {
									PropertiesService.saveAppVersionCode(App.getCurrentAppVersionCode());
									PropertiesService.setGcmRegistrationId(response.gcmRegistrationId);

									final Bundle arguments = ((WebServiceTaskLoader) loader).getArguments();

									// Integer.MAX_VALUE is the default for a missing loaderId.
									// When an id is present, the original request is repeated
									// through a local broadcast instead of adding the map.
									if (arguments != null && arguments.getInt("loaderId", Integer.MAX_VALUE) != Integer.MAX_VALUE) {
										final Intent intent = new Intent("repeatRequestAction");
										intent.putExtras(arguments);
										// The held auth arguments are handed on here, so the repeat finds none.
										loaderArguments = null;

										LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
									} else {
										// With no held auth arguments this is the startup chain,
										// so the map is added. Held arguments are only cleared
										// here.
										if (loaderArguments == null) {
											addMap();
										} else {
											loaderArguments = null;
										}
									}
								}
							} catch (final NameNotFoundException e) {
								Logger.error(TAG, "Error while try get app display version", e);
							}
						}
						break;
					case Constants.GET_AUTH_TOKEN_LOADER_ID:
						// No auth data goes straight to registerGCM. Data without a phone number
						// stores the call token and registers with the request to repeat. A phone
						// number means a call comes first: the arguments are held, the token is
						// kept for onResume and the call prompt is shown.
						final AuthData authData = (AuthData) result.getData();

						if (authData == null) {
							registerGCM(null);
						} else {
							if (authData.phoneNumber == null) {
								PropertiesService.saveCallAccessToken(authData.callAuthToken);

								registerGCM(((WebServiceTaskLoader) loader).getArguments());
							} else {
								loaderArguments = ((WebServiceTaskLoader) loader).getArguments();

								final Bundle bundle = new Bundle(3);

								bundle.putString("authPhoneNumber", authData.phoneNumber);

								if (loaderArguments != null) {
									// Copies the request to repeat into the prompt arguments so it
									// survives the round trip through the dialog events.
									bundle.putInt("loaderId", loaderArguments.getInt("loaderId"));
									bundle.putBundle("args", loaderArguments.getBundle("args"));
								}

								callAccessToken = authData.callAuthToken;

								scheduleTask(RetryDialogTask.newInstance(Constants.MAKE_CALL_DIALOG_ID,
										bundle, this, null,
										getString(R.string.main_call_dialog,
												authData.phoneNumber),
										getString(android.R.string.ok), getString(android.R.string.cancel)));
							}
						}

						// Auth result is handled only once
						getSupportLoaderManager().destroyLoader(Constants.GET_AUTH_TOKEN_LOADER_ID);
						break;
					case Constants.CHECK_CALL_STATUS_LOADER_ID:
						// After a successful call status check, registration resumes with the
						// arguments held from auth.
						registerGCM(loaderArguments);
						break;
				}
			} else {
				// Any failed loader goes to processLoaderError with its loader id.
				processLoaderError(loader.getId(), result);
			}
		}
	}

	// Methods for specific actions
	public void getContactsInfo(final String query) {
		ContactsProvider.searchContactsByName(query);
	}

	/**
	 * Registers GCM, or shows the map, once a call access token is stored or
	 * a request has to be repeated
	 * 
	 * @param bundle
	 *            arguments of the request to repeat, or null
	 */
	private void registerGCM(final Bundle bundle) {
		// A non-null bundle is a request to repeat and goes ahead even without a stored call
		// token; with neither, nothing happens. For example, a null bundle with a stored token and
		// connected services starts the GCM loader with null arguments, while disconnected
		// services add the map instead.
		final boolean repeatRequest = bundle != null;

		if (repeatRequest || PropertiesService.getCallAccessToken() != null) {
			if (googleServiceConnected && (repeatRequest || shouldRegisterGcm())) {
				requestActionWithInternet(Constants.REGISTER_GCM_LOADER_ID, bundle, false);
			} else {
				addMap();
			}
		}
	}

	private void addMap() {
		// Deferred through scheduleTask and checked again when it runs, so the map transaction
		// commits only on a valid activity.
		scheduleTask(new Runnable() {
			@Override
			public void run() {
				if (isActivityValid()) {
					/**
					 * Add map fragment
					 */
					getSupportFragmentManager().beginTransaction().add(R.id.main_map_container, new MapFragment()).commit();

					/**
					 * Hide splash screen once the map is shown
					 */
					hideSplash();
				}
			}
		});
	}

	/**
	 * Needs a stored call access token, so settings stay closed until auth has finished. Both
	 * flags are passed to the new fragment as arguments.
	 */
	private void openSettings(final boolean shouldOpenTriggers, final boolean shouldOpenFriends) {
		// Skip if settings are already shown
		if (!settingsFragment.isVisible() && isActivityValid() && PropertiesService.getCallAccessToken() != null) {
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			// Horizontal slides for settings, unlike the vertical slides in replaceFragment; the
			// last pair plays when the entry is popped.
			transaction.setCustomAnimations(R.anim.translate_enter_from_right,
					R.anim.translate_exit_to_left,
					R.anim.translate_enter_from_left,
					R.anim.translate_exit_to_right);

			final Bundle bundle = new Bundle(1);
			bundle.putBoolean("shouldOpenTriggers", shouldOpenTriggers);
			bundle.putBoolean("shouldOpenFriends", shouldOpenFriends);

			settingsFragment = new SettingsFragment();

			settingsFragment.setArguments(bundle);

			transaction.replace(R.id.main_content, settingsFragment);
			transaction.addToBackStack(null);
			transaction.commit();

			// The top bar is set directly here rather than through onTitleChange, so the title
			// click listener and the planet button keep their current state.
			searchEditText.setVisibility(View.GONE);

			titleTextView.setVisibility(View.VISIBLE);
			titleTextView.setText(R.string.main_settings);
			titleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common_back_arrow_icon, 0, 0, 0);
		}
	}

	public void replaceFragment(final Fragment fragment) {
		// Every replaced fragment goes on the back stack, so back or the title back listener
		// returns to the previous screen.
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.setCustomAnimations(R.anim.translate_enter_from_down,
				R.anim.translate_exit_to_up,
				R.anim.translate_enter_from_up,
				R.anim.translate_exit_to_down);
		transaction.replace(R.id.main_content, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void showSearch() {
		// Clearing the text first sets the hint size through the watcher, and an old query does
		// not start a search.
		searchEditText.setText("");
		searchEditText.setVisibility(View.VISIBLE);
		searchEditText.requestFocus();
		final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
		planetButton.setVisibility(View.GONE);

		titleTextView.setVisibility(View.GONE);
	}

	/**
	 * Do not retain activity extras on subsequent reopening as they should not
	 * be relaunched
	 */
	private void dropActivityExtras() {
		// The bare intent carries no extras, so if it reaches onNewIntent it does not trigger
		// another relaunch.
		startActivity(new Intent(this, MainActivity.class));
	}

	private void hideSplash() {
		if (isActivityValid()) {
			// The splash bitmap is released before its layout is hidden.
			final ImageView bgImage = (ImageView) findViewById(R.id.splash_root_layout).findViewById(R.id.splash_bg);
			bgImage.setImageBitmap(null);

			findViewById(R.id.splash_root_layout).setVisibility(View.GONE);
		}
	}
}
