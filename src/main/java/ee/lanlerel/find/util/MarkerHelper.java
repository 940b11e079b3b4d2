/*
 * Paints the round map marker bitmap for a friend or a cluster: a photo or a member count in the
 * middle, a ring colored by group, and an accuracy dot below the center. A singleton holds the
 * sizes and Paint objects computed in the constructor, so the Resources passed to the first
 * getInstance call fix every dimension. drawMarkerIndicator creates a new markerSize square
 * bitmap, dims it if the location is older than 30 minutes, then draws the photo, ring and
 * accuracy dot in that order. An animationTime of 0 selects the static dot, and any other value
 * selects the blinking one that MarkerAnimator steps through. The Paints are static and recolored
 * on every call.
 */
package ee.lanlerel.find.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.pelderix.android.util.Logger;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.domain.FriendLocation;
import ee.lanlerel.find.view.RoundedImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class MarkerHelper {

    public static final float MAP_INDICATOR_TEXT_SIZE = 40.0f;
    public static final int MAP_MARKER_BORDER_WIDTH = 3;

    /**
     * Ring colors picked by drawGroup for the FAMILY, FRIEND and COLLEAGUE groups, in that order.
     */
    private static final int ORANGE_COLOR = Color.parseColor("#fc642b");
    private static final int LILAC_COLOR = Color.parseColor("#c22279");
    private static final int GREEN_COLOR = Color.parseColor("#1bb38d");
    private static final int TEXT_COLOR = Color.BLACK;
    private static final int BG_COLOR = Color.WHITE;

    /**
     * Alpha out of 255 for stale markers, about half opacity; drawAccuracy compares against this
     * exact value to detect a stale location.
     */
    private static final int OLD_MARKER_ALPHA_CHANNEL = 130;

    /**
     * Static sizes and Paints are assigned only by the constructor and shared by every call.
     */
    private static int markerSize;
    private static int markerHalfSize;
    private static int markerPhotoSize;
    private static int markerPhotoHalfSize;
    private static int accuracyIndicatorSize;
    private static int accuracyIndicatorYPosition;
    private static Paint groupPaint;
    private static Paint textPaint;
    private static Paint accuracyIndicatorPaint;
    private static int textHeight;

    private static MarkerHelper instance;

    /**
     * The instance is created lazily and the Resources argument is ignored once it exists.
     */
    public static MarkerHelper getInstance(Resources res) {
        if (instance == null) {
            instance = new MarkerHelper(res);
        }
        return instance;
    }

    private static final int GOOD_LOCATION_ACCURACY_BOUND = 500;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms.
     */
    private static final int LOCATION_VALIDATION_PERIOD = 1000 * 60 * 30; // 30 min

    private MarkerHelper(Resources resources) {

        groupPaint = new Paint();
        groupPaint.setColor(Color.RED);
        groupPaint.setStyle(Paint.Style.STROKE);
        groupPaint.setStrokeWidth(MAP_MARKER_BORDER_WIDTH);
        groupPaint.setAntiAlias(true);

        accuracyIndicatorPaint = new Paint();
        accuracyIndicatorPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(MAP_INDICATOR_TEXT_SIZE);
        textPaint.setFakeBoldText(true);

        Rect bounds = new Rect();
        // The height of the digit 1 is measured once and used to center the count text vertically:
        // the baseline sits at center + textHeight / 2.
        textPaint.getTextBounds("1", 0, 1, bounds);
        textHeight = bounds.height();

        markerSize = resources.getDimensionPixelSize(R.dimen.map_marker_size);
        markerHalfSize = markerSize / 2;
        // For example, a 100 px marker gives a half size of 50, a 50 px photo and a photo half
        // size of 25, so drawUserPhoto places the photo square at (25, 25).
        markerPhotoSize = (int) (markerSize * 0.5f);
        markerPhotoHalfSize = markerPhotoSize / 2;

        accuracyIndicatorSize = resources.getDimensionPixelSize(R.dimen.map_accuracy_indicator_size);
        // The dot's center sits 2.5 radii from the top; for example, a radius of 8 puts it at y =
        // 20.
        accuracyIndicatorYPosition = (int) (accuracyIndicatorSize * 2.5f);
    }

    public Bitmap drawMarkerIndicator(RoundedImageView roundedImageView, int markersAmount, FriendLocation location, long animationTime) {
        Bitmap bitmap = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int alphaValue = 255;

        // A fix taken 31 minutes ago exceeds 1,800,000 ms, so the whole marker is drawn at alpha
        // 130.
        if (new Date().getTime() - location.date.getTime() > LOCATION_VALIDATION_PERIOD) {
            alphaValue = OLD_MARKER_ALPHA_CHANNEL;
        }

        drawUserPhoto(location, canvas, markersAmount, roundedImageView, alphaValue);
        drawGroup(location, canvas, alphaValue);
        if (animationTime == 0)
            drawAccuracy(location, canvas, alphaValue);
        else
            drawAccuracy(canvas, animationTime);

        return bitmap != null ? bitmap : getDefaultProfileImage();
    }

    private void drawUserPhoto(FriendLocation location, Canvas canvas, int markersAmount, RoundedImageView roundedImageView, int alphaValue) {
        canvas.save();
        // After this shift, the coordinates below are relative to a photo square centered in the
        // marker; restore at the end undoes it.
        canvas.translate(markerHalfSize - markerPhotoHalfSize, markerHalfSize - markerPhotoHalfSize);
        // Clusters get a white disc with their count instead of a photo; accuracyIndicatorPaint is
        // borrowed for the fill, which is why drawAccuracy always sets its color again.
        if (markersAmount > 1) {
            accuracyIndicatorPaint.setColor(Color.WHITE);
            canvas.drawCircle(markerPhotoHalfSize, markerPhotoHalfSize, markerPhotoHalfSize, accuracyIndicatorPaint);
            canvas.drawText(String.valueOf(markersAmount), markerPhotoHalfSize, markerPhotoHalfSize + textHeight / 2, textPaint);
        } else {
            if (location.photoPath == null) {
                roundedImageView.setBitmap(getDefaultProfileImage(), markerPhotoSize, markerPhotoSize);
            } else {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Two-pass decode: the first pass reads only the image bounds to choose
                    // inSampleSize against the display size, and the stream is then reopened
                    // because the first pass has consumed it.
                    options.inJustDecodeBounds = true;
                    ContentResolver contentResolver = App.getInstance().getContentResolver();
                    Uri uri = Uri.parse(location.photoPath);
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    BitmapFactory.decodeStream(inputStream, null, options);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = BitmapHelper.calculateInSampleSize(options, App.getDisplaySize().x,
                            App.getDisplaySize().y);
                    inputStream.close();
                    inputStream = contentResolver.openInputStream(uri);
                    Bitmap photo = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                    roundedImageView.setBitmap(photo, markerPhotoSize, markerPhotoSize);
                } catch (FileNotFoundException e) {
                    Logger.debug(MarkerHelper.class.getSimpleName(), "Can't open user photo", e);
                } catch (IOException e) {
                    Logger.debug(MarkerHelper.class.getSimpleName(), "Can't close input stream after reading user photo", e);
                }
            }
            roundedImageView.draw(canvas, alphaValue);
        }
        // release runs after both branches, including the count branch where the view was never
        // drawn.
        roundedImageView.release();
        canvas.restore();
    }

    private void drawGroup(FriendLocation location, Canvas canvas, int alphaValue) {
        // The switch has no default, so any other group value leaves the shared paint with
        // whatever color it last had.
        switch (location.group) {
            case FAMILY:
                groupPaint.setColor(ORANGE_COLOR);
                break;
            case FRIEND:
                groupPaint.setColor(LILAC_COLOR);
                break;
            case COLLEAGUE:
                groupPaint.setColor(GREEN_COLOR);
                break;
            case NONE:
                groupPaint.setColor(Color.BLACK);
                break;
        }
        groupPaint.setAlpha(alphaValue);
        // Shrinking the radius by the border width keeps the stroke inside the bitmap: with 100
        // px, a radius of 47 and a 3 px stroke spans 45.5 to 48.5, within 50.
        canvas.drawCircle(markerHalfSize, markerHalfSize, markerHalfSize - MAP_MARKER_BORDER_WIDTH, groupPaint);
    }

    private void drawAccuracy(FriendLocation location, Canvas canvas, int alphaValue) {
        // A stale location always gets a red dot; otherwise an accuracy of 500 or less gives green
        // and anything above gives red.
        if (alphaValue == OLD_MARKER_ALPHA_CHANNEL) {
            accuracyIndicatorPaint.setColor(Color.RED);
        } else {
            accuracyIndicatorPaint.setColor(location.accuracy <= GOOD_LOCATION_ACCURACY_BOUND ? Color.GREEN : Color.RED);
        }
        accuracyIndicatorPaint.setAlpha(alphaValue);

        canvas.drawCircle(markerHalfSize, accuracyIndicatorYPosition, accuracyIndicatorSize, accuracyIndicatorPaint);
    }

    private void drawAccuracy(Canvas canvas, long animationTime) {
        accuracyIndicatorPaint.setAlpha(255);
        canvas.save();
        // Alternates red and green every 500 ms, scaling the indicator horizontally in between
        if (animationTime / 500L % 2 == 0) {
            accuracyIndicatorPaint.setColor(Color.RED);
            canvas.scale((animationTime % 500L) / 500.0f, 1, markerHalfSize, 0);
        } else {
            accuracyIndicatorPaint.setColor(Color.GREEN);
            canvas.scale((500L - (animationTime % 500L)) / 500.0f, 1, markerHalfSize, 0);
        }
        canvas.drawCircle(markerHalfSize, accuracyIndicatorYPosition, accuracyIndicatorSize, accuracyIndicatorPaint);
        canvas.restore();
    }

    private Bitmap getDefaultProfileImage() {
        return BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.profile_default_photo_small_icon);
    }
}
