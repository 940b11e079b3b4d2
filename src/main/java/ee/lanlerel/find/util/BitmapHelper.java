package ee.lanlerel.find.util;

import android.graphics.BitmapFactory;

public class BitmapHelper {

    /**
     * Returns a power of two for BitmapFactory.Options.inSampleSize. options must already hold
     * outWidth and outHeight. Example: 4000x3000 with 1000x1000 requested gives 4, since at 4 the
     * height 750 no longer exceeds 1000.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Double the sample size while both scaled dimensions still exceed the requested ones
            while ((height / inSampleSize) > reqHeight && (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
