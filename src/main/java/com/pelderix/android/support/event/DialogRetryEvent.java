package com.pelderix.android.support.event;

import android.os.Bundle;

/**
 * Posted when the positive button of a retry dialog is pressed. Carries the dialog's arguments.
 */
public class DialogRetryEvent {

    private final int id;
    private final Bundle arguments;
    private final Object owner;

    public DialogRetryEvent(int id, Bundle arguments, Object owner) {
        this.id = id;
        this.arguments = arguments;
        this.owner = owner;
    }

    public int getId() {
        return id;
    }

    public Bundle getArguments() {
        return arguments;
    }

    /**
     * True when the dialog was shown for that activity or fragment.
     */
    public boolean match(Object owner) {
        return this.owner == owner;
    }
}
