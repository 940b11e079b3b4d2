/*
 * Binds Contact search results to rows that show a photo, a display name and a follow toggle, and
 * passes follow taps to an OnFollowClickListener. Rows are recycled through a ViewHolder kept in
 * each view's tag. Each bind sets every field, so no value from a previously shown contact
 * remains.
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

public class SearchAdapter extends BaseItemAdapter<Contact> {

    private final int imageViewSize;
    private final OnFollowClickListener onFollowClickListener;

    public SearchAdapter(int imageViewSize, OnFollowClickListener onFollowClickListener) {
        this.imageViewSize = imageViewSize;
        this.onFollowClickListener = onFollowClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.search_results_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Get the data item for this position
        final Contact item = getItem(position);
        // Populate the data into the template view using the data object
        holder.loaderImageView.loadImage(item.photoUri, imageViewSize);
        holder.nameTextView.setText(item.displayName);
        // The label follows the current follow state: a contact with followed true gets the
        // unfollow string, and any other contact gets the follow string. The adapter never changes
        // followed, so the label changes only after that value changes and the row is bound again.
        holder.followButton.setText(parent.getContext().getString(item.followed ? R.string.search_item_unfollow : R.string.search_item_follow));
        // A new listener on each bind ties the button to the contact at this position, not to a
        // contact shown earlier in a recycled row.
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFollowClickListener.onFollowClick(item);
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }

    public interface OnFollowClickListener {
        void onFollowClick(Contact contact);
    }

    static class ViewHolder {

        public final RoundedLoaderImageView loaderImageView;
        public final TextView nameTextView;
        /**
         * Typed as TextView because only its text and its click listener are used.
         */
        public final TextView followButton;

        ViewHolder(View view) {
            loaderImageView = (RoundedLoaderImageView) view.findViewById(R.id.search_item_photo);
            nameTextView = (TextView) view.findViewById(R.id.search_item_name);
            followButton = (TextView) view.findViewById(R.id.search_item_follow_button);
        }
    }
}
