/*
 * Sets up process-wide state when the application starts and hands it out through static getters:
 * it stores itself, configures logging and crash reporting, creates the database helper,
 * configures the shared image loader and records the screen size. Every static getter reads a
 * field assigned in onCreate, so a call made before onCreate runs gets null from getDatabaseHelper
 * or getDisplaySize, and a NullPointerException from the getters that dereference instance.
 */
package ee.lanlerel.find;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.pelderix.android.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ee.lanlerel.find.util.FinderDatabaseHelper;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * ACRA reads this annotation in ACRA.init and sends each crash report as JSON in an HTTP PUT with
 * basic authentication, in dev mode as well.
 */
@ReportsCrashes(
        formKey = "",
        formUri = "https://203.0.113.10:5984/acra-finder/_design/acra-storage/_update/report",
        reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT,
        formUriBasicAuthLogin = "<acra-login>",
        formUriBasicAuthPassword = "<acra-password>",
        sendReportsInDevMode = true
)
public class App extends Application {

    private static App instance;
    private static FinderDatabaseHelper databaseHelper;
    private static Point displaySize;

    public static FinderDatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because the static helpers and the database helper constructed below both
        // depend on it.
        instance = this;

        Logger.setPrefix("FinderApp::");
        Logger.setLevel(666);

        // Crash reporting starts before the rest of the setup, so failures in the steps below are
        // reported too.
        ACRA.init(this);
        // Initialize database
        databaseHelper = new FinderDatabaseHelper(instance);

        // RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, which halves the
        // memory of each cached bitmap.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565) // For smaller memory footprint
                .cacheInMemory(true)
                .build();
        // Images decoded for the memory cache are limited to at most 1024 by 1024 pixels.
        final ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCacheExtraOptions(1024, 1024)
                .build();

        // The image loader is a process-wide singleton and must be initialised before any image is
        // displayed through it.
        ImageLoader.getInstance().init(imageLoaderConfig);

        initDisplaySize();
    }

    public static Point getDisplaySize() {
        return displaySize;
    }

    public static String getResourceString(int id) {
        return instance.getString(id);
    }

    public static String getResourceString(int id, Object... args) {
        return instance.getString(id, args);
    }

    public static SharedPreferences getPreferences() {
        // Each call opens the same private preferences file named "App", so values written through
        // one returned object are visible through the others.
        return instance.getSharedPreferences("App", MODE_PRIVATE);
    }

    @TargetApi(8)
    @SuppressWarnings("deprecation")
    private void initDisplaySize() {
        displaySize = new Point();
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Below HONEYCOMB_MR2 (API 13) Display.getSize is not available, so the deprecated
        // getWidth and getHeight are used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            displaySize.x = display.getWidth();
            displaySize.y = display.getHeight();
        } else {
            display.getSize(displaySize);
        }
    }

    public static int getCurrentAppVersionCode() {
        try {
            // Falls back to 0 when the package manager cannot find this app's own package.
            return App.instance.getPackageManager().getPackageInfo(App.instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        return 0;
    }

    public static App getInstance() {
        return instance;
    }
}
