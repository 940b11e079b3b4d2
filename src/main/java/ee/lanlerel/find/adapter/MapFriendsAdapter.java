/*
 * Binds Contact items from the base item adapter to list rows that show a photo and a display
 * name, and sends taps on three parts of each row to a caller-supplied OnItemClickListener.
 * getView inflates a row only when no recycled view is offered, and caches the row's child views
 * in a ViewHolder stored as the view's tag. It then fills those views from the contact at the
 * given position. The image size and background color given to the constructor stay fixed for the
 * adapter's lifetime.
 */
package ee.lanlerel.find.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelderix.android.widget.BaseItemAdapter;

import ee.lanlerel.find.R;
import ee.lanlerel.find.domain.Contact;
import ee.lanlerel.find.view.RoundedLoaderImageView;

public class MapFriendsAdapter extends BaseItemAdapter<Contact> {

    private final int imageViewSize;
    private final OnItemClickListener onItemClickListener;
    private final int itemBgColor;

    public MapFriendsAdapter(int imageViewSize, OnItemClickListener onItemClickListener, int itemBgColor) {
        this.imageViewSize = imageViewSize;
        this.onItemClickListener = onItemClickListener;
        this.itemBgColor = itemBgColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_friends_list_item, parent, false);
            // The background is applied only when a row is inflated, because recycled rows already
            // carry it; a different color would need a new adapter.
            convertView.setBackgroundColor(itemBgColor);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Contact item = getItem(position);
        holder.photo.loadImage(item.photoUri, imageViewSize);
        holder.name.setText(item.displayName);

        // Listeners are replaced on every bind so that each one captures the contact now shown;
        // otherwise a recycled row would report the contact it displayed before.
        holder.nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onNameClick(item);
            }
        });
        holder.mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onMapClick(item);
            }
        });
        holder.triggersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onTriggersClick(item);
            }
        });

        return convertView;
    }

    public interface OnItemClickListener {
        void onNameClick(Contact contact);
        void onMapClick(Contact contact);
        void onTriggersClick(Contact contact);
    }

    /**
     * Holds the row's child views, looked up once at inflation, so that rebinding a recycled row
     * skips the findViewById lookups.
     */
    static class ViewHolder {

        final RoundedLoaderImageView photo;
        final TextView name;
        final View mapButton;
        final View triggersButton;
        final View nameLayout;

        ViewHolder(View view) {
            photo = (RoundedLoaderImageView) view.findViewById(R.id.map_friends_list_item_photo);
            name = (TextView) view.findViewById(R.id.map_friends_list_item_name);
            mapButton = view.findViewById(R.id.map_friends_list_item_map_button);
            triggersButton = view.findViewById(R.id.map_friends_list_item_triggers_button);
            nameLayout = view.findViewById(R.id.map_friends_list_item_name_layout);
        }
    }
}
