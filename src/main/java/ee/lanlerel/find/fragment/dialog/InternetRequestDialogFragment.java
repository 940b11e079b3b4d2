/*
 * Asks the user to turn on internet access, with a positive button that opens the Wi-Fi settings.
 * When the fragment is cancellable it also offers a cancel button. Cancelling posts an
 * InternetRequestDialogCancelEvent on the event bus.
 */
package ee.lanlerel.find.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.pelderix.android.support.event.EventBus;

import ee.lanlerel.find.R;
import ee.lanlerel.find.event.InternetRequestDialogCancelEvent;

public class InternetRequestDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	public static final String PARAM_CANCELLABLE = "CANCELLABLE";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Cancellable defaults to true when the key is missing. The arguments bundle itself must
		// have been set, because it is used without a null check.
		final boolean cancellable = getArguments().getBoolean(PARAM_CANCELLABLE, true);

		// The fragment-level flag governs back and outside-touch cancellation of the
		// DialogFragment, and the builder call repeats it on the dialog.
		setCancelable(cancellable);

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_request_internet, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setCancelable(cancellable)
			.setTitle(R.string.dialog_no_internet_title)
			.setPositiveButton(R.string.dialog_button_settings, this)
			.setView(view);

		if (cancellable) {
			builder.setNegativeButton(R.string.dialog_button_cancel, this);
		}

		final AlertDialog dlg = builder.create();

		// Buttons only exist once the dialog is shown, so the positive listener is replaced here.
		// Unlike a builder listener, a plain View listener does not dismiss the dialog, so the
		// prompt is still there when the user returns from settings.
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				});
			}
		});

		return dlg;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		EventBus.getInstance().post(new InternetRequestDialogCancelEvent());
	}

	/**
	 * Empty, because the positive button's real handler is attached in onShow and the negative
	 * button relies on the dialog's own dismissal.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
