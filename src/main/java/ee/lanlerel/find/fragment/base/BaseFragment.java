/*
 * Base class for the app's fragments. It provides a Handler for deferred work, checks used before
 * touching UI from delayed callbacks, and navigation that goes through the hosting MainActivity.
 */
package ee.lanlerel.find.fragment.base;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.animation.Animation;

import ee.lanlerel.find.activity.MainActivity;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.fragment.ProfileFragment;

public abstract class BaseFragment extends Fragment
{
	/**
	 * Created with no Looper, so it binds to the thread that constructs the fragment, and posted
	 * tasks run on that thread's looper.
	 */
	protected final Handler handler = new Handler();

	protected void scheduleTask(Runnable task)
	{
		handler.post(task);
	}

	protected boolean isActivityValid()
	{
		boolean isActivityValid;
		Activity activity = getActivity();

		// isChangingConfigurations only exists from Honeycomb on, so older devices skip that
		// check. On newer ones, an activity being recreated for a configuration change counts as
		// invalid.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			isActivityValid = activity != null && !activity.isFinishing() && !activity.isRestricted();
		}
		else
		{
			isActivityValid = activity != null && !activity.isFinishing() && !activity.isRestricted()
					&& !activity.isChangingConfigurations();
		}

		return isActivityValid;
	}

	protected boolean isFragmentValid()
	{
		// A detached fragment or one with no view is invalid even when its activity is fine.
		return !isDetached() && getView() != null && isActivityValid();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	/**
	 * Only works when the host activity is MainActivity; any other host fails the cast.
	 */
	protected void replaceFragment(Fragment fragment)
	{
		((MainActivity) getActivity()).replaceFragment(fragment);
	}

	/**
	 * Opens a friend's profile with three arguments: the display name, the phone number taken from
	 * msisdn, and fromMap always set to true.
	 */
	protected void showProfileFragment(Friend friend)
	{
		Bundle args = new Bundle(3);
		args.putString("friendDisplayName", friend.name);
		args.putString("friendPhoneNumber", friend.msisdn);
		args.putBoolean("fromMap", true);

		ProfileFragment profileFragment = new ProfileFragment();
		profileFragment.setArguments(args);
		replaceFragment(profileFragment);
	}
}
