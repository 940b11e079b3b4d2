package com.pelderix.android.widget;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A list adapter over its own list of items. Subclasses only build the views.
 */
public abstract class BaseItemAdapter<T> extends BaseAdapter {

    private final List<T> items = new ArrayList<T>();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<T> getItems() {
        return items;
    }

    public void addAll(Collection<T> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clearAndAddAll(Collection<T> newItems) {
        items.clear();
        addAll(newItems);
    }

    public void clearAndAddAll(T[] newItems) {
        clearAndAddAll(Arrays.asList(newItems));
    }
}
