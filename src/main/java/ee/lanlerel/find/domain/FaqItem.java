/*
 * Immutable title and body text of one frequently asked question.
 */
package ee.lanlerel.find.domain;

public class FaqItem {

    public final String title;
    public final String text;

    public FaqItem(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
