/*
 * Delivers a loaded contact list together with the query string it was loaded for.
 */
package ee.lanlerel.find.event;

import ee.lanlerel.find.domain.Contact;

import java.util.List;

public class OnContactsLoadedEvent {

    public final List<Contact> contacts;
    public final String query;

    public OnContactsLoadedEvent(List<Contact> contacts, String query) {
        this.contacts = contacts;
        this.query = query;
    }
}
