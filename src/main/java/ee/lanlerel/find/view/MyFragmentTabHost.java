/*
 * Subclasses FragmentTabHost without adding behaviour; both constructors only pass through, so the
 * view can be created in code or inflated from layout XML.
 */
package ee.lanlerel.find.view;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The settings screen's tab host.
 */
public class MyFragmentTabHost extends FragmentTabHost {

    public MyFragmentTabHost(Context context) {
        super(context);
    }

    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
