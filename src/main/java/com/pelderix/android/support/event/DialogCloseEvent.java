package com.pelderix.android.support.event;

/**
 * Posted when a dialog shown by a dialog task is closed or cancelled.
 */
public class DialogCloseEvent {

    private final int id;
    private final Object owner;

    public DialogCloseEvent(int id, Object owner) {
        this.id = id;
        this.owner = owner;
    }

    public int getId() {
        return id;
    }

    /**
     * True when the dialog was shown for that activity or fragment.
     */
    public boolean match(Object owner) {
        return this.owner == owner;
    }
}
