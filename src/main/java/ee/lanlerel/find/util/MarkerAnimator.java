/*
 * Redraws one map marker's icon about every 120 ms on a Handler so that its accuracy dot blinks
 * for one minute. startAnimation records the start time, draws the first frame and posts itself;
 * run then keeps calling animate and reposting until animationStopped is set. animate asks
 * MarkerHelper for a frame drawn for the elapsed time, and once 60000 ms have passed it calls
 * endAnimation, which notifies the listener and drops its references. A missing marker or a
 * drawing error pauses drawing without stopping the clock, and setMarker resumes it.
 */
package ee.lanlerel.find.util;

import android.content.res.Resources;
import android.os.Handler;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.pelderix.android.util.Logger;

import ee.lanlerel.find.App;
import ee.lanlerel.find.domain.FriendLocation;
import ee.lanlerel.find.view.RoundedImageView;

public class MarkerAnimator implements Runnable {

    /**
     * Total run time in ms; at one frame per 120 ms this gives roughly 500 redraws before
     * endAnimation fires.
     */
    private static final int ANIMATION_DURATION = 60000;
    private static final int FRAME_DURATION = 120;

    private final String phoneNumber;
    private long animationStart = 0;
    private Marker marker;
    private boolean animationStopped = true;
    private Handler handler;
    private final AnimatorListener animatorListener;
    private FriendLocation location;
    private RoundedImageView roundedImageView;
    private Resources resources;
    /**
     * While paused, frames draw nothing but elapsed time still counts toward the end; it is true
     * at first and after any drawing error.
     */
    private boolean animationPaused = true;

    public MarkerAnimator(String phoneNumber, Marker marker, RoundedImageView roundedImageView, Resources resources, AnimatorListener listener) {
        handler = new Handler();
        this.marker = marker;
        animatorListener = listener;
        // The location is read once here, and every frame draws from this same snapshot.
        location = App.getDatabaseHelper().getFriendLocation(phoneNumber);
        this.roundedImageView = roundedImageView;
        this.resources = resources;
        this.phoneNumber = phoneNumber;
    }

    public void startAnimation() {
        // Without a marker the animation starts paused, so frames draw nothing until setMarker.
        animationStopped = false;
        animationPaused = marker == null;
        animationStart = System.currentTimeMillis();
        animate();
        handler.postDelayed(this, FRAME_DURATION);
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
        animationPaused = false;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * The listener is called before the fields are cleared; after this, the next scheduled run
     * sees animationStopped and returns without reposting, which ends the frame loop.
     */
    public void endAnimation(boolean result) {
        animatorListener.onAnimationEnd(this, result);
        animationStopped = true;
        marker = null;
        location = null;
        roundedImageView = null;
        resources = null;
    }

    private void pauseAnimation() {
        animationPaused = true;
    }

    private void animate() {
        if (animationStopped) return;
        // For example, 1300 ms elapsed reaches drawAccuracy as animationTime 1300, which falls in
        // a red half-period with the dot scaled to 0.6 of its width.
        long animationTime = System.currentTimeMillis() - animationStart;
        if (animationTime < ANIMATION_DURATION) {
            // A paused animation draws nothing, but still ends once its time is up.
            if (animationPaused) return;
            try {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(MarkerHelper.getInstance(resources)
                        .drawMarkerIndicator(roundedImageView, 0, location, animationTime)));
            } catch (Exception e) {
                Logger.error(getClass().getSimpleName(), "Error while try set image to marker from animator", e);
                // Pausing here keeps a failing marker from throwing on every frame until setMarker
                // supplies a new one.
                pauseAnimation();
            }
        } else {
            endAnimation(true);
        }
    }

    @Override
    public void run() {
        // The posted callback is never removed, so this check is what ends the loop after
        // endAnimation.
        if (animationStopped) return;
        animate();
        handler.postDelayed(this, FRAME_DURATION);
    }

    public interface AnimatorListener {
        public void onAnimationEnd(MarkerAnimator markerAnimator, boolean result);
    }
}
