/*
 * Shows the Play services error dialog for an error code. createInstance stores the code in the
 * fragment arguments so that it survives recreation, and onCreateDialog reads it back and asks
 * GooglePlayServicesUtil for the matching dialog.
 */
package ee.lanlerel.find.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.common.GooglePlayServicesUtil;

import ee.lanlerel.find.util.Constants;

public class GoogleServicesErrorDialogFragment extends DialogFragment {
	public static GoogleServicesErrorDialogFragment createInstance(int errorCode) {
		Bundle args = new Bundle(1);
		args.putInt("connectionResult", errorCode);

		GoogleServicesErrorDialogFragment result = new GoogleServicesErrorDialogFragment();
		result.setArguments(args);

		return result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Dialog result = GooglePlayServicesUtil.getErrorDialog(args.getInt("connectionResult"), getActivity(), Constants.UNAVAILABLE_GOOGLE_PLAY_SERVICES_REQUEST_CODE);

		// getErrorDialog returns null when there is no dialog for the code. Turning off
		// showsDialog keeps the fragment from trying to show a null dialog.
		if (result == null) {
			setShowsDialog(false);
		}

		return result;
	}
}
