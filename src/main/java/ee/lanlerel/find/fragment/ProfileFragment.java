/*
 * Shows one friend's profile for the phone number and display name passed in the arguments: a
 * photo, the last known address with its age and accuracy, and buttons to call, message, refresh
 * the location or open triggers. onCreateView reads the local Friend row and the device contact.
 * For an accepted friend it then starts the last-address loader; anyone else gets a
 * waiting-for-accept state. Loader results reach onLoadFinished and are drawn by
 * showFriendLocation. Group changes and retry requests arrive as bus events while the view exists.
 * A picked image handed to onActivityResult goes to ContactImageLoaderTask, which stores it as the
 * contact's photo and refreshes the view after a delay.
 */
package ee.lanlerel.find.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelderix.android.support.event.DialogRetryEvent;
import com.pelderix.android.support.event.EventBus;
import com.pelderix.android.support.task.ErrorDialogTask;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.util.Logger;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.domain.Contact;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.FriendLocation;
import ee.lanlerel.find.event.GetAccurateFriendLocationEvent;
import ee.lanlerel.find.event.OnChangeTitleEvent;
import ee.lanlerel.find.event.OnGroupSelectedEvent;
import ee.lanlerel.find.event.UpdateAvatarsEvent;
import ee.lanlerel.find.fragment.base.BaseLoaderFragment;
import ee.lanlerel.find.fragment.profile.TriggersFragment;
import ee.lanlerel.find.loader.GetLastFriendAddressLoader;
import ee.lanlerel.find.loader.UpdateFriendGroupLoader;
import ee.lanlerel.find.util.BitmapHelper;
import ee.lanlerel.find.util.Constants;
import ee.lanlerel.find.util.ContactsProvider;
import ee.lanlerel.find.view.RoundedLoaderImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileFragment extends BaseLoaderFragment {
    private static final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Pixel size of the rounded photo, set in onCreateView and reused when the photo is reloaded
     * after a new contact image is saved.
     */
    private int profileImageSize;

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.profile, container, false);

        initPreloader(getActivity().findViewById(R.id.main_progress_view));

        // Count and set height for the bottom buttons
        Resources resources = getResources();
        // The row height is one third of the large button width left after two dividers, truncated
        // by integer division; e.g. a width of 300 px and a divider of 6 px give (300 - 12) / 3 =
        // 96 px.
        int buttonsMaxWidth = resources.getDimensionPixelSize(R.dimen.common_large_button_width);
        int buttonsDividerWidth = resources.getDimensionPixelSize(R.dimen.profile_bottom_buttons_divider_width);
        // 2 dividers + 3 buttons
        layout.findViewById(R.id.profile_bottom_buttons_layout).getLayoutParams().height = (buttonsMaxWidth - buttonsDividerWidth * 2) / 3;

        // The arguments must hold "friendPhoneNumber" and "friendDisplayName"; the number is both
        // the database key and the contact lookup key.
        final Bundle args = getArguments();
        final String contactPhoneNumber = args.getString("friendPhoneNumber");
        // friend is null when the number has no local friend row, and contact is null when no
        // device contact matches; both cases are handled below.
        Friend friend = App.getDatabaseHelper().getFriend(contactPhoneNumber);
        Contact contact = ContactsProvider.getContactByPhone(contactPhoneNumber);

        /*
        * Clicking on photo should work only when:
        * - User is already friend
        * - User has contact
        * - User has no contact photo
        * */
        String photoUrl = contact == null ? null : contact.photoUri;
        profileImageSize = getResources().getDimensionPixelSize(R.dimen.profile_rounded_image_size);
        RoundedLoaderImageView photoImage = (RoundedLoaderImageView) layout.findViewById(R.id.profile_photo);
        // An existing contact photo is shown as is. Otherwise the default image is shown, and only
        // a device contact who is an accepted friend gets the pick-photo click and the hint text.
        if (photoUrl != null) {
            photoImage.loadImage(photoUrl, profileImageSize);
        } else {
            photoImage.setImageResource(R.drawable.profile_default_photo_large_image, profileImageSize);
            if (contact != null && isContactFriend(friend)) {
                photoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The photo is written through RawContacts.DisplayPhoto, which exists only
                        // from API 14, so older devices get an error dialog instead of the picker.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            scheduleTask(ErrorDialogTask.newInstance(ProfileFragment.this, getString(R.string.profile_old_api)));
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        // The picker is started on the activity, so the result carries
                        // GET_IMAGE_REQUEST_CODE, the code onActivityResult checks.
                        getActivity().startActivityForResult(intent, Constants.GET_IMAGE_REQUEST_CODE);
                    }
                });
                layout.findViewById(R.id.profile_add_photo_text).setVisibility(View.VISIBLE);
            }
        }

        // Refresh address button is hidden while friend is waiting for accepting
        layout.findViewById(R.id.profile_refresh_address_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location request is posted first. Popping with a null name and
                // POP_BACK_STACK_INCLUSIVE then clears every back-stack entry, so this profile is
                // closed along with anything stacked under it.
                EventBus.getInstance().post(new GetAccurateFriendLocationEvent(args.getString("friendPhoneNumber")));
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        layout.findViewById(R.id.profile_call_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored number has no leading "+", so one is added; e.g. "37212345" becomes
                // "tel:+37212345". ACTION_DIAL only opens the dialer with the number filled in and
                // places no call.
                String phoneNumberWithPrefix = MessageFormat.format("tel:+{0}", contactPhoneNumber);
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumberWithPrefix)));
            }
        });
        layout.findViewById(R.id.profile_message_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An "sms:" URI with ACTION_VIEW opens a messaging app addressed to the same
                // "+"-prefixed number.
                String phoneNumberWithPrefix = MessageFormat.format("sms:+{0}", contactPhoneNumber);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(phoneNumberWithPrefix)));
            }
        });
        layout.findViewById(R.id.profile_triggers_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTriggersFragment();
            }
        });

        // Registration lasts as long as the view; onDestroyView undoes it, so group and retry
        // events are handled only while the layout exists.
        EventBus.register(this);
        String friendDisplayName = args.getString("friendDisplayName");
        // A number without a friend row is shown with Group.NONE, so the title event always
        // carries a group.
        Friend.Group friendGroup = friend == null ? Friend.Group.NONE : friend.group;

        EventBus.getInstance().post(new OnChangeTitleEvent(friendDisplayName, R.drawable.common_back_arrow_icon, false, friendGroup));
        // Only accepted friends have an address to fetch. For pending or unknown numbers, triggers
        // are disabled, the address line shows the waiting text, and last-seen, accuracy and
        // refresh are hidden.
        if (isContactFriend(friend)) {
            requestActionWithInternet(Constants.GET_LAST_FRIEND_ADDRESS_LOADER_ID, args, false);
        } else {
            layout.findViewById(R.id.profile_triggers_button).setEnabled(false);
            ((TextView) layout.findViewById(R.id.profile_address)).setText(R.string.profile_waiting_for_accept);
            layout.findViewById(R.id.profile_last_seen).setVisibility(View.GONE);
            layout.findViewById(R.id.profile_accuracy).setVisibility(View.GONE);
            layout.findViewById(R.id.profile_refresh_address_button).setVisibility(View.GONE);
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        // "&cd" is the Analytics screen-name field, so the app-view hit sent next is counted as
        // "Profile view".
        easyTracker.set("&cd", "Profile view");
        easyTracker.send(MapBuilder.createAppView().build());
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled picks are ignored.
        if (requestCode != Constants.GET_IMAGE_REQUEST_CODE || resultCode != Activity.RESULT_OK) {
            return;
        }

        String phoneNumber = getArguments().getString("friendPhoneNumber");
        // The picked image's content URI goes in as a string and arrives in doInBackground as
        // uris[0]; the number is read again from the arguments.
        new ContactImageLoaderTask(phoneNumber).execute(data.getData().toString());
    }


    @Override
    protected void onInternetAvailable(int id, Bundle args) {
        // The last-address fetch runs without the progress view, while other loaders show it until
        // onLoadFinished hides it. restartLoader drops any earlier loader with the same id, so a
        // retry starts a fresh request.
        if (id != Constants.GET_LAST_FRIEND_ADDRESS_LOADER_ID) {
            showPreloader();
        }
        getLoaderManager().restartLoader(id, args, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Each id maps to one loader type; any other id is a programming error and throws.
        Loader loader;
        switch (id) {
            case Constants.UPDATE_GROUP_LOADER_ID:
                loader = new UpdateFriendGroupLoader(getActivity(), args);
                break;
            case Constants.GET_LAST_FRIEND_ADDRESS_LOADER_ID:
                loader = new GetLastFriendAddressLoader(getActivity(), args);
                break;
            default:
                throw new IllegalArgumentException("Unsupported loader id");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, TaskLoaderResult result) {
        // Results are dropped unless isFragmentValid holds. The cast assumes every loader built by
        // onCreateLoader is a WebServiceTaskLoader. A successful group update has no case here, so
        // for it only the progress view is hidden.
        if (isFragmentValid()) {
            hidePreloader();
            WebServiceTaskLoader webServiceLoader = (WebServiceTaskLoader) loader;
            if (result.isSuccess()) {
                switch (loader.getId()) {
                    case Constants.GET_LAST_FRIEND_ADDRESS_LOADER_ID:
                        @SuppressWarnings("unchecked")
                        Pair<String, FriendLocation> data = (Pair<String, FriendLocation>) result.getData();
                        showFriendLocation(getView(), data);
                        break;
                }
            } else {
                processLoaderError(webServiceLoader, result);
            }
        }
    }

    @Override
    @Subscribe
    public void onDialogRetry(DialogRetryEvent event) {
        // Only this fragment's two loader ids are retried, with the arguments carried in the
        // event.
        if (isFragmentValid()) {
            switch (event.getId()) {
                case Constants.UPDATE_GROUP_LOADER_ID:
                case Constants.GET_LAST_FRIEND_ADDRESS_LOADER_ID:
                    requestActionWithInternet(event.getId(), event.getArguments(), false);
                    break;
            }
        }
    }

    @Subscribe
    public void onGroupChanged(OnGroupSelectedEvent event) {
        // A number without a friend row cannot change group and gets an error dialog. Picking the
        // current group does nothing. Any other group starts the update loader with the number,
        // the name and the enum's string form.
        if (!isFragmentValid()) {
            return;
        }
        String phoneNumber = getArguments().getString("friendPhoneNumber");
        Friend friend = App.getDatabaseHelper().getFriend(phoneNumber);
        if (friend == null) {
            scheduleTask(ErrorDialogTask.newInstance(this, getString(R.string.profile_not_friend)));
        } else if (friend.group != event.group) {
            Bundle args = new Bundle(3);
            args.putString("friendPhoneNumber", phoneNumber);
            args.putString("friendDisplayName", getArguments().getString("friendDisplayName"));
            args.putString("group", event.group.toString());
            requestActionWithInternet(Constants.UPDATE_GROUP_LOADER_ID, args, false);
        }
    }

    private boolean isContactFriend(Friend friend) {
        // Only status "ACCEPTED" counts; a null friend or any other status does not.
        return friend != null && "ACCEPTED".equals(friend.status);
    }

    private void showFriendLocation(View layout, Pair<String, FriendLocation> data) {
        ((TextView) layout.findViewById(R.id.profile_address)).setText(data.first);
        TextView lastSeenText = (TextView) layout.findViewById(R.id.profile_last_seen);
        TextView accuracyText = (TextView) layout.findViewById(R.id.profile_accuracy);
        if (data.second == null) {
            lastSeenText.setVisibility(View.GONE);
            accuracyText.setVisibility(View.GONE);
        } else {
            // Format and show last seen info
            String lastSeenPart = getString(R.string.profile_last_location);
            String datePart = getString(R.string.profile_date_template, data.second.date);
            String lastSeenStatus = lastSeenPart + " " + datePart;
            // The location's age in milliseconds is compared with 30 minutes (1,800,000 ms). A
            // location 45 minutes old (2,700,000 ms) gets its date drawn in red; a newer one is
            // shown as plain text.
            long dateDiff = new Date().getTime() - data.second.date.getTime();
            if (dateDiff < 1000 * 60 * 30) {
                lastSeenText.setText(lastSeenStatus);
            } else {
                SpannableString spannable = new SpannableString(lastSeenStatus);
                // The span covers only the date: start skips the label and the joining space. E.g.
                // a 13-character label and a 16-character date give start 14 and end 30.
                int start = lastSeenPart.length() + 1, end = start + datePart.length();
                spannable.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                lastSeenText.setText(spannable);
            }

            // Format and show accuracy
            float accuracy = data.second.accuracy;
            // Below 1000 m the value goes into the meters template, e.g. 850.0. From 1000 m up, a
            // fixed kilometer text is shown instead.
            if (accuracy < 1000) {
                accuracyText.setText(getString(R.string.profile_accuracy_meters_template, accuracy));
            } else {
                accuracyText.setText(R.string.profile_accuracy_kilometer);
            }
        }
    }

    private void showTriggersFragment() {
        // The triggers screen gets the same display name and number as this profile.
        Bundle args = new Bundle(2);
        args.putString("friendDisplayName", getArguments().getString("friendDisplayName"));
        args.putString("friendPhoneNumber", getArguments().getString("friendPhoneNumber"));
        TriggersFragment fragment = new TriggersFragment();
        fragment.setArguments(args);
        replaceFragment(fragment);
    }

    /**
     * Loads image, resize it (when needed) and saves contact photo to ContentProvider
     * Warning! This AsyncTask does not finish immediately. It starts handler
     */
    private class ContactImageLoaderTask extends AsyncTask<String, Void, String> {
        /**
         * The number selects the raw contact that receives the photo.
         */
        private final String phoneNumber;
        private View preloader;

        private ContactImageLoaderTask(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected void onPreExecute() {
            // Kept for the delayed refresh, which may run after the fragment has left its activity.
            preloader = getActivity().findViewById(R.id.main_progress_view);
            showPreloader();
        }

        @Override
        protected String doInBackground(String... uris) {
            // Stays null unless the photo is written in full, and onPostExecute then skips the
            // view refresh.
            String newThumbImageUri = null;
            try {
                ContentResolver contentResolver = getActivity().getContentResolver();
                Uri oldImageUri = Uri.parse(uris[0]);
                // The picked image is read twice. The bounds-only pass below consumes the stream,
                // so it is closed and reopened for the real decode.
                InputStream oldImageStream = contentResolver.openInputStream(oldImageUri);
                {
                    long rawContactId = ContactsProvider.getContactRawId(phoneNumber);
                    // The target is the raw contact's DisplayPhoto directory; writing JPEG bytes
                    // to a stream opened on it stores the contact's full-size photo.
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
                    Uri newImageUri = Uri.withAppendedPath(contactUri, ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);

                    OutputStream thumbOutputStream = contentResolver.openOutputStream(newImageUri);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeStream only fills the width and height in
                    // options, and calculateInSampleSize uses them to pick a reduction factor. In
                    // BitmapFactory a factor of 2 halves the width and height.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(oldImageStream, null, options);
                    options.inJustDecodeBounds = false;
                    // Downsample to the display size
                    options.inSampleSize = BitmapHelper.calculateInSampleSize(options, App.getDisplaySize().x, App.getDisplaySize().y);
                    oldImageStream.close();
                    oldImageStream = contentResolver.openInputStream(oldImageUri);
                    Bitmap thumbImage = BitmapFactory.decodeStream(oldImageStream, null, options);
                    // decodeStream returns null for data it cannot decode. Both streams are closed
                    // and a FileNotFoundException is thrown, so the user gets the same dialog as
                    // for a missing file.
                    if (thumbImage == null) {
                        // Image could not be decoded
                        oldImageStream.close();
                        thumbOutputStream.close();
                        throw new FileNotFoundException();
                    }
                    try {
                        // Quality 100 keeps the most detail the JPEG encoder allows. The finally
                        // block recycles the bitmap and closes both streams even when compress or
                        // flush throws; that IOException then reaches the catch below.
                        thumbImage.compress(Bitmap.CompressFormat.JPEG, 100, thumbOutputStream);
                        thumbOutputStream.flush();
                    } finally {
                        thumbImage.recycle();
                        oldImageStream.close();
                        thumbOutputStream.close();
                    }
                    newThumbImageUri = newImageUri.toString();
                }
            } catch (FileNotFoundException e) {
                // Both failures show the same "can't open photo" dialog and return null; only the
                // log message tells them apart.
                scheduleTask(ErrorDialogTask.newInstance(getActivity(),
                        getString(R.string.profile_cant_open_choosed_photo)));
                Logger.debug(TAG, "File not found while saving contact photo", e);
            } catch (IOException e) {
                scheduleTask(ErrorDialogTask.newInstance(getActivity(),
                        getString(R.string.profile_cant_open_choosed_photo)));
                Logger.debug(TAG, "IO exception while saving contact photo", e);
            }
            return newThumbImageUri;
        }

        @Override
        protected void onPostExecute(final String imageUri) {
            // Refresh the photo after a 4.5 s delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached during the delay; its preloader is
                    // hidden all the same.
                    if (!isFragmentValid()) {
                        // The stored preloader view is used here because hidePreloader is not
                        // called on this path.
                        preloader.setVisibility(View.GONE);
                        return;
                    }
                    // When saving failed, the cache and the view are left alone, but the avatar
                    // event is still posted and the progress view hidden.
                    if (imageUri != null) {
                        // Get user id (example: "10" in "content://com.android.contacts/contacts/10/photo") for removing only its items from ImageLoader memory cache
                        Pattern pattern = Pattern.compile("content://[\\w\\.]+/[\\w]+/([\\d]+)/.+");
                        // String.valueOf turns a null photo path into the text "null", which does
                        // not match, so that case clears the whole cache.
                        Matcher matcher = pattern.matcher(String.valueOf(ContactsProvider.getContactPhotoPath(phoneNumber)));
                        // Cached entries whose keys are that contact's URIs are dropped. When no id
                        // can be read, the whole memory cache is cleared instead.
                        if (matcher.find()) {
                            final String userId = matcher.group(1);
                            ArrayList<String> toRemove = new ArrayList<String>(2);

                            MemoryCacheAware<String, Bitmap> memoryCache = ImageLoader.getInstance().getMemoryCache();
                            // Matching keys are collected first and removed in a second loop, so
                            // the cache is not changed while its keys are being iterated. The
                            // trailing "/" in the prefix keeps id 10 from matching
                            // ".../contacts/100/photo". Each removed bitmap is recycled before
                            // removal.
                            Collection<String> items = memoryCache.keys();
                            for (String item : items) {
                                if (item.startsWith(ContactsContract.Contacts.CONTENT_URI + "/" + userId + "/")) {
                                    toRemove.add(item);
                                }
                            }
                            for (String item : toRemove) {
                                memoryCache.get(item).recycle();
                                memoryCache.remove(item);
                            }
                            items.clear();
                        } else {
                            ImageLoader.getInstance().clearMemoryCache();
                            Logger.debug(TAG, "Can't get user id from image uri. Clear all memory cache.");
                        }

                        App.getDatabaseHelper().updateFriendLocationPhoto(phoneNumber);

                        // The hint, the photo and the click listener are updated in order, so the
                        // saved photo shows and can no longer be replaced from this screen.
                        View rootView = getView();

                        // 1. Make that hint text invisible
                        rootView.findViewById(R.id.profile_add_photo_text).setVisibility(View.GONE);

                        // 2. Reload image
                        RoundedLoaderImageView photoImage = (RoundedLoaderImageView) rootView.findViewById(R.id.profile_photo);
                        // The new photo loads at the size used in onCreateView.
                        photoImage.loadImage(imageUri, profileImageSize);

                        // 3. Make it not clickable
                        photoImage.setOnClickListener(null);
                    }
                    // Posted whether or not the save worked; SearchResultsFragment reruns its name
                    // search when it receives this event.
                    EventBus.getInstance().post(new UpdateAvatarsEvent());
                    hidePreloader();
                }
            }, 4500);
        }
    }
}
