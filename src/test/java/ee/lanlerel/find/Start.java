/*
 * Runs the app for five seconds of wall-clock time, advancing the main looper 100 ms every 50 ms
 * so background replies get handled, then prints the screen's text.
 */
package ee.lanlerel.find;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: runs MainActivity for a few seconds against the web service replacement and
 * prints what the screen shows. Not a test; run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppHarness {

    @Test
    public void start() throws Exception {
        startApp();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            advance(100);
            Thread.sleep(50);
        }
        System.out.println("=== MainActivity shows ===\n" + screen());
    }
}
