/*
 * Event carrying the search query text to show or run.
 */
package ee.lanlerel.find.event;

public class OnShowSearchEvent {

    public final String query;

    public OnShowSearchEvent(String query) {
        this.query = query;
    }
}
