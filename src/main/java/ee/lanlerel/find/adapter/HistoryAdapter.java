/*
 * Lists history entries. Each row shows a photo loaded at the size given to the constructor, a
 * date formatted through history_date_template, and the friend's name.
 */
package ee.lanlerel.find.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelderix.android.widget.BaseItemAdapter;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.domain.HistoryItem;
import ee.lanlerel.find.view.RoundedLoaderImageView;

public class HistoryAdapter extends BaseItemAdapter<HistoryItem> {
    private final int imageViewSize;

    public HistoryAdapter(int imageViewSize) {
        this.imageViewSize = imageViewSize;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Inflates only without a recycled view; the ViewHolder kept in the tag avoids repeating
        // the three lookups.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.settings_history_list_item, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        HistoryItem item = getItem(position);
        viewHolder.photoImageView.loadImage(item.photoPath, imageViewSize);
        // The date is the format argument of history_date_template, so how it reads depends on
        // that string's placeholder.
        viewHolder.dateTextView.setText(App.getResourceString(R.string.history_date_template, item.date));
        viewHolder.addressTextView.setText(item.friendName);

        return view;
    }

    /**
     * Holds a history row's three child views.
     */
    private static class ViewHolder {

        public final RoundedLoaderImageView photoImageView;
        public final TextView dateTextView;
        public final TextView addressTextView;

        private ViewHolder(View view) {
            photoImageView = (RoundedLoaderImageView) view.findViewById(R.id.settings_history_list_item_photo);
            dateTextView = (TextView) view.findViewById(R.id.settings_history_item_date);
            addressTextView = (TextView) view.findViewById(R.id.settings_history_item_address);
        }
    }
}
