/*
 * Shows a rounded image loaded from a URL, stacking a hidden placeholder icon, the rounded image
 * and a centred progress bar in one frame. loadImage records the current URL and square size, then
 * asks the shared ImageLoader for the bitmap, and one listener routes every result through
 * setImageBitmap. The url and viewSize fields are shared between callers and that listener, so
 * only the latest request's outcome changes what is shown.
 */
package ee.lanlerel.find.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import ee.lanlerel.find.R;

public class RoundedLoaderImageView extends FrameLayout {

	private String url;
	private ImageLoadingListener loadingListener;
	private RoundedImageView imageView;
	private ProgressBar progressBar;
	private ImageView placeholderImageView;
	private int viewSize;
	
	public RoundedLoaderImageView(Context context) {
		super(context);
		init();
	}
	
	public RoundedLoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public RoundedLoaderImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Called by every constructor; children are added in back-to-front order: placeholder, then
	 * image, then progress bar on top.
	 */
	protected void init() {
		Context context = getContext();
		
		placeholderImageView = new ImageView(context);
		placeholderImageView.setVisibility(GONE);
		addView(placeholderImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		imageView = new RoundedImageView(context);
		progressBar = new ProgressBar(context);
		
		loadingListener = new SimpleImageLoadingListener() {
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            	// Only the request for the current URL is shown; an earlier one finishing late is not.
            	if (TextUtils.equals(imageUri, url)) {
            		setImageBitmap(loadedImage);
            	}
            }
            
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            	// A failed request shows the placeholder icon.
            	if (TextUtils.equals(imageUri, url)) {
            		setImageBitmap(null);
            	}
            }
            
            // When a cancelled request had a URI but no target view, it is requested again with
            // the same size and listener.
            public void onLoadingCancelled(String imageUri, View view)  {
            	if (imageUri != null && view == null) {
            		ImageLoader.getInstance().loadImage(imageUri, new ImageSize(viewSize, viewSize), loadingListener);
            	}
            }
        };
		
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		LayoutParams progressBarLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarLayoutParams.gravity = Gravity.CENTER;
		addView(progressBar, progressBarLayoutParams);
	}
	
	/**
	 * viewSize is used for both width and height of the requested image.
	 */
	public void loadImage(final String url, final int viewSize) {
		placeholderImageView.setVisibility(GONE);
		
		// Spinner and hidden image appear only when the URL changes; repeating loadImage("a", 48)
		// keeps the current image visible while it reloads.
		if (this.url == null || !this.url.equals(url)) {
			this.url = url;
			imageView.setVisibility(GONE);
			progressBar.setVisibility(VISIBLE);
		}
		this.viewSize = viewSize;
		ImageLoader.getInstance().loadImage(this.url, new ImageSize(viewSize, viewSize), loadingListener);
	}
	
	/**
	 * Decodes the resource synchronously on the calling thread and shows it through the same path
	 * as a loaded bitmap.
	 */
	public void setImageResource(final int imageResId, final int viewSize) {
		this.viewSize = viewSize;
		setImageBitmap(BitmapFactory.decodeResource(getResources(), imageResId));
	}
	
	/**
	 * A null bitmap shows the placeholder and hides the image and spinner; a non-null one leaves
	 * the placeholder's visibility as it is, since loadImage is where it gets hidden.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			placeholderImageView.setImageResource(R.drawable.profile_default_photo_small_icon);
			placeholderImageView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
		
		imageView.setBitmap(bitmap, viewSize, viewSize);
	}
	
}
