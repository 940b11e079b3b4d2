/*
 * Extends SeekBar so a listener hears when a touch starts and ends, while normal seeking still
 * happens.
 */
package ee.lanlerel.find.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class TouchableSeekBar extends SeekBar {
	private OnTouchListener onTouchListener;
	
	public TouchableSeekBar(Context context) {
		super(context);
	}
	
	public TouchableSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TouchableSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		if (onTouchListener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onTouchListener.onDown();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				onTouchListener.onUp();
				break;
			}
		}
		
		return super.onTouchEvent(event);
	}
	/**
	 * Takes this class's own listener type, so it overloads rather than replaces View's
	 * setOnTouchListener.
	 */
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}
	
	public interface OnTouchListener {
		void onUp();
		void onDown();
	}
}
