/*
 * Shows a frameless, untitled dialog that lists contacts. The caller must call init with the
 * contacts and a click listener before the dialog is shown. Each name, map or triggers click
 * dismisses the dialog and then forwards the contact to that listener. A screen view is logged
 * each time the fragment starts.
 */
package ee.lanlerel.find.fragment.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import ee.lanlerel.find.R;
import ee.lanlerel.find.adapter.MapFriendsAdapter;
import ee.lanlerel.find.domain.Contact;

import java.util.List;

public class MapFriendsDialog extends DialogFragment implements MapFriendsAdapter.OnItemClickListener {
	/**
	 * Held only in memory, not in the arguments, so these are null when the system recreates the
	 * fragment, and onCreate handles that case.
	 */
	private List<Contact> items;
	private MapFriendsAdapter.OnItemClickListener clickListener;

	public void init(List<Contact> items, MapFriendsAdapter.OnItemClickListener clickListener) {
		this.items = items;
		this.clickListener = clickListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system without init: no dialog is built and the fragment removes itself.
		if (items == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The theme gives a dialog without a frame, and FEATURE_NO_TITLE must be requested before
		// setContentView.
		Dialog result = new Dialog(getActivity(), R.style.BaseTheme_DialogNoFrame);

		result.requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.map_contacts_list, null);
		ListView list = (ListView) view.findViewById(R.id.map_contacts_list_list);
		// The adapter gets the rounded image size in pixels, this dialog as its listener so that
		// every click can dismiss first, and a transparent color.
		MapFriendsAdapter adapter = new MapFriendsAdapter(getResources()
			.getDimensionPixelSize(R.dimen.rounded_image_size), this, Color.TRANSPARENT);

		list.setAdapter(adapter);
		// items must be non-null here. onCreate turns the dialog off when it is null, so this
		// method is not reached in that case.
		adapter.addAll(items);

		view.findViewById(R.id.map_contacts_list_close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		result.setContentView(view);

		return result;
	}

	@Override
	public void onStart() {
		super.onStart();

		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());

		easyTracker.set(Fields.SCREEN_NAME, "Map - Contacts cluster dialog");
		easyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onNameClick(Contact contact) {
		// The dialog is dismissed before forwarding the click. clickListener must have been set
		// through init, or this call fails.
		dismiss();
		clickListener.onNameClick(contact);
	}

	@Override
	public void onMapClick(Contact contact) {
		dismiss();
		clickListener.onMapClick(contact);
	}

	@Override
	public void onTriggersClick(Contact contact) {
		dismiss();
		clickListener.onTriggersClick(contact);
	}
}
