/*
 * Launches the app against the test server and checks that sign-in puts a fragment into the map
 * container and saves a call access token.
 */
package ee.lanlerel.find;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ee.lanlerel.find.service.PropertiesService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    @Test
    public void signsInAndShowsTheMap() throws Exception {
        startApp();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_map_container) != null);
        assertNotNull(PropertiesService.getCallAccessToken());
    }
}
